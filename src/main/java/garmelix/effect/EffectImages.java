package garmelix.effect;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.EffectManager;
import garmelix.net.protocol.Message;

/**
 * An object on the strategic map. It glides to a new cell over nextStep paints, as the hero
 * does, and stands 37 pixels high: the lower 25 in its cell, the rest above it.
 */
public class EffectImages {

	/**
	 * Each type has a 25-pixel column in objects.png. Type t starts at x = (t - 1) * 25.
	 */
	private static final int WIDTH = 25;
	private static final int HEIGHT = 37;

	protected byte tileX;
	protected byte tileY;
	/** 2: the object may move */
	protected byte state;
	/** ticks until the next step */
	protected int stepCounter;
	/** the paints left to reach the cell */
	protected byte nextStep;

	private int pixelX;
	private int pixelY;
	private byte type;
	private int id;
	private byte menuId;
	private boolean blocking;
	private boolean active;

	/**
	 * Reads type, id, state, the command it offers, whether it blocks its cell, whether it is
	 * active (bytes but the int id), then its cell.
	 */
	public void load(Message m) throws IOException {
		type = m.readByte();
		id = m.readInt();
		state = m.readByte();
		menuId = m.readByte();
		blocking = m.readByte() != 0;
		active = m.readByte() != 0;
		// With nextStep at 0, an object just read appears on its cell instead of gliding there.
		setPosition(m.readByte(), m.readByte(), false);
	}

	public byte getX() {
		return tileX;
	}

	public byte getY() {
		return tileY;
	}

	public byte getState() {
		return state;
	}

	/** Types 1 to 5. */
	public byte getType() {
		return type;
	}

	/** The id the server knows it by. */
	public int getId() {
		return id;
	}

	/** The command the object offers in the map's menu. */
	public byte getMenuId() {
		return menuId;
	}

	/** Its cell cannot be the end of a path. */
	public boolean isBlocking() {
		return blocking;
	}

	public boolean isActive() {
		return active;
	}

	public void activate() {
		active = true;
	}

	/**
	 * Puts the object on a cell; it glides there over nextStep paints, or appears there when
	 * nextStep is 0. No sound is played by this client.
	 */
	public void moveTo(byte x, byte y, boolean sound) {
		// The sound flag is not used; moveTo sets only the cell.
		tileX = x;
		tileY = y;
	}

	public void setPosition(byte x, byte y, boolean sound) {
		nextStep = 0;
		moveTo(x, y, sound);
	}

	/**
	 * Moves one step toward its cell and draws the part of it in its cell.
	 */
	public void paint(Graphics g) {
		if (nextStep > 0) {
			// Each paint covers 1 / nextStep of the distance left, so the last step (nextStep 1)
			// lands exactly on the cell. For example, 0 to 50 over 2 paints is +25 then +25.
			pixelX += (tileX * 25 - pixelX) / nextStep;
			pixelY += (tileY * 25 - pixelY) / nextStep;
			nextStep--;
		} else {
			pixelX = tileX * 25;
			pixelY = tileY * 25;
		}
		// The lower 25 of the 37 rows: source rows 12 to 36.
		draw(g, HEIGHT - 25, 25);
	}

	public void drawBelow(Graphics g) {
		paint(g);
	}

	/** Draws the part of it that rises above its cell, over what stands there. */
	public void drawAbove(Graphics g) {
		// Source rows 0 to 11. It uses the pixel position paint last set, so it belongs after
		// paint in the same frame.
		draw(g, 0, HEIGHT - 25);
	}

	private void draw(Graphics g, int top, int height) {
		int x = pixelX - StrategicScreen.getDrawOffsetX();
		// The same top shifts source and target, so the two parts join. The lower part lands 4
		// pixels above the cell's top edge, the upper part 16 pixels above it.
		int y = pixelY - StrategicScreen.getDrawOffsetY() - 4 - (HEIGHT - 25) + top;
		Draw.drawRegion(g, EffectManager.getImageById(EffectManager.loadImage("objects.png")), (type - 1) * WIDTH, top,
				WIDTH, height, x, y, 0);
	}

	/**
	 * The player icons: 0 to 11 are frames of one strip, 12 on of another.
	 */
	public static Image getIcon(byte index) {
		// The index only picks the sheet; the frame within it is left to the caller.
		return EffectManager.getImageById(EffectManager.loadImage(index >= 12 ? "heroes2.png" : "heroes.png"));
	}

	/**
	 * The plate under a player's name, in the colour of its phase.
	 */
	public static void drawNamePlate(Graphics g, byte phase, int x, int y, int w, int h) {
		// A negative phase is drawn in the colour of phase 0.
		Draw.setColor(g, PLATES[Math.max(0, phase)]);
		// The plate reaches 1 pixel past the text on each side and 2 below it.
		g.fillRect(x - 1, y, w + 2, h + 2);
	}

	private static final int[] PLATES = { 0x304080, 0x803030, 0x308030, 0x806020, 0x603080 };
}
