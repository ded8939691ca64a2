package garmelix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import garmelix.effect.Draw;
import garmelix.effect.Viewport;
import garmelix.net.Client;

/**
 * The MIDlet: shows the game canvas and connects to the server named by the setting
 * Garmelix-Server (the system property of that name overrides the MIDlet property).
 */
public class Main2 extends MIDlet {

	public static Main2 midlet;

	protected void startApp() {
		if (midlet != null) {
			return;
		}
		midlet = this;
		Draw.viewport = new Viewport();
		Display.getDisplay(this).setCurrent(Draw.viewport);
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
}
