package garmelix.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

import garmelix.EffectManager;
import garmelix.Main2;
import garmelix.common.MenuItem;
import garmelix.effect.DialogScreen;
import garmelix.effect.Draw;
import garmelix.effect.Game;
import garmelix.effect.StrategicScreen;
import garmelix.items.menu.MessageView;
import garmelix.items.menu.OrderScreen;
import garmelix.net.protocol.Message;
import garmelix.ui.Card;
import garmelix.ui.GameState;
import garmelix.ui.Token;

/**
 * The one connection to the game server. A reader thread takes each server message and hands it,
 * on the display's thread, to the code that owns it.
 */
public class Client implements Runnable {

	/**
	 * Set by connect; it is the client the rest of the game sends through.
	 */
	public static Client sender;

	/** the ids of the server's messages */
	public static final short PLAYER = 100;
	public static final short MAP = 101;
	public static final short OBJECT = 102;
	public static final short TOKENS = 103;
	public static final short UNIT_LIST = 104;
	public static final short BATTLE = 110;
	public static final short MOVE = 111;
	public static final short ATTACK = 112;
	public static final short ANIMATION = 113;
	public static final short ITEMS = 120;
	public static final short PENDING_ITEMS = 121;
	public static final short TRADE = 130;
	public static final short TEXT = 140;
	public static final short QUERY = 141;

	private StreamConnection connection;
	private DataInputStream in;
	private DataOutputStream out;

	/**
	 * Opens socket://address; a failure is logged and the client stays offline.
	 */
	public Client(String address) {
		try {
			// A stream that fails to open stays null. Without in, run reads nothing; without out,
			// send only logs.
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
			// Writes are serialized on the stream so messages sent from different threads do not
			// interleave.
			synchronized (out) {
				m.writeTo(out);
			}
		} catch (IOException e) {
			log(e);
		}
	}

	public void run() {
		try {
			// Reading stops at the first IOException. The connection is not closed here.
			while (in != null) {
				handle(Message.read(in));
			}
		} catch (IOException e) {
			log("connection closed: " + e.getMessage());
		}
	}

	protected void handle(final Message m) {
		// callSerially runs each message on the display's thread in arrival order, so handlers can
		// touch screens. The reader goes on without waiting.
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
			// The state is loaded first because the tile selection and the hero tile below read
			// it.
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
			// All five slots, 0 to 4, are cleared first, so a slot the message leaves out ends up
			// empty.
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
		case BATTLE:
			Draw.viewport.game = new Game(m);
			Draw.viewport.show(Draw.viewport.game, true);
			break;
		case MOVE:
		case ATTACK:
		case ANIMATION:
			// These go to Draw.viewport.game, which a BATTLE message sets.
			Draw.viewport.game.read(m);
			break;
		case TEXT:
			// the text, its control bits (int), and the item it is about
			MessageView view = new MessageView(m.readString(), m.readInt());
			view.setTarget(new Card(m));
			Draw.viewport.show(view, true);
			break;
		case QUERY:
			String title = m.readString();
			short answerId = m.readShort();
			short answerParam = m.readShort();
			// readQuery runs after the title and answer fields are read, matching the stream
			// order.
			new DialogScreen(readQuery(m), title, answerId, answerParam);
			break;
		case ITEMS:
			GameState.instance.loadItems(m);
			break;
		case PENDING_ITEMS:
			Draw.pendingItems = Card.readAll(m);
			break;
		case TRADE:
			Draw.viewport.show(OrderScreen.read(m), true);
			break;
		default:
			log("unhandled message " + m.getId());
			break;
		}
	}

	/**
	 * The fields of a query: a count (byte), then for each its type (byte: 1 range, 2 multiple
	 * choice, 3 text), id (short) and label, then for a range its bounds (ints), for a choice a
	 * count (byte) of choices with each its text and whether it is picked (byte), for a text the
	 * text.
	 */
	private static MenuItem[] readQuery(Message m) throws IOException {
		// The count is a byte. A negative count makes the array creation throw, and the exception
		// is logged by handle.
		MenuItem[] items = new MenuItem[m.readByte()];
		for (int i = 0; i < items.length; i++) {
			MenuItem item = new MenuItem();
			item.type = m.readByte();
			item.id = m.readShort();
			item.label = m.readString();
			if (item.type == 1) {
				item.minValue = m.readInt();
				item.maxValue = m.readInt();
			} else if (item.type == 2) {
				item.choices = new String[m.readByte()];
				item.selected = new boolean[item.choices.length];
				for (int c = 0; c < item.choices.length; c++) {
					item.choices[c] = m.readString();
					item.selected[c] = m.readByte() != 0;
				}
			} else {
				item.text = m.readString();
			}
			items[i] = item;
		}
		return items;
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
