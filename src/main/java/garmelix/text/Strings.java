package garmelix.text;

/**
 * The game's texts, by number. The texts themselves are not shipped: a text shows as its number.
 */
public final class Strings {

	public static String get(int id) {
		// Text 34 shows as "#34".
		return "#" + id;
	}

	/**
	 * The text followed by its arguments, separated by spaces.
	 */
	public static String get(int id, String[] args) {
		StringBuffer s = new StringBuffer(get(id));
		// With null or no arguments this is the bare text; get(5, {"a", "b"}) gives "#5 a b".
		for (int i = 0; args != null && i < args.length; i++) {
			s.append(' ').append(args[i]);
		}
		return s.toString();
	}
}
