package garmelix.common;

/**
 * One field of a server query: 1 a range, 2 a multiple choice, 3 a text.
 */
public class MenuItem {
	/**
	 * Which of the three kinds listed above this field is.
	 */
	public byte type;
	public short id;
	public String label;
	public String text;
	public int minValue;
	public int maxValue;
	public String[] choices;
	public boolean[] selected;
}
