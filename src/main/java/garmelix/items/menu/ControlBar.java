package garmelix.items.menu;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.effect.Draw;
import garmelix.effect.Fonts;
import garmelix.text.Strings;

/**
 * The command bar at the bottom of a screen: a row of buttons and a menu that opens above it.
 * The left soft key or a tap on the menu button opens the menu; keys 1 to 9 press the buttons.
 * Entries that are switched off are left out of the menu and drawn grey in the row.
 */
public class ControlBar {

	/**
	 * Bar height in pixels. The bar fills the bottom HEIGHT rows, and the menu opens just above
	 * them.
	 */
	private static final int HEIGHT = 20;
	/**
	 * The menu button sits at the left edge, and the buttons start right after it.
	 */
	private static final int MENU_WIDTH = 18;
	/**
	 * Height of one menu entry in pixels.
	 */
	private static final int ROW = 16;

	/** the bar painted last; the static hit tests use it */
	private static ControlBar shown;

	private final Vector buttons = new Vector();
	private final Vector menu = new Vector();
	private boolean active;
	/**
	 * Index into entries(), not into menu. It can point past the end after entries switch off, so
	 * each use checks it.
	 */
	private int cursor;
	private boolean visible = true;
	/** while the menu is open: the entries of the button whose own menu it shows, or null */
	private Vector opened;

	public ControlBar() {
	}

	/**
	 * Buttons that update() switches (setAllStates), standard buttons such as 51 ok and 55 back,
	 * and groups of menu entries; any list may be null.
	 */
	public ControlBar(byte[] switched, byte[] standard, byte[][] menus) {
		// Switched buttons are made stateful so setAllStates reaches them. Standard buttons keep
		// the state they are given.
		for (int i = 0; switched != null && i < switched.length; i++) {
			entry(switched[i], true);
		}
		for (int i = 0; standard != null && i < standard.length; i++) {
			entry(standard[i], false);
		}
		for (int i = 0; menus != null && i < menus.length; i++) {
			addGroup(menus[i]);
		}
	}

	/** Adds a group of menu entries that setAllStates leaves on. */
	public void addGroup(byte[] ids) {
		for (int i = 0; i < ids.length; i++) {
			GameEvent e = new GameEvent(ids[i]);
			add(true, e);
			// add marks menu entries stateful. Clearing the flag afterwards keeps setAllStates
			// from switching the group.
			e.stateful = false;
		}
	}

	public static int getHeight() {
		return HEIGHT;
	}

	/**
	 * The caption of a command that has none of its own: the text of its id.
	 */
	public static short getLabel(byte id) {
		return id;
	}

	public static boolean hitsBar(int x, int y) {
		// Only y is tested because the bar spans the full width. For example, a viewport 320 high
		// gives y >= 300.
		return y >= Draw.viewport.getHeight() - HEIGHT;
	}

	/** On an entry of the open menu. */
	public static boolean hitsButton(int x, int y) {
		// Goes by the bar painted last, so it finds nothing until some bar has been painted.
		return shown != null && shown.menuEntryAt(x, y) != null;
	}

	public void addEntry(boolean inMenu, byte id, short textId) {
		add(inMenu, new GameEvent(id, textId));
	}

	/**
	 * Adds a command once: the same event added again stays where it is. Menu entries are
	 * switched by setAllStates.
	 */
	public void add(boolean inMenu, GameEvent e) {
		// GameEvent has no equals of its own, so only the same object counts as a duplicate, not
		// another event with the same id.
		if (buttons.contains(e) || menu.contains(e)) {
			return;
		}
		e.stateful = inMenu;
		(inMenu ? menu : buttons).addElement(e);
	}

	/**
	 * Adds an entry to the own menu of the button added last: that button opens it in place of
	 * running a command.
	 */
	public void addToMenu(GameEvent e) {
		// lastElement throws when there are no buttons, so a button must be added before its menu.
		GameEvent button = (GameEvent) buttons.lastElement();
		if (button.menu == null) {
			button.menu = new Vector();
		}
		button.menu.addElement(e);
	}

	/**
	 * true switches the command off, false on; a command not there yet comes as a button that
	 * setAllStates switches.
	 */
	public void setState(byte id, boolean off) {
		// An existing command keeps its stateful flag. Only a command created here becomes
		// stateful.
		entry(id, true).enabled = !off;
	}

	/** The command is there and can be run; a command not there yet comes as a button. */
	public void enable(byte id) {
		entry(id, false).enabled = true;
	}

	/** The command is shown grey and cannot be run. */
	public void disable(byte id) {
		entry(id, false).enabled = false;
	}

	public void setButtonEnabled(byte id, boolean enabled) {
		entry(id, false).enabled = enabled;
	}

	/** The caption of a command; a command not there yet comes as a button. */
	public void setLabel(short textId, byte id) {
		entry(id, false).textId = textId;
	}

	/** Whether the bar offers its menu; its buttons stay. */
	public void setVisible(boolean visible) {
		this.visible = visible;
		// Hiding the bar also closes an open menu. Showing it again does not reopen the menu.
		active = active && visible;
	}

	/**
	 * The command of that id, added as a button when it is not there yet.
	 */
	GameEvent entry(byte id, boolean stateful) {
		GameEvent e = find(id);
		if (e == null) {
			e = new GameEvent(id);
			buttons.addElement(e);
			e.stateful = stateful;
		}
		return e;
	}

	/**
	 * Switches every menu entry but the groups on (true) or off (false), and the buttons that
	 * update() switches; update() starts with false and then switches on what applies.
	 */
	public void setAllStates(boolean on) {
		for (int i = 0; i < menu.size(); i++) {
			GameEvent e = (GameEvent) menu.elementAt(i);
			if (e.stateful) {
				e.enabled = on;
			}
		}
		for (int i = 0; i < buttons.size(); i++) {
			GameEvent e = (GameEvent) buttons.elementAt(i);
			if (e.stateful) {
				e.enabled = on;
			}
		}
	}

	/** The menu is open. */
	public boolean isActive() {
		return active;
	}

	/**
	 * Offers the command of the given id in the menu, switched on, with the menu's cursor on it.
	 */
	public void select(int menuId) {
		GameEvent e = find((byte) menuId);
		if (e == null) {
			e = new GameEvent((byte) menuId);
			add(true, e);
		}
		e.enabled = true;
		// Becomes -1, which matches no row, when the entry is hidden, the bar is hidden, or a
		// button's own menu is open.
		cursor = entries().indexOf(e);
	}

	GameEvent find(byte id) {
		// Buttons are searched before the menu, so a button wins over a menu entry with the same
		// id.
		for (int i = 0; i < buttons.size() + menu.size(); i++) {
			GameEvent e = (GameEvent) (i < buttons.size() ? buttons.elementAt(i) : menu.elementAt(i - buttons.size()));
			if (e.code == id) {
				return e;
			}
		}
		return null;
	}

	/** The entries of the menu open, or else of the bar's menu, that are switched on. */
	private Vector entries() {
		// A button's own menu counts only while the menu is open.
		Vector source = active && opened != null ? opened : menu;
		Vector v = new Vector();
		// A hidden bar yields no entries. This keeps the menu closed and the menu button grey.
		for (int i = 0; visible && i < source.size(); i++) {
			GameEvent e = (GameEvent) source.elementAt(i);
			if (e.enabled && e.visible) {
				v.addElement(e);
			}
		}
		return v;
	}

	private Vector visibleButtons() {
		Vector v = new Vector();
		for (int i = 0; i < buttons.size(); i++) {
			if (((GameEvent) buttons.elementAt(i)).visible) {
				v.addElement(buttons.elementAt(i));
			}
		}
		return v;
	}

	private static int buttonWidth(GameEvent e) {
		// The caption width plus 4 pixels on each side; the caption is drawn at x + 4.
		return Fonts.style0.stringWidth(Strings.get(e.textId)) + 8;
	}

	private GameEvent menuEntryAt(int x, int y) {
		Vector v = entries();
		// Entries stack upward from the bar. For example, 3 entries on a viewport 320 high give
		// top = 320 - 20 - 48 = 252.
		int top = Draw.viewport.getHeight() - HEIGHT - v.size() * ROW;
		// The menu covers only the left half of the width, as paint draws it.
		if (!active || x > Draw.viewport.getWidth() / 2 || y < top || y >= top + v.size() * ROW) {
			return null;
		}
		return (GameEvent) v.elementAt((y - top) / ROW);
	}

	/**
	 * Runs the command the key chooses on the screen; false when the key is not the bar's.
	 */
	boolean keyPressed(BaseScreen screen, int keyCode, int action) {
		Vector v = entries();
		if (active) {
			if (action == Canvas.UP || action == Canvas.DOWN) {
				// Adding size - 1 steps back with wrap-around: with 4 entries, cursor 0 and UP
				// give 3. max(1, ...) keeps the modulus off zero when no entry shows.
				cursor = (cursor + (action == Canvas.UP ? v.size() - 1 : 1)) % Math.max(1, v.size());
			} else {
				// Any other key closes the menu. Only FIRE also runs the entry under the cursor,
				// and every key is consumed while the menu is open.
				active = false;
				if (action == Canvas.FIRE && cursor < v.size()) {
					run(screen, (GameEvent) v.elementAt(cursor));
				}
			}
			return true;
		}
		// Key -6 opens the menu only when it has entries. A cursor still in range is kept;
		// otherwise it starts at the top.
		if (keyCode == -6 && v.size() > 0) {
			opened = null;
			active = true;
			cursor = cursor < v.size() ? cursor : 0;
			return true;
		}
		Vector b = visibleButtons();
		// Visible buttons take keys in order starting at KEY_NUM1. Hidden buttons get no number.
		if (keyCode >= Canvas.KEY_NUM1 && keyCode < Canvas.KEY_NUM1 + b.size()) {
			run(screen, (GameEvent) b.elementAt(keyCode - Canvas.KEY_NUM1));
			return true;
		}
		return false;
	}

	/**
	 * Runs the command tapped on the bar or in the open menu; false when the tap is elsewhere.
	 */
	boolean pointerPressed(BaseScreen screen, int x, int y) {
		// While the menu is open, any tap closes it and is consumed. A tap on an entry also runs
		// it.
		if (active) {
			GameEvent e = menuEntryAt(x, y);
			active = false;
			if (e != null) {
				run(screen, e);
			}
			return true;
		}
		if (!hitsBar(x, y)) {
			return false;
		}
		// The cursor starts at the top here, unlike with the key.
		if (x < MENU_WIDTH) {
			opened = null;
			active = entries().size() > 0;
			cursor = 0;
			return true;
		}
		Vector b = visibleButtons();
		// Right edges add up from MENU_WIDTH with the same widths paint uses. A tap past the last
		// button runs nothing but is still consumed.
		for (int i = 0, bx = MENU_WIDTH; i < b.size(); i++) {
			GameEvent e = (GameEvent) b.elementAt(i);
			bx += buttonWidth(e);
			if (x < bx) {
				run(screen, e);
				break;
			}
		}
		return true;
	}

	/** A button with its own menu opens it; any other command runs. */
	private void run(BaseScreen screen, GameEvent e) {
		// A disabled command neither opens its menu nor runs. An entry with a menu of its own
		// replaces the open menu with that menu.
		if (e.enabled && e.menu != null) {
			opened = e.menu;
			active = true;
			cursor = 0;
		} else if (e.enabled) {
			screen.handleCommand(e);
		}
	}

	public void paint(Graphics g) {
		// Recorded for the static hitsButton.
		shown = this;
		int w = Draw.viewport.getWidth();
		int y = Draw.viewport.getHeight() - HEIGHT;
		Draw.setColor(g, 0x202020);
		g.fillRect(0, y, w, HEIGHT);
		Draw.setColor(g, entries().size() > 0 ? 0xffffff : 0x606060);
		Fonts.style0.drawString(g, "=", MENU_WIDTH / 2, y + HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
		Vector b = visibleButtons();
		for (int i = 0, x = MENU_WIDTH; i < b.size(); i++) {
			GameEvent e = (GameEvent) b.elementAt(i);
			Draw.setColor(g, 0x808080);
			// The frame is 2 pixels narrower than the step, so neighbouring buttons keep a gap.
			g.drawRect(x, y + 1, buttonWidth(e) - 2, HEIGHT - 3);
			Draw.setColor(g, e.enabled ? 0xffffff : 0x606060);
			Fonts.style0.drawString(g, Strings.get(e.textId), x + 4, y + HEIGHT / 2, Graphics.VCENTER);
			x += buttonWidth(e);
		}
		if (active) {
			Vector v = entries();
			int top = y - v.size() * ROW;
			for (int i = 0; i < v.size(); i++) {
				Draw.setColor(g, i == cursor ? 0x4060a0 : 0x303030);
				g.fillRect(0, top + i * ROW, w / 2, ROW);
				Draw.setColor(g, 0xffffff);
				Fonts.style0.drawString(g, Strings.get(((GameEvent) v.elementAt(i)).textId), 4, top + i * ROW + ROW / 2,
						Graphics.VCENTER);
			}
		}
	}
}
