package garmelix.gfx;

import javax.microedition.lcdui.Graphics;

/**
 * The game's font: a device font in a colour of its own, or in the colour set when it has none
 * (-1). It resolves its own anchors, so that vertical centring works (MIDP's drawString refuses
 * VCENTER).
 */
public class Font {

	public int height;

	private final javax.microedition.lcdui.Font font;
	private final int color;

	public Font(int style, int size, int color) {
		font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
		height = font.getHeight();
		this.color = color;
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * Anchor bits as in Graphics: 8 right, 1 horizontal centre, 32 bottom, 2 vertical centre; 0
	 * is top-left.
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			// RIGHT wins when both horizontal bits are set.
			x -= stringWidth(s);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			// For example, text 60 wide centred on x 100 starts at 70.
			x -= stringWidth(s) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			// Half the font height, resolved here since drawString is given TOP | LEFT only.
			y -= height / 2;
		}
		// A colour of -1 keeps whatever colour the caller set.
		if (color >= 0) {
			g.setColor(color);
		}
		g.setFont(font);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
