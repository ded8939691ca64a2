/*
 * Animates a unit token walking along a path of encoded tile bytes, one step every third paint,
 * drawn 30 pixels above its tile. The unit's symbol is wiped from the grid's low seven bits at the
 * start and written back at the last tile. waitFrame keeps the effect running until the path is
 * used up or the unit is gone.
 */
package garmelix.effect;

import javax.microedition.lcdui.Graphics;

import garmelix.ui.Token;

public final class ArrowEffect extends	Effect {
	private final Game game;
	private byte[] path;
	private byte pathIndex;
	private byte targetUnit; // unit index to move over path

	public ArrowEffect(Game game, byte[] path, byte targetUnit) {
		this.game = game;
		this.path = null;
		this.pathIndex = 0;
		this.targetUnit = -1;

		this.path = path;
		this.targetUnit = Game.toUnitIndex(targetUnit);
	}

	@Override
	final void paint(Graphics g) {
		Token t;
		if (Game.isAlive(game, targetUnit)) {
			t = game.getUnit(targetUnit);
			if (t != null) {
				// pathIndex stays 0 until the first step, so this clears the cell on each paint
				// before that step.
				if (pathIndex == 0) {
					// erase unit symbol on start position for animation
					Game.getGrid(game)[t.getTileX()][t.getTileY()] &= ~0x7f;
				}
				short unitX = game.toScreenX(t.getTileX());
				short unitY = (short) (game.toScreenY(game, t.getTileY()) - 30);
				// animStep counts 0, 1, 2 over successive paints, and the token moves only at 2,
				// so each step takes three frames.
				if (t.getAnimStep() >= 2) {
					t.setX(Game.decodeX(path[pathIndex]));
					t.setY(Game.decodeY(path[pathIndex]));
					unitX = game.toScreenX(t.getTileX());
					unitY = (short) (game.toScreenY(game, t.getTileY()) - 30);
					t.advance();
					++pathIndex;
					if (pathIndex >= path.length) {
						path = null;
						pathIndex = 0;
						// restore unit symbol
						Game.getGrid(game)[t.getTileX()][t.getTileY()] &= ~0x7f;
						// Writes the unit index into the cleared low seven bits of the destination
						// cell.
						Game.getGrid(game)[t.getTileX()][t.getTileY()] |= targetUnit;
						targetUnit = -1;
					}
					t.setAnimStep(0);
				} else {
					t.setAnimStep(t.getAnimStep() + 1);
				}
				t.paint(g, unitX, unitY, (short) -126);
			}
		}
	}

	@Override
	final boolean waitFrame() {
		if (path == null || !Game.isAlive(game, targetUnit) || pathIndex >= path.length) {
			return super.waitFrame();
		}
		return false;
	}

	@Override
	final void reset() {
		path = null;
	}
}
