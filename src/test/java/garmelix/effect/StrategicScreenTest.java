package garmelix.effect;

import static garmelix.ServerStub.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import garmelix.ServerStub;
import garmelix.ui.GameState;

class StrategicScreenTest {

	@Test
	void heroWalksToTheChosenCellAndReportsItsArrival() throws Exception {
		ServerStub server = ServerStub.startGame("stubs/world.txt");
		Viewport v = Draw.viewport;
		// The hero stands on (5, 5): the cursor goes five cells down and two right, then the
		// menu's move is chosen.
		for (int i = 0; i < 5; i++) {
			press(v.getKeyCode(Canvas.DOWN));
		}
		press(v.getKeyCode(Canvas.RIGHT));
		press(v.getKeyCode(Canvas.RIGHT));
		// -6 opens the menu, and FIRE then chooses its move entry.
		press(-6);
		press(v.getKeyCode(Canvas.FIRE));
		// The payload is the target cell as two bytes: 0x07, 0x0a is (7, 10), five down and two
		// right of (5, 5).
		assertEquals("recv id=18 sub=0 flag=false payload=07 0a", server.waitFor("recv id=18"));
		assertEquals(7, GameState.instance.getTileX());
		assertEquals(10, GameState.instance.getTileY());
		server.close();
	}
}
