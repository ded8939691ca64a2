package garmelix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import garmelix.effect.Draw;
import garmelix.effect.StrategicScreen;
import garmelix.effect.Viewport;
import garmelix.net.Client;
import garmelix.net.protocol.Commands;
import garmelix.net.protocol.Message;
import garmelix.ui.GameState;

/**
 * The MIDlet: creates the player state and the map screen, shows the game canvas and connects to
 * the server named by the setting Garmelix-Server (the system property of that name overrides
 * the MIDlet property).
 */
public class Main2 extends MIDlet {

	public static Main2 midlet;

	/** asks the server about the object picked */
	public static Main2 menu;

	protected void startApp() {
		// startApp runs again each time the MIDlet resumes from a pause. The static set on the
		// first start makes later calls return, so the state, canvas and connection are made once.
		if (midlet != null) {
			return;
		}
		midlet = this;
		menu = this;
		new GameState(true);
		Draw.viewport = new Viewport();
		Draw.viewport.screen = new StrategicScreen();
		Display.getDisplay(this).setCurrent(Draw.viewport);
		// The system property, when set, wins over the application property of the same name.
		String address = System.getProperty("Garmelix-Server");
		if (address == null) {
			address = getAppProperty("Garmelix-Server");
		}
		Client.connect(new Client(address));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * The premium shop. Billing is a service of its own that this program cannot reach: this is
	 * a plain stand-in that answers unpaid and credits nothing.
	 */
	public static void openShop() {
		Client.log("shop: unpaid, nothing credited");
	}

	/**
	 * Sends the command with the id of the object picked (GameState.selectedId).
	 */
	public final void sendCommand(byte command) {
		// The command byte indexes Commands.table, so it must lie within that table.
		Message m = new Message(Commands.table[command]);
		m.write(GameState.instance.selectedId);
		Client.sender.send(m);
	}
}
