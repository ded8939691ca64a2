package garmelix;

import java.util.List;

/**
 * Test support: runs the server stand-in stubs/GameServer.java in-process on a free loopback port.
 * It lives in the default package, so it is reached by reflection.
 */
public final class ServerStub {
	private final Object server;

	public ServerStub(String scenario) throws Exception {
		server = Class.forName("GameServer").getConstructor(int.class, String.class).newInstance(0, scenario);
		Thread t = new Thread((Runnable) server);
		t.setDaemon(true);
		t.start();
	}

	public String address() throws Exception {
		return "localhost:" + server.getClass().getMethod("getPort").invoke(server);
	}

	/** Waits up to 5 seconds for a log line that starts with the prefix, and returns it. */
	public String waitFor(String prefix) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Object line : (List<?>) server.getClass().getMethod("getLog").invoke(server)) {
				if (((String) line).startsWith(prefix)) {
					return (String) line;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the stand-in never logged " + prefix);
	}

	public void close() throws Exception {
		server.getClass().getMethod("close").invoke(server);
	}
}
