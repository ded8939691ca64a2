package garmelix.common;

/**
 * Told what the player did in a dialog.
 */
public interface MenuListener {

	/** The alert was confirmed: any of its commands but cancel. */
	void onDismissed();

	/** A custom command was chosen; the index of its slot. */
	void onItemSelected(int index);

	/** A choice group changed; its index. */
	void onChoiceChanged(int index);
}
