/*
 * Item list screen whose behaviour depends on the mode. The constructor picks the title, control
 * bar buttons and style bits for each subtype, and itemsFor supplies the cards, either from a
 * GameState group or from Draw.pendingItems. handleCommand routes control codes to filter changes,
 * use, drop, dismiss, the pending toggle or a send-and-close, and update recomputes button states
 * for the current selection on every paint that has one. Server requests are Message objects sent
 * through Client.sender, and their failures are only logged.
 */
package garmelix.items.menu;

import javax.microedition.lcdui.Graphics;

import garmelix.ui.Card;
import garmelix.ui.GameState;
import garmelix.ui.Stats;
import garmelix.ui.Widget;
import garmelix.effect.Draw;
import garmelix.net.Client;
import garmelix.net.protocol.Message;
import garmelix.net.protocol.Commands;

public final class ItemMenu extends BaseScreen {

	public ItemMenu(short subtype) {
		super(subtype);
		// x is 61, y sits just below the top offset, the width is the viewport minus 73, and the
		// height leaves room for the control bar plus 40 pixels.
		setBounds((short) 61, (short) (getTopOffset() + 1 + 7), (short) (Draw.viewport.getWidth() - 32 - 41), (short) (Draw.viewport.getHeight() - getTopOffset() - ControlBar.getHeight() - 40));

		Card.init();

		// Starts at 110; the -12 and -2 cases OR extra bits into this value.
		styleFlags = new short[] { 110 };

		controls = createControls(true);

		switch (subtype) {
		case -12:
			title = garmelix.text.Strings.get(95);
			styleFlags[0] |= 0x10;
			controlBar = new ControlBar(new byte[] {45 + 36}, new byte[] {}, new byte[][] {});

			// Button 71 starts disabled; update enables it once any group -1 card has a positive
			// value.
			controlBar.disable((byte) 71);

			break;
		case -6:
			title = garmelix.text.Strings.get(95);
			controlBar = new ControlBar(new byte[] {}, new byte[] {55}, null);
			break;
		case -2:
			title = garmelix.text.Strings.get(95);
			controlBar = new ControlBar(new byte[] {}, new byte[] {}, new byte[][] {});
			styleFlags[0] |= 0x1000;
			controlBar.setLabel((short) 173, (byte) 100);
			controlBar.setLabel((short) 176, (byte) (0 | 48));
			controlBar.setLabel((short) 186, (byte) (31 + 19 + 29));
			controlBar.setState((byte) (0 | 48), true);

			Card[] cards = GameState.instance.getCardsByGroup((byte) -1);
			// A missing or empty list only shows a message, and the screen still opens.
			if (cards != null && cards.length != 0) {}
			else {
				Draw.showMessage(garmelix.text.Strings.get(74), garmelix.text.Strings.get(133));
			}
			break;

		case -1:
			Card.initForUse();
			title = garmelix.text.Strings.get(71);

			controlBar = new ControlBar(new byte[] {45 + 36}, new byte[] {55}, null);

			Card[] cs = GameState.instance.getCardsByGroup((byte) 1);

			if (cs != null && cs.length != 0) {}
			else {
				Draw.showMessage(garmelix.text.Strings.get(74), garmelix.text.Strings.get(132));
			}

			break;
		}

		// the filters of handleCommand in the menu, where the list goes by sourceMode
		if (mode != -1) {
			controlBar.addGroup(new byte[] { 66, 68, 67, 69, 90, 70 });
		}

		// Selection starts at the first entry before update computes button states for it.
		index = 0;
		selectedIndex = 0;

		update();
	}

	/**
	 * Returns false, leaving the command unhandled, when the mode does not match, the list is
	 * null, or selectedIndex is past the end or on a null slot.
	 */
	private boolean dropItem() {
		boolean ret = false;

		if (mode == -6 || mode == -2 || mode == -5) {
			Widget[] items = itemsFor((byte) 0);
			if (items == null || items.length <= selectedIndex || items[selectedIndex] == null) {} else {

				GameState.instance.sendCardRemove((Card) items[selectedIndex]);

				update();
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Uses the same selection checks as dropItem. An unselected card only shows a message, while a
	 * selected one is sent; mode -6 then closes and mode -2 refreshes.
	 */
	private boolean useItem() {
		boolean ret = false;

		if (mode == -6 || mode == -2) {
			Widget[] items = itemsFor((byte) 0);
			if (items == null || items.length <= selectedIndex || items[selectedIndex] == null) {} else {

				if (items[selectedIndex].isSelected() == false) {
					Draw.showMessage(garmelix.text.Strings.get(105), garmelix.text.Strings.get(57));
				} else {
					GameState.instance.sendCardAction((Card) items[selectedIndex]);

					if (mode == -6) {
						super.close();
					} else {
						update();
					}
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Sub-code 3 removes only the selected card locally, and 4 (pending list shown) clears all;
	 * the widget id follows the sub-code. Always returns true, even with no selection or a failed
	 * send.
	 */
	private boolean dismiss() {
		try {
			Widget w = getSelected();
			if (w == null) {}
			else {
				Message m = new Message(Commands.table[68]);

				if (showPending == false) {
					m.write((byte) 3);
					GameState.instance.removeCardAt((byte) w.getIndex());
				} else {
					m.write((byte) 4);
					GameState.instance.dismissAll();
				}

				// The local reset and refresh happen before the send, so they remain even if
				// sending throws.
				w.resetValue(0);

				refreshControls();

				m.write(w.getId());
				Client.sender.send(m);
			}
		} catch (Exception e) {
			Client.log("thing dismiss: " + e.getMessage());
		}
		return true;
	}

	@Override
	public final void update() {
		// Mode -12 manages only button 71. Other modes clear every state, and if the shown list's
		// selected entry is selected, set one of 74, 86 or 81.
		if (mode == -12) {
			controlBar.disable((byte) 71);

			Card[] cards = GameState.instance.getCardsByGroup((byte) -1);

			// Stops at the first card with a positive value, since one such card is enough.
			for (short i = 0; i < cards.length; i += 1) {
				if (cards[i] == null || cards[i].getValueInt() <= 0) {
				} else {
					controlBar.enable((byte) 71);
					break;
				}
			}

			return;
		}

		controlBar.setAllStates(false);
		Widget w;
		if (showPending == true) {} else {
			w = getSelected();
			if (w == null || w.isSelected() != true) {}
			else if (mode == -2 || mode == -6) {
				if (w.getGroup() > 0) {
					// A group above zero picks 74 when getMarginY is zero or less and 86
					// otherwise.
					if (w.getMarginY() <= 0) {
						controlBar.setState((byte) 74, false);
					} else {
						controlBar.setState((byte) 86, false);
					}
				}
			} else if (mode == -1) {
				controlBar.setState((byte) (74 + 7), false);
			}
		}
	}

	@Override
	protected final void drawEntry(Widget w, short flags) {
		// Builds string 277 from the card requirement and the base stat bonus, the same pair
		// confirmSelection compares.
		if (mode == -1) {
			w.paintText(textView, garmelix.text.Strings.get(277, new String[] { String.valueOf(((Card) w).getRequirement()),
					String.valueOf(GameState.instance.getStatBonus(GameState.instance.statsA, Stats.base)) }), flags);
		} else {
			w.paintText(textView, null, flags);
		}
	}

	/**
	 * True while mode -2 lists Draw.pendingItems instead of the player's cards; only command 100
	 * flips it.
	 */
	private boolean showPending = false;

	@Override
	public final boolean handleCommand(GameEvent e) {
		boolean handled = true;

		switch (e.code) {
		case 70:
			// 0xff as a byte is -1, the same value sourceMode starts with.
			setSourceMode((byte) (0xff));
			break;

		case 71:
			try {
				// The selected id is written before being reset to -1, then the group -1 cards are
				// written, and their values are zeroed only after writing. The close below runs
				// even if this fails.
				Message m = new Message(Commands.table[44]);
				m.write(GameState.instance.selectedId);
				GameState.instance.selectedId = -1;
				setSourceMode((byte) (0xff));
				Card[] cards = GameState.instance.getCardsByGroup((byte) -1);

				BaseScreen.writeItems(m, cards);

				for (short i = 0; i < cards.length; i += 1) {
					if (cards[i] == null || cards[i].getValueInt() <= 0) {} else {
						cards[i].setValueInt(0);
					}
				}

				Client.sender.send(m);
			} catch (Exception ex) {
				Client.log(ex.getMessage());
			}
			handled = super.close();
			break;

		case 48:
			handled = dismiss();
			break;

		case 66:
			setSourceMode((byte) 1);
			break;
		case 68:
			setSourceMode((byte) 2);
			break;
		case 67:
			setSourceMode((byte) 4);
			break;
		case 69:
			// 8 << 1 is 16, so the filters map to groups 1, 2, 4, 16 and 8.
			setSourceMode((byte) (8 << 1));
			break;
		case 90:
			setSourceMode((byte) 8);
			break;

		case 86:
			handled = dropItem();
			break;

		case 74:
			handled = useItem();
			break;

		case 100:
			// toggles between the own list and the pending list
			if (!showPending) {
				try {
					// Opening the pending view relabels the button and requests it with sub-code
					// 2; going back restores label 173 without a request.
					controlBar.setLabel((short) 95, e.code);
					Message m = new Message(Commands.table[67], (short) 0, Commands.table[7]);
					m.write((byte) 2);
					Client.sender.send(m);
				} catch (Exception ex) {
					Client.log(ex.getMessage());
				}
			} else {
				controlBar.setLabel((short) 173, e.code);
			}

			// Button 48 is set false while pending items show and true for the own list.
			showPending = !showPending;
			if (showPending == true) {
				controlBar.setState((byte) (0 | 48), false);
			} else {
				controlBar.setState((byte) (0 | 48), true);
			}
			refreshControls();

			// The list behind the cursor changes, so the position resets to the top.
			savePosition(index, 0);
			selectedIndex = 0;
			break;

		default:
			handled = super.handleCommand(e);
		}

		return handled;
	}

	@Override
	protected final Widget[] itemsFor(byte context) {
		// Only context 0 has items; other contexts, or modes without a case, give null, which
		// callers here treat as nothing to act on.
		Widget[] items = null;

		if (context == 0) {
			switch (mode) {
			case -12:
				items = BaseScreen.toWidgets(GameState.instance.getCardsByGroup(sourceMode));
				break;
			case -6:
				items = BaseScreen.toWidgets(GameState.instance.getCardsByGroup(sourceMode));
				break;
			case -2:
				if (showPending == false) {
					items = BaseScreen.toWidgets(GameState.instance.getCardsByGroup(sourceMode));
				} else {
					items = BaseScreen.toWidgets(Draw.pendingItems);
				}
				break;
			case -1:
				items = BaseScreen.toWidgets(GameState.instance.getCardsByGroup((byte) 1));
				break;
			}
		}
		return items;
	}

	/**
	 * Group passed to getCardsByGroup for modes -12, -6 and -2.
	 */
	private byte sourceMode = (byte) -1;

	public final void setSourceMode(byte s) {
		// Resetting before the switch makes the cursor start at the top of the newly filtered
		// list.
		selectedIndex = 0;
		savePosition(index, 0);
		this.sourceMode = s;
	}

	@Override
	protected final boolean onBack() {
		return super.close();
	}

	@Override
	protected final boolean confirmSelection() {
		boolean ret = false;

		if (mode == -1) {
			Widget[] it = itemsFor(index);

			if (it == null || it.length == 0) {} else if (it.length > selectedIndex && it[selectedIndex] != null) {
				// Example: a requirement of 5 against a bonus of 5 passes and selects the card; a
				// bonus of 4 shows string 123 and keeps the screen open. Mode -1 returns true
				// either way.
				if (((Card) it[selectedIndex]).getRequirement() <= GameState.instance.getStatBonus(GameState.instance.statsA, Stats.base)) {
					Draw.viewport.game.selectedCard = ((Card) it[selectedIndex]);
					super.close();
				} else {
					Draw.showMessage("", garmelix.text.Strings.get(123));
				}

			}
			ret = true;
		} else {
			ret = super.confirmSelection();
		}
		return ret;
	}

	@Override
	public final void paint(Graphics g) {
		try {
			// On the own -2 list, button 100 is set true when there are no pending items.
			if (mode == -2 && showPending != true) {
				if (GameState.instance.getPendingCount() <= 0) {

					controlBar.setState((byte) 100, true);
				} else {
					controlBar.setState((byte) 100, false);
				}
			}
			// update runs on each frame that has a selection; any paint exception is logged
			// instead of propagated.
			if (getSelected() == null) {} else {
				update();
			}

			drawContent(g);

		} catch (Exception e) {
			Client.log("" + e.getMessage());
		}
	}
}
