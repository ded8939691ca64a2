/*
 * Shows the text of one message in messageBox, above a control bar holding entries 51 and 55 and
 * extra entries chosen by the bits of controls. Key action 0 on a target of kind 3 sends command
 * 78 with the target's first value and goes back; key action 1 just goes back. Pointer presses and
 * holds go to messageBox and return false. Command 96 opens a FollowUpView, and going back
 * refreshes the viewport.
 */
package garmelix.items.menu;

import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.net.Client;
import garmelix.net.protocol.Commands;
import garmelix.net.protocol.Message;
import garmelix.text.Strings;
import garmelix.effect.Draw;
import garmelix.effect.Fonts;

/**
 * A view showing the content of a message
 * @see BaseScreen
 */
public final class MessageView extends BaseScreen {

    /**
     * Creates a view showing the content of a message
     * @param message   the message to display
     * @param controls  bit flags of the extra commands available for the message
     */
    public MessageView(String message, int controls) {
        super((short) -10);
        // Leaves a 16-pixel margin on each side; the height follows the same rule as ArmyView.
        setBounds((short) 16, (short) (getTopOffset() + 8), (short) (Draw.viewport.getWidth() - 32), (short) (Draw.viewport.getHeight() - getTopOffset() - ControlBar.getHeight() - 40));
        title = Strings.get(181);
        reset();
        messageBox.addText(message, Fonts.textFont, false, -1);
        controlBar = new ControlBar(null, new byte[]{51, 55}, null);
        // Bit 1 adds 101, bit 2 adds 71, bit 8 adds 96 and bit 0x10 adds a command-30 event; bit 4
        // is not checked. For example, controls = 9 adds 101 and 96.
        if ((controls & 1) == 1) {
            controlBar.addEntry(false, (byte) 101, (short) 179);
        }
        if ((controls & 2) == 2) {
            controlBar.addEntry(false, (byte) 71, (short) 83);
        }
        if ((controls & 8) == 8) {
            controlBar.addEntry(false, (byte) 96, (short) 259);
        }
        if ((controls & 0x10) == 16) {
            GameEvent command = new GameEvent((byte) 30);
            command.label = Commands.table[86];
            command.setLabel((short) 261);
            // The argument is string 262 filled with the current EffectManager count.
            command.args = new String[]{Strings.get(262, new String[]{String.valueOf(EffectManager.count())})};
            command.ids = new short[]{3};
            command.counts = new int[]{2};
            command.setDescription(Strings.get(263));
            command.tooltip = Commands.table[86];
            controlBar.add(false, command);
        }
    }

    /**
     * @see BaseScreen#onKeyAction(int)
     */
    @Override
    public final void onKeyAction(int action) {
        switch (action) {
            case 1:
                Draw.viewport.back();
                // The target is cleared only after the viewport has gone back.
                target = null;
                break;
            case 0:
                // Only kind-3 targets send and go back here; any other target falls through to the
                // base handling.
                if (target.getKind() == 3) {
                    try {
                        Message m = new Message(Commands.table[78]);
                        m.write(target.getValue((byte) 0));
                        Client.sender.send(m);
                    } catch (Exception e) {
                        Client.log(e);
                    }
                    Draw.viewport.back();
                    target = null;
                    break;
                }
                // falls through
            default:
                super.onKeyAction(action);
        }
    }

    /**
     * @see BaseScreen#paint(javax.microedition.lcdui.Graphics)
     */
    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        messageBox.paintBody(g, (byte) 0);
        controlBar.paint(g);
    }

    /**
     * @see BaseScreen#onPointerHeld(int, int, int)
     */
    @Override
    protected final boolean onPointerHeld(int x, int y, int duration) {
        // A held pointer disables messageBox and reports the event as not handled.
        messageBox.disable();
        return false;
    }

    /**
     * @see BaseScreen#onPointerPressed(int, int)
     */
    @Override
    protected final boolean onPointerPressed(int x, int y) {
        // Records the press y in Fonts.lastY as well as updating the hover state.
        messageBox.updateHover(x, y);
        Fonts.lastY = y;
        return false;
    }

    /**
     * @see BaseScreen#handleCommand(GameEvent)
     */
    @Override
    public final boolean handleCommand(GameEvent command) {
        boolean handled = true;
        switch (command.code) {
            case 96:
                // Command 96 opens a new FollowUpView, passing true to show.
                Draw.viewport.show(new FollowUpView(), true);
                break;
            default:
                handled = super.handleCommand(command);
        }
        return handled;
    }

    /**
     * @see BaseScreen#onBack()
     */
    @Override
    protected final boolean onBack() {
        // Going back refreshes the viewport and then returns true.
        Draw.viewport.refresh();
        return true;
    }
}
