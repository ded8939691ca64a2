package garmelix.effect;

/**
 * Drawing helpers and the game canvas.
 */
public final class Draw {

	public static Viewport viewport;
}
