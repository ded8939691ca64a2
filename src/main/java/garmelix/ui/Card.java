package garmelix.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.effect.Fonts;
import garmelix.effect.RichTextView;
import garmelix.net.protocol.Message;

/**
 * An item: a widget in one slot group, with the stats it adds. Its slot among the player's 30
 * is the index, the count owned the max value; the value is a count
 * the player marks of it. It can be used (selected), and is dropped rather than used when its
 * margin is above 0.
 */
public class Card extends Widget {

	public Stats[] stats;

	/** the slot group, 1 to 6 */
	private byte group;

	/** filter bits 1, 2, 4, 8, 16 */
	private byte groupMask;

	private byte frame;
	private short size;
	private byte margin;
	private int requirement;

	/**
	 * Reads slot, id (int), caption, slot group, filter bits, icon frame, count (int), size,
	 * usable (0 or 1), margin, requirement (int), the prices (a count, then ints) and the stats
	 * (a count, then the id and value of each, ints).
	 */
	public Card(Message m) throws IOException {
		// The reads follow the wire order given above; moving one shifts every field after it.
		index = m.readByte();
		id = m.readInt();
		caption = m.readString();
		group = m.readByte();
		groupMask = m.readByte();
		frame = m.readByte();
		setMaxValue(m.readInt());
		// A new item starts with none marked.
		setValueInt(0);
		// The size comes as a signed byte, so it lies between -128 and 127.
		size = m.readByte();
		selected = m.readByte() != 0;
		margin = m.readByte();
		requirement = m.readInt();
		// The count byte is signed: one above 127 reads negative, and the array cannot be made.
		int[] prices = new int[m.readByte()];
		for (int i = 0; i < prices.length; i++) {
			prices[i] = m.readInt();
		}
		setValues(prices);
		stats = Stats.readAll(m);
	}

	/** Reads a count (byte), then that many items. */
	public static Card[] readAll(Message m) throws IOException {
		Card[] cards = new Card[m.readByte()];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = new Card(m);
		}
		return cards;
	}

	/** Loads the strip of item icons before a trade of items (tier 2) draws them. */
	public static void load() {
		EffectManager.loadImage("items.png");
	}

	/** Loads the item icons. */
	public static void init() {
		EffectManager.loadImage("items.png");
	}

	/** The list of items to use in a battle needs nothing more than init() loads. */
	public static void initForUse() {
	}

	/** Its slot group, as GameState.getCardsByKind reads it. */
	public byte getKind() {
		// The same byte as getGroup().
		return group;
	}

	public byte getGroup() {
		return group;
	}

	/** The room one of it takes. */
	public short getSize() {
		return size;
	}

	public byte getMarginY() {
		return margin;
	}

	public byte getGroupMask() {
		return groupMask;
	}

	/** It passes a filter of group bits; -1 passes everything. */
	public boolean isValid(byte mask) {
		// An item whose filter bits are all 0 passes no filter, not even -1.
		return (groupMask & mask) != 0;
	}

	public int getRequirement() {
		return requirement;
	}

	/** An item of the same kind: a stack it can join. */
	public boolean canContain(Widget item) {
		// Stacks join only on an equal id; the slot index plays no part.
		return item instanceof Card && item.getId() == id;
	}

	public void paint(Graphics g, short x, short y, short paintFlags) {
		// The icon frame picks the cell in the strip of item icons.
		paintCell(g, x, y, paintFlags, EffectManager.getImageById(EffectManager.loadImage("items.png")), frame);
	}

	/** Its name and count, or the text given. */
	public void paintText(RichTextView v, String text, short flags) {
		// The caption always shows; a text given takes the place of the count line only.
		v.addText(caption + "\n" + (text != null ? text : maxText), Fonts.textFont, false, 0xffffff);
	}
}
