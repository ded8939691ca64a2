package garmelix.items.menu;

import javax.microedition.lcdui.Display;

import garmelix.Main2;
import garmelix.common.MenuListener;
import garmelix.effect.Draw;

/**
 * Leaves a trade screen with items in its cart once the player confirms it.
 */
final class CheckoutListener implements MenuListener {

	private final OrderScreen screen;

	CheckoutListener(OrderScreen screen) {
		this.screen = screen;
	}

	/**
	 * Runs when the confirmation closes: the display goes back to the game canvas first, then the
	 * screen empties its cart and exits.
	 */
	public void onDismissed() {
		Display.getDisplay(Main2.midlet).setCurrent(Draw.viewport);
		screen.resetAndExit();
	}

	/** A confirmation has no commands of its own. */
	public void onItemSelected(int index) {
	}

	/** A confirmation has no choices. */
	public void onChoiceChanged(int index) {
	}
}
