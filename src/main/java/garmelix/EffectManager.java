package garmelix;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import garmelix.effect.EffectImages;
import garmelix.effect.Wanderer;
import garmelix.net.Client;
import garmelix.net.protocol.Message;

/**
 * The strategic map as the server sends it, its objects, and the images by name and id.
 * <p>
 * A tile byte: bits 0 to 3 are its kind and its frame in the tile sheet, bit 4 marks steam (an
 * exit at the map's edge), bit 5 a cell the hero cannot walk on. A kind's layer is the kind
 * itself: a higher kind is drawn over a lower one where they meet.
 */
public final class EffectManager {

	public static final int SIZE = 50;

	/**
	 * imageNames and images are parallel Vectors. An image id is its index in both plus 1.
	 */
	private static final Vector imageNames = new Vector();
	private static final Vector images = new Vector();

	/**
	 * Both arrays are replaced whole, under the lock, and never changed in place. A reader that
	 * copies the field to a local sees one whole map.
	 */
	private static byte[] tiles;
	private static byte[] decor;
	private static EffectImages[] objects = new EffectImages[0];

	/** the owner of the lock, or null */
	private static Object owner;

	/**
	 * The id of the image of that name, loaded on first use; ids start at 1.
	 */
	public static synchronized short loadImage(String name) {
		// Vector.indexOf compares with equals, so every call with the same name text gets the same
		// id.
		int i = imageNames.indexOf(name);
		if (i < 0) {
			Image image = null;
			try {
				image = Image.createImage("/" + name);
			} catch (IOException e) {
				Client.log("image " + name + ": " + e.getMessage());
			}
			// A name whose image failed to load is still recorded, with a null image. It is not
			// tried again, and its id gives null from getImageById.
			imageNames.addElement(name);
			images.addElement(image);
			i = images.size() - 1;
		}
		// Ids start at 1 so that 0 can mean no image. The first name loaded gets id 1.
		return (short) (i + 1);
	}

	public static synchronized Image getImageById(short id) {
		// 0, a negative id or one past the last loaded gives null, as does a name that failed to
		// load.
		return id > 0 && id <= images.size() ? (Image) images.elementAt(id - 1) : null;
	}

	/** The base terrain: a strip of 25-pixel frames, one per kind. */
	public static Image getTileSheet() {
		return getImageById(loadImage("tiles.png"));
	}

	/**
	 * The transition sheet of kind over where it meets kind base: 4 x 3 cells of 25 pixels, of
	 * which the caller takes the part it draws; none for kind -1.
	 */
	public static Image getImageAt(byte over, byte base, byte part) {
		return over < 0 ? null : getImageById(loadImage("edge" + over + ".png"));
	}

	public static int count() {
		return objects.length;
	}

	/** The object in that slot; null for an empty slot or an index out of range. */
	public static EffectImages getImage(int index) {
		return index >= 0 && index < objects.length ? objects[index] : null;
	}

	public static EffectImages getObjectAt(byte x, byte y) {
		return getImage(getIndexAt(x, y));
	}

	/** The slot of the object on that cell, -1 for none. */
	public static int getIndexAt(byte x, byte y) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && objects[i].getX() == x && objects[i].getY() == y) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOf(EffectImages o) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == o) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isFree(short x, short y) {
		return getIndexAt((byte) x, (byte) y) < 0;
	}

	/**
	 * Waits until no one else holds the map, then holds it; a path search and a new map never
	 * run at once.
	 */
	public static synchronized void lock(Object o) {
		// The holder may call lock again without waiting. The lock keeps no count, so one unlock
		// frees it however often it was taken.
		while (owner != null && owner != o) {
			try {
				EffectManager.class.wait();
			} catch (InterruptedException e) {
				return;
			}
		}
		owner = o;
	}

	public static synchronized void unlock(Object o) {
		if (owner == o) {
			owner = null;
			EffectManager.class.notifyAll();
		}
	}

	/** The tile of a cell; a cell outside the map has the tile of the nearest cell inside. */
	public static byte getTile(short x, short y) {
		// A local copy, so a map loaded meanwhile cannot swap the array between the null check and
		// the read.
		byte[] t = tiles;
		if (t == null) {
			return 0;
		}
		// Clamped to 0..49 on each axis. For example, (-3, 60) reads cell (0, 49).
		x = (short) Math.max(0, Math.min(SIZE - 1, x));
		y = (short) Math.max(0, Math.min(SIZE - 1, y));
		return t[y * SIZE + x];
	}

	public static byte getKind(byte tile) {
		return (byte) (tile & 0xf);
	}

	public static int getLayer(byte tile) {
		return getKind(tile);
	}

	/** The decoration of a cell: bits 7 and 6 its row in the sheet, bits 5 to 0 its frame; -1 none. */
	public static byte getDecor(int x, int y) {
		byte[] d = decor;
		// Unlike getTile, a cell outside the map has no decoration rather than that of the nearest
		// cell.
		return d == null || x < 0 || y < 0 || x >= SIZE || y >= SIZE ? -1 : d[y * SIZE + x];
	}

	public static boolean isSteamy(byte tile) {
		return (tile & 0x10) != 0;
	}

	public static boolean isWalkable(byte tile) {
		return (tile & 0x20) == 0;
	}

	public static boolean isBlocked(byte tile) {
		return !isWalkable(tile);
	}

	public static boolean isLoaded() {
		return tiles != null;
	}

	/**
	 * The map: 50 x 50 tile bytes row by row, then the decorations as a count (short) and for
	 * each its x, y and decoration byte. The objects go; the server sends the new ones.
	 */
	public static void load(Message m) throws IOException {
		byte[] t = new byte[SIZE * SIZE];
		byte[] d = new byte[SIZE * SIZE];
		// Every cell starts at -1 (no decoration); only the cells listed after the tiles get one.
		for (int i = 0; i < t.length; i++) {
			t[i] = m.readByte();
			d[i] = -1;
		}
		for (int n = m.readShort(); n > 0; n--) {
			int x = m.readByte();
			int y = m.readByte();
			d[y * SIZE + x] = m.readByte();
		}
		// Both arrays are built before the lock is taken, so the lock is held only for the swap.
		// Readers see the old map or the new one, never a mix.
		lock(m);
		tiles = t;
		decor = d;
		// The old map's objects go with it; loadObject fills the slots again.
		objects = new EffectImages[0];
		unlock(m);
	}

	/**
	 * One object: its slot, its range (above 0 a wanderer that roams that far), then what
	 * EffectImages.load reads.
	 */
	public static void loadObject(Message m) throws IOException {
		int index = m.readByte();
		byte range = m.readByte();
		// The slot and range come before the fields that EffectImages.load reads, so they are read
		// first.
		EffectImages o = range > 0 ? new Wanderer(range) : new EffectImages();
		o.load(m);
		lock(m);
		// The array grows to index + 1. Slots skipped on the way stay null, which getImage and
		// getIndexAt allow.
		if (index >= objects.length) {
			EffectImages[] grown = new EffectImages[index + 1];
			System.arraycopy(objects, 0, grown, 0, objects.length);
			objects = grown;
		}
		objects[index] = o;
		unlock(m);
	}
}
