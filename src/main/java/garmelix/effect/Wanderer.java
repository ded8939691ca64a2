/*
 * Makes a map object wander near its position on the strategic screen. While visible, idle and not
 * being dragged, it sometimes picks a random target and walks back and forth along a found path,
 * pausing between steps and yielding to tiles in use.
 */
package garmelix.effect;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.ui.GameState;
import garmelix.net.Client;

/**
 * Object to wander around the world.
 */
public final class Wanderer extends EffectImages {
	private Random random = null;
	private boolean movingForward = true;
	private byte pauseTicks = 0;
	/**
	 * Largest tile offset per axis from the current tile for a random target.
	 */
	private byte range;
	private byte pathIndex;
	private byte startX;
	private byte startY;
	private byte[][] grid;
	/**
	 * Path as [x, y] tile pairs, walked forward and then back.
	 */
	private byte[][] path;

	public Wanderer(byte range) {
		this.range = range;
		this.pathIndex = -1;
		this.grid = null;
	}

	private Random getRandom() {
		if (random == null) {
			random = new Random();
		}
		return random;
	}

	/**
	 * Sets the position in map coordinates and discards the current path.
	 * @param tileX
	 * @param tileY
	 * @param sound
	 */
	@Override
	public final void setPosition(byte tileX, byte tileY, boolean sound) {
		// Dropping the wave matrix makes the next path search rebuild it from the new tile; the
		// sound argument is not passed on.
		grid = null;
		this.pathIndex = -1;
		super.moveTo(tileX, tileY, false);
	}

	@Override
	public final void paint(Graphics g) {
		if (g != null && isActive()) {
			short screenX = StrategicScreen.tileToScreenX(tileX);
			short screenY = StrategicScreen.tileToScreenY(tileY);
			// Off-screen objects are neither moved nor drawn.
			if (screenX < 0 || screenY < 0 || screenX > Draw.viewport
					.getWidth()
					|| screenY > Draw.viewport.getHeight()) {
				return;
			}
			boolean moveAllowed = (state == 2);
			// does not move while dragging
			moveAllowed = moveAllowed && !Draw.viewport.isDragging();
			if (moveAllowed) {
				try {
					if (this.pathIndex >= 0 && this.path != null) {
						// A step is held back while the next tile is the player's tile or lies on
						// the screen's current path.
						if ((path[pathIndex][0] != GameState.instance.getTileX() || path[pathIndex][1] != GameState.instance.getTileY()) && !Draw.viewport.screen
								.isOnPath(path[pathIndex][0], path[pathIndex][1])) {
							// Only one in six eligible paints goes on to the step counter.
							if (pauseTicks < 5) {
								++pauseTicks;
							} else {
								pauseTicks = 0;
								if (stepCounter >= StrategicScreen.steps) {
									nextStep = (byte) (StrategicScreen.steps + 1);
									stepCounter = 0;
									moveTo(path[pathIndex][0], path[pathIndex][1], false);
									if (movingForward) {
										++pathIndex;
									} else {
										--pathIndex;
									}
									// At the end, the index is clamped to the last tile and the
									// walk reverses. Once it goes below 0, the branch above no
									// longer matches, so the next paints look for a new path.
									if (pathIndex >= path.length) {
										pathIndex = (byte) (path.length - 1);
										movingForward = false;
									}
									if (pathIndex < 0) {
										movingForward = true;
									}
								} else {
									++stepCounter;
								}
							}
						}
					} else {
						// Values 91 to 99 pass, so about 9 paints in 100 start a new search.
						if (getRandom().nextInt(100) > 90) {
							EffectManager.lock(this);
							if (grid == null) {
								// The wave matrix keeps this origin until setPosition clears it,
								// so paths always start from startX and startY.
								startX = tileX;
								this.startY = tileY;

								// create a matrix for pathfinding
								grid = StrategicScreen.buildWaveMatrix(startX, startY);
							}

							if (grid != null) {
								path = null;
								int tries = 0;
								// Up to ten random targets are tried; if none gives a path,
								// pathIndex stays -1 and a later paint tries again.
								while (path == null && tries < 10) {
									// The target lies within range tiles of the current tile on
									// each axis; for example, range 3 at tile 10 gives 10 + [-3,
									// 3), which truncates to 7 to 12.
									byte targetX = (byte) (tileX + (-range + range * 2
											* getRandom().nextDouble()));
									byte targetY = (byte) (tileY + (-range + range * 2
											* getRandom().nextDouble()));
									path = StrategicScreen.findPath(startX, startY, grid,
											targetX, targetY);
									++tries;
								}
								if (path != null) {
									pathIndex = 0;
								}
							}

							EffectManager.unlock(this);
						}
					}
				} catch (Exception e) {
					Client.log("heroObject move "+e);
				}
			}
			super.paint(g);
		}
	}
}
