/*
 * Tests ItemMenu, opened from the map's command 87 and from a battle. A single game, started once
 * for the class, serves all tests once two items are waiting. The tests share changes to GameState
 * and to the display, so @Order runs them as use, filters, refusal and drop, transfer, dismissal,
 * and then the use list. The transfer comes fourth even though it appears last here. Each test
 * checks the messages the client sends by the text ServerStub records. Most tests end by returning
 * to the map screen, and the transfer checks that it ends there.
 */
package garmelix.items.menu;

import static garmelix.ServerStub.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import garmelix.Main2;
import garmelix.MicroEmuTestSupport;
import garmelix.ServerStub;
import garmelix.effect.Draw;
import garmelix.effect.Game;
import garmelix.ui.Card;
import garmelix.ui.GameState;
import garmelix.ui.Widget;

/** On the items the stand-in sends (stubs/world.txt, issue 6); the job first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemMenuTest {

	private static ServerStub server;

	@BeforeAll
	static void start() throws Exception {
		server = ServerStub.startGame("stubs/world.txt");
		// Polls until GameState holds two waiting items.
		ServerStub.waitUntil("the items arrive", () -> GameState.instance.getPendingCount() == 2);
	}

	/** Opens the items from the map, as its menu entry 87 does. */
	private static ItemMenu open() throws Exception {
		ServerStub.onDisplay(() -> Draw.viewport.screen.handleCommand(new GameEvent((byte) 87)));
		return (ItemMenu) Draw.viewport.current();
	}

	private static void close() throws Exception {
		// Goes back one screen at a time, each step on the display thread, until the map screen is
		// current.
		while (Draw.viewport.current() != Draw.viewport.screen) {
			ServerStub.onDisplay(() -> Draw.viewport.back());
		}
	}

	private static int[] ids(Widget[] items) {
		// A null list gives an empty array.
		int[] ids = new int[items == null ? 0 : items.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = items[i].getId();
		}
		return ids;
	}

	private static boolean alertShown() {
		return Display.getDisplay(Main2.midlet).getCurrent() instanceof Alert;
	}

	@Test
	@Order(1)
	void thePlayerUsesAnItemFromTheItemMenu() throws Exception {
		ItemMenu menu = open();
		assertEquals(6, menu.itemsFor((byte) 0).length);
		// the potion is selected and usable: the bar's fourth button (100, 48, 79, 74) uses it
		press(Canvas.KEY_NUM4);
		// The payload is the int 0x1389 = 5001, the potion.
		assertEquals("recv id=97 sub=97 flag=false payload=00 00 13 89", server.waitFor("recv id=97"));
		close();
	}

	@Test
	@Order(2)
	void theFiltersShowTheirGroup() throws Exception {
		ItemMenu menu = open();
		// the menu's first entry, as the player chooses it: group 1
		press(-6);
		pressAction(Canvas.FIRE);
		// Group 1 holds items 5001 and 5002.
		assertArrayEquals(new int[] { 5001, 5002 }, ids(menu.itemsFor((byte) 0)));
		// Each pair is a filter command and the single item id it leaves; for example, 68 leaves
		// only 5003.
		int[][] expected = { { 68, 5003 }, { 67, 5004 }, { 90, 5005 }, { 69, 5006 } };
		for (int[] e : expected) {
			run(menu, e[0]);
			assertArrayEquals(new int[] { e[1] }, ids(menu.itemsFor((byte) 0)), "filter " + e[0]);
		}
		run(menu, 70);
		assertEquals(6, menu.itemsFor((byte) 0).length, "all again");
		close();
	}

	@Test
	@Order(3)
	void anItemThatCannotBeUsedIsRefusedAndOneWithAMarginIsDropped() throws Exception {
		ItemMenu menu = open();
		// The count is taken before the refusal, so that a use sent by mistake would show.
		int uses = server.count("recv id=97");
		menu.selectedIndex = 3; // the ring, not usable
		run(menu, 74);
		assertTrue(alertShown(), "says why");
		MicroEmuTestSupport.command(Main2.midlet, Command.BACK);
		// The short wait lets a stray message arrive before the count is compared.
		Thread.sleep(200);
		assertEquals(uses, server.count("recv id=97"));

		menu.selectedIndex = 2; // the sword: usable, with a margin, so the bar offers 86, not 74
		// update runs on the display thread so that the bar's entries follow the new selection.
		ServerStub.onDisplay(() -> menu.update());
		assertTrue(menu.controlBar.entry((byte) 86, false).enabled);
		assertTrue(!menu.controlBar.entry((byte) 74, false).enabled);
		run(menu, 86);
		// The drop sends the int 0x138b = 5003, the sword.
		assertEquals("recv id=94 sub=94 flag=false payload=00 00 13 8b", server.waitFor("recv id=94"));
		close();
	}

	@Test
	@Order(5)
	void anItemIsDismissedAndThenAllThatWait() throws Exception {
		ItemMenu menu = open();
		menu.selectedIndex = 5; // the map, slot 6
		run(menu, 48);
		// The payload is a byte 3, then the int 0x138e = 5006.
		assertEquals("recv id=68 sub=0 flag=false payload=03 00 00 13 8e", server.waitFor("recv id=68"));
		assertNull(GameState.instance.getCardsByGroup((byte) -1)[6]);

		// Command 100 switches to the waiting items and asks for them with the payload 2.
		run(menu, 100);
		// The whole line is matched, so that only this request counts.
		assertEquals("recv id=67 sub=7 flag=false payload=02", server.waitFor("recv id=67 sub=7 flag=false payload=02"));
		ServerStub.waitUntil("the items waiting arrive", () -> Draw.pendingItems != null);
		assertArrayEquals(new int[] { 6001, 7001 }, ids(menu.itemsFor((byte) 0)));
		run(menu, 48);
		// The dismissal sends a byte 4, then the int 0x1771 = 6001; the prefix match keeps the
		// earlier 68 message with 03 from counting.
		assertEquals("recv id=68 sub=0 flag=false payload=04 00 00 17 71", server.waitFor("recv id=68 sub=0 flag=false payload=04"));
		// After it the list is empty and no item waits.
		assertNull(menu.itemsFor((byte) 0));
		assertEquals(0, GameState.instance.getPendingCount());

		run(menu, 100);
		// A paint brings the bar up to date, after which entry 100 is off.
		ServerStub.onDisplay(() -> menu.paint(Image.createImage(240, 320).getGraphics()));
		assertTrue(!menu.controlBar.entry((byte) 100, false).enabled, "nothing waits any more");
		close();
	}

	@Test
	@Order(6)
	void theUseListChecksTheRequirement() throws Exception {
		// a battle with nobody on the other side; its command 87 opens the use list
		Game game = new Game(ServerStub.message(out -> out.write(new byte[] { 0, 0, 7, 8, 0 })));
		// Gives the viewport this battle, so that the item chosen lands in game.selectedCard.
		Draw.viewport.game = game;
		ServerStub.onDisplay(() -> game.handleCommand(new GameEvent((byte) 87)));
		ItemMenu menu = (ItemMenu) Draw.viewport.current();
		assertArrayEquals(new int[] { 5001, 5002 }, ids(menu.itemsFor((byte) 0)));
		menu.selectedIndex = 1; // the scroll needs 9 of stat 1; the player has 5 and the ring's 2
		pressAction(Canvas.FIRE);
		assertTrue(alertShown());
		assertNull(game.selectedCard);
		MicroEmuTestSupport.command(Main2.midlet, Command.BACK);

		menu.selectedIndex = 0; // the potion needs 3
		pressAction(Canvas.FIRE);
		assertEquals(5001, game.selectedCard.getId());
		assertSame(Draw.viewport.screen, Draw.viewport.current(), "chosen, the list closes");

		// With no cards, the use list, screen id -1, shows an Alert instead.
		GameState.instance.setCards(new Card[30]);
		ServerStub.onDisplay(() -> Draw.viewport.show(BaseScreen.getById((short) -1), true));
		assertTrue(alertShown(), "an empty use list says so");
		MicroEmuTestSupport.command(Main2.midlet, Command.BACK);
		close();
	}

	@Test
	@Order(4)
	void theTransferSendsTheMarkedCounts() throws Exception {
		// the cursor on the object 1001 at (8, 6), the hero on (5, 5); its map menu entry 71
		for (int i = 0; i < 3; i++) {
			pressAction(Canvas.RIGHT);
		}
		pressAction(Canvas.DOWN);
		press(-6);
		pressAction(Canvas.FIRE);
		ItemMenu menu = (ItemMenu) Draw.viewport.current();
		// The object under the cursor becomes GameState's selected id.
		assertEquals(1001, GameState.instance.selectedId);

		press(Canvas.KEY_NUM2); // 71 is off while nothing is marked
		Thread.sleep(200);
		// Nothing was sent for command 71.
		assertEquals(0, server.count("recv id=44"));

		press(Canvas.KEY_NUM1); // 81: the value of the potion
		pressAction(Canvas.RIGHT);
		pressAction(Canvas.RIGHT);
		press(Canvas.KEY_NUM1);
		for (int i = 0; i < 4; i++) {
			pressAction(Canvas.RIGHT); // on to the gems
		}
		pressAction(Canvas.FIRE);
		pressAction(Canvas.DOWN); // 10 more, at most the 7 there are
		pressAction(Canvas.FIRE);
		press(Canvas.KEY_NUM2);
		// The payload holds the object 0x3e9 = 1001, then the pairs (0x1389 = 5001, count 2) and
		// (0x138d = 5005, count 7).
		assertEquals("recv id=44 sub=0 flag=false payload=00 00 03 e9 00 00 13 89 00 00 00 02 00 00 13 8d 00 00 00 07",
				server.waitFor("recv id=44"));
		// After the transfer, the selection is cleared to -1 and slot 5 holds 0.
		assertEquals(-1, GameState.instance.selectedId);
		assertEquals(0, GameState.instance.getCardsByGroup((byte) -1)[5].getValueInt());
		assertSame(Draw.viewport.screen, Draw.viewport.current());
	}
}
