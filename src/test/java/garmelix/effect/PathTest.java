/*
 * Builds a 50 x 50 grass map with rocks and two objects once for the class, then checks
 * StrategicScreen's wave matrix spread from a start cell and the paths findPath traces through it.
 * A cell's indices are its coordinates minus the start's plus 15. So the start is wave[15][15] at
 * 0, and the cell one further on both axes holds 2.
 */
package garmelix.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import garmelix.EffectManager;
import garmelix.MicroEmuTestSupport;
import garmelix.ServerStub;
import garmelix.net.protocol.Message;

/** The wave matrix and the paths found on it, on a grass map with a few obstacles. */
class PathTest {

	private static final byte GRASS = 0x05;
	private static final byte ROCK = 0x22;

	private static Message message(final byte[] payload) throws Exception {
		return ServerStub.message(out -> out.write(payload));
	}

	@BeforeAll
	static void map() throws Exception {
		MicroEmuTestSupport.init();
		// 2500 tiles of grass, the tile at (x, y) being byte y * 50 + x, so the rock at (12, 10)
		// is byte 512; the last two bytes stay 0.
		byte[] map = new byte[2502];
		java.util.Arrays.fill(map, 0, 2500, GRASS);
		// a ring of rock around (30, 30), and a rock at (12, 10)
		for (int i = 28; i <= 32; i++) {
			map[28 * 50 + i] = map[32 * 50 + i] = map[i * 50 + 28] = map[i * 50 + 32] = ROCK;
		}
		map[10 * 50 + 12] = ROCK;
		EffectManager.load(message(map));
		// objects: a blocking one on (14, 12), one that does not block on (15, 12)
		EffectManager.loadObject(message(new byte[] { 0, 0, 4, 0, 0, 0, 1, 0, 58, 1, 1, 14, 12 }));
		EffectManager.loadObject(message(new byte[] { 1, 0, 4, 0, 0, 0, 2, 0, 58, 0, 1, 15, 12 }));
	}

	@Test
	void pathRunsFromTheStartToTheTargetOneCellAtATime() {
		byte[][] wave = StrategicScreen.buildWaveMatrix((byte) 10, (byte) 10);
		assertEquals(0, wave[15][15]);
		assertEquals(2, wave[16][16]);
		byte[][] path = StrategicScreen.findPath((byte) 10, (byte) 10, wave, (byte) 13, (byte) 12);
		// From (10, 10) to (13, 12) takes 3 + 2 = 5 single steps, so the path holds six cells with
		// the start.
		assertEquals(6, path.length);
		assertEquals(10, path[0][0]);
		assertEquals(10, path[0][1]);
		assertEquals(13, path[5][0]);
		assertEquals(12, path[5][1]);
		// Each step moves one column or one row, never both.
		for (int i = 1; i < path.length; i++) {
			assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
		}
		// the rock at (12, 10) makes the way to (13, 10) two steps longer
		assertEquals(6, StrategicScreen.findPath((byte) 10, (byte) 10, wave, (byte) 13, (byte) 10).length);
	}

	@Test
	void noPathToACellThatCannotBeReachedOrTaken() {
		byte[][] wave = StrategicScreen.buildWaveMatrix((byte) 20, (byte) 20);
		assertNull(StrategicScreen.findPath((byte) 20, (byte) 20, wave, (byte) 30, (byte) 30), "walled in");
		// (30, 30) lies 10 from the start on both axes, so at [25][25]; no wave gets inside the
		// ring, leaving 127 there.
		assertEquals(127, wave[25][25]);
		assertNull(StrategicScreen.findPath((byte) 20, (byte) 20, wave, (byte) 28, (byte) 30), "rock");
		// (40, 20) lies 20 columns away, past the wave's reach, and gets no path.
		assertNull(StrategicScreen.findPath((byte) 20, (byte) 20, wave, (byte) 40, (byte) 20), "beyond the wave");
		byte[][] near = StrategicScreen.buildWaveMatrix((byte) 10, (byte) 10);
		assertNull(StrategicScreen.findPath((byte) 10, (byte) 10, near, (byte) 14, (byte) 12), "blocking object");
		assertNotNull(StrategicScreen.findPath((byte) 10, (byte) 10, near, (byte) 15, (byte) 12), "object that lets one stand");
	}
}
