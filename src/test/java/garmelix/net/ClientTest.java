/*
 * Sends one message through the client to a local server stub and checks the line the stub logs
 * for it.
 */
package garmelix.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garmelix.MicroEmuTestSupport;
import garmelix.ServerStub;
import garmelix.net.protocol.Message;

class ClientTest {

	@Test
	void messageReachesTheStandInIntact(@TempDir Path dir) throws Exception {
		MicroEmuTestSupport.init();
		Path scenario = Files.write(dir.resolve("s.txt"), "# nothing to answer\n".getBytes());
		ServerStub server = new ServerStub(scenario.toString());
		Client.connect(new Client(server.address()));
		Message m = new Message((short) 29, (short) 3, (short) 21, true);
		m.write((byte) 8);
		m.write((short) -2);
		m.write(70000);
		m.write("ab");
		Client.sender.send(m);
		// The payload reads left to right: 08 is byte 8, ff fe is short -2, 00 01 11 70 is int
		// 70000 (0x11170), and 00 02 61 62 is "ab" after its two-byte length.
		assertEquals("recv id=29 sub=21 flag=true payload=08 ff fe 00 01 11 70 00 02 61 62", server.waitFor("recv"));
		server.close();
	}
}
