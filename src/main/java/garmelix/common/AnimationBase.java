package garmelix.common;

/**
 * Something a battle plays once; the battle's start plays its sound through it.
 */
public abstract class AnimationBase {

	/** Whether it has finished. */
	public abstract boolean isDone();

	/** Plays it; true when it has started. */
	public abstract boolean play();
}
