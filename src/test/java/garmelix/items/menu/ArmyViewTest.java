/*
 * Tests ArmyView, the unit list opened from the map's command 88. A single game, started from
 * stubs/world.txt, serves the whole class once five units have arrived. The tests check the
 * messages the client sends by the text ServerStub records for each one, for example "recv id=68".
 * They also read GameState and the displayed screen to check removal after a confirmation, that
 * the last unit is kept, that a value is sent only when above zero, and the toggle between the own
 * units and the other list.
 */
package garmelix.items.menu;

import static garmelix.ServerStub.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import garmelix.Main2;
import garmelix.MicroEmuTestSupport;
import garmelix.ServerStub;
import garmelix.effect.Draw;
import garmelix.ui.GameState;
import garmelix.ui.Token;

/** The job first, on the units the stand-in sends; the rules after it set up their own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArmyViewTest {

	private static ServerStub server;

	@BeforeAll
	static void start() throws Exception {
		server = ServerStub.startGame("stubs/world.txt");
		// Polls until all five units are in GameState.
		ServerStub.waitUntil("the units arrive", () -> GameState.instance.getTokenCount() == 5);
	}

	/** Opens the army from the map, as its menu entry 88 does, and returns it. */
	private static ArmyView open() throws Exception {
		// Runs the command on the display thread, then takes the screen it pushed.
		ServerStub.onDisplay(() -> Draw.viewport.screen.handleCommand(new GameEvent((byte) 88)));
		return (ArmyView) Draw.viewport.current();
	}

	private static Token token(final int slot, final int id) throws Exception {
		// Builds a token from bytes, starting with a slot byte and the int id that getId returns.
		return new Token(ServerStub.message(out -> {
			out.writeByte(slot);
			out.writeInt(id);
			out.writeUTF("unit");
			out.writeByte(0);
			out.writeInt(10);
			out.writeByte(1);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(0);
		}));
	}

	@Test
	@Order(1)
	void aUnitIsRemovedOnceThePlayerConfirms() throws Exception {
		ArmyView view = open();
		// This selects the second unit; command 48 must show an Alert before sending anything.
		view.selectedIndex = 1;
		run(view, 48);
		assertTrue(Display.getDisplay(Main2.midlet).getCurrent() instanceof Alert, "asks first");
		MicroEmuTestSupport.command(Main2.midlet, Command.OK);
		// The payload is a byte 1, then the int 0x7d2 = 2002.
		assertEquals("recv id=68 sub=0 flag=false payload=01 00 00 07 d2", server.waitFor("recv id=68"));
		assertNull(GameState.instance.getToken((byte) 1));
		assertEquals(Draw.viewport, Display.getDisplay(Main2.midlet).getCurrent());
	}

	@Test
	void theLastUnitIsKept() throws Exception {
		for (byte i = 0; i < 5; i++) {
			// Only slot 2 is left, holding unit 77.
			GameState.instance.setToken(i, i == 2 ? token(2, 77) : null);
		}
		ArmyView view = open();
		// The count is taken before the attempt, so that any new removal message would show.
		int removals = server.count("recv id=68");
		ServerStub.onDisplay(() -> ArmyView.removeSelected(view));
		assertTrue(Display.getDisplay(Main2.midlet).getCurrent() instanceof Alert, "says why");
		assertEquals(77, GameState.instance.getToken((byte) 2).getId());
		// Gives a stray message time to arrive before the count is compared.
		Thread.sleep(300);
		assertEquals(removals, server.count("recv id=68"));
		// Closes the Alert so that the next test starts from the map.
		MicroEmuTestSupport.command(Main2.midlet, Command.BACK);
	}

	@Test
	void aValueIsSentOnlyWhenAboveZero() throws Exception {
		GameState.instance.setToken((byte) 4, token(4, 300));
		ArmyView view = open();
		// Selects the last unit, the one with id 300 put into slot 4.
		view.selectedIndex = (short) (BaseScreen.toWidgets(GameState.instance.getTokens()).length - 1);
		view.showInfo = true;
		// The first run has the value 0 and sends nothing; the second, with 6, sends the int 0x12c
		// = 300 and then 6.
		run(view, 79);
		view.getSelected().setValueInt(6);
		view.showInfo = true;
		run(view, 79);
		assertEquals("recv id=71 sub=17 flag=false payload=00 00 01 2c 00 00 00 06", server.waitFor("recv id=71"));
		assertEquals(1, server.count("recv id=71"), "not with the value 0");
		// After the send, the unit's value is back to 0.
		assertEquals(0, view.getSelected().getValueInt());
	}

	@Test
	void theToggleAsksForTheOtherListAndShowsIt() throws Exception {
		ArmyView view = open();
		// Command 100 asks for the other list with the payload 1.
		run(view, 100);
		assertEquals("recv id=67 sub=7 flag=false payload=01", server.waitFor("recv id=67"));
		ServerStub.waitUntil("the other list arrives", () -> Draw.unitList != null);
		// Once Draw.unitList is set, the view only shows it after refreshControls.
		view.refreshControls();
		assertEquals(3001, view.itemsFor((byte) 0)[0].getId(), "the wolves of the other list");
		run(view, 100);
		// The comparison is by identity: the first widget is the one taken from GameState's
		// tokens.
		assertTrue(view.itemsFor((byte) 0)[0] == BaseScreen.toWidgets(GameState.instance.getTokens())[0], "back to the own units");
	}
}
