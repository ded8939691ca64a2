package garmelix.net.protocol;

/**
 * The code table: the protocol codes of the messages the client sends, referenced by index only.
 * Each entry holds its own index, which is the code the server stand-in knows.
 */
public final class Commands {

	/**
	 * Codes 0 to 99, each entry equal to its index: table[45] is 45.
	 */
	public static final short[] table = new short[100];

	static {
		for (short i = 0; i < table.length; i++) {
			table[i] = i;
		}
	}
}
