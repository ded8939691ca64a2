package garmelix.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garmelix.MicroEmuTestSupport;
import garmelix.ServerStub;
import garmelix.net.protocol.Message;

class ClientTest {

	/** A client that keeps what it receives instead of dispatching it. */
	static final class Receiver extends Client {
		final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

		Receiver(String address) {
			super(address);
		}

		protected void handle(Message m) {
			received.add(m);
		}
	}

	@Test
	void messageReachesTheStandInIntact(@TempDir Path dir) throws Exception {
		MicroEmuTestSupport.init();
		Path scenario = Files.write(dir.resolve("s.txt"), "# nothing to answer\n".getBytes());
		ServerStub server = new ServerStub(scenario.toString());
		Client.connect(new Receiver(server.address()));
		Message m = new Message((short) 29, (short) 3, (short) 21, true);
		m.write((byte) 8);
		m.write((short) -2);
		m.write(70000);
		m.write("ab");
		Client.sender.send(m);
		assertEquals("recv id=29 sub=21 flag=true payload=08 ff fe 00 01 11 70 00 02 61 62", server.waitFor("recv"));
		server.close();
	}

	@Test
	void standInAnswersAsTheScenarioSays(@TempDir Path dir) throws Exception {
		MicroEmuTestSupport.init();
		Path scenario = Files.write(dir.resolve("s.txt"), ("legend a 1 b 2\n"
				+ "connect 100 1 0 \"hi\\nthere\"\n"
				+ "on 18 0 b4 => 101 7 1 s300 [\nab\nba\n]\n"
				+ "on 18 0 b5 => 102 0 0 i1\n").getBytes());
		ServerStub server = new ServerStub(scenario.toString());
		Receiver client = new Receiver(server.address());
		Client.connect(client);
		Message hello = client.received.poll(5, TimeUnit.SECONDS);
		assertEquals(100, hello.getId());
		assertEquals("hi\nthere", hello.readString());
		Message m = new Message((short) 18, (short) 2, (short) 0);
		m.write((byte) 4);
		Client.sender.send(m);
		Message answer = client.received.poll(5, TimeUnit.SECONDS);
		assertEquals(101, answer.getId());
		assertEquals(7, answer.getSub());
		assertEquals(true, answer.getFlag());
		assertEquals(300, answer.readShort());
		assertEquals(0x01020201, answer.readInt());
		server.close();
	}
}
