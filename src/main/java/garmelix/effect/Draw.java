package garmelix.effect;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import garmelix.EffectManager;
import garmelix.common.MenuListener;
import garmelix.ui.Card;
import garmelix.ui.Token;

/**
 * Drawing helpers, the dialogs, and the game canvas.
 */
public final class Draw {

	public static Viewport viewport;

	/** the other list of units, as the server last sent it */
	public static Token[] unitList;

	/** the items waiting for the player, as the server last sent them */
	public static Card[] pendingItems;

	/** An alert with the text; its only command returns to the game. */
	public static void showMessage(String title, String text) {
		// Each call makes its own dialog screen.
		new DialogScreen(title, null).showWarning(title, text);
	}

	/** An alert with cancel and ok; ok tells the listener. */
	public static void showConfirm(String title, String text, String ok, MenuListener l) {
		// Cancel tells the listener nothing.
		new DialogScreen(title, l).showAlert(title, text, AlertType.CONFIRMATION, ok);
	}

	/** Anchor 0 is top-left; a missing image draws nothing. */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor) {
		if (img != null) {
			// Anchor 0 is turned into TOP | LEFT, so callers may pass 0 for the usual placement.
			g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	public static void drawSpriteRegion(Graphics g, short imgId, int sx, int sy, int w, int h, int x, int y, int anchor) {
		drawRegion(g, EffectManager.getImageById(imgId), sx, sy, w, h, x, y, anchor);
	}

	/** A 41 x 45 cell of a sheet of cells, by image id. */
	public static void drawFrame(Graphics g, short sheet, byte frame, short x, short y) {
		// Frame n starts at x = n * 41 in the sheet. For example, frame 7 starts at 287.
		drawSpriteRegion(g, sheet, frame * 41, 0, 41, 45, x, y, 0);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) {
			// As in drawRegion, anchor 0 means TOP | LEFT.
			g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static int getClipX(Graphics g) {
		return g.getClipX();
	}

	public static int getClipY(Graphics g) {
		return g.getClipY();
	}

	public static int getClipWidth(Graphics g) {
		return g.getClipWidth();
	}

	public static int getClipHeight(Graphics g) {
		return g.getClipHeight();
	}

	public static int getColor(Graphics g) {
		return g.getColor();
	}

	public static void setColor(Graphics g, int color) {
		g.setColor(color);
	}

	/**
	 * Unlike iconWidth, the image must not be null.
	 */
	public static int imageWidth(Image img) {
		return img.getWidth();
	}

	public static int imageHeight(Image img) {
		return img.getHeight();
	}

	/** The width of an image by id; 0 for none. */
	public static int iconWidth(short id) {
		// 0 also for an id whose image failed to load, so callers can lay out without a null
		// check.
		Image img = EffectManager.getImageById(id);
		return img == null ? 0 : img.getWidth();
	}

	public static int iconHeight(short id) {
		Image img = EffectManager.getImageById(id);
		return img == null ? 0 : img.getHeight();
	}
}
