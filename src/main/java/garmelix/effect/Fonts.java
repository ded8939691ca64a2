package garmelix.effect;

import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.gfx.Font;
import garmelix.items.menu.BaseScreen;
import garmelix.items.menu.GameEvent;

/**
 * The game's fonts and pointer state, and the base of the map screen: its cell state, which is
 * also the command the select key runs there.
 */
public abstract class Fonts extends BaseScreen {

	/** the texts of a screen; the others draw in the colour set */
	public static final Font textFont = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM, -1);
	/** names and counts, white */
	public static final Font labelFont = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL, 0xffffff);
	/**
	 * A colour of -1, as in the styles below, draws in the colour the caller set.
	 */
	public static final Font priceFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL, 0xffffff);
	public static final Font subtitleFont = new Font(javax.microedition.lcdui.Font.STYLE_ITALIC, javax.microedition.lcdui.Font.SIZE_SMALL, 0xffffff);
	/** captions on their yellow band, black */
	public static final Font headerFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM, 0x000000);
	public static final Font style0 = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL, -1);
	public static final Font style1 = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM, -1);
	public static final Font style2 = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM, -1);
	public static final Font style3 = new Font(javax.microedition.lcdui.Font.STYLE_ITALIC, javax.microedition.lcdui.Font.SIZE_MEDIUM, -1);
	public static final Font style4 = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_LARGE, -1);
	public static final Font style5 = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_LARGE, -1);
	public static final Font style6 = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL, -1);
	/** headers that take the focus */
	public static final Font style7 = new Font(javax.microedition.lcdui.Font.STYLE_BOLD | javax.microedition.lcdui.Font.STYLE_UNDERLINED, javax.microedition.lcdui.Font.SIZE_MEDIUM, -1);
	/** text that takes the focus */
	public static final Font focus = new Font(javax.microedition.lcdui.Font.STYLE_UNDERLINED, javax.microedition.lcdui.Font.SIZE_MEDIUM, -1);

	/** where the pointer went down */
	public static int pressX;
	public static int pressY;
	/** where the pointer was last */
	public static int lastX;
	public static int lastY;
	/** the press has not moved far enough to be a drag */
	public static boolean isTap;

	/** waiting for a move or a server reply */
	public boolean busy;
	/** the hovered entry; -100 for none */
	public int hoverIndex;

	/**
	 * Both a colour key for drawCursor and the command code the select key sends.
	 */
	private byte cellState;

	/**
	 * Draws a frame of the 17-pixel interface sprites; 13 is a dot of the hero's path.
	 */
	public static void drawSprite(Graphics g, byte frame, short x, short y) {
		// Frame n starts at x = n * 17 in the strip.
		Draw.drawSpriteRegion(g, EffectManager.loadImage("sprites.png"), frame * 17, 0, 17, 17, x, y, 0);
	}

	/**
	 * The state of the selected cell (9 reachable, 10 not, 0 arrived, -1 waiting, -2 an object
	 * to act on, -3 nothing, -4 an object of type 3): the select key runs it as a command.
	 */
	public void setState(byte state) {
		cellState = state;
	}

	public void onKeyAction(int action) {
		if (action == 0) {
			// Here the select key runs the cell state as a command rather than confirmSelection.
			// Back goes on as in every screen.
			handleCommand(new GameEvent(cellState));
		} else {
			super.onKeyAction(action);
		}
	}

	/** Frames the selected cell: green where the hero can go, red where not, yellow on objects. */
	public void drawCursor(Graphics g, short x, short y) {
		// 9 green, 10 red, -2 to -4 yellow, and 0, -1 or anything else white.
		Draw.setColor(g, cellState == 9 ? 0x00ff00 : cellState == 10 ? 0xff0000 : cellState < -1 ? 0xffff00 : 0xffffff);
		// Two nested rectangles make a 2-pixel frame: the outer one covers 17 x 17 pixels, the
		// inner one 15 x 15.
		g.drawRect(x, y, 16, 16);
		g.drawRect(x + 1, y + 1, 14, 14);
	}
}
