package garmelix.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

import garmelix.EffectManager;
import garmelix.Main2;
import garmelix.effect.Draw;
import garmelix.effect.StrategicScreen;
import garmelix.items.menu.OrderScreen;
import garmelix.net.protocol.Message;
import garmelix.ui.GameState;
import garmelix.ui.Token;

/**
 * The one connection to the game server. A reader thread takes each server message and hands it,
 * on the display's thread, to the code that owns it.
 */
public class Client implements Runnable {

	public static Client sender;

	/** the ids of the server's messages */
	public static final short PLAYER = 100;
	public static final short MAP = 101;
	public static final short OBJECT = 102;
	public static final short TOKENS = 103;
	public static final short UNIT_LIST = 104;
	public static final short TRADE = 130;

	private StreamConnection connection;
	private DataInputStream in;
	private DataOutputStream out;

	/**
	 * Opens socket://address; a failure is logged and the client stays offline.
	 */
	public Client(String address) {
		try {
			connection = (StreamConnection) Connector.open("socket://" + address);
			in = connection.openDataInputStream();
			out = connection.openDataOutputStream();
		} catch (IOException e) {
			log("connect " + address + ": " + e.getMessage());
		}
	}

	/**
	 * Makes the client the sender and starts reading the server's messages.
	 */
	public static void connect(Client client) {
		sender = client;
		new Thread(client).start();
	}

	public void send(Message m) {
		if (out == null) {
			log("offline, not sent: " + m.getId());
			return;
		}
		try {
			synchronized (out) {
				m.writeTo(out);
			}
		} catch (IOException e) {
			log(e);
		}
	}

	public void run() {
		try {
			while (in != null) {
				handle(Message.read(in));
			}
		} catch (IOException e) {
			log("connection closed: " + e.getMessage());
		}
	}

	protected void handle(final Message m) {
		Display.getDisplay(Main2.midlet).callSerially(new Runnable() {
			public void run() {
				try {
					dispatch(m);
				} catch (Exception e) {
					log(e);
				}
			}
		});
	}

	/**
	 * Hands a server message to the code that owns it.
	 */
	void dispatch(Message m) throws IOException {
		switch (m.getId()) {
		case PLAYER:
			GameState.instance.load(m);
			StrategicScreen.selectNearbyTile();
			Draw.viewport.screen.reset();
			Draw.viewport.screen.setHeroTile(GameState.instance.getTileX(), GameState.instance.getTileY());
			break;
		case MAP:
			EffectManager.load(m);
			Draw.viewport.screen.reset();
			break;
		case OBJECT:
			EffectManager.loadObject(m);
			break;
		case TOKENS:
			Token[] tokens = Token.readAll(m);
			for (byte i = 0; i < 5; i++) {
				GameState.instance.setToken(i, null);
			}
			for (int i = 0; i < tokens.length; i++) {
				GameState.instance.setToken((byte) tokens[i].getIndex(), tokens[i]);
			}
			break;
		case UNIT_LIST:
			Draw.unitList = Token.readAll(m);
			break;
		case TRADE:
			Draw.viewport.show(OrderScreen.read(m), true);
			break;
		default:
			log("unhandled message " + m.getId());
			break;
		}
	}

	public static void log(String s) {
		System.out.println(s);
	}

	public static void log(Throwable t) {
		log(String.valueOf(t));
	}

	/**
	 * The flag is passed as false by every caller; the line is logged either way.
	 */
	public static void log(String s, boolean flag) {
		log(s);
	}
}
