/*
 * Drives a query form end to end against the server started once for the class. Each test fills
 * the form's fields on the MIDlet and fires its ok or cancel command. It then checks the answer
 * the server logs as received with id 45, or that none arrived. The log is shared by every test,
 * so each one counts the matching lines first and waits for one more.
 */
package garmelix.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import garmelix.Main2;
import garmelix.MicroEmuTestSupport;
import garmelix.ServerStub;
import garmelix.common.MenuItem;
import garmelix.net.Client;
import garmelix.net.protocol.Commands;
import garmelix.net.protocol.Message;

class DialogScreenTest {

	private static ServerStub server;

	@BeforeAll
	static void start() throws Exception {
		server = ServerStub.startGame("stubs/world.txt");
	}

	private static Form form() {
		return (Form) Display.getDisplay(Main2.midlet).getCurrent();
	}

	/**
	 * One builder serves the range, choice and text fields, types 1, 2 and 3 here, each with two
	 * choices and an empty text.
	 */
	private static MenuItem item(int type, int id) {
		MenuItem item = new MenuItem();
		item.type = (byte) type;
		item.id = (short) id;
		item.label = "field";
		item.text = "";
		item.choices = new String[] { "a", "b" };
		item.selected = new boolean[2];
		return item;
	}

	/** Opens a query of the items, lets the fill run on its form, presses ok; the answer sent. */
	private static String answer(final MenuItem[] items, final Filler fill) throws Exception {
		// Commands.table[45] is 45, as each entry holds its own index, so it matches the id the
		// server logs.
		final int sent = server.count("recv id=45");
		ServerStub.onDisplay(() -> new DialogScreen(items, "query", Commands.table[45], (short) 3));
		fill.fill(form());
		MicroEmuTestSupport.command(Main2.midlet, "ok");
		return server.waitFor("recv id=45", sent + 1);
	}

	interface Filler {
		void fill(Form form);
	}

	@Test
	void aServerQueryIsFilledAndAnswered() throws Exception {
		int sent = server.count("recv id=45");
		// The server answers this action by opening a query; 4 is only a size hint, and the
		// payload is the int 1012.
		Message action = new Message(Commands.table[10], (short) 4, Commands.table[8]);
		action.write(1012);
		Client.sender.send(action);
		ServerStub.waitUntil("the query opens", () -> Display.getDisplay(Main2.midlet).getCurrent() instanceof Form);
		((TextField) form().get(1)).setString("12");
		((TextField) form().get(2)).setString("30");
		((ChoiceGroup) form().get(3)).setSelectedFlags(new boolean[] { false, true, false });
		((TextField) form().get(4)).setString(" Hi ");
		MicroEmuTestSupport.command(Main2.midlet, "ok");
		// The bounds appear as the ints 00 00 00 0c and 00 00 00 1e, that is 12 and 30, and the
		// text has a length of two, without the spaces around Hi.
		assertEquals("recv id=45 sub=0 flag=false payload=00 03 00 01 00 00 00 0c 00 00 00 1e 00 02 01 01 00 03 00 02 48 69",
				server.waitFor("recv id=45", sent + 1));
		assertSame(Draw.viewport, Display.getDisplay(Main2.midlet).getCurrent());
	}

	@Test
	void aFieldIsWrittenOnlyWhenFilled() throws Exception {
		MenuItem[] range = { item(1, 1) };
		// When the range is refused only the leading short 3 given to the form is sent, since min
		// 40 is not below max 40.
		assertEquals("recv id=45 sub=0 flag=false payload=00 03", answer(range, form -> {
			((TextField) form.get(1)).setString("40");
			((TextField) form.get(2)).setString("40");
		}), "min not below max");
		assertEquals("recv id=45 sub=0 flag=false payload=00 03", answer(range, form -> ((TextField) form.get(2)).setString("")),
				"a bound left empty");
		assertEquals("recv id=45 sub=0 flag=false payload=00 03 00 02 00", answer(new MenuItem[] { item(2, 2) }, form -> {
		}), "no choice: a count of 0");
		assertEquals("recv id=45 sub=0 flag=false payload=00 03", answer(new MenuItem[] { item(3, 3) },
				form -> ((TextField) form.get(0)).setString("   ")), "blank text");
	}

	@Test
	void boundsThatAreNoWholeNumbersSendNothing() throws Exception {
		int sent = server.count("recv id=45");
		ServerStub.onDisplay(() -> new DialogScreen(new MenuItem[] { item(1, 1) }, "query", Commands.table[45], (short) 3));
		((TextField) form().get(1)).setString("-");
		MicroEmuTestSupport.command(Main2.midlet, "ok");
		// Nothing is awaited here, so a fixed pause gives any answer time to reach the log before
		// the count is checked.
		Thread.sleep(300);
		assertEquals(sent, server.count("recv id=45"));
		assertTrue(Display.getDisplay(Main2.midlet).getCurrent() instanceof Form, "the query stays");
		// The cancel command is labelled #34 because Strings shows text 34 as its number.
		MicroEmuTestSupport.command(Main2.midlet, "#34");
		assertSame(Draw.viewport, Display.getDisplay(Main2.midlet).getCurrent(), "cancel returns to the game");
	}
}
