/*
 * Lists army units for the player to act on. The list is either the player's own tokens from
 * GameState or the units in Draw.unitList, chosen by showOwnUnits. Selection actions build
 * protocol Messages and send them through Client.sender. itemsFor keeps the built widgets in
 * cachedWidgets and rebuilds them when the refresh flag is set, when the cache is null, or when a
 * cached entry is null or has a max value of zero. Every switch of showOwnUnits clears the cache
 * so the next itemsFor call rebuilds it. In mode -3, update sets buttons 79 and 98 from GameState,
 * and paint calls update on each frame while own units are shown.
 */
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
 * @see BaseScreen
 */
public final class ArmyView extends BaseScreen {
    /**
     * Widgets last returned by itemsFor; setting it to null forces the next itemsFor call to
     * rebuild the list.
     */
    private Widget[] cachedWidgets = null;
    /**
     * True lists the GameState tokens and false lists Draw.unitList; removeSelected, update, paint
     * and itemsFor all branch on it.
     */
    private boolean showOwnUnits = true;

    /**
     * Creates a view for an army
     * @param page   the type of army to display
     */
    public ArmyView(short page) {
        super(page);
        // X is fixed at 61 and the width leaves 73 pixels (32 + 41), so a 240-pixel viewport gives
        // a width of 167; the height subtracts the top offset, the control bar and 40 more pixels.
        setBounds((short) 61, (short) (getTopOffset() + 8), (short) (Draw.viewport.getWidth() - 32 - 41), (short) (Draw.viewport.getHeight() - getTopOffset() - ControlBar.getHeight() - 40));
        // Single flag word; each page case below ORs its own bits into it.
        styleFlags = new short[]{46};
        controls = createControls(true);

        switch (page) {
            case -4:
                title = Strings.get(52);
                controlBar = new ControlBar(null, new byte[]{}, null);
                controlBar.enable((byte) 73);
                // Page -4 also fills Draw.unitList from the player's tokens, which itemsFor lists
                // when showOwnUnits is false.
                styleFlags[0] = (short) (styleFlags[0] | 0x800);
                Draw.unitList = Draw.viewport.game.player.getTokens();
                break;
            case -3:
                title = Strings.get(52);
                controlBar = new ControlBar(new byte[]{79}, new byte[]{}, null);
                styleFlags[0] = (short) (styleFlags[0] | 0x1000);
                styleFlags[0] = (short) (styleFlags[0] | 0x10);
                // Labels buttons 79 and 98, whose enabled state update recomputes on each call in
                // mode -3.
                controlBar.setLabel((short) 186, (byte) 79);
                controlBar.setLabel((short) 187, (byte) 98);
                break;
        }
    }

    /**
     * Removes the selected unit and sends the change
     * @param himself   the view holding the selection
     */
    static void removeSelected(ArmyView himself) {
        Widget selected = himself.getSelected();
        if (selected != null) {
            // Command 68 carries a kind byte (2 for other units, 1 for own units) followed by the
            // widget id, which is written only after the local state has changed.
            Message msg = new Message(Commands.table[68]);
            if (!himself.showOwnUnits) {
                msg.write((byte) 2);
                GameState.instance.clearSelection();
            } else {
                // The last own token cannot be removed: with a count of 1, a message is shown and
                // nothing is sent.
                if (GameState.instance.getTokenCount() <= 1) {
                    Draw.showMessage(Strings.get(135), Strings.get(165));
                    return;
                }
                msg.write((byte) 1);
                GameState.instance.setToken((byte) selected.getIndex(), null);
            }
            // Moves the selection up one so it stays inside the shrunken list; a selection at 0
            // stays at 0.
            if (himself.selectedIndex > 0) {
                himself.selectedIndex--;
            }
            // Pulls the saved position for the current index back to the new selection if it was
            // further down.
            if (himself.selectedIndex < himself.positions[himself.index]) {
                himself.savePosition(himself.index, himself.selectedIndex);
            }
            selected.resetValue(0);
            himself.refreshControls();
            msg.write(selected.getId());
            Client.sender.send(msg);
        }
    }

    /**
     * Updates the available game commands
     */
    @Override
    public final void update() {
        // Mode -4 keeps the button states set in the constructor and skips the base update as
        // well.
        if (mode == -4) {
            return;
        }
        // All buttons are cleared first, and only those that pass the checks below are re-enabled.
        controlBar.setAllStates(false);
        if (mode == -3) {
            // Button 79 is enabled only when exactly 5 own tokens exist or other units are shown;
            // for example, 4 tokens with showOwnUnits set disables it.
            if ((GameState.instance.getTokenCount() != 5) && showOwnUnits) {
                controlBar.disable((byte) 79);
                controlBar.setButtonEnabled((byte) 79, false);
            } else {
                controlBar.enable((byte) 79);
            }

            short i;
            Widget selected = getSelected();
            Token[] tokens = GameState.instance.getTokens();
            boolean found = false;
            if (tokens != null) {
                // Button 98 is disabled as soon as any other non-null token can target the
                // selection; with null tokens, or when none can, it stays enabled.
                for (i = 0; i < tokens.length; i++) {
                    if (tokens[i] != null && tokens[i] != selected && tokens[i].canTarget(selected)) {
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
        // Mode -3 at index 0 leaves the base update out.
        if (mode == -3 && index == 0) {
            return;
        }
        super.update();
    }

    /**
     * @see BaseScreen#paint(javax.microedition.lcdui.Graphics)
     */
    @Override
    public final void paint(Graphics g) {
        try {
            // Calling update on every paint keeps the buttons in step with GameState; the control
            // bar is shown only when the token count is zero or less.
            if (mode == -3 && showOwnUnits) {
                update();
                if (GameState.instance.getTokenCount() <= 0) {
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
     * @see BaseScreen#handleCommand(GameEvent)
     */
    @Override
    public final boolean handleCommand(GameEvent command) {
        boolean handled = true;
        switch (command.code) {
            case 48:
                // Code 48 only asks for confirmation, passing this view to the listener.
                Draw.showConfirm(Strings.get(135), Strings.get(246), "", new ArmyDialogListener(this));
                break;
            case 73:
                Message message;
                // Switches to own units: clears the cache and selection, enables 73, disables 72
                // and restores title string 52.
                showOwnUnits = true;
                cachedWidgets = null;
                selectedIndex = 0;
                refreshControls();
                controlBar.enable((byte) 73);
                controlBar.disable((byte) 72);
                setTitle(Strings.get(52));
                break;
            case 72:
                // Switches to other units; unlike case 73, it also resets the saved position, and
                // the title comes from the player.
                showOwnUnits = false;
                cachedWidgets = null;
                selectedIndex = 0;
                savePosition(index, 0);
                refreshControls();
                controlBar.disable((byte) 73);
                controlBar.enable((byte) 72);
                setTitle(Draw.viewport.game.player.getTitle());
                break;
            case 79:
                // Sends command 71 only while info is shown and the selected value is positive,
                // then zeroes the value locally so a second press sends nothing; a null selection
                // throws and is logged.
                if (showInfo) {
                    try {
                        Widget curr = getSelected();
                        if (curr.getValueInt() > 0) {
                            message = new Message(Commands.table[71], (short) 8, Commands.table[17]);
                            message.write(curr.getId());
                            message.write(curr.getValueInt());
                            curr.setValueInt(0);
                            Client.sender.send(message);
                        }
                    } catch (Exception e) {
                        Client.log("" + e);
                    }
                }
                // Runs whether or not anything was sent.
                clearFocus();
                update();
                break;
            case 98:
                try {
                    Widget curr = getSelected();
                    // Sends command 72 with the selected id whether or not info is shown; a
                    // missing selection is caught and logged.
                    message = new Message(Commands.table[72], (short) 8, Commands.table[17]);
                    message.write(curr.getId());
                    Client.sender.send(message);
                } catch (Exception e) {
                    Client.log("" + e);
                }
                update();
                break;
            case 100:
                // Leaving own units relabels button 100 with string 52 and sends command 67 with
                // byte 1; returning relabels it with 172 and sends nothing. The flag is then
                // flipped and the cache, position and selection are reset.
                if (showOwnUnits) {
                    try {
                        controlBar.setLabel((short) 52, (byte) 100);
                        message = new Message(Commands.table[67], (short) 0, Commands.table[7]);
                        message.write((byte) 1);
                        Client.sender.send(message);
                    } catch (Exception ie) {
                        Client.log(ie.getMessage());
                    }
                } else {
                    controlBar.setLabel((short) 172, (byte) 100);
                }
                showOwnUnits = !showOwnUnits;
                cachedWidgets = null;
                refreshControls();
                savePosition(index, 0);
                selectedIndex = 0;
                break;
            default:
                handled = super.handleCommand(command);
                break;
        }
        return handled;
    }

    /**
     * @see BaseScreen#itemsFor(byte)
     */
    @Override
    protected final Widget[] itemsFor(byte context) {
        short i;
        boolean refreshWidgets = false;
        Widget[] result = cachedWidgets;
        // Refresh is a one-shot flag that is consumed here.
        if (refresh) {
            refresh = false;
            refreshWidgets = true;
        } else {
            if (result != null) {
                // A null entry or one with a max value of zero invalidates the whole cache, so a
                // list holding such a widget is rebuilt on every call.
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
            // Only context 0 yields widgets: modes -4 and -3 list tokens or unitList by flag, mode
            // -1 lists cards of group 1, and any other mode or context gives null.
            if (context == 0) {
                switch (mode) {
                    case -4:
                    case -3:
                        if (showOwnUnits) {
                            result = BaseScreen.toWidgets(GameState.instance.getTokens());
                        } else {
                            result = BaseScreen.toWidgets(Draw.unitList);
                        }
                        break;
                    case -1:
                        result = BaseScreen.toWidgets(GameState.instance.getCardsByGroup((byte) 1));
                        break;
                }
            }
            // A null result is cached as null, which forces another rebuild on the next call.
            cachedWidgets = result;
        }
        return cachedWidgets;
    }

    /**
     * @see BaseScreen#isReady()
     */
    @Override
    protected final boolean isReady() {
        return checkReady();
    }

    /**
     * @see BaseScreen#reset()
     */
    @Override
    public final void reset() {
        // Clears the cache before the base reset so the next itemsFor call rebuilds it.
        cachedWidgets = null;
        super.reset();
    }
}
