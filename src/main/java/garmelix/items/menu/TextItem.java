package garmelix.items.menu;

import javax.microedition.lcdui.Graphics;

import garmelix.effect.Draw;
import garmelix.effect.TextElement;
import garmelix.gfx.Font;

/**
 * A run of text in one font, laid out by RichTextView.
 */
public class TextItem extends TextElement {

	public int color;

	private final String text;
	private final Font font;
	private final int id;

	public TextItem(String text, short x, short y, Font font, int id) {
		this.text = text;
		this.posX = x;
		this.posY = y;
		this.font = font;
		this.id = id;
	}

	public short getWidth() {
		return (short) font.stringWidth(text);
	}

	public short getHeight() {
		return (short) font.height;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public boolean usesFont(Font f) {
		return f == font;
	}

	/**
	 * Draws at the position less the offset; the mode's HCENTER or RIGHT bit anchors the text
	 * there horizontally.
	 */
	public void draw(Graphics g, short offsetX, short offsetY, byte mode) {
		int x = posX - offsetX;
		int y = posY - offsetY;
		// Only the horizontal bits of the mode reach the anchor.
		int anchor = mode & (Graphics.HCENTER | Graphics.RIGHT);
		if (borderWidth > 0) {
			// The frame's left edge follows the anchor. For example, width 30 at x = 100 gives 70
			// for RIGHT, 85 for HCENTER, and 100 otherwise.
			int left = (anchor & Graphics.RIGHT) != 0 ? x - getWidth() : (anchor & Graphics.HCENTER) != 0 ? x - getWidth() / 2 : x;
			Draw.setColor(g, borderColor);
			// The frame lies one pixel outside the text on every side, since drawRect covers
			// columns left - 1 to left + width.
			g.drawRect(left - 1, y - 1, getWidth() + 1, getHeight() + 1);
		}
		Draw.setColor(g, color);
		font.drawString(g, text, x, y, anchor);
	}
}
