package garmelix.effect;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import garmelix.Main2;
import garmelix.items.menu.BaseScreen;
import garmelix.items.menu.ControlBar;

/**
 * The game canvas: it shows the map screen and, over it, the screens opened since, and passes
 * keys and pointer events to the one on top. It repaints itself every 50 ms.
 */
public class Viewport extends Canvas implements Runnable {

	public StrategicScreen screen;

	/** the battle running, if any */
	public Game game;

	/**
	 * Only the screens opened over the map screen; the map screen itself is never in here.
	 */
	private final Vector opened = new Vector();
	private boolean dragging;

	public Viewport() {
		setFullScreenMode(true);
		// The repaint thread starts with the canvas and runs until interrupted.
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The screen on top. */
	public BaseScreen current() {
		// The map screen is on top when nothing has been opened over it.
		return opened.isEmpty() ? screen : (BaseScreen) opened.lastElement();
	}

	protected void paint(Graphics g) {
		// The clip is reset each frame, since a screen may leave a smaller one set.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		BaseScreen s = current();
		if (s != null) {
			// tick comes first, so a held pointer acts once per frame before the frame is drawn.
			s.tick();
			s.paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		if (current() != null) {
			current().keyPressed(keyCode);
		}
	}

	protected void pointerPressed(int x, int y) {
		// Dragging is true only from a drag until the pointer next goes down or comes up.
		dragging = false;
		if (current() != null) {
			current().pointerPressed(x, y);
		}
	}

	protected void pointerDragged(int x, int y) {
		dragging = true;
		if (current() != null) {
			current().pointerDragged(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		dragging = false;
		if (current() != null) {
			current().pointerReleased(x, y);
		}
	}

	/** The 25-pixel map cells that fit across. */
	public int visibleTilesX() {
		return getWidth() / 25;
	}

	/** The 25-pixel map cells that fit above the control bar. */
	public int visibleTilesY() {
		// For example, a canvas 320 high with a 40-pixel bar gives 11 rows.
		return (getHeight() - ControlBar.getHeight()) / 25;
	}

	public boolean isDragging() {
		return dragging;
	}

	/**
	 * Opens a screen over the current one (every caller passes true); back() returns.
	 */
	public void show(BaseScreen s, boolean over) {
		if (s != null) {
			opened.addElement(s);
			s.onActivated();
			repaint();
		}
	}

	/** Closes the screen on top; the map screen stays. */
	public void back() {
		if (!opened.isEmpty()) {
			// With nothing opened this only repaints, so the map screen cannot be closed.
			opened.removeElementAt(opened.size() - 1);
		}
		repaint();
	}

	public void refresh() {
		repaint();
	}

	/** A dialog is shown in place of the canvas. */
	public boolean isDialogShown() {
		return Display.getDisplay(Main2.midlet).getCurrent() != this;
	}

	/** The game shows again after a dialog. */
	public void resume() {
		repaint();
	}
}
