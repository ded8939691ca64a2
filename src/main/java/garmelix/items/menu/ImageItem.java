package garmelix.items.menu;

import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.effect.Draw;
import garmelix.effect.TextElement;

/**
 * An inline image of RichTextView's markup.
 */
public class ImageItem extends TextElement {

	private final short imageId;

	public ImageItem(short imageId, short x, short y) {
		this.imageId = imageId;
		this.posX = x;
		this.posY = y;
	}

	public short getWidth() {
		return (short) Draw.iconWidth(imageId);
	}

	public short getHeight() {
		return (short) Draw.iconHeight(imageId);
	}

	public void draw(Graphics g, short offsetX, short offsetY, byte mode) {
		Draw.drawImage(g, EffectManager.getImageById(imageId), posX - offsetX, posY - offsetY, 0);
	}
}
