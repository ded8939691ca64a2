package garmelix.effect;

import javax.microedition.lcdui.Graphics;

public abstract class Effect {
	
	/**
	 * Counts calls to waitFrame; the first call returns false and every later call true.
	 */
	private byte delay;
	
	public Effect() {
		this.delay = 0;
	}
	
	/**
	 * Paints the current frame of the effect.
	 * @param g The graphics to paint on
	 */
	abstract void paint(Graphics g);
	
	/**
	 * Checks whether the effect is done. The base implementation
	 * reports done from its second call on.
	 * @return true if effect is done.
	 */
	boolean waitFrame() {
		if (delay > 0) {
			return true;
		} else {
			++delay;
			return false;
		}
	}
	
	abstract void reset();

}
