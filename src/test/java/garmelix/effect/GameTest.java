/*
 * Plays battles on the Game screen against the server started once for the class. The first test
 * runs first by its Order and finishes the battle the server opens from the map. The others build
 * battles of their own from messages written here and advance them by painting frames onto an
 * offscreen image, one frame per paint. As the assertions read the grid, a player's slot s is unit
 * s + 1 and a foe's slot s is unit s + 6.
 */
package garmelix.effect;

import static garmelix.ServerStub.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import garmelix.ServerStub;
import garmelix.net.Client;
import garmelix.net.protocol.Message;
import garmelix.ui.GameState;
import garmelix.ui.Token;

/** The battle the stand-in starts first; the rules after it play battles of their own, frame by frame. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {

	private static ServerStub server;
	private static Graphics g;

	@BeforeAll
	static void start() throws Exception {
		server = ServerStub.startGame("stubs/world.txt");
		// Waits for the player's five units as well as the world, since own and the first test
		// reach into GameState's slots.
		ServerStub.waitUntil("the units arrive", () -> GameState.instance.getTokenCount() == 5);
		g = Image.createImage(240, 320).getGraphics();
	}

	/** The message as the client receives it. */
	private static Message received(Message m) throws Exception {
		// A Message made for writing has no input stream, so it is written out and read back to
		// give the Token and Game readers one.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		m.writeTo(new DataOutputStream(bytes));
		return Message.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	/**
	 * Writes the fields in the order Token's constructor reads them: slot, id 4000 + slot,
	 * caption, kind 0, hit points, size 1, no target kinds, then the cell.
	 */
	private static void writeUnit(Message m, int slot, int hp, int x, int y) {
		m.write((byte) slot);
		m.write(4000 + slot);
		m.write("unit");
		m.write((byte) 0);
		m.write(hp);
		m.write((byte) 1);
		m.write((byte) 0);
		m.write((byte) x);
		m.write((byte) y);
	}

	/** The player's only unit, in the slot. */
	private static Token own(int slot, int hp, int x, int y) throws Exception {
		// Empties all five slots first, so the unit made here is the only one the battle can find.
		for (byte i = 0; i < 5; i++) {
			GameState.instance.setToken(i, null);
		}
		Message m = new Message((short) 0);
		writeUnit(m, slot, hp, x, y);
		Token t = new Token(received(m));
		GameState.instance.setToken((byte) slot, t);
		return t;
	}

	/** A battle on a 7 x 8 grid; each foe is {slot, hp, x, y}. */
	private static Game battle(int[]... foes) throws Exception {
		Message m = new Message(Client.BATTLE);
		m.write("Foes");
		m.write((byte) 7);
		m.write((byte) 8);
		m.write((byte) foes.length);
		for (int[] f : foes) {
			writeUnit(m, f[0], f[1], f[2], f[3]);
		}
		return new Game(received(m));
	}

	private static void move(Game game, int unit, int... path) throws Exception {
		Message m = new Message(Client.MOVE);
		m.write((byte) unit);
		m.write((byte) path.length);
		for (int cell : path) {
			m.write((byte) cell);
		}
		game.read(received(m));
	}

	private static void attack(Game game, int unit, int damage) throws Exception {
		Message m = new Message(Client.ATTACK);
		m.write((byte) unit);
		m.write(damage);
		game.read(received(m));
	}

	private static void tick(Game game, int frames) {
		for (int i = 0; i < frames; i++) {
			game.paint(g);
		}
	}

	@Test
	@Order(1)
	void aBattleFromTheMapMovesAUnitToThePathsEnd() throws Exception {
		Viewport v = Draw.viewport;
		// The object 1002 stands on (12, 13), the hero on (5, 5): the cursor goes there and the
		// map menu's attack is chosen.
		for (int i = 0; i < 7; i++) {
			press(v.getKeyCode(Canvas.RIGHT));
		}
		for (int i = 0; i < 8; i++) {
			press(v.getKeyCode(Canvas.DOWN));
		}
		press(-6);
		press(v.getKeyCode(Canvas.FIRE));
		// The last four bytes are the int 0x3ea, the 1002 of the object attacked.
		assertEquals("recv id=33 sub=6 flag=false payload=00 00 03 ea", server.waitFor("recv id=33"));
		server.waitFor("recv id=39 sub=0");
		ServerStub.waitUntil("the battle shows", () -> v.current() == v.game);
		// The knights (unit 2) walk from (1, 3) along (2, 3), (3, 3), (4, 3).
		Token knights = GameState.instance.getToken((byte) 1);
		// The knights sit in slot 1, so once the walk is done the grid holds 2 at their end cell
		// (4, 3) and 0 at their start.
		ServerStub.waitUntil("the knights arrive", () -> knights.getTileX() == 4 && knights.getTileY() == 3
				&& Game.getGrid(v.game)[4][3] == 2 && Game.getGrid(v.game)[1][3] == 0);
		press(v.getKeyCode(Canvas.FIRE));
		assertEquals("recv id=69 sub=69 flag=false payload=", server.waitFor("recv id=69"));
	}

	@Test
	void effectsPlayInOrderEachForItsFrames() throws Exception {
		Token walker = own(0, 10, 0, 0);
		Game game = battle(new int[] {0, 20, 5, 5});
		Token foe = game.player.getToken((byte) 0);
		move(game, 1, 0x10, 0x20);
		attack(game, 6, 5);
		Message m = new Message(Client.ANIMATION);
		m.write("blast.png");
		m.write((byte) 3);
		m.write((byte) 3);
		game.read(received(m));
		// The walk: three frames a step, then the base delay's one.
		tick(game, 6);
		// After 6 paints both steps have drawn their three frames, but the walk stays listed until
		// its delay frame.
		assertEquals(3, game.effects.size());
		assertEquals(2, walker.getTileX());
		assertEquals(1, Game.getGrid(game)[2][0]);
		tick(game, 1);
		assertEquals(2, game.effects.size());
		assertEquals(-1, foe.getFrame(), "the attack has not begun");
		// The attack: seventeen frames, the damage applied on the last, then the delay's one.
		tick(game, 16);
		// The 16 paints bring the strike to its last frame; the damage of 5 leaves 20 - 5 = 15
		// only on the 17th.
		assertEquals(20, foe.getHp(), "shown, not yet applied");
		tick(game, 1);
		assertEquals(15, foe.getHp());
		tick(game, 1);
		assertEquals(1, game.effects.size());
		// The strip: its four frames, then the delay's one.
		tick(game, 4);
		assertEquals(1, game.effects.size());
		tick(game, 1);
		assertEquals(0, game.effects.size());
	}

	@Test
	void anAttackRemovesAUnitAtZeroHp() throws Exception {
		own(1, 6, 2, 2);
		// The player's unit in slot 1 is unit 2; the foes are units 6 and 7.
		Game game = battle(new int[] {0, 18, 5, 5}, new int[] {1, 30, 5, 6});
		attack(game, 6, 18);
		attack(game, 2, 9);
		attack(game, 7, 10);
		// Three attacks of 17 frames and a delay frame each make 54 paints. 18 - 18 leaves 0 and 6
		// - 9 goes below it, so both units are removed, while 30 - 10 leaves 20.
		tick(game, 3 * 18);
		assertNull(game.player.getToken((byte) 0), "the other side's unit");
		assertEquals(0, Game.getGrid(game)[5][5]);
		assertNull(GameState.instance.getToken((byte) 1), "the player's unit, below 0");
		assertEquals(0, Game.getGrid(game)[2][2]);
		assertEquals(20, game.player.getToken((byte) 1).getHp());
		assertEquals(7, Game.getGrid(game)[5][6], "a unit left with hp stays");
	}

	@Test
	void aStripHasAFramePerHeightCentredInTheCell() throws Exception {
		// 110 x 20: five 20-pixel frames, the 10 pixels left over dropped; red, then green.
		Image strip = Image.createImage(110, 20);
		Graphics colours = strip.getGraphics();
		colours.setColor(0xff0000);
		colours.fillRect(0, 0, 20, 20);
		colours.setColor(0x00ff00);
		colours.fillRect(20, 0, 90, 20);
		FrameAnimation a = new FrameAnimation(strip, (short) 0, (short) 0);
		// One row of a 34-pixel cell: a 20-pixel frame centred in it starts at (34 - 20) / 2 = 7
		// and ends at 26, leaving 6 and 27 at the white of a new image.
		int[] row = new int[34];
		for (int frame = 0; frame < 5; frame++) {
			Image screen = Image.createImage(34, 20);
			a.paint(screen.getGraphics());
			screen.getRGB(row, 0, 34, 0, 0, 34, 1);
			assertEquals(0xffffff, row[6] & 0xffffff, "7 pixels into the cell");
			assertEquals(frame == 0 ? 0xff0000 : 0x00ff00, row[7] & 0xffffff);
			assertEquals(row[7], row[26]);
			assertEquals(0xffffff, row[27] & 0xffffff);
			assertEquals(false, a.waitFrame(), frame < 4 ? "frames to go" : "the base delay's frame");
		}
		// The sixth paint spends the delay frame, after which waitFrame reports the animation
		// done.
		a.paint(g);
		assertEquals(true, a.waitFrame());
	}

	@Test
	void aDeadUnitsEffectsEndAtOnce() throws Exception {
		// Unit 3 has 5 hit points and there are no foes, so the first attack of 5 strikes it down;
		// unit 9, a foe's slot 3, was never placed.
		own(2, 5, 0, 7);
		Game game = battle();
		attack(game, 3, 5);
		attack(game, 3, 5);
		move(game, 3, 0x17, 0x27, 0x37);
		move(game, 9, 0x16);
		// 18 paints finish the first attack; each effect left then ends after 2 paints rather than
		// its full length, as the unit it acts on is gone.
		tick(game, 18);
		assertEquals(3, game.effects.size());
		tick(game, 2);
		assertEquals(2, game.effects.size(), "the second attack on the unit struck down");
		tick(game, 2);
		assertEquals(1, game.effects.size(), "the walk of the unit struck down");
		tick(game, 2);
		assertEquals(0, game.effects.size(), "the walk of a unit never there");
		// The three-step walk to (3, 7) never placed its unit there.
		assertEquals(0, Game.getGrid(game)[3][7]);
		attack(game, 9, 4);
		tick(game, 2);
		assertEquals(0, game.effects.size(), "the attack on a unit never there");
	}
}
