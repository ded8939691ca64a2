package garmelix.effect;

import garmelix.items.menu.BaseScreen;
import garmelix.ui.Card;
import garmelix.ui.GameState;

/**
 * The battle.
 */
public class Game extends BaseScreen {

	/** the other side: its name and its units */
	public GameState player;

	/** the item the player chose to use (ItemMenu, mode -1) */
	public Card selectedCard;
}
