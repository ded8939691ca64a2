package garmelix.effect;

import garmelix.items.menu.BaseScreen;
import garmelix.ui.GameState;

/**
 * The battle.
 */
public class Game extends BaseScreen {

	/** the other side: its name and its units */
	public GameState player;
}
