/*
 * Measures and draws an icon by id at its layout position less the view's offset, reusing TextItem
 * only for that position.
 */
package garmelix.items.menu;

import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.effect.Draw;

/**
 * An inline image of RichTextView's markup.
 */
public class ImageItem extends TextItem {

	private final short imageId;

	public ImageItem(short imageId, short x, short y) {
		// Text and font stay null, so the three methods below replace each TextItem method that
		// would read the font.
		super(null, x, y, null, 0);
		this.imageId = imageId;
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
