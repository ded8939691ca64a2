/*
 * Builds LCDUI forms and alerts, used in two ways. Either a listener-driven form is filled through
 * the add methods, with commands, choice changes and alert dismissals reported to the
 * MenuListener. Or a form is built from MenuItems and shown at once, and its ok command packs the
 * entered values into a Message that Client.sender sends. In both ways, leaving the form returns
 * the display to Draw.viewport.
 */
package garmelix.effect;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import garmelix.Main2;
import garmelix.common.MenuItem;
import garmelix.common.MenuListener;
import garmelix.text.Strings;
import garmelix.net.Client;
import garmelix.net.protocol.Message;

/**
 * Dialogs for choices or inputs.
 */
public final class DialogScreen implements CommandListener, ItemStateListener {
	/**
	 * Message id and first parameter written at the head of the reply sent for the MenuItem-built
	 * form.
	 */
	private short messageId;
	private short messageParam;
	
	private Form form;
	private MenuItem[] items;
	private Vector textFields;
	private Vector choiceGroups;
	private Vector labels;
	/**
	 * Commands indexed by the number reported to onItemSelected; null slots keep the later indexes
	 * in place.
	 */
	private Vector commands;
	private Vector gauges;
	private Command cancelCommand;
	private Command okCommand;
	private Alert alert;
	private MenuListener listener;
	private int selected;
	
	/**
	 * Initializes an instance and creates an empty form.
	 * @param title the Form title.
	 * @param listener the MenuListener to notify.
	 */
	public DialogScreen(String title, MenuListener listener) {
		selected = 0;
		this.form = new Form(title);
		form.setCommandListener(this);
		form.setItemStateListener(this);
		textFields = new Vector();
		choiceGroups = new Vector();
		labels = new Vector();
		commands = new Vector();
	
		this.listener = listener;
	}
	
	/**
	 * Initializes an instance with the given MenuItems.
	 * @param items The items of the form.
	 * @param title the Form's title.
	 * @param messageId The message Id to create a Message when this query is
	 * answered.
	 * @param messageParam A message parameter for the message Id.
	 */
	public DialogScreen(MenuItem[] items, String title, short messageId, short messageParam) {
		selected = 0;
		this.items = items;
		this.form = new Form(title);
		// Both commands use type OK; commandAction tells them apart by identity, not by type.
		cancelCommand = new Command(Strings.get(34), Command.OK, 1);
		okCommand = new Command("ok", Command.OK, 1);
		form.addCommand(cancelCommand);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		
		for (int i = 0; i < items.length; ++i) {
			addField(items[i]);
		}
		
		Display.getDisplay(Main2.midlet).setCurrent(form);
		this.messageId = messageId;
		this.messageParam = messageParam;
	}
	
	/**
	 * The form items must stay in the order commandAction reads them: type 1 appends three items
	 * (label, lower bound, upper bound), type 2 appends one ChoiceGroup, and type 3 appends one
	 * TextField. Other types append nothing.
	 */
	private void addField(MenuItem item) {
		switch (item.type) {
		case 1: // range: label followed by lower and upper bound
			form.append(item.label);
			form.append(new TextField(Strings.get(235), String.valueOf(item.minValue), 10, TextField.NUMERIC));
			form.append(new TextField(Strings.get(236), String.valueOf(item.maxValue), 10, TextField.NUMERIC));
			break;
		case 2: // multiple choice
			String[] choices = item.choices;
			boolean[] selected = item.selected;
			ChoiceGroup multi = new ChoiceGroup(item.label, ChoiceGroup.MULTIPLE);
			for (int i = 0; i < choices.length; ++i) {
				multi.append(choices[i], null);
			}
			multi.setSelectedFlags(selected);
			form.append(multi);
			break;
		case 3: // text
			form.append(new TextField(item.label, item.text, 10, TextField.ANY));
			break;
		}
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * Linear search by label; returns null when no gauge has that label.
	 */
	public final Gauge getGauge(String label) {
		Gauge gauge = null;
		for (int i = 0; i < gauges.size(); ++i) {
			if (((Gauge)gauges.elementAt(i)).getLabel().equals(label)) {
				gauge = (Gauge)gauges.elementAt(i);
				break;
			}
		}
		return gauge;
	}

	public final void setSelected(int value) {
		selected = value;
	}

	/**
	 * Stores the command at the index given by priority, padding with nulls as needed. For
	 * example, on an empty list, priority 2 adds two nulls and then appends, giving [null, null,
	 * c]; a priority already present replaces its slot. Priority 1 becomes a BACK command.
	 */
	public final void addCommand(String label, int priority) {
		Command c = new Command(label, (priority == 1) ? Command.BACK : Command.OK, 1);
		if (commands.size() < priority) {
			int missing = priority - commands.size();
			for (int i = 0; i < missing; ++i) {
				commands.addElement(null);
			}
		}
		if (commands.size() == priority) {
			commands.insertElementAt(c, priority);
		} else {
			commands.setElementAt(c, priority);
		}
		form.addCommand(c);
	}

	public final void addChoiceGroup(String label, int type, String[] choices, boolean[] selected) {
		ChoiceGroup g = new ChoiceGroup(label, type);
		for (int i = 0; i < choices.length; ++i) {
			g.append(choices[i], null);
		}
		if (selected != null) {
			g.setSelectedFlags(selected);
		}
		this.choiceGroups.addElement(g);
		form.append(g);
	}

	public final void addLabel(String label, String text) {
		StringItem s = new StringItem(label, text);
		labels.addElement(s);
		form.append(s);
	}

	public final void addTextField(String label, String defaultText,  int maxSize, int constraints) {
		TextField f = new TextField(label, defaultText, maxSize, constraints);
		textFields.addElement(f);
		form.append(f);
		form.setCommandListener(this);
	}

	/**
	 * The alert has no timeout, so it stays until one of its two commands is chosen; commandAction
	 * reports the ok command through onDismissed.
	 */
	public final void showAlert(String title, String description, AlertType type, String okText) {
		alert = new Alert(title, description, null, type);
		cancelCommand = new Command(Strings.get(34), Command.BACK, 1);
		alert.addCommand(cancelCommand);
		alert.addCommand(new Command(okText, Command.OK, 1));
		alert.setCommandListener( this );
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(Main2.midlet).setCurrent(alert);
	}
	
	@Override
    public final void commandAction( Command c, Displayable d ) {
    	int i;
		// Any command on the alert brings the form back first. The cancel check below then also
		// matches the alert's cancel, so cancelling ends on the viewport.
		if (d == alert) {
			// Display the original form that this Alert overrides.
			show();
			
			if (c != cancelCommand) {
				listener.onDismissed();
			}
			alert = null;
		}
    	if (c == cancelCommand) {
    		Display.getDisplay(Main2.midlet).setCurrent( Draw.viewport );
			Draw.viewport.resume();
    	}
        if (c == okCommand) {
        	try {
        		// Each answered item is written as its id followed by its values; empty or invalid
        		// inputs are left out, except for choices.
        		Message m = new Message(messageId);
        		m.write(messageParam);
        		
				int fieldIndex = 0;
				for (i = 0; i < items.length; ++i) {
					switch (items[i].type) {
						case 1: {
							// skip the label in front of the two bounds
							fieldIndex++;
							TextField min = (TextField)form.get(fieldIndex++);
							TextField max = (TextField)form.get(fieldIndex++);
							String minValue = min.getString();
							String maxValue = max.getString();
							// Bounds are sent only when both are given and lower is below upper;
							// for example, 5 and 10 write id, 5, 10, while 10 and 10 write
							// nothing. Non-numeric text throws, the catch below logs it, and
							// nothing is sent.
							if (maxValue.length() > 0 && minValue.length() > 0) {
								int minInt = Integer.parseInt(minValue);
								int maxInt = Integer.parseInt(maxValue);
								if (minInt < maxInt) {
									m.write(items[i].id);
									m.write(minInt);
									m.write(maxInt);
								}
							}
							break;
						}
						case 2: {
							final ChoiceGroup cg = (ChoiceGroup)form.get(fieldIndex++);
							final int size = items[i].choices.length;
							boolean[] selected = new boolean[size];
							int selectedCount = cg.getSelectedFlags(selected);
							// Writes the count as a byte, then the index of each checked choice;
							// with nothing checked, the id is still sent with a count of 0.
							if (selectedCount > 0) {
								m.write(items[i].id);
								m.write((byte)selectedCount);
								for (byte ii = 0; ii < size; ++ii) {
									if (selected[ii]) {
										m.write(ii);
									}
								}
							} else {
								m.write(items[i].id);
								m.write((byte)0);
							}
							break;
						}
						case 3: {
							final TextField tf = (TextField)form.get(fieldIndex++);
							final String value = tf.getString().trim();
							if (value.length() > 0) {
								m.write(items[i].id);
								m.write(tf.getString().trim());
							}
							break;
						}
					}
				}
				
				Client.sender.send(m);
				Display.getDisplay(Main2.midlet).setCurrent( Draw.viewport );
				// Returning here keeps the ok command from reaching the command-index lookup
				// below.
				return;
        	} catch (Exception e) {
        		Client.log(e);
        	}
		}
		// In the MenuItem-built form commands is null, so this lookup only applies to
		// listener-driven forms.
		for (i = 0; commands != null && i < commands.size(); ++i) {
			if (c == commands.elementAt(i)) {
				listener.onItemSelected(i);
				break;
			}
		}
  	}
  	
	@Override
    public final void itemStateChanged( Item item ) {
  		// Reports the index of the changed group in choiceGroups. Only the listener-driven
  		// constructor registers this listener.
  		for (int i = 0; i < choiceGroups.size(); ++i) {
  			if (choiceGroups.elementAt(i) == item) {
  				listener.onChoiceChanged(i);
  				break;
  			}
  		}
    }

	public final int getTextFieldCount() {
		return textFields.size();
	}

	public final String getTextFieldValue(int index) {
		return ((TextField)textFields.elementAt(index)).getString();
	}

	public final void addMenuCommand(String label) {
		Command command = new Command(label, Command.OK, 1);
		commands.addElement(command);
		form.addCommand(command);
	}

	/**
	 * The gauge range is fixed at 0 to 100, and the gauges list is created on first use.
	 */
	public final void addGauge(String label, int initial) {
		Gauge gauge = new Gauge(label, false, 100, initial);
		if (gauges == null) {
			gauges = new Vector();
		}
		gauges.addElement(gauge);
		form.append(gauge);
	}

	/**
	 * Only a cancel command is offered, so dismissing the warning returns to the viewport.
	 */
	public final void showWarning(String title, String message) {
		alert = new Alert(title, message, null, AlertType.WARNING);
		cancelCommand = new Command(Strings.get(34), Command.BACK, 1);
		alert.addCommand(cancelCommand);
		alert.setCommandListener( this );
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(Main2.midlet).setCurrent(alert);
	}

	public final int getChoiceGroupCount() {
		return choiceGroups.size();
	}

	/**
	 * Always updates the first label; with no labels, Vector throws
	 * ArrayIndexOutOfBoundsException, which is caught and logged.
	 */
	public final void setLabel(String label) {
		try {
			((StringItem)labels.elementAt(0)).setText(label);
		} catch (ArrayIndexOutOfBoundsException e) {
			Client.log("There's no label with index " + String.valueOf(0) + ", " + e.toString());
		}
	}

	/**
	 * index is a choice within the first group, not a group index.
	 */
	public final boolean isChoiceSelected(int index) {
		return ((ChoiceGroup)choiceGroups.elementAt(0)).isSelected(index);
	}

	/**
	 * index selects the group; the result is that group's single selected choice index.
	 */
	public final int getChoiceSelection(int index) {
		return ((ChoiceGroup)choiceGroups.elementAt(index)).getSelectedIndex();
	}

	/**
	 * Removes only the second group, keeping the first, and takes its item off the form by
	 * identity.
	 */
	public final void removeChoiceGroup() {
		if (choiceGroups == null || choiceGroups.size() <= 1) return;
		ChoiceGroup o = (ChoiceGroup)choiceGroups.elementAt(1);
		choiceGroups.removeElementAt(1);
		for (int i = 0; i <= form.size(); ++i) {
			if (form.get(i) == o) {
				form.delete(i);
				return;
			}
		}
	}

	/**
	 * Like removeChoiceGroup, removes only the second label and keeps the first.
	 */
	public final void removeLabel() {
		if (labels.size() <= 1) return;
		StringItem o = (StringItem)labels.elementAt(1);
		labels.removeElementAt(1);
		for (int i = 0; i <= form.size(); ++i) {
			if (form.get(i) == o) {
				form.delete(i);
				return;
			}
		}
	}
	
  	public final void show() {
		Display.getDisplay(Main2.midlet).setCurrent(form);
    }

	/**
	 * Nulls the slot rather than removing it, so the other commands keep the indexes reported to
	 * onItemSelected.
	 */
	public final void removeCommand() {
		form.removeCommand((Command)commands.elementAt(0));
		commands.setElementAt(null, 0);
	}
}
