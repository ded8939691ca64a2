package garmelix.ui;

/**
 * An amount of one stat.
 */
public class Stats {
	public int id;
	public int value;
}
