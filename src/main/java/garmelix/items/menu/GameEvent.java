package garmelix.items.menu;

import java.util.Vector;

/**
 * A command of a screen: an entry of its control bar.
 */
public class GameEvent {

	/** the command id that handleCommand switches on */
	public byte code;

	/** protocol codes that go with the command */
	public short label;
	public short tooltip;

	public String[] args;
	public short[] ids;
	public int[] counts;

	/** the text id of the caption */
	short textId;
	String description;
	/**
	 * Disabled commands are drawn grey in the bar and left out of menus, and run() ignores them.
	 */
	boolean enabled = true;
	/**
	 * Hidden commands take no key number and no place in the bar or the menu.
	 */
	boolean visible = true;

	/** reset by ControlBar.setAllStates */
	boolean stateful;

	/** the entries of its own menu (ControlBar.addToMenu), or null */
	Vector menu;

	public GameEvent(byte id) {
		// The caption text id defaults to the id itself.
		this(id, ControlBar.getLabel(id));
	}

	public GameEvent(byte id, short textId) {
		this.code = id;
		this.textId = textId;
	}

	public void setLabel(short textId) {
		this.textId = textId;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
