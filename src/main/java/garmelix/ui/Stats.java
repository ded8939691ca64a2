package garmelix.ui;

import java.io.IOException;

import garmelix.net.protocol.Message;

/**
 * An amount of one stat.
 */
public class Stats {

	/** the stat an item's requirement is measured against (the stand-in's data uses it so) */
	public static final byte base = 1;

	public int id;
	public int value;

	/** Reads a count (byte), then the id and value of each (ints). */
	public static Stats[] readAll(Message m) throws IOException {
		// Read in the order id, then value, for each stat in turn.
		Stats[] stats = new Stats[m.readByte()];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = new Stats();
			stats[i].id = m.readInt();
			stats[i].value = m.readInt();
		}
		return stats;
	}
}
