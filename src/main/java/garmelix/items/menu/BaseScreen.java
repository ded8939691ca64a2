package garmelix.items.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.effect.Draw;

/**
 * The base of every screen the game canvas shows. The canvas passes its keys and pointer events
 * to the public methods here, which bring the commands up to date (update), give the event to
 * the control bar first and then to the hooks; every hook does nothing unless a screen
 * overrides it.
 */
public abstract class BaseScreen {

	/** the image of the star strip */
	public static short starsImageId = EffectManager.loadImage("stars.png");

	protected ControlBar controlBar;

	/** a press went to this screen, not to its bar */
	private boolean pressed;
	private long pressTime;
	private int pointerX;
	private int pointerY;

	/**
	 * The screen for a screen id.
	 */
	public static BaseScreen getById(short id) {
		return null;
	}

	/**
	 * The screen of the running battle.
	 */
	public static BaseScreen getGameScreen() {
		return null;
	}

	/**
	 * Draws two 8-pixel slot marks side by side, each filled when its flag is set.
	 */
	public static void drawIndicator(Graphics g, short x, short y, boolean a, boolean b) {
		Draw.setColor(g, 0xe0c060);
		g.drawRect(x + 2, y + 2, 8, 8);
		g.drawRect(x + 12, y + 2, 8, 8);
		if (a) {
			g.fillRect(x + 2, y + 2, 8, 8);
		}
		if (b) {
			g.fillRect(x + 12, y + 2, 8, 8);
		}
	}

	public void keyPressed(int keyCode) {
		if (onKeyAction(keyCode, 0, 1)) {
			return;
		}
		int action = 0;
		try {
			action = Draw.viewport.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		update();
		if (controlBar != null && controlBar.keyPressed(this, keyCode, action)) {
			return;
		}
		if (keyCode == -7) {
			onKeyAction(1);
		} else if (action == Canvas.FIRE) {
			onKeyAction(0);
		} else if (action != 0) {
			onKeyMove(keyCode);
		}
	}

	public void pointerPressed(int x, int y) {
		update();
		pressed = controlBar == null || !controlBar.pointerPressed(this, x, y);
		if (pressed) {
			pressTime = System.currentTimeMillis();
			pointerX = x;
			pointerY = y;
			onPointerPressed(x, y);
		}
	}

	public void pointerDragged(int x, int y) {
		if (pressed) {
			pointerX = x;
			pointerY = y;
			onPointerDragged(x, y);
		}
	}

	public void pointerReleased(int x, int y) {
		if (pressed) {
			pressed = false;
			onPointerReleased(x, y, (int) (System.currentTimeMillis() - pressTime));
		}
	}

	/**
	 * Called before each paint: tells a held pointer how long it has been down.
	 */
	public void tick() {
		if (pressed) {
			onPointerHeld(pointerX, pointerY, (int) (System.currentTimeMillis() - pressTime));
		}
	}

	public void paint(Graphics g) {
	}

	/**
	 * Runs a command; false when it is not this screen's.
	 */
	public boolean handleCommand(GameEvent e) {
		return false;
	}

	/** Sets the commands that apply now. */
	public void update() {
	}

	protected boolean onPointerPressed(int x, int y) {
		return false;
	}

	protected boolean onPointerDragged(int x, int y) {
		return false;
	}

	protected boolean onPointerReleased(int x, int y, int durationMs) {
		return false;
	}

	protected boolean onPointerHeld(int x, int y, int durationMs) {
		return false;
	}

	/** A direction key. */
	protected void onKeyMove(int keyCode) {
	}

	/**
	 * 0 select: confirmSelection; 1 back: onBack, and when that does not take it the screen
	 * closes.
	 */
	public void onKeyAction(int action) {
		if (action == 0) {
			confirmSelection();
		} else if (!onBack()) {
			Draw.viewport.back();
		}
	}

	/** Any key, before everything else; true takes it. */
	protected boolean onKeyAction(int keyCode, int oldState, int state) {
		return false;
	}

	protected boolean onBack() {
		return false;
	}

	public void reset() {
	}

	protected boolean confirmSelection() {
		return false;
	}
}
