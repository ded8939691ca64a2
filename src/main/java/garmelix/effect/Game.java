package garmelix.effect;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.items.menu.BaseScreen;
import garmelix.items.menu.ControlBar;
import garmelix.items.menu.GameEvent;
import garmelix.net.Client;
import garmelix.net.protocol.Message;
import garmelix.ui.Card;
import garmelix.ui.GameState;
import garmelix.ui.Token;

/**
 * The battle: a grid of 34-pixel cells with the units of both sides on it, and the effects the
 * server sends, played one after another.
 * <p>
 * A unit is known by its number: 1 to 5 are the player's units of slots 0 to 4, 6 to 10 those
 * of the other side. The low 7 bits of a grid cell hold the number of the unit on it, 0 none.
 */
public class Game extends BaseScreen {

	/** the other side: its name and its units */
	public GameState player;

	/** the item chosen to use in the battle */
	public Card selectedCard;

	/** the cells by column and row */
	private final byte[][] grid;
	/** the effects to play, the one playing first */
	final Vector effects = new Vector();

	/**
	 * Reads the start of a battle: the other side's name, the grid's width and height (bytes),
	 * and the other side's units (as Token.readAll). The units of both sides take their cells,
	 * and the start's sound plays.
	 */
	public Game(Message m) throws IOException {
		player = new GameState(false);
		player.setTitle(m.readString());
		byte width = m.readByte();
		// The grid is indexed [x][y]; width is read before height.
		grid = new byte[width][m.readByte()];
		Token[] units = Token.readAll(m);
		for (int i = 0; i < units.length; i++) {
			player.setToken((byte) units[i].getIndex(), units[i]);
		}
		// The units of both sides mark their cells only after the other side's units are set. The
		// |= keeps bit 7 of the cell.
		for (byte unit = 1; unit <= 10; unit++) {
			Token t = getUnit(unit);
			if (t != null) {
				// The unit's cell must lie within the grid's width and height.
				grid[t.getTileX()][t.getTileY()] |= unit;
			}
		}
		title = player.getTitle();
		controlBar = new ControlBar(null, new byte[] {51}, null);
		controlBar.addEntry(false, (byte) 88, (short) 52);
		controlBar.addEntry(false, (byte) 87, (short) 71);
		new StartSoundEffect().play();
	}

	/**
	 * Queues an event of the battle, by the message's id. MOVE: the unit (byte, its number in the
	 * low 7 bits), the path's length (byte) and its cells (bytes, x in the high 4 bits, y in the
	 * low 4). ATTACK: the unit struck (byte) and the damage (int). ANIMATION: the name of the
	 * strip's image, and the x and y of its cell (bytes).
	 */
	public void read(Message m) throws IOException {
		switch (m.getId()) {
		case Client.MOVE:
			byte unit = m.readByte();
			byte[] path = new byte[m.readByte()];
			for (int i = 0; i < path.length; i++) {
				path[i] = m.readByte();
			}
			effects.addElement(new ArrowEffect(this, path, unit));
			break;
		case Client.ATTACK:
			effects.addElement(new AttackEffect(this, m.readByte(), m.readInt()));
			break;
		case Client.ANIMATION:
			short image = EffectManager.loadImage(m.readString());
			// x is read into a local so the bytes are read in wire order: the name, x, then y.
			short x = toScreenX(m.readByte());
			// toScreenY gives a row's lower edge, so minus 34 is the cell's top.
			effects.addElement(new FrameAnimation(EffectManager.getImageById(image), x, (short) (toScreenY(this, m.readByte()) - 34)));
			break;
		}
	}

	/**
	 * The grid with the units on their cells, then a frame of the effect playing; the next effect
	 * follows once it is done.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		// Reads grid[0], so the grid needs at least one column.
		for (int y = 0; y < grid[0].length; y++) {
			for (int x = 0; x < grid.length; x++) {
				Draw.setColor(g, 0x3c5a32);
				g.drawRect(toScreenX(x), toScreenY(this, y) - 34, 33, 33);
				Token t = getUnit(toUnitIndex(grid[x][y]));
				if (t != null) {
					// Lower edge minus 30 places the unit 4 pixels below the cell's top.
					t.paint(g, toScreenX(x), (short) (toScreenY(this, y) - 30), (short) 4);
				}
			}
		}
		if (!effects.isEmpty()) {
			// Only the first effect in the queue plays, so the effects run one at a time in the
			// order read.
			Effect e = (Effect) effects.firstElement();
			e.paint(g);
			if (e.waitFrame()) {
				// reset comes before removal, so a reused effect starts clean.
				e.reset();
				effects.removeElement(e);
			}
		}
		controlBar.paint(g);
	}

	/** 88 the army view of the other side (52), 87 the items to use in the battle (71). */
	public boolean handleCommand(GameEvent e) {
		switch (e.code) {
		case 87:
			Draw.viewport.show(getById((short) -1), true);
			return true;
		case 88:
			Draw.viewport.show(getById((short) -4), true);
			return true;
		}
		return super.handleCommand(e);
	}

	/** Ok (51) and the select key end the player's turn. */
	protected boolean confirmSelection() {
		GameState.sendEndTurn();
		return true;
	}

	/** The unit of a number, or null: 1 to 5 the player's slots 0 to 4, 6 to 10 the other side's. */
	Token getUnit(byte unit) {
		return unit < 1 || unit > 10 ? null : (unit > 5 ? player : GameState.instance).getToken(GameState.wrapIndex(unit));
	}

	/** The unit's number in the low 7 bits of a byte. */
	static byte toUnitIndex(byte b) {
		// The number only; bit 7 of the cell is dropped.
		return (byte) (b & 0x7f);
	}

	/** The unit is still in the battle. */
	static boolean isAlive(Game game, byte unit) {
		return game.getUnit(unit) != null;
	}

	static byte[][] getGrid(Game game) {
		return game.grid;
	}

	/** The left edge of a column; the grid is centred. */
	short toScreenX(int x) {
		// For example, on a screen 240 wide with 5 columns, (240 - 170) / 2 = 35, and column 2
		// starts at 103.
		return (short) ((Draw.viewport.getWidth() - grid.length * 34) / 2 + x * 34);
	}

	/** The lower edge of a row, which its unit stands on; the first row starts below the title. */
	static short toScreenY(Game game, int y) {
		// For example, with a top offset of 20, row 0's lower edge is at 54.
		return (short) (game.getTopOffset() + (y + 1) * 34);
	}

	static int decodeX(byte cell) {
		// The high 4 bits of a path cell give x and the low 4 give y; 0x35 is cell (3, 5). The &
		// 0xf discards the sign the shift carries in.
		return cell >> 4 & 0xf;
	}

	static int decodeY(byte cell) {
		return cell & 0xf;
	}

	/** Takes the unit off its cell. */
	static void clearUnit(Game game, byte unit) {
		Token t = game.getUnit(unit);
		// Only the unit's number is cleared; bit 7 of the cell stays. The unit must still be in
		// the battle.
		game.grid[t.getTileX()][t.getTileY()] &= ~0x7f;
	}

	/** Takes the unit out of its side. */
	static void removeUnit(Game game, byte unit) {
		(unit > 5 ? game.player : GameState.instance).setToken(GameState.wrapIndex(unit), null);
	}
}
