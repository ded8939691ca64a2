package garmelix.items.menu;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import garmelix.Main2;
import garmelix.common.MenuListener;
import garmelix.effect.Draw;
import garmelix.ui.Widget;

/**
 * Confirms command 48 of a trade screen: the item selected goes to the screen's pending orders
 * (sent, by id, before the checkout or on leaving) and leaves its row, and the selection moves to
 * the row above.
 */
final class QuantityListener implements MenuListener {

	private final OrderScreen screen;

	QuantityListener(OrderScreen screen) {
		this.screen = screen;
	}

	public void onDismissed() {
		// The game canvas is shown again before the order is taken, even when nothing is ordered.
		Display.getDisplay(Main2.midlet).setCurrent(Draw.viewport);
		byte group = OrderScreen.getCurrentGroup(screen);
		Widget item = OrderScreen.getItemAt(screen, group, OrderScreen.getCurrentIndex(screen));
		// Nothing is ordered when no item is selected or the item is disabled, as every item
		// ordered here becomes.
		if (item == null || !item.isEnabled()) {
			return;
		}
		Vector orders = OrderScreen.getPendingOrders(screen);
		if (orders == null) {
			orders = OrderScreen.setPendingOrders(screen, new Vector());
		}
		orders.addElement(item);
		// The count goes to 0 and the item is disabled, so confirming again cannot order it twice.
		item.setValueInt(0);
		item.disable();
		// the row is shorter now: its first cell shown is clamped as a release clamps it
		short[] offsets = OrderScreen.getScrollOffsets(screen);
		int last = OrderScreen.getItemCountFor(screen, group) - screen.getVisibleCells(false);
		// For example, 6 items with 4 cells shown allow a first cell of at most 2. With 3 items
		// the limit is -1, which is clamped to 0.
		if (offsets[group] > last) {
			offsets[group] = (short) Math.max(0, last);
		}
		OrderScreen.moveSelectionPrevious(screen);
	}

	/** A confirmation has no commands of its own. */
	public void onItemSelected(int index) {
	}

	/** A confirmation has no choices. */
	public void onChoiceChanged(int index) {
	}
}
