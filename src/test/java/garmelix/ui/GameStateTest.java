/*
 * Tests how GameState writes gold as text, how it places cards into slots by their group, and how
 * it sums stat bonuses; a card builder and a player whose stat 1 starts at 5 feed the card tests.
 */
package garmelix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import garmelix.ServerStub;

class GameStateTest {

	@Test
	void goldIsGroupedByThousands() {
		GameState state = new GameState(false);
		state.setGold(1234567);
		assertEquals("1'234'567", state.getGoldText());
		state.setGold(123456);
		assertEquals("123'456", state.getGoldText());
		state.setGold(12);
		assertEquals("12", state.getGoldText());
		state.setGold(-123456);
		// Grouping counts every character from the right, the sign included, so -123456 splits
		// into -, 123 and 456.
		assertEquals("-'123'456", state.getGoldText(), "the sign counts as a digit");
	}

	/** An item of a slot group that adds an amount of stat 1. */
	private static Card card(final int id, final int group, final int bonus) throws Exception {
		return new Card(ServerStub.message(out -> {
			out.writeByte(0);
			out.writeInt(id);
			out.writeUTF("item");
			out.writeByte(group);
			out.writeByte(1);
			out.writeByte(0);
			out.writeInt(1);
			out.writeByte(1);
			out.writeByte(1);
			out.writeByte(0);
			out.writeInt(0);
			out.writeByte(0);
			out.writeByte(1);
			out.writeInt(1);
			// The bonus is the last int written, and it is what the stat sums below add.
			out.writeInt(bonus);
		}));
	}

	private static Stats[] stats(int id, int value) {
		Stats s = new Stats();
		s.id = id;
		s.value = value;
		return new Stats[] { s };
	}

	/**
	 * Stat 1 at 5 is the base that every sum below starts from.
	 */
	private static GameState player() {
		GameState state = new GameState(true);
		state.statsA = stats(1, 5);
		state.statsB = stats(2, 0);
		return state;
	}

	@Test
	void cardsTakeTheSlotsOfTheirGroupAndAFullGroupTakesNoMore() throws Exception {
		GameState state = player();
		Card helm = card(1, 3, 2);
		Card otherHelm = card(2, 3, 10);
		Card ring = card(3, 1, 0);
		Card secondRing = card(4, 1, 0);
		Card thirdRing = card(5, 1, 0);
		// Group 3 takes one card and group 1 takes two, so otherHelm and thirdRing get no slot.
		state.rebuildCards(new Card[] { helm, null, otherHelm, ring, secondRing, thirdRing });
		Card[] slots = new Card[10];
		state.exportSlots(slots);
		assertSame(helm, slots[0], "group 3 holds one");
		assertSame(ring, slots[5], "group 1 holds two");
		assertSame(secondRing, slots[6]);
		// The base of 5 plus the helm's 2 gives 7.
		assertEquals(7, state.getStatBonus(state.statsA, Stats.base), "only the placed helm counts");

		state.addCard(otherHelm);
		slots = new Card[10];
		state.exportSlots(slots);
		assertSame(helm, slots[0], "the group is full");
		// 5 + 2 + 10 = 17, so the added helm counts even though it has no slot.
		assertEquals(17, state.getStatBonus(state.statsA, Stats.base), "its stats count all the same");
	}

	@Test
	void theStatCountersFollowTheSlotsAndAnOverrideWins() throws Exception {
		GameState state = player();
		state.rebuildCards(new Card[] { card(1, 2, 3), card(2, 6, 4) });
		// 5 + 3 + 4 = 12, from the cards of groups 2 and 6.
		assertEquals(12, state.getStatBonus(state.statsA, (byte) 1));
		state.removeCardFromSlots(2);
		// Removing card 2 takes away its 4, leaving 12 - 4 = 8.
		assertEquals(8, state.getStatBonus(state.statsA, (byte) 1));
		state.removeCardFromSlots(2);
		assertEquals(8, state.getStatBonus(state.statsA, (byte) 1), "removed once only");
		state.rebuildCards(null);
		assertEquals(5, state.getStatBonus(state.statsA, (byte) 1), "counters start again at 0");
		assertEquals(0, state.getStatBonus(state.statsA, (byte) 9), "a stat the player lacks");

		state.setStats(stats(1, 42), null);
		assertEquals(42, state.getStatBonus(state.statsA, (byte) 1), "the override replaces stat and counter");
	}
}
