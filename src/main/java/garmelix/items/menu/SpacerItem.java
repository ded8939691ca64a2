package garmelix.items.menu;

import javax.microedition.lcdui.Graphics;

import garmelix.effect.TextElement;

/**
 * A place in RichTextView's layout that takes no room and shows nothing.
 */
public class SpacerItem extends TextElement {

	/**
	 * It keeps only a position.
	 */
	public SpacerItem(short x, short y) {
		this.posX = x;
		this.posY = y;
	}

	public short getWidth() {
		return 0;
	}

	public short getHeight() {
		return 0;
	}

	public void draw(Graphics g, short offsetX, short offsetY, byte mode) {
	}
}
