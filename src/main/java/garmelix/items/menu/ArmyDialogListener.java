package garmelix.items.menu;

import javax.microedition.lcdui.Display;

import garmelix.Main2;
import garmelix.common.MenuListener;
import garmelix.effect.Draw;

/**
 * Removes the unit selected in an army view once the player confirms it.
 */
final class ArmyDialogListener implements MenuListener {

	private final ArmyView view;

	ArmyDialogListener(ArmyView view) {
		this.view = view;
	}

	public void onDismissed() {
		// The alert replaced the canvas, so the canvas is shown again before the unit goes.
		Display.getDisplay(Main2.midlet).setCurrent(Draw.viewport);
		ArmyView.removeSelected(view);
	}

	/** A confirmation has no commands of its own. */
	public void onItemSelected(int index) {
	}

	/** A confirmation has no choices. */
	public void onChoiceChanged(int index) {
	}
}
