/*
 * Writes a 50 by 50 scenario of grass, with road on (5, 3) and on the four neighbours of (2, 5),
 * and starts a game from it through ServerStub. It then paints the map screen into an image the
 * size of the viewport and compares pixel colours. The reference colours are sampled from the
 * middle of a road cell and of a grass cell, and cells are 25 pixels wide.
 */
package garmelix.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garmelix.ServerStub;

/** How the map screen draws the border between two kinds of terrain. */
class TileBlendingTest {

	@Test
	void aCellTakesTheKindOfHigherNeighboursAtItsEdges(@TempDir Path dir) throws Exception {
		// Grass, with road (a higher kind) right of (4, 3) and on all four sides of (2, 5).
		StringBuilder map = new StringBuilder("legend g 0x05 d 0x0a\nconnect 101 0 0 [\n");
		for (int y = 0; y < 50; y++) {
			for (int x = 0; x < 50; x++) {
				// Road covers (5, 3) and every cell at distance 1 from (2, 5): (1, 5), (3, 5), (2,
				// 4) and (2, 6).
				boolean road = x == 5 && y == 3 || Math.abs(x - 2) + Math.abs(y - 5) == 1;
				map.append(road ? 'd' : 'g');
			}
			map.append('\n');
		}
		map.append("] s0\nconnect 100 0 0 \"Hero\" b0 s1 i0 i0 b1 b1 b1 b1 b0\n");
		Path scenario = Files.write(dir.resolve("s.txt"), map.toString().getBytes());
		ServerStub server = ServerStub.startGame(scenario.toString());
		final Image shot = Image.createImage(Draw.viewport.getWidth(), Draw.viewport.getHeight());
		// The paint runs on the display thread, into the image made above.
		ServerStub.onDisplay(() -> Draw.viewport.screen.paint(shot.getGraphics()));
		// The reference colours: x = 137 is the middle of the road cell (5, 3); (4, 1) lies far
		// from any road.
		int road = pixel(shot, 5 * 25 + 12, 3 * 25 + 8);
		int grass = pixel(shot, 4 * 25 + 12, 1 * 25 + 8);
		// Within cell (4, 3), x offset 20 is the side facing (5, 3), and offset 4 is the far side.
		assertEquals(road, pixel(shot, 4 * 25 + 20, 3 * 25 + 8), "the side toward the road");
		assertEquals(grass, pixel(shot, 4 * 25 + 4, 3 * 25 + 8), "the side away from it");
		assertEquals(road, pixel(shot, 2 * 25 + 12, 5 * 25 + 8), "surrounded: one full overlay");
		assertEquals(road, pixel(shot, 5 * 25 + 2, 3 * 25 + 8), "the road itself is not blended");
		server.close();
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		// Every sample is read 4 pixels above the y given; for example, 3 * 25 + 8 reads row 79.
		// The mask drops the alpha byte.
		image.getRGB(rgb, 0, 1, x, y - 4, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
