package garmelix.ui;

/**
 * An item of the player: a widget in one slot group, with the stats it adds.
 */
public abstract class Card extends Widget {

	public Stats[] stats;

	/** the slot group, 1 to 6 */
	private byte group;

	/** filter bits 1, 2, 4, 8, 16 */
	private byte groupMask;

	public byte getPadY() {
		return group;
	}

	public byte getGroupMask() {
		return groupMask;
	}
}
