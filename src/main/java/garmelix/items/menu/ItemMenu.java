package garmelix.items.menu;

import javax.microedition.lcdui.Graphics;

import garmelix.ui.Card;
import garmelix.ui.GameState;
import garmelix.ui.Stats;
import garmelix.ui.Widget;
import garmelix.effect.Draw;
import garmelix.net.Client;
import garmelix.net.proto.Message;
import garmelix.net.proto.Protocol;

public final class ItemMenu extends Page {

	public ItemMenu(short subtype) {
		super(subtype);
		setBounds((short) 61, (short) (getHeaderHeight() + 1 + 7), (short) (Draw.Viewport.getScreenWidth() - 32 - 41), (short) (Draw.Viewport.getScreenHeight() - getHeaderHeight() - ControlBar.getBarHeight() - 40));

		Card.init();

		styleFlags = new short[] { 110 };

		content = createContent(true);

		switch (subtype) {
		case -12:
			title = garmelix.text.Strings.get(95);
			styleFlags[0] |= 0x10;
			M_init_marker: ;
			controlBar = new ControlBar(new byte[] {45 + 36}, new byte[] {}, new byte[][] {});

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

			Card[] cards = GameState.instance.getItems((byte) -1);
			if (cards != null && cards.length != 0) {}
			else {
				Draw.showMessage(garmelix.text.Strings.get(74), garmelix.text.Strings.get(133));
			}
			break;

		case -1:
			Card.initForUse();
			title = garmelix.text.Strings.get(71);

			controlBar = new ControlBar(new byte[] {45 + 36}, new byte[] {55}, null);

			Card[] cs = GameState.instance.getItems((byte) 1);

			if (cs != null && cs.length != 0) {}
			else {
				Draw.showMessage(garmelix.text.Strings.get(74), garmelix.text.Strings.get(132));
			}

			break;
		}

		currentTab = 0;
		selectedIndex = 0;

		updateMenu();
	}

	private boolean dropItem() {
		boolean ret = false;

		if (mode == -6 || mode == -2 || mode == -5) {
			Widget[] items = itemsFor((byte) 0);
			if (items == null || items.length <= selectedIndex || items[selectedIndex] == null) {} else {

				GameState.instance.drop((Card) items[selectedIndex]);

				updateMenu();
				ret = true;
			}
		}

		return ret;
	}

	private boolean useItem() {
		boolean ret = false;

		if (mode == -6 || mode == -2) {
			Widget[] items = itemsFor((byte) 0);
			if (items == null || items.length <= selectedIndex || items[selectedIndex] == null) {} else {

				if (items[selectedIndex].isSelected() == false) {
					Draw.showMessage(garmelix.text.Strings.get(105), garmelix.text.Strings.get(57));
				} else {
					GameState.instance.use((Card) items[selectedIndex]);

					if (mode == -6) {
						super.close();
					} else {
						updateMenu();
					}
					ret = true;
				}
			}
		}

		return ret;
	}

	private boolean dismiss() {
		try {
			Widget w = getSelectedItem();
			if (w == null) {}
			else {
				Message m = new Message(Protocol.codes[68]);

				if (paused == false) {
					m.write((byte) 3);
					GameState.instance.dismiss((byte) w.getIndex());
				} else {
					m.write((byte) 4);
					GameState.instance.dismissAll();
				}

				w.resetValue(0);

				refresh();

				m.write(w.getHeight());
				Client.connection.send(m);
			}
		} catch (Exception e) {
			Client.log("thing dismiss: " + e.getMessage());
		}
		return true;
	}

	@Override
	public final void updateMenu() {
		if (mode == -12) {
			controlBar.disable((byte) 71);

			Card[] cards = GameState.instance.getItems((byte) -1);

			for (short i = 0; i < cards.length; i += 1) {
				if (cards[i] == null || cards[i].getMarkedCount() <= 0) {
				} else {
					controlBar.enable((byte) 71);
					break;
				}
			}

			return;
		}

		controlBar.setAllStates(false);
		Widget w;
		if (paused == true) {} else {
			w = getSelectedItem();
			if (w == null || w.isSelected() != true) {}
			else if (mode == -2 || mode == -6) {
				if (w.getPadY() > 0) {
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
		if (mode == -1) {
			w.paintText(graphics, garmelix.text.Strings.get(277, new String[] { String.valueOf(((Card) w).getRequirement()),
					String.valueOf(GameState.instance.getValue(GameState.instance.owner, Stats.base)) }), flags);
		} else {
			w.paintText(graphics, null, flags);
		}
	}

	private boolean paused = false;

	@Override
	public final boolean handleKey(GameEvent e) {
		boolean key = true;

		switch ((byte) e.code) {
		case 70:
			setSourceMode((byte) (0xff));
			break;

		case 71:
			try {
				Message m = new Message(Protocol.codes[44]);
				m.write(GameState.instance.selectedId);
				GameState.instance.selectedId = -1;
				setSourceMode((byte) (0xff));
				Card[] cards = GameState.instance.getItems((byte) -1);

				Page.writeItems(m, cards);

				for (short i = 0; i < cards.length; i += 1) {
					if (cards[i] == null || cards[i].getMarkedCount() <= 0) {} else {
						cards[i].setMarkedCount(0);
					}
				}

				Client.connection.send(m);
			} catch (Exception ecx) {
				Client.log(ecx.getMessage());
			}
			key = super.close();
			break;

		case 48:
			key = dismiss();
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
			setSourceMode((byte) (8 << 1));
			break;
		case 90:
			setSourceMode((byte) 8);
			break;

		case 86:
			key = dropItem();
			break;

		case 74:
			key = useItem();
			break;

		case 100:
			// toggles between the own list and the pending list
			if (!paused) {
				try {
					controlBar.setLabel((short) 95, (byte) e.code);
					Message m = new Message(Protocol.codes[67], (short) 0, Protocol.codes[7]);
					m.write((byte) 2);
					Client.connection.send(m);
				} catch (Exception ex) {
					Client.log(ex.getMessage());
				}
			} else {
				controlBar.setLabel((short) 173, (byte) e.code);
			}

			paused = !paused;
			if (paused == true) {
				controlBar.setState((byte) (0 | 48), false);
			} else {
				controlBar.setState((byte) (0 | 48), true);
			}
			refresh();

			scrollTo(currentTab, 0);
			selectedIndex = 0;
			break;

		default:
			key = super.handleKey(e);
		}

		return key;
	}

	@Override
	protected final Widget[] itemsFor(byte p) {
		Widget[] items = null;

		if (p == 0) {
			switch (mode) {
			case -12:
				items = BaseScreen.toWidgets(GameState.instance.getItems(sourceMode));
				break;
			case -6:
				items = BaseScreen.toWidgets(GameState.instance.getStoredItems(sourceMode));
				break;
			case -2:
				if (paused == false) {
					items = BaseScreen.toWidgets(GameState.instance.getItems(sourceMode));
				} else {
					items = BaseScreen.toWidgets(Draw.pendingItems);
				}
				break;
			case -1:
				items = BaseScreen.toWidgets(GameState.instance.getItems((byte) 1));
				break;
			}
		}
		return items;
	}

	private byte sourceMode = (byte) -1;

	public final void setSourceMode(byte s) {
		selectedIndex = 0;
		scrollTo(currentTab, 0);
		this.sourceMode = s;
	}

	@Override
	protected final boolean goBack() {
		return super.close();
	}

	@Override
	protected final boolean confirmSelection() {
		boolean ret = false;

		if (mode == -1) {
			Widget[] it = itemsFor(currentTab);

			if (it == null || it.length == 0) {} else if (it.length > selectedIndex && it[selectedIndex] != null) {
				if (((Card) it[selectedIndex]).getRequirement() <= GameState.instance.getValue(GameState.instance.owner, Stats.base)) {
					Draw.Viewport.game.selectedCard = ((Card) it[selectedIndex]);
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
			if (mode == -2 && paused != true) {
				if (GameState.instance.getPendingCount() <= 0) {

					controlBar.setState((byte) 100, true);
				} else {
					controlBar.setState((byte) 100, false);
				}
			}
			Widget i = getSelectedItem();
			if (i == null) {} else {
				updateMenu();
			}

			drawContents(g);

		} catch (Exception e) {
			Client.log("" + e.getMessage());
		}
	}
}
