package garmelix.items.menu;

import static garmelix.ServerStub.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import garmelix.EffectManager;
import garmelix.Main2;
import garmelix.MicroEmuTestSupport;
import garmelix.ServerStub;
import garmelix.effect.Draw;
import garmelix.ui.GameState;
import garmelix.ui.Stats;
import garmelix.ui.Widget;

/** The job first, on the trade the stand-in sends; the rules after it open their own trades. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrderScreenTest {

	/** row 1 editable, tier 2 */
	private static final int TRADE = 0xa0000000;
	/**
	 * Check bits, shifted left by 8 into the flags; the checks that are on take the row's messages
	 * in this order, price first.
	 */
	private static final int PRICE = 1, ROOM = 2, LOAD = 4, OWNED = 8;

	private static ServerStub server;

	@BeforeAll
	static void start() throws Exception {
		server = ServerStub.startGame("stubs/world.txt");
		ServerStub.waitUntil("the merchant arrives", () -> EffectManager.getImage(9) != null);
	}

	/** Paints the screen as the canvas does: the rows lay out and the first item is selected. */
	private static void paint(final BaseScreen screen) throws Exception {
		ServerStub.onDisplay(() -> screen.paint(Image.createImage(240, 320).getGraphics()));
	}

	private static boolean alertShown() {
		return Display.getDisplay(Main2.midlet).getCurrent() instanceof Alert;
	}

	private static void writeItem(DataOutputStream out, int slot, int[] item) throws Exception {
		out.writeByte(slot);
		out.writeInt(item[0]);
		out.writeUTF("item" + item[0]);
		out.writeByte(1);
		out.writeByte(item[5]);
		out.writeByte(0);
		out.writeInt(item[1]);
		out.writeByte(item[2]);
		out.writeByte(item[3]);
		out.writeByte(0);
		out.writeInt(0);
		out.writeByte(1);
		out.writeInt(item[4]);
		out.writeByte(0);
	}

	/**
	 * Opens a trade as the server does: each item is {id, count, size, usable, price, filter
	 * bits}; row 0 has the limit given, the steps are 1 and 10, and a row's checks that are on
	 * take its messages 0, 1, ... in turn.
	 */
	private static OrderScreen open(final int flags, final int limit0, final int[][] row0, final int[][] row1) throws Exception {
		final OrderScreen screen = OrderScreen.read(ServerStub.message(out -> {
			out.writeInt(flags);
			out.writeShort(83);
			for (int g = 0; g < 2; g++) {
				int[][] items = g == 0 ? row0 : row1;
				out.writeByte(items.length);
				for (int i = 0; i < items.length; i++) {
					writeItem(out, i, items[i]);
				}
				out.writeByte(4);
				for (int m = 0; m < 4; m++) {
					out.writeUTF("message " + m);
				}
				out.writeShort(g == 0 ? limit0 : 0);
				out.writeByte(g == 0 ? 1 : 10);
				// Each step's negative is the step down.
				out.writeByte(g == 0 ? -1 : -10);
				out.writeByte(1);
				out.writeShort(0x116);
				out.writeByte(1);
				out.writeByte(1);
			}
			// No further rows follow.
			out.writeByte(0);
		}));
		ServerStub.onDisplay(() -> Draw.viewport.show(screen, true));
		paint(screen);
		return screen;
	}

	/** A trade whose row 1 runs the checks given, with row 1 selected in edit mode. */
	private static OrderScreen editRow1(int checks, int limit0, int[][] row0, int[][] row1) throws Exception {
		// PRICE << 8 is 0x100, so the checks sit in bits 8 and up of the flags.
		OrderScreen screen = open(TRADE | checks << 8, limit0, row0, row1);
		pressAction(Canvas.DOWN);
		run(screen, 81);
		return screen;
	}

	private static int count(OrderScreen screen, int group, int index) {
		return OrderScreen.getItemAt(screen, (byte) group, (short) index).getValueInt();
	}

	/** The check's message is shown; it is closed. */
	private static void assertRefused(String text) throws Exception {
		assertTrue(alertShown(), "a message");
		assertEquals(text, ((Alert) Display.getDisplay(Main2.midlet).getCurrent()).getString());
		MicroEmuTestSupport.command(Main2.midlet, Command.BACK);
	}

	/** A test that stops half-way leaves no dialog or trade open for the next. */
	@AfterEach
	void backToTheMap() throws Exception {
		if (alertShown()) {
			MicroEmuTestSupport.command(Main2.midlet, Command.BACK);
		}
		ServerStub.onDisplay(() -> {
			while (Draw.viewport.current() != Draw.viewport.screen) {
				Draw.viewport.back();
			}
		});
	}

	@Test
	@Order(1)
	void aTradeFromTheMerchantIsCheckedOut() throws Exception {
		// The hero stands on (5, 5), the merchant on (3, 7): the cursor goes there, the select
		// key walks the hero to it and asks for its trade.
		pressAction(Canvas.DOWN);
		pressAction(Canvas.DOWN);
		pressAction(Canvas.LEFT);
		pressAction(Canvas.LEFT);
		pressAction(Canvas.FIRE);
		assertEquals("recv id=10 sub=8 flag=false payload=00 00 03 f2", server.waitFor("recv id=10"));
		ServerStub.waitUntil("the trade opens", () -> Draw.viewport.current() instanceof OrderScreen);
		OrderScreen screen = (OrderScreen) Draw.viewport.current();
		paint(screen);
		// Down to the merchant's row, the menu's edit entry, one arrow more.
		pressAction(Canvas.DOWN);
		press(-6);
		pressAction(Canvas.FIRE);
		pressAction(Canvas.UP);
		// In edit mode UP adds one to the selected item's count.
		assertEquals(1, count(screen, 1, 0));
		press(Canvas.KEY_NUM2);
		// Payload: 00 10, then 0x138a (5002) and its count 1.
		assertEquals("recv id=25 sub=0 flag=false payload=00 10 00 00 13 8a 00 00 00 01", server.waitFor("recv id=25"));
		// The trade is closed with id 15 before the map comes back.
		server.waitFor("recv id=15");
		assertEquals(Draw.viewport.screen, Draw.viewport.current());
		assertEquals(0, count(screen, 1, 0), "the cart is emptied");
	}

	@Test
	void thePriceCheckStopsAtTheGold() throws Exception {
		// Two of these cost one more than the player's 1234567.
		OrderScreen screen = editRow1(PRICE, 0, new int[0][], new int[][] { { 1, 9, 1, 1, 617284, 1 } });
		// 77 adds as many as the checks allow, here 1.
		run(screen, 77);
		assertEquals(1, count(screen, 1, 0), "as many as the gold pays");
		assertFalse(alertShown(), "add most says nothing");
		pressAction(Canvas.UP);
		assertRefused("message 0");
		assertEquals(1, count(screen, 1, 0));
	}

	@Test
	void aPremiumTradeOpensTheShopInsteadOfTheMessage() throws Exception {
		// Bit 26: paid in the premium currency, of which the player has 50.
		OrderScreen screen = open(TRADE | 0x4000000 | PRICE << 8, 0, new int[0][], new int[][] { { 1, 9, 1, 1, 51, 1 } });
		pressAction(Canvas.DOWN);
		run(screen, 81);
		pressAction(Canvas.UP);
		assertEquals(0, count(screen, 1, 0));
		assertFalse(alertShown(), "the shop, not the message");
	}

	@Test
	void theRoomCheckCountsTheOtherRowsSlots() throws Exception {
		// Row 0 holds 2 slots, one used by 5 of item 7; item 7 joins that stack, a new item takes
		// the free slot, and a second new one finds none.
		OrderScreen screen = editRow1(ROOM, 2, new int[][] { { 7, 5, 1, 1, 1, 1 } },
				new int[][] { { 7, 9, 1, 1, 1, 1 }, { 8, 9, 1, 1, 1, 1 }, { 9, 9, 1, 1, 1, 1 } });
		pressAction(Canvas.UP);
		// 81 leaves edit mode so RIGHT can move on, and 81 again edits the next item.
		run(screen, 81);
		pressAction(Canvas.RIGHT);
		run(screen, 81);
		pressAction(Canvas.UP);
		run(screen, 81);
		pressAction(Canvas.RIGHT);
		run(screen, 81);
		pressAction(Canvas.UP);
		assertRefused("message 0");
		assertEquals(1, count(screen, 1, 0));
		assertEquals(1, count(screen, 1, 1));
		assertEquals(0, count(screen, 1, 2));
	}

	@Test
	void theRoomCheckFindsTheStackThatAnItemInTheCartJoins() throws Exception {
		// Row 0 holds 3 slots, 2 used: item 8 in the cart joins the second one's stack, so item 9
		// takes the free slot.
		OrderScreen screen = editRow1(ROOM, 3, new int[][] { { 7, 5, 1, 1, 1, 1 }, { 8, 5, 1, 1, 1, 1 } },
				new int[][] { { 8, 9, 1, 1, 1, 1 }, { 9, 9, 1, 1, 1, 1 } });
		// Item 8 takes no new slot, so item 9 fits in the third.
		pressAction(Canvas.UP);
		run(screen, 81);
		pressAction(Canvas.RIGHT);
		run(screen, 81);
		pressAction(Canvas.UP);
		assertFalse(alertShown(), "a slot is left");
		assertEquals(1, count(screen, 1, 1));
	}

	@Test
	void selectAllFillsRow1ByItsOwnPriceAndTheRoomOfRow0() throws Exception {
		// Row 0 is selected and shows no price; of its 2 slots one is used, so item 8 takes the
		// other and item 9 finds none.
		OrderScreen screen = open(TRADE | 1 | (PRICE | ROOM) << 8, 2, new int[][] { { 7, 5, 1, 1, 1, 1 } },
				new int[][] { { 8, 9, 1, 1, 1, 1 }, { 9, 9, 1, 1, 1, 1 } });
		screen.setDrawFlags(0, (short) 0x16);
		run(screen, 78);
		// Item 8 gets all 9 into the free slot; item 9 finds no slot.
		assertEquals(9, count(screen, 1, 0));
		assertEquals(0, count(screen, 1, 1));
	}

	@Test
	void theLoadCheckLeavesTheSpaceOfStat14() throws Exception {
		// Stat 14 at 1 gives 100 of space; no units use any; an item of size 30 fits 3 times.
		Stats space = new Stats();
		space.id = 14;
		// 3 × 30 = 90 fits in 100; a fourth one would need 120.
		space.value = 1;
		GameState.instance.statsA = new Stats[] { space };
		GameState.instance.statsB = new Stats[0];
		GameState.instance.rebuildCards(null);
		// No units, so none of the space is used.
		for (byte i = 0; i < 5; i++) {
			GameState.instance.setToken(i, null);
		}
		// With the price check before it, the load's message is the second.
		OrderScreen screen = editRow1(PRICE | LOAD, 0, new int[0][], new int[][] { { 1, 9, 30, 1, 1, 1 } });
		// The price of 1 would allow all 9; the load stops it at 3.
		run(screen, 77);
		assertEquals(3, count(screen, 1, 0));
		pressAction(Canvas.UP);
		assertRefused("message 1");
	}

	@Test
	void theOwnershipCheckTakesOnlyUsableItems() throws Exception {
		// The second item's usable byte is 0.
		OrderScreen screen = editRow1(OWNED, 0, new int[0][], new int[][] { { 1, 9, 1, 1, 1, 1 }, { 2, 9, 1, 0, 1, 1 } });
		pressAction(Canvas.UP);
		assertEquals(1, count(screen, 1, 0));
		run(screen, 81);
		pressAction(Canvas.RIGHT);
		run(screen, 81);
		pressAction(Canvas.UP);
		assertRefused("message 0");
		assertEquals(0, count(screen, 1, 1));
	}

	@Test
	void theFilterMaskTogglesItsBits() throws Exception {
		// Flag 4: the third button (49) opens the filters 70 (all), 66 (bit 1), 68 (bit 2) ...
		OrderScreen screen = open(TRADE | 4, 0, new int[0][], new int[][] { { 1, 9, 1, 1, 1, 1 }, { 2, 9, 1, 1, 1, 2 }, { 3, 9, 1, 1, 1, 4 } });
		// All, then 1 alone (the first filter replaces "all"), 1 and 2, 2, none, all again.
		int[] entries = { 1, 2, 1, 2, 0 };
		// entries: DOWN presses past "all" in the filter list; shown: items left in row 1 after
		// each. Bits 1, then 1 and 2, then 2, then none, then all.
		int[] shown = { 1, 2, 1, 0, 3 };
		for (int i = 0; i < entries.length; i++) {
			// KEY_NUM3 is the third button, 49, which opens the filter list.
			press(Canvas.KEY_NUM3);
			for (int j = 0; j < entries[i]; j++) {
				pressAction(Canvas.DOWN);
			}
			pressAction(Canvas.FIRE);
			assertEquals(shown[i], OrderScreen.getItemCountFor(screen, (byte) 1), "after entry " + entries[i]);
			if (i == 2) {
				// Bit 2 alone: the second item is drawn in the row's first cell, and selected.
				paint(screen);
				// The row's scroll resets so the one item left is in the first cell; its index
				// stays 1.
				assertEquals(0, OrderScreen.getScrollOffsets(screen)[1]);
				assertEquals(1, OrderScreen.getCurrentIndex(screen));
			}
		}
	}

	@Test
	void countBitsCountsTheLowEightBits() {
		assertEquals(0, OrderScreen.countBits((byte) 0));
		// 0x55 is 01010101, four bits set.
		assertEquals(4, OrderScreen.countBits((byte) 0x55));
		assertEquals(1, OrderScreen.countBits((byte) 0x80));
		// (byte) -1 is 0xff: the sign counts as one of the eight bits and no further.
		assertEquals(8, OrderScreen.countBits((byte) -1));
	}

	@Test
	void theRowScrollsNoFurtherThanItsEnds() throws Exception {
		int[][] row1 = new int[9][];
		for (int i = 0; i < row1.length; i++) {
			row1[i] = new int[] { i + 1, 9, 1, 1, 1, 1 };
		}
		OrderScreen screen = open(TRADE, 0, new int[0][], row1);
		// How many items fit in the row at the 240 × 320 paint.
		int cells = screen.getVisibleCells(false);
		for (int i = 0; i < row1.length; i++) {
			// Nine presses from index 0 go past the last item; the cursor must stop at 8.
			pressAction(Canvas.RIGHT);
		}
		assertEquals(8, OrderScreen.getCurrentIndex(screen));
		// With 9 items, the largest offset is 9 - cells.
		assertEquals(9 - cells, OrderScreen.getScrollOffsets(screen)[1], "the last item in the last cell");
		for (int i = 0; i < row1.length; i++) {
			pressAction(Canvas.LEFT);
		}
		assertEquals(0, OrderScreen.getScrollOffsets(screen)[1]);
		// A release off the items clamps a row dragged past its end.
		OrderScreen.getScrollOffsets(screen)[1] = 20;
		ServerStub.onDisplay(() -> {
			screen.onPointerPressed(230, 300);
			screen.onPointerReleased(230, 300, 50);
		});
		assertEquals(9 - cells, OrderScreen.getScrollOffsets(screen)[1]);
	}

	@Test
	void leavingWithAFullCartAsksFirst() throws Exception {
		int closes = server.count("recv id=15");
		OrderScreen screen = editRow1(0, 0, new int[0][], new int[][] { { 1, 9, 1, 1, 1, 1 } });
		pressAction(Canvas.UP);
		// F2, the right soft key, runs the bar's back (55).
		press(-7);
		assertTrue(alertShown(), "asks first");
		Thread.sleep(300);
		// OK has not been pressed, so no close (id 15) may have gone out.
		assertEquals(closes, server.count("recv id=15"), "nothing sent yet");
		MicroEmuTestSupport.command(Main2.midlet, Command.OK);
		// Waits up to 100 × 50 ms, five seconds, for the close.
		for (int i = 0; i < 100 && server.count("recv id=15") == closes; i++) {
			Thread.sleep(50);
		}
		assertEquals(closes + 1, server.count("recv id=15"));
		assertTrue(Draw.viewport.current() != screen, "closed");
		// Leaving empties the cart.
		assertEquals(0, count(screen, 1, 0));
		// An empty cart leaves at once.
		OrderScreen empty = open(TRADE, 0, new int[0][], new int[][] { { 1, 9, 1, 1, 1, 1 } });
		run(empty, 55);
		assertFalse(alertShown());
		ServerStub.waitUntil("the empty trade closes", () -> Draw.viewport.current() != empty);
	}

	@Test
	void aDismissedItemIsSentBeforeTheOrder() throws Exception {
		OrderScreen screen = open(TRADE | 32, 0, new int[][] { { 4, 9, 1, 1, 1, 1 } }, new int[][] { { 5, 9, 1, 1, 1, 1 } });
		pressAction(Canvas.DOWN);
		// 48 dismisses item 5 of row 1, and OK confirms it.
		run(screen, 48);
		MicroEmuTestSupport.command(Main2.midlet, Command.OK);
		assertEquals(0, OrderScreen.getItemCountFor(screen, (byte) 1), "it leaves its row");
		assertEquals(0, OrderScreen.getCurrentGroup(screen), "the selection goes up");
		run(screen, 55);
		// 00 00 00 05 is item 5, sent once the trade is left with 55.
		assertEquals("recv id=83 sub=0 flag=false payload=00 00 00 05", server.waitFor("recv id=83"));
	}
}
