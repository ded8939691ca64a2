/*
 * Tests MessageView. A text sent by the server opens it, the select key takes its item, each
 * control bit adds its command to the bar, and only an item of group 3 can be taken. All tests
 * share a single game started once from stubs/world.txt. Every take is checked by counting the
 * recorded "recv id=78" lines.
 */
package garmelix.items.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import garmelix.ServerStub;
import garmelix.effect.Draw;
import garmelix.net.Client;
import garmelix.net.protocol.Commands;
import garmelix.net.protocol.Message;
import garmelix.ui.Card;

class MessageViewTest {

	private static ServerStub server;

	@BeforeAll
	static void start() throws Exception {
		server = ServerStub.startGame("stubs/world.txt");
	}

	/**
	 * Builds a card from bytes; the group byte and the price int are the only parts that vary.
	 */
	private static Card item(final int group, final int price) throws Exception {
		return new Card(ServerStub.message(out -> {
			out.write(new byte[] { 0, 0, 0, 0, 1 });
			out.writeUTF("item");
			out.write(new byte[] { (byte) group, 1, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1 });
			out.writeInt(price);
			out.writeByte(0);
		}));
	}

	private static void select() throws Exception {
		// Sends the FIRE key code to whatever screen is current, on the display thread.
		ServerStub.onDisplay(() -> Draw.viewport.current().keyPressed(Draw.viewport.getKeyCode(Canvas.FIRE)));
	}

	@Test
	void aServerTextOpensAndItsItemIsTakenWithTheSelectKey() throws Exception {
		// The request carries the int 1011; taking the item sends the int 0x22b = 555.
		Message action = new Message(Commands.table[10], (short) 4, Commands.table[7]);
		action.write(1011);
		Client.sender.send(action);
		ServerStub.waitUntil("the message opens", () -> Draw.viewport.current() instanceof MessageView);
		select();
		assertEquals("recv id=78 sub=0 flag=false payload=00 00 02 2b", server.waitFor("recv id=78"));
		assertSame(Draw.viewport.screen, Draw.viewport.current(), "back on the map");
	}

	@Test
	void eachControlBitAddsItsCommand() throws Exception {
		// The bits and commands pair up by index: 1 gives 101, 2 gives 71, 8 gives 96 and 16 gives
		// 30. Each bit must add only its own command, and 55 is present for all of them.
		int[] bits = { 1, 2, 8, 16 };
		byte[] commands = { 101, 71, 96, 30 };
		for (int i = 0; i < bits.length; i++) {
			MessageView view = new MessageView("text", bits[i]);
			for (int j = 0; j < commands.length; j++) {
				if (i == j) {
					assertNotNull(view.controlBar.find(commands[j]), "bit " + bits[i]);
				} else {
					assertNull(view.controlBar.find(commands[j]), "bit " + bits[i] + ", command " + commands[j]);
				}
			}
			assertNotNull(view.controlBar.find((byte) 55));
		}
		// The entry for bit 16 carries the label from Commands.table[86], text 261 and the first
		// id 3.
		GameEvent more = new MessageView("text", 16).controlBar.find((byte) 30);
		assertEquals(Commands.table[86], more.label);
		assertEquals(261, more.textId);
		assertEquals(3, more.ids[0]);
	}

	@Test
	void onlyAnItemOfGroupThreeIsTaken() throws Exception {
		MessageView view = new MessageView("text", 0);
		view.setTarget(item(1, 40));
		ServerStub.onDisplay(() -> Draw.viewport.show(view, true));
		// The count taken before the key press shows whether a take was sent.
		int sent = server.count("recv id=78");
		select();
		// The wait gives a refused take time to show up in the count.
		Thread.sleep(300);
		assertEquals(sent, server.count("recv id=78"));
		assertSame(view, Draw.viewport.current(), "it stays");
		// The same view with an item of group 3 is taken.
		view.setTarget(item(3, 40));
		// The bar's first button, ok (51), takes it as the select key does.
		ServerStub.press(Canvas.KEY_NUM1);
		// Waits for one more 78 message than counted before.
		server.waitFor("recv id=78", sent + 1);
		assertSame(Draw.viewport.screen, Draw.viewport.current());
	}
}
