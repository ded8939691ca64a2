package garmelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import garmelix.effect.Draw;
import garmelix.items.menu.BaseScreen;
import garmelix.items.menu.GameEvent;
import garmelix.net.protocol.Message;

/**
 * Test support: runs the server stand-in stubs/GameServer.java in-process on a free loopback port.
 * It lives in the default package, so it is reached by reflection.
 */
public final class ServerStub {
	private final Object server;

	public ServerStub(String scenario) throws Exception {
		server = Class.forName("GameServer").getConstructor(int.class, String.class).newInstance(0, scenario);
		Thread t = new Thread((Runnable) server);
		// A daemon thread, so the test JVM can end even when close() is never called.
		t.setDaemon(true);
		t.start();
	}

	public String address() throws Exception {
		return "localhost:" + server.getClass().getMethod("getPort").invoke(server);
	}

	/** The log lines so far that start with the prefix. */
	public List<String> lines(String prefix) throws Exception {
		List<String> lines = new java.util.ArrayList<String>();
		for (Object line : (List<?>) server.getClass().getMethod("getLog").invoke(server)) {
			if (((String) line).startsWith(prefix)) {
				lines.add((String) line);
			}
		}
		return lines;
	}

	public int count(String prefix) throws Exception {
		return lines(prefix).size();
	}

	/** Waits up to 5 seconds for the n-th log line that starts with the prefix (from 1). */
	public String waitFor(String prefix, int n) throws Exception {
		// 100 polls of 50 ms make the 5 seconds.
		for (int i = 0; i < 100 && count(prefix) < n; i++) {
			Thread.sleep(50);
		}
		if (count(prefix) < n) {
			throw new AssertionError("the stand-in never logged " + prefix + " " + n + " times");
		}
		// n counts from 1, so the n-th line is at n - 1.
		return lines(prefix).get(n - 1);
	}

	/** Waits up to 5 seconds for a log line that starts with the prefix, and returns it. */
	public String waitFor(String prefix) throws Exception {
		return waitFor(prefix, 1);
	}

	/**
	 * Starts the stand-in with the scenario and the MIDlet connected to it, and waits until the
	 * map and the player have arrived.
	 */
	public static ServerStub startGame(String scenario) throws Exception {
		ServerStub server = new ServerStub(scenario);
		// Set before the MIDlet starts, so the address is there from its first moment.
		System.setProperty("Garmelix-Server", server.address());
		MicroEmuTestSupport.startMIDlet(Main2.class);
		waitUntil("the world arrives", () -> EffectManager.isLoaded() && garmelix.ui.GameState.instance.getTitle() != null);
		return server;
	}

	/** A server message as the client reads it: the payload written by the writer. */
	public static Message message(Payload writer) throws Exception {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		writer.write(new DataOutputStream(payload));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header Message.writeTo writes (id 0, sub 0, flag false, then the payload length), so
		// that Message.read can take it back apart.
		out.writeShort(0);
		out.writeShort(0);
		out.writeBoolean(false);
		out.writeShort(payload.size());
		out.write(payload.toByteArray());
		return Message.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	public interface Payload {
		void write(DataOutputStream out) throws Exception;
	}

	/** Runs the task on the display's thread and waits until it has run. */
	public static void onDisplay(Runnable task) throws InterruptedException {
		Display display = Display.getDisplay(Main2.midlet);
		display.callSerially(task);
		// callSerially only queues the task; the flush is what waits until it has run.
		MicroEmuTestSupport.flush(display);
	}

	/** Presses a key on the screen shown, as the canvas passes it on. */
	public static void press(int keyCode) throws InterruptedException {
		onDisplay(() -> Draw.viewport.current().keyPressed(keyCode));
	}

	/** Presses the key of a game action. */
	public static void pressAction(int action) throws InterruptedException {
		press(Draw.viewport.getKeyCode(action));
	}

	/** Runs a command of a screen, as its bar does. */
	public static void run(BaseScreen screen, int command) throws InterruptedException {
		onDisplay(() -> screen.handleCommand(new GameEvent((byte) command)));
	}

	/** Waits up to 5 seconds for the condition. */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a condition met during the last sleep still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out waiting until " + what);
		}
	}

	public void close() throws Exception {
		server.getClass().getMethod("close").invoke(server);
	}
}
