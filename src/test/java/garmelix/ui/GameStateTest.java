package garmelix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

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
		assertEquals("-'123'456", state.getGoldText(), "the sign counts as a digit");
	}
}
