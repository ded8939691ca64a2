package garmelix.items.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.effect.Draw;
import garmelix.effect.Fonts;
import garmelix.effect.RichTextView;
import garmelix.net.protocol.Message;
import garmelix.ui.Card;
import garmelix.ui.Widget;

/**
 * The base of every screen the game canvas shows. The canvas passes its keys and pointer events
 * to the public methods here, which bring the commands up to date (update), give the event to
 * the control bar first and then to the hooks.
 * <p>
 * A screen may show a list of widgets (itemsFor): a grid of 41 x 45 cells in its bounds, the
 * details of the entry selected in the text view below, and a panel to set the entry's value.
 * The hooks act on that list, and do nothing on a screen without one.
 */
public abstract class BaseScreen {

	/** the image of the star strip */
	public static short starsImageId = EffectManager.loadImage("stars.png");

	/** the text view below a list: the details of the entry selected */
	public static RichTextView textView;

	/** the images of the arrows beside a row that scrolls */
	public static short leftArrowImage = EffectManager.loadImage("arrowLeft.png");
	/**
	 * Static image loads run when the class is first used, which gives these ids before any screen
	 * paints.
	 */
	public static short rightArrowImage = EffectManager.loadImage("arrowRight.png");
	/** cells of 41 x 45 pixels for Draw.drawFrame; frames 7 and 8 are empty slots */
	public static short slotSprites = EffectManager.loadImage("slots.png");

	protected ControlBar controlBar;
	protected String title;
	/** the screen's id, as getById knows it */
	protected short mode;
	/**
	 * per tab, the paint flags of its widgets; 0x10 lets the select key open the value panel,
	 * 0x1000 offers the toggle to the other list (100) and dismissing (48)
	 */
	protected short[] styleFlags;
	protected RichTextView controls;
	/** the tab shown */
	protected byte index;
	/** the entry selected in the tab shown */
	protected short selectedIndex;
	/** per tab, the first entry shown */
	protected short[] positions = new short[1];
	/** the list is to be built anew */
	protected boolean refresh;
	/** the value panel of the entry selected is open */
	protected boolean showInfo;
	/** the text of a message screen, in its bounds; reset() makes it */
	protected RichTextView messageBox;
	/** the widget acted on */
	protected Widget target;
	/** prices are paid in the premium currency; what it lacks is bought in the shop */
	protected boolean premiumCurrency;

	private short listX;
	private short listY;
	private short listWidth;
	private short listHeight;
	/**
	 * panelX and panelY hold the panel as last drawn. drawFrame sets panelY back to -100 each
	 * paint, so only a panel drawn in this frame takes taps.
	 */
	private int panelX;
	/** the value panel as drawn last; none before drawInfo */
	private int panelY = -100;

	/** a press went to this screen, not to its bar */
	private boolean pressed;
	private long pressTime;
	private int pointerX;
	private int pointerY;

	public BaseScreen() {
	}

	public BaseScreen(short mode) {
		this.mode = mode;
	}

	/**
	 * The screen for a screen id: -3 the army being set up, -4 a view of units; the item menu's
	 * -2 the player's items, -6 the stored items, -1 the items to use in a battle, -12 items
	 * marked to hand to a map object.
	 */
	public static BaseScreen getById(short id) {
		switch (id) {
		case -2:
		case -6:
		case -1:
		case -12:
			return new ItemMenu(id);
		case -3:
		case -4:
			return new ArmyView(id);
		}
		return null;
	}

	/**
	 * The screen of the running battle.
	 */
	public static BaseScreen getGameScreen() {
		return Draw.viewport.game;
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
		// The hook sees the raw key before the game action is worked out or the bar is told.
		if (onKeyAction(keyCode, 0, 1)) {
			return;
		}
		int action = 0;
		// getGameAction throws for a code that is no key; that is taken as no action.
		try {
			action = Draw.viewport.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		update();
		if (controlBar != null && controlBar.keyPressed(this, keyCode, action)) {
			return;
		}
		// Key code -7 runs back (55) whatever its game action.
		if (keyCode == -7) {
			handleCommand(new GameEvent((byte) 55));
		} else if (action == Canvas.FIRE) {
			onKeyAction(0);
		} else if (action != 0) {
			onKeyMove(keyCode);
		}
	}

	public void pointerPressed(int x, int y) {
		update();
		// A press the bar takes leaves pressed false, so its drag, release and hold never reach
		// this screen.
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
			// The release gets how long the pointer was down, in milliseconds.
			onPointerReleased(x, y, (int) (System.currentTimeMillis() - pressTime));
		}
	}

	/**
	 * Called before each paint: tells a held pointer how long it has been down.
	 */
	public void tick() {
		if (pressed) {
			// Called each frame while the pointer stays down, with the time since the press.
			onPointerHeld(pointerX, pointerY, (int) (System.currentTimeMillis() - pressTime));
		}
	}

	/** The background and the title. */
	public void paint(Graphics g) {
		drawFrame(g);
	}

	private void drawFrame(Graphics g) {
		panelY = -100;
		Draw.setColor(g, 0x182028);
		g.fillRect(0, 0, Draw.viewport.getWidth(), Draw.viewport.getHeight());
		if (title != null) {
			Draw.setColor(g, 0xffffff);
			Fonts.style2.drawString(g, title, Draw.viewport.getWidth() / 2, 2, Graphics.HCENTER);
		}
	}

	/**
	 * Runs a command; false when it is not this screen's. 51 ok runs the select key, 55 back the
	 * back key, 81 (the item menu's button for the entry selected) confirms the selection; the
	 * commands whose caption is the title of a screen open it: 87 the items (95), 88 the army (52).
	 */
	public boolean handleCommand(GameEvent e) {
		switch (e.code) {
		case 81:
			return confirmSelection();
		case 51:
			onKeyAction(0);
			return true;
		case 55:
			onKeyAction(1);
			return true;
		case 87:
			Draw.viewport.show(getById((short) -2), true);
			return true;
		case 88:
			Draw.viewport.show(getById((short) -3), true);
			return true;
		}
		return false;
	}

	/** Sets the commands that apply now. */
	public void update() {
	}

	/** On a list: a tap selects an entry, a tap on the selected one confirms it; on the open
	 * value panel, its minus and plus change the value. */
	protected boolean onPointerPressed(int x, int y) {
		Widget w = getSelected();
		// Plus (region 1) adds 1 and minus (region 2) takes 1; a tap on the middle of the panel
		// falls through to the list.
		if (showInfo && w != null && getRegion(x, y) > 0) {
			w.adjustValue(getRegion(x, y) == 1 ? 1 : -1, true, true);
			return true;
		}
		Widget[] items = itemsFor(index);
		int cell = (x - listX) / 41;
		// For example, with 5 columns and the list starting at entry 5, a tap on row 1, cell 2 is
		// entry 5 + 5 + 2 = 12.
		int entry = positions[index] + (y - listY) / 45 * columns() + cell;
		// x and y are checked apart from cell and row, since integer division rounds toward zero:
		// 20 pixels left of the list still gives cell 0. Only the two rows shown (90 pixels) take
		// taps.
		if (items == null || x < listX || y < listY || cell >= columns() || y >= listY + 90 || entry >= items.length) {
			return false;
		}
		// A tap on the entry already selected confirms it; a tap on another entry selects it and
		// closes the value panel.
		if (entry == selectedIndex) {
			confirmSelection();
		} else {
			selectedIndex = (short) entry;
			showInfo = false;
		}
		return true;
	}

	/** Dragging scrolls the text of a message screen. */
	protected boolean onPointerDragged(int x, int y) {
		if (messageBox == null) {
			return false;
		}
		// Scrolls by how far the pointer moved since Fonts.lastY, then keeps the scroll in range.
		messageBox.setScrollY(messageBox.getScrollY() - (y - Fonts.lastY));
		messageBox.clampScroll();
		Fonts.lastY = y;
		return true;
	}

	protected boolean onPointerReleased(int x, int y, int durationMs) {
		return false;
	}

	protected boolean onPointerHeld(int x, int y, int durationMs) {
		return false;
	}

	/**
	 * A direction key: on a list it moves the selection; on the open value panel left and right
	 * change the value by one, up and down by ten.
	 */
	protected void onKeyMove(int keyCode) {
		Widget[] items = itemsFor(index);
		Widget w = getSelected();
		int action = Draw.viewport.getGameAction(keyCode);
		int step = action == Canvas.LEFT ? -1 : action == Canvas.RIGHT ? 1 : action == Canvas.UP ? -10 : action == Canvas.DOWN ? 10 : 0;
		if (showInfo && w != null) {
			w.adjustValue(step, true, true);
		} else if (items != null) {
			// On a list, up and down move a row (columns entries) instead of 10.
			step = step == 10 ? columns() : step == -10 ? -columns() : step;
			// A move past either end is ignored; the selection does not wrap.
			if (selectedIndex + step >= 0 && selectedIndex + step < items.length) {
				selectedIndex = (short) (selectedIndex + step);
			}
		}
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

	/** The value panel closes first. */
	protected boolean onBack() {
		if (showInfo) {
			clearFocus();
			return true;
		}
		return false;
	}

	/** Makes the text of a message screen anew, empty; it scrolls by itself until touched. */
	public void reset() {
		messageBox = new RichTextView(listX, listY, listWidth, listHeight, true);
	}

	public void setTarget(Widget w) {
		target = w;
	}

	/** The screen has come to the top. */
	public void onActivated() {
	}

	/** The height of a row of the list. */
	protected int getRowHeight() {
		return 45;
	}

	/**
	 * The step multiplier of a pointer held on a value: 1 for the first two seconds, then 10,
	 * from four seconds on 100.
	 */
	public static int getHoldMultiplier(int durationMs) {
		// For example, 2500 ms gives 10.
		return durationMs < 2000 ? 1 : durationMs < 4000 ? 10 : 100;
	}

	/**
	 * The 41-pixel cells of a row that fit across between its two arrows; every caller passes
	 * false.
	 */
	public byte getVisibleCells(boolean flag) {
		// 32 pixels are kept for the two arrows. For example, a width of 240 gives 208 / 41 = 5
		// cells.
		return (byte) ((Draw.viewport.getWidth() - 32) / 41);
	}

	/**
	 * The select key on a list: where the screen's flags allow (0x10), the value panel of the
	 * entry selected opens or closes.
	 */
	protected boolean confirmSelection() {
		// Without flag 0x10 on the tab shown, the select key does nothing here, and false lets the
		// caller go on.
		if (styleFlags != null && (styleFlags[index] & 0x10) != 0 && getSelected() != null) {
			showInfo = !showInfo;
			return true;
		}
		return false;
	}

	/** The entries of a tab; null while there are none. */
	protected Widget[] itemsFor(byte context) {
		return null;
	}

	protected boolean isReady() {
		return true;
	}

	/** Writes the details of the entry selected into the text view. */
	protected void drawEntry(Widget w, short flags) {
		w.paintText(textView, null, flags);
	}

	/** The rectangle of the list and its text view. */
	public void setBounds(short x, short y, short w, short h) {
		listX = x;
		listY = y;
		listWidth = w;
		listHeight = h;
	}

	/** Below the title. */
	public int getTopOffset() {
		return Fonts.style2.height + 4;
	}

	/**
	 * The text view under the list's two rows, shared by the screens as textView.
	 */
	public RichTextView createControls(boolean autoScroll) {
		// 94 = two rows of 45 plus 4. The height is kept at 0 or more when the bounds are low.
		textView = new RichTextView(listX, (short) (listY + 94), listWidth, (short) Math.max(0, listHeight - 94), autoScroll);
		return textView;
	}

	private int columns() {
		// At least 1, so that a list narrower than 41 pixels does not divide by zero.
		return Math.max(1, listWidth / 41);
	}

	public Widget getSelected() {
		Widget[] items = itemsFor(index);
		return items != null && selectedIndex >= 0 && selectedIndex < items.length ? items[selectedIndex] : null;
	}

	/** The first entry shown in a tab. */
	public void savePosition(int tab, int start) {
		positions[tab] = (short) start;
	}

	/** The list is built anew on the next paint. */
	public void refreshControls() {
		refresh = true;
	}

	/** Closes the value panel. */
	public void clearFocus() {
		showInfo = false;
	}

	/** The caption over the list. */
	public void setTitle(String caption) {
		title = caption;
	}

	/** The list is there. */
	public boolean checkReady() {
		return itemsFor(index) != null;
	}

	public boolean close() {
		Draw.viewport.back();
		return true;
	}

	/**
	 * The title, two rows of the list from the first entry shown, the entry selected framed and
	 * its details below, and the control bar.
	 */
	public void drawContent(Graphics g) {
		drawFrame(g);
		Widget[] items = isReady() ? itemsFor(index) : null;
		// With styleFlags set, it must have an entry for each tab.
		short flags = styleFlags == null ? 0 : styleFlags[index];
		if ((flags & 0x1000) != 0) {
			controlBar.entry((byte) 100, false);
			controlBar.entry((byte) 48, false);
		}
		if (items != null && items.length > 0) {
			// The selection is kept within the list, which may have shrunk since the last paint.
			selectedIndex = (short) Math.max(0, Math.min(selectedIndex, items.length - 1));
			int shown = 2 * columns();
			// Scrolls by whole rows so the selection stays in view. Above the view, its row
			// becomes the first; below, it becomes the second. For example, with 5 columns, the
			// view at 0 and entry 12 selected, the view moves to 5.
			if (selectedIndex < positions[index]) {
				savePosition(index, selectedIndex / columns() * columns());
			} else if (selectedIndex >= positions[index] + shown) {
				savePosition(index, (selectedIndex / columns() - 1) * columns());
			}
			for (int i = positions[index]; i < items.length && i < positions[index] + shown; i++) {
				int cell = i - positions[index];
				items[i].paint(g, (short) (listX + cell % columns() * 41), (short) (listY + cell / columns() * 45),
						(short) (flags | (i == selectedIndex ? 1 : 0)));
			}
			if (textView != null) {
				// The text view is cleared and refilled each paint with the entry selected.
				textView.clear();
				drawEntry(items[selectedIndex], flags);
				textView.paintBody(g, (byte) 0);
			}
		}
		if (controlBar != null) {
			controlBar.paint(g);
		}
	}

	/**
	 * The value panel of the entry selected, centred on y: minus, the value of the max, plus.
	 */
	public void drawInfo(Graphics g, int y) {
		Widget w = getSelected();
		if (w == null) {
			return;
		}
		// A 120 x 40 panel centred across the screen, its middle at y.
		panelX = Draw.viewport.getWidth() / 2 - 60;
		panelY = y - 20;
		Draw.setColor(g, 0x303850);
		g.fillRect(panelX, panelY, 120, 40);
		Draw.setColor(g, 0xffffff);
		g.drawRect(panelX, panelY, 119, 39);
		Fonts.style2.drawString(g, "-", panelX + 15, y, Graphics.HCENTER | Graphics.VCENTER);
		Fonts.style2.drawString(g, "+", panelX + 105, y, Graphics.HCENTER | Graphics.VCENTER);
		Fonts.textFont.drawString(g, w.getValueInt() + "/" + w.getMaxValue(), panelX + 60, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** The part of the value panel at a point: 1 plus, 2 minus, 0 elsewhere. */
	public byte getRegion(int x, int y) {
		if (y < panelY || y >= panelY + 40 || x < panelX || x >= panelX + 120) {
			return 0;
		}
		// The left 30 pixels are minus and the right 30 plus; the middle 60 show the value and
		// give 0.
		return (byte) (x < panelX + 30 ? 2 : x >= panelX + 90 ? 1 : 0);
	}

	/** The widgets of an array, without its empty slots; null for none. */
	public static Widget[] toWidgets(Widget[] items) {
		if (items == null) {
			return null;
		}
		// Two passes: count the items, then copy them in their order into an array of exactly that
		// size.
		int n = 0;
		for (int i = 0; i < items.length; i++) {
			n += items[i] == null ? 0 : 1;
		}
		Widget[] widgets = new Widget[n];
		for (int i = 0, j = 0; i < items.length; i++) {
			if (items[i] != null) {
				widgets[j++] = items[i];
			}
		}
		return widgets;
	}

	/** Each item with a marked count: its id and the count (ints). */
	public static void writeItems(Message m, Card[] cards) {
		for (int i = 0; cards != null && i < cards.length; i++) {
			// Items with a count of 0 or less are left out. No number of pairs is written, only
			// the pairs.
			if (cards[i] != null && cards[i].getValueInt() > 0) {
				m.write(cards[i].getId());
				m.write(cards[i].getValueInt());
			}
		}
	}
}
