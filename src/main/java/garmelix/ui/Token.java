package garmelix.ui;

/**
 * A unit of the player's army.
 */
public abstract class Token extends Widget {
}
