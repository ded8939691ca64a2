package garmelix.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.effect.Fonts;
import garmelix.effect.RichTextView;
import garmelix.net.protocol.Message;

/**
 * A unit of an army. Its slot (0 to 4) is the index, its hit points
 * the max value; the value is an amount the player picks of it. In a battle it stands on a cell
 * of the grid, walks (animStep) and strikes (frame 0 to 15, -1 idle).
 */
public class Token extends Widget {

	private byte kind;
	/** bit k: it can act on units of kind k */
	private int targets;
	private short size;
	private byte tileX;
	private byte tileY;
	private int animStep;
	private byte frame = -1;
	/** the damage shown while it is struck */
	private int damage;
	/** 1 on every other step of a walk, when it is drawn raised */
	private byte walk;

	/**
	 * Reads slot, id (int), caption, kind, hit points (int), size, the kinds it can act on, and
	 * its cell in a battle.
	 */
	public Token(Message m) throws IOException {
		index = m.readByte();
		id = m.readInt();
		caption = m.readString();
		kind = m.readByte();
		setMaxValue(m.readInt());
		setValueInt(0);
		size = m.readByte();
		// Read as a signed byte, so only kinds 0 to 7 can be marked; with bit 7 set, sign
		// extension also sets every bit above it.
		targets = m.readByte();
		tileX = m.readByte();
		tileY = m.readByte();
	}

	/** Reads a count (byte), then that many units. */
	public static Token[] readAll(Message m) throws IOException {
		Token[] tokens = new Token[m.readByte()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = new Token(m);
		}
		return tokens;
	}

	public byte getKind() {
		// Always 2, whatever kind was read.
		return 2;
	}

	/** The room one of it takes. */
	public short getSize() {
		return size;
	}

	public boolean canTarget(Widget w) {
		// The shift binds tighter than the &, so this tests bit "kind" of targets: kind 3 needs
		// targets & 8.
		return w instanceof Token && (targets & 1 << ((Token) w).kind) != 0;
	}

	public boolean canContain(Widget item) {
		return false;
	}

	public int getHp() {
		// A unit's hit points are held in the max value.
		return getMaxValue();
	}

	public void showDamage(int damage) {
		this.damage = damage;
	}

	/** Takes the damage from the hit points, which stop at 0. */
	public void applyDamage(int damage) {
		setMaxValue(getMaxValue() - damage);
		// Clearing the shown damage stops paint drawing the number once the hit has landed.
		this.damage = 0;
	}

	public byte getTileX() {
		return tileX;
	}

	public byte getTileY() {
		return tileY;
	}

	public void setX(int x) {
		// Cells are stored as bytes, so only 0 to 127 keep their value.
		tileX = (byte) x;
	}

	public void setY(int y) {
		tileY = (byte) y;
	}

	/** One step of the walk done: it is drawn raised on every other step. */
	public void advance() {
		// walk flips between 0 and 1; paint lifts the unit by 2 pixels while it is 1.
		walk ^= 1;
	}

	public int getAnimStep() {
		return animStep;
	}

	public void setAnimStep(int step) {
		animStep = step;
	}

	public byte getFrame() {
		return frame;
	}

	public void setFrame(byte frame) {
		this.frame = frame;
	}

	public void paint(Graphics g, short x, short y, short paintFlags) {
		// The unit's kind picks its frame in the strip of unit images.
		paintCell(g, x, (short) (y - 2 * walk), paintFlags, EffectManager.getImageById(EffectManager.loadImage("units.png")), kind);
		// The damage shows only while a strike plays and is above 0; it rises a pixel a frame:
		// frame 15 draws it 15 pixels above y.
		if (frame >= 0 && damage > 0) {
			g.setColor(0xff4040);
			Fonts.labelFont.drawString(g, "-" + damage, x + 20, y - frame, Graphics.HCENTER);
		}
	}

	/** Its name and hit points. */
	public void paintText(RichTextView v, String text, short flags) {
		// A text given replaces both the caption and the hit points, whereas Card keeps its
		// caption.
		v.addText(text != null ? text : caption + "\n" + maxText, Fonts.textFont, false, 0xffffff);
	}
}
