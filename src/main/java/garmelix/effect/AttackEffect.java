/*
 * Plays a hit on one unit over sixteen paint calls: the damage figure shows on the first frame,
 * and the damage is applied after the last. A unit left with no hit points is cleared and removed.
 * Setting unitIndex to -1 ends the effect, and waitFrame then falls back to the base delay.
 */
package garmelix.effect;

import javax.microedition.lcdui.Graphics;

import garmelix.ui.Token;
import garmelix.net.Client;

public final class AttackEffect extends	Effect {
	private final Game game;
	private int damage;
	private byte unitIndex;

	public AttackEffect(Game game, byte unitIndex, int damage) {
		this.game = game;
		this.unitIndex = unitIndex;
		this.damage = damage;

		if (!Game.isAlive(game, unitIndex)) {
			this.unitIndex = -1;
		}
	}

	@Override
	final void paint(Graphics g) {
		Token t;
		if (!Game.isAlive(game, unitIndex)) {
			unitIndex = -1;
			return;
		}
		t = game.getUnit(unitIndex);
		if (t != null) {
			if (t.getFrame() == 0) {
				try {
					// A failure here is only logged, so the frame count and the later damage still
					// go ahead.
					t.showDamage(damage);
				} catch (Exception e) {
					Client.log("unitAttackAnimate: " + e, false);
				}
			}
			t.setFrame((byte) (t.getFrame() + 1));
			// The frame starts at 0, so it first passes 15 on the sixteenth call; -1 marks the
			// token as no longer animating.
			if (t.getFrame() > 15) {
				t.setFrame((byte) -1);
				t.applyDamage(damage);
				if (t.getHp() <= 0) {
					Game.clearUnit(game, unitIndex);
					Game.removeUnit(game, unitIndex);
				}
				unitIndex = -1;
			}
		} else {
			unitIndex = -1;
		}
	}

	@Override
	final boolean waitFrame() {
		if (unitIndex < 0) {
			return super.waitFrame();
		}
		return false;
	}

	@Override
	final void reset() {
	}
}
