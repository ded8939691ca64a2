package garmelix.items.menu;

/**
 * The cell of an item as a trade screen drew it last: 41 x 45 pixels, with the row (group) and
 * the item's index in it.
 */
class ItemHitArea {

	final int x;
	final short y;
	final byte group;
	final short index;

	ItemHitArea(int x, short y, byte group, short index) {
		this.x = x;
		this.y = y;
		this.group = group;
		this.index = index;
	}

	boolean contains(int px, int py) {
		// Right and bottom edges are exclusive: a cell at x = 10 covers columns 10 to 50.
		return px >= x && px < x + 41 && py >= y && py < y + 45;
	}
}
