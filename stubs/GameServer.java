/*
 * GameServer: a plain stand-in for the game server, which cannot be had. It is not the game and
 * knows no rules: it logs every message a client sends and answers from a scenario file.
 *
 *   java stubs/GameServer.java PORT SCENARIO        e.g. java stubs/GameServer.java 7070 stubs/world.txt
 *
 * A message on the wire, both ways: id (short), sub (short), flag (boolean), payload length
 * (short), payload.
 *
 * Scenario lines ('#' starts a comment line):
 *   legend C VALUE [C VALUE ...]     a character of grid blocks and the byte it stands for
 *   connect MESSAGE                  sent to a client when it connects
 *   on ID SUB FIELD... => MESSAGE    sent when a message with this id arrives whose sub matches
 *                                    (* for any) and whose payload begins with the FIELDs
 * MESSAGE is ID SUB FLAG FIELD..., FLAG 0 or 1. A FIELD is bN (byte), sN (short), iN (int),
 * "text" (writeUTF; escapes \n \f \" \\), or [ as the last field of a line: a grid block made of
 * the lines up to one starting with ], each character a byte through the legend; fields after
 * the ] follow the grid.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements Runnable {

	/** A message of the scenario; for a rule, the trigger's id, sub and payload prefix too. */
	static final class Entry {
		short triggerId;
		Short triggerSub;
		byte[] prefix;
		short id;
		short sub;
		boolean flag;
		byte[] payload;
	}

	private final ServerSocket socket;
	private final List<Entry> onConnect = new ArrayList<Entry>();
	private final List<Entry> rules = new ArrayList<Entry>();
	private final Map<Character, Byte> legend = new HashMap<Character, Byte>();
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Reads the scenario and listens on the loopback address; port 0 takes a free port.
	 */
	public GameServer(int port, String scenario) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(scenario), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			List<String> words = split(line);
			List<String> block = new ArrayList<String>();
			if (words.get(words.size() - 1).equals("[")) {
				while (!lines.get(++i).trim().startsWith("]")) {
					block.add(lines.get(i).trim());
				}
				words.addAll(split(lines.get(i).trim().substring(1)));
			}
			String kind = words.get(0);
			if (kind.equals("legend")) {
				for (int w = 1; w + 1 < words.size(); w += 2) {
					legend.put(words.get(w).charAt(0), (byte) Integer.decode(words.get(w + 1)).intValue());
				}
			} else if (kind.equals("connect")) {
				onConnect.add(message(words.subList(1, words.size()), block));
			} else if (kind.equals("on")) {
				int arrow = words.indexOf("=>");
				Entry e = message(words.subList(arrow + 1, words.size()), block);
				e.triggerId = Short.parseShort(words.get(1));
				e.triggerSub = words.get(2).equals("*") ? null : Short.valueOf(words.get(2));
				e.prefix = fields(words.subList(3, arrow), null);
				rules.add(e);
			} else {
				throw new IOException("line " + (i + 1) + ": unknown " + kind);
			}
		}
		socket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(Integer.parseInt(args[0]), args[1]);
		server.log("listening on port " + server.getPort());
		server.run();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Every line logged so far: "recv ..." for each message received, "send ..." for each sent. */
	public List<String> getLog() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** Accepts clients until closed, each on its own thread. */
	public void run() {
		try {
			while (true) {
				final Socket client = socket.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				});
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			log("closed");
		}
	}

	public void close() throws IOException {
		socket.close();
	}

	private void serve(Socket client) {
		try {
			log("connect " + client.getRemoteSocketAddress());
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			for (Entry e : onConnect) {
				send(out, e);
			}
			while (true) {
				short id = in.readShort();
				short sub = in.readShort();
				boolean flag = in.readBoolean();
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				log("recv id=" + id + " sub=" + sub + " flag=" + flag + " payload=" + hex(payload));
				for (Entry e : rules) {
					if (e.triggerId == id && (e.triggerSub == null || e.triggerSub == sub)
							&& payload.length >= e.prefix.length
							&& Arrays.equals(Arrays.copyOf(payload, e.prefix.length), e.prefix)) {
						send(out, e);
					}
				}
			}
		} catch (IOException e) {
			log("disconnect");
		}
	}

	private void send(DataOutputStream out, Entry e) throws IOException {
		out.writeShort(e.id);
		out.writeShort(e.sub);
		out.writeBoolean(e.flag);
		out.writeShort(e.payload.length);
		out.write(e.payload);
		out.flush();
		log("send id=" + e.id + " sub=" + e.sub + " flag=" + e.flag + " payload=" + e.payload.length + " bytes");
	}

	private void log(String line) {
		log.add(line);
		System.out.println(line);
	}

	private Entry message(List<String> words, List<String> block) {
		Entry e = new Entry();
		e.id = Short.parseShort(words.get(0));
		e.sub = Short.parseShort(words.get(1));
		e.flag = words.get(2).equals("1");
		e.payload = fields(words.subList(3, words.size()), block);
		return e;
	}

	private byte[] fields(List<String> words, List<String> block) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (String w : words) {
				char type = w.charAt(0);
				if (type == '"') {
					out.writeUTF(w.substring(1));
				} else if (type == '[') {
					for (String row : block) {
						for (int c = 0; c < row.length(); c++) {
							Byte b = legend.get(row.charAt(c));
							if (b == null) {
								throw new IllegalArgumentException("no legend for '" + row.charAt(c) + "'");
							}
							out.writeByte(b);
						}
					}
				} else {
					long v = Long.decode(w.substring(1));
					if (type == 'b') {
						out.writeByte((int) v);
					} else if (type == 's') {
						out.writeShort((int) v);
					} else if (type == 'i') {
						out.writeInt((int) v);
					} else {
						throw new IllegalArgumentException("unknown field " + w);
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** Splits a line at spaces; a quoted text is one word, kept with its opening quote. */
	private static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		int i = 0;
		while (i < line.length()) {
			if (line.charAt(i) == ' ') {
				i++;
			} else if (line.charAt(i) == '"') {
				StringBuilder text = new StringBuilder("\"");
				for (i++; line.charAt(i) != '"'; i++) {
					char c = line.charAt(i);
					if (c == '\\') {
						c = line.charAt(++i);
						c = c == 'n' ? '\n' : c == 'f' ? '\f' : c;
					}
					text.append(c);
				}
				words.add(text.toString());
				i++;
			} else {
				int end = line.indexOf(' ', i);
				end = end < 0 ? line.length() : end;
				words.add(line.substring(i, end));
				i = end;
			}
		}
		return words;
	}

	private static String hex(byte[] payload) {
		StringBuilder s = new StringBuilder();
		for (byte b : payload) {
			s.append(s.length() == 0 ? "" : " ").append(String.format("%02x", b & 0xff));
		}
		return s.toString();
	}
}
