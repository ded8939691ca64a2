package garmelix.items.menu;

import javax.microedition.lcdui.Graphics;

import garmelix.net.Client;
import garmelix.net.protocol.Commands;
import garmelix.net.protocol.Message;
import garmelix.text.Strings;
import garmelix.ui.GameState;
import garmelix.ui.Token;
import garmelix.ui.Widget;
import garmelix.effect.Draw;

/**
 * A view showing the units of an army
 * @see Page
 */
public final class ArmyView extends Page {
    private Widget[] cachedWidgets = null;
    private boolean simulating = true;

    /**
     * Creates a view for an army
     * @param page   the type of army to display
     */
    public ArmyView(short page) {
        super(page);
        setBounds((short) 61, (short) (getTopOffset() + 8), (short) (Draw.viewport.getWidth() - 32 - 41), (short) (Draw.viewport.getHeight() - getTopOffset() - ControlBar.getHeight() - 40));
        flags = new short[]{46};
        controls = createControls(true);

        switch (page) {
            case -4:
                title = Strings.get(52);
                controlBar = new ControlBar(null, new byte[]{}, null);
                controlBar.enable((byte) 73);
                flags[0] = (short) (flags[0] | 0x800);
                Draw.unitList = Draw.viewport.session.player.getUnits();
                break;
            case -3:
                title = Strings.get(52);
                controlBar = new ControlBar(new byte[]{79}, new byte[]{}, null);
                flags[0] = (short) (flags[0] | 0x1000);
                flags[0] = (short) (flags[0] | 0x10);
                controlBar.setButtonState((short) 186, (byte) 79);
                controlBar.setButtonState((short) 187, (byte) 98);
                break;
        }
    }

    /**
     * Removes the selected unit and sends the change
     * @param himself   the view holding the selection
     */
    static void removeSelected(ArmyView himself) {
        Widget temp = himself.getSelected();
        if (temp != null) {
            Message msg = new Message(Commands.table[68]);
            if (!himself.simulating) {
                msg.addByte((byte) 2);
                GameState.current.clearSelection();
            } else {
                if (GameState.current.getUnitCount() <= 1) {
                    Draw.showMessage(Strings.get(135), Strings.get(165));
                    return;
                }
                msg.addByte((byte) 1);
                GameState.current.setCommand((byte) temp.getIndex(), null);
            }
            if (himself.position > 0) {
                himself.position--;
            }
            if (himself.position < himself.positions[himself.index]) {
                himself.savePosition(himself.index, himself.position);
            }
            temp.resetValue(0);
            himself.refreshControls();
            msg.addInt(temp.getHeight());
            Client.sender.send(msg);
        }
    }

    /**
     * Updates the available game commands
     */
    @Override
    public final void update() {
        if (mode == -4) {
            return;
        }
        controlBar.setDirty(false);
        if (mode == -3) {
            if ((GameState.current.getUnitCount() != 5) && simulating) {
                controlBar.disable((byte) 79);
                controlBar.setButtonEnabled((byte) 79, false);
            } else {
                controlBar.enable((byte) 79);
            }

            short i;
            Widget selected = getSelected();
            Token[] enemies = GameState.current.getTokens();
            boolean found = false;
            if (enemies != null) {
                for (i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i] != selected && enemies[i].canTarget(selected)) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                controlBar.disable((byte) 98);
                controlBar.setButtonEnabled((byte) 98, false);
            } else {
                controlBar.enable((byte) 98);
            }
        }
        if (mode == -3 && index == 0) {
            return;
        }
        super.update();
    }

    /**
     * @see Page#paint(javax.microedition.lcdui.Graphics)
     */
    @Override
    public final void paint(Graphics g) {
        try {
            if (mode == -3 && simulating) {
                update();
                if (GameState.current.getAliveCount() <= 0) {
                    controlBar.setVisible(true);
                } else {
                    controlBar.setVisible(false);
                }
            }
            super.drawContent(g);
            if (showInfo) {
                drawInfo(g, Draw.viewport.getHeight() / 2);
            }
        } catch (Exception e) {
            Client.log("ArmyView " + e.getMessage());
        }
    }

    /**
     * @see Page#handleCommand(GameEvent)
     */
    @Override
    public final boolean handleCommand(GameEvent command) {
        boolean handled = true;
        switch ((byte) command.id) {
            case 48:
                ArmyDialogListener d = new ArmyDialogListener(this);
                Draw.showDialog(Strings.getAlt(135), Strings.getAlt(246), "", d);
                break;
            case 73:
                Message message;
                simulating = true;
                cachedWidgets = null;
                position = 0;
                refreshControls();
                controlBar.enable((byte) 73);
                controlBar.disable((byte) 72);
                setIndex(Strings.get(52));
                break;
            case 72:
                simulating = false;
                cachedWidgets = null;
                position = 0;
                savePosition(index, 0);
                refreshControls();
                controlBar.disable((byte) 73);
                controlBar.enable((byte) 72);
                setIndex(Draw.viewport.session.player.getName());
                break;
            case 79:
                if (showInfo) {
                    try {
                        Widget curr = getSelected();
                        if (curr.getValueInt() > 0) {
                            message = new Message(Commands.table[71], (short) 8, Commands.table[17]);
                            message.addInt(curr.getHeight());
                            message.addInt(curr.getValueInt());
                            curr.setValueInt(0);
                            Client.sender.send(message);
                        }
                    } catch (Exception e) {
                        Client.log("" + e);
                    }
                }
                clearFocus();
                update();
                break;
            case 98:
                try {
                    Widget curr = getSelected();
                    message = new Message(Commands.table[72], (short) 8, Commands.table[17]);
                    message.addInt(curr.getHeight());
                    Client.sender.send(message);
                } catch (Exception e) {
                    Client.log("" + e);
                }
                update();
                break;
            case 100:
                if (simulating) {
                    try {
                        controlBar.setButtonState((short) 52, (byte) 100);
                        message = new Message(Commands.table[67], (short) 0, Commands.table[7]);
                        message.addByte((byte) 1);
                        Client.sender.send(message);
                    } catch (Exception ie) {
                        Client.log(ie.getMessage());
                    }
                } else {
                    controlBar.setButtonState((short) 172, (byte) 100);
                }
                simulating = !simulating;
                cachedWidgets = null;
                refreshControls();
                savePosition(index, 0);
                position = 0;
                break;
            default:
                handled = super.handleCommand(command);
                break;
        }
        return handled;
    }

    /**
     * @see Page#getWidgets(byte)
     */
    @Override
    protected final Widget[] getWidgets(byte context) {
        short i;
        boolean refreshWidgets = false;
        Widget[] result = cachedWidgets;
        if (refresh) {
            refresh = false;
            refreshWidgets = true;
        } else {
            if (result != null) {
                for (i = 0; i < result.length; i++) {
                    if (result[i] == null) {
                        refreshWidgets = true;
                        break;
                    } else if (result[i].getMaxValue() == 0) {
                        refreshWidgets = true;
                        break;
                    }
                }
            } else {
                refreshWidgets = true;
            }
        }
        if (refreshWidgets) {
            result = null;
            if (context == 0) {
                switch (mode) {
                    case -4:
                    case -3:
                        if (simulating) {
                            result = WidgetFactory.createWidgets(GameState.current.getTokens());
                        } else {
                            result = WidgetFactory.createWidgets(Draw.unitList);
                        }
                        break;
                    case -1:
                        result = WidgetFactory.createWidgets(GameState.current.getUnits((byte) 1));
                        break;
                }
            }
            cachedWidgets = result;
        }
        return cachedWidgets;
    }

    /**
     * @see Page#isReady()
     */
    @Override
    protected final boolean isReady() {
        return checkReady();
    }

    /**
     * @see Page#reset()
     */
    @Override
    public final void reset() {
        cachedWidgets = null;
        super.reset();
    }
}
