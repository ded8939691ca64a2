/*
 * Draws a scrollable map of 25-pixel cells with blended terrain borders, objects and the hero, and
 * moves the hero along paths found on a distance grid. buildWaveMatrix fills a 31x31 grid of step
 * counts around the hero's cell. findPath walks that grid back from a target cell, and
 * updateHeroPath turns a selected cell into the path stored in way. paint advances the hero one
 * waypoint per timer period and scrolls the view, then calls finishHeroMove, which reports the new
 * cell and runs the action that queueAction stored. The static view offsets are shared by all
 * drawing helpers and are snapshotted into drawOffsetX/Y at the start of each drawVisibleTiles
 * pass.
 */
package garmelix.effect;

import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.EffectManager;
import garmelix.Main2;
import garmelix.items.menu.BaseScreen;
import garmelix.items.menu.ControlBar;
import garmelix.items.menu.GameEvent;
import garmelix.ui.GameState;
import garmelix.net.Client;
import garmelix.net.protocol.Message;
import garmelix.net.protocol.Commands;
import garmelix.text.Strings;

/* Стратегическая карта: плитки местности, объекты на ней, путь героя и курсор */
public final class StrategicScreen extends Fonts {
	/**
	 * viewX/viewY are the map-pixel coordinates of the screen's top-left corner; drawOffsetX/Y
	 * keep the values used by the last drawing pass, so tileToScreenX/Y and viewRegionAt see the
	 * view as it was drawn, not as it was moved afterwards.
	 */
	private static int viewX = 0, viewY = 0;
	private static int drawOffsetX, drawOffsetY;
	private static boolean dragging;
	/**
	 * A radius of 15 gives a 31x31 grid centred on the hero. 25 sweeps mean cells more than 25
	 * steps away keep the value 127, which the path code treats as unreachable.
	 */
	private static byte waveWidth = 15, waveHeight = 15;
	private static byte waveIterations = 25;
	/**
	 * sendAttackCommand refuses to attack when an object of type 2 lies within this many cells of
	 * the target on both axes.
	 */
	private static byte autoHitDistance = 5;
	/* область экрана, в которой герой находился при прошлой проверке */
	private static byte lastMove = -1;
	/**
	 * Set while the hero walks once it crosses into another screen quarter; after that the view
	 * follows the hero on that axis on every frame until paint's end-of-move branch clears both
	 * flags.
	 */
	private static boolean shiftX = false, shiftY = false;

	/**
	 * Decor sheet ids, -1 until the constructor loads them; drawVisibleTiles picks one by the
	 * terrain kind of the cell being drawn.
	 */
	private static short grassId=-1,roadId=-1
	,earthId=-1,waterId=-1,iceId=-1,lavaId=-1,spaceId=-1;
	/**
	 * steps is the number of timer ticks the hero waits on each waypoint. With mapScale 10 it is
	 * 1; setScale(2) makes mapScale 20 and, by integer division, steps 0.
	 */
	private static byte mapScale=10;
	public static int steps=10/mapScale;

	/* волновая матрица вокруг героя */
	private byte[][] waveMatrix;
	/* путь героя */
	private byte[][] way;
	/* выбранная клетка */
	private byte selX, selY;
	/* текущий шаг пути */
	private byte count=-1;
	/* индекс объекта для действия на стратегической карте */
	private int objIndex=-1;
	/* действие выполняется */
	private boolean animAction=false;
	/* действие после окончания движения */
	private byte  animActId=0;

	/**
	 * Resets the shared view and drag state, loads the decor sheets, fills the control bar (the
	 * first six entries are added with true, the rest with false), then applies the map scale from
	 * GameState when that instance already exists.
	 */
	public StrategicScreen() {
		busy = true;
		viewX = 0;
		viewY = 0;
		lastX = 0;
		lastY = 0;
		dragging=false;
		isTap = true;
		waterId=EffectManager.loadImage("decorWater.png");
		grassId=EffectManager.loadImage("decorRocks.png");
		earthId=EffectManager.loadImage("decorSand.png");
		iceId=EffectManager.loadImage("decorSnow.png");
		roadId=EffectManager.loadImage("decorGrass.png");
		spaceId=EffectManager.loadImage("decorStone.png");
		lavaId=EffectManager.loadImage("animDecorLava.png");
		controlBar = new ControlBar();
		controlBar.addEntry(true,(byte) 8,(short) 94);
		controlBar.addEntry(true,(byte) 1,(short) 69);
		controlBar.addEntry(true,(byte) 85,(short) 93);
		controlBar.addEntry(true,(byte) 88,(short) 52);
		controlBar.addEntry(true,(byte) 87,(short) 95);
		controlBar.addEntry(true,(byte) 102,(short) 181);
		controlBar.addEntry(false,(byte) 64,(short) 1); 
		controlBar.addEntry(false,(byte) 89,(short) 98);
		controlBar.addEntry(false,(byte) 94,(short) 38);
		controlBar.addEntry(false,(byte) 95,(short) 298);
		controlBar.addEntry(false,(byte) 97,(short) 81);
		controlBar.addEntry(false,(byte) 98,(short) 77);
		setState((byte) 9);
		hoverIndex=-100;
		if(GameState.instance!=null)
			setScale(GameState.instance.getScale());
	}
	
	/* действие над выбранным объектом */
	private boolean sendObjectAction() {
		// Sends one message naming the object at objIndex. A failed lookup returns false at once,
		// while a null object or a failed send also clears busy before returning false.
		EffectImages img;
		try {
			img=EffectManager.getImage(objIndex);
		} catch (Exception e) {
			return false;
		}
		if(img!=null) {
			try {
				short opcode;
				// The second opcode depends on the object's type: types 3 and 4 take table entry
				// 7, type 2 takes entry 10, type 5 takes entry 8, and any other type takes 0.
				if(img.getType()==3||img.getType()==4)
					opcode=Commands.table[7];
				else if(img.getType()==2)
					opcode=Commands.table[10];
				else if(img.getType()==5)
					opcode=Commands.table[8];
				else
					opcode=0;
				Message msg=new Message(Commands.table[10],(short) 4,opcode);
				msg.write(img.getId());
				Client.sender.send(msg);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only when nothing was sent, so the screen accepts input again.
		busy = false;
		return false;
	}
	
	/* открытие меню выбранного объекта */
	private boolean openObjectMenu() {
		// Stores the object's id in GameState.selectedId before menu command 6 runs, so the menu
		// can read which object it is for. The result is true even when the command throws,
		// because that failure is only logged.
		EffectImages img=EffectManager.getImage(objIndex);
		if(img==null) return false;
		try {
			GameState.instance.selectedId=img.getId();
			Main2.menu.sendCommand((byte) 6);
		} catch (Exception e) {
			Client.log(e.getMessage());
		}
		return true;
	}
	
	/** вызывается для атаки выбранного объекта */
	private boolean sendAttackCommand() {
		// Returns false only when there is no object at objIndex; in all other cases it returns
		// true, whether it sent the attack, showed a warning or logged a failure.
		EffectImages img=EffectManager.getImage(objIndex);
		if(img==null)return false;
		try {
			/* есть ли рядом с целью объект типа 2 */
			boolean hasTarget=false;
			// Every loaded object is checked, not only visible ones. Example: with the selected
			// cell at (10,10), a type-2 object at (14,7) gives dx 4 and dy 3, both within 5, so
			// the warning is shown and no attack is sent.
			if (EffectManager.count() > 0) {
				for (short i = 0; i < EffectManager.count(); i++) {
					EffectImages near=EffectManager.getImage(i);
					if (near != null && near.getType() == 2) {
						byte dx = (byte) Math.abs(selX - near.getX());
						byte dy = (byte) Math.abs(selY - near.getY());
						if (dx >= 0
								&& dy >= 0
								&& dx <= autoHitDistance
								&& dy <= autoHitDistance) {
							hasTarget = true;
							break;
						}
					}
				}
			}
			if(hasTarget){
				Draw.showMessage(Strings.get(135), Strings.get(166));
				return true;
			}
			// On this path the target id is saved in selectedId and sent, and setState(-1) follows
			// the send.
			Message msg=new Message(Commands.table[33],(short) 4,Commands.table[6]);
			GameState.instance.selectedId=img.getId();
			msg.write(img.getId());
			Client.sender.send(msg);
			setState((byte) -1);
		} catch (Exception e) {
			Client.log(e.getMessage());
		}
		return true;
	}

	/** определение углового сегмента плитки по двум соседям
	 * @param side1 первая соседняя плитка
	 * @param side2 вторая соседняя плитка
	 * @param self текущая плитка
	 * Предназначена для сглаживания границ плиток с разными типами тайла
    */
	private static final byte findCornerTile(byte side1, byte side2, byte self) {
		// Both orthogonal neighbours must lie on the same layer. That layer must be above this
		// tile's, or be 6 or 7 around a tile on layer 8 or 9. When either holds, the result is
		// side1's kind, otherwise -1. Example: left and top on layer 4 around a tile on layer 2
		// give the left neighbour's kind.
		return (EffectManager.getLayer(side2) == EffectManager.getLayer(side1)
				&& EffectManager.getLayer(side1) > EffectManager.getLayer(self))
				|| (EffectManager.getLayer(side2) == EffectManager.getLayer(side1)
						&& (EffectManager.getLayer(self) == 8
								|| EffectManager.getLayer(self) == 9)
						&& (EffectManager.getLayer(side1) == 6 || EffectManager
								.getLayer(side1) == 7)) ? EffectManager.getKind(side1)
				: -1;
	}

	/** определение сегмента угла плитки по угловому соседу
	 * используется тоже для сглаживания границ сегментов
    */
	private static final byte findEdgeTile(byte prev, byte corner, byte next, byte self) {
		// The diagonal neighbour wins only when its layer is at least this tile's and strictly
		// above both neighbours beside that corner. Example: prev 2, next 2, corner 5, self 3
		// gives the corner's kind; with next at 5 the result is -1.
		return EffectManager.getLayer(corner) >= EffectManager.getLayer(self)
				&& EffectManager.getLayer(corner) > EffectManager.getLayer(prev)
				&& EffectManager.getLayer(corner) > EffectManager.getLayer(next) ? EffectManager.getKind(corner) : -1;
	}

	/** определение бокового сегмента плитки по соседу с этой стороны
	 * @param side соседняя плитка
	 * @param self текущая плитка
	 */
	private static final byte findSideTile(byte side, byte self) {
		// A side is blended when the neighbour's layer is higher than this tile's.
		return EffectManager.getLayer(side) > EffectManager.getLayer(self) ? EffectManager.getKind(side) : -1;
	}

	/* индекс в волновой матрице по X */
	private synchronized short toMatrixX(short worldX) {
		// The grid is centred on the hero's current cell, so indices are right only while
		// waveMatrix was built from that same cell; refreshWaveMatrix keeps the two in step.
		return matrixIndexX(worldX, waveMatrix, GameState.instance.getTileX());
	}

	/**
	 * The result is the grid centre plus the offset from the given centre, and it may be negative
	 * or past the end; callers check the range. Example: a 31-wide grid has centre 15, so for a
	 * centre of 20 and world x 23 the result is 18.
	 */
	private static final short matrixIndexX(short worldX, byte[][] matrix, byte heroCenterX) {
		if(matrix==null) return -1;
		byte center = (byte) ((matrix.length - 1) / 2);
		return (short) (center+(worldX - heroCenterX));
	}

	/** отрисовка видимой области с плитками, наземными объектами и героем */
	private static synchronized void drawVisibleTiles(Graphics screen, byte startCol, byte startRow, byte drawCols, byte drawRows) {
		// Taking the snapshot first makes every tileToScreenX/Y call in this pass, and the cursor
		// drawn after it, use the same offset.
		drawOffsetX = viewX;
		drawOffsetY = viewY;
		byte[] neighbours = new byte[8]; /* соседние плитки */
		// Layout of edgeTile: 0-3 are quarter corners from diagonal neighbours (top-left,
		// top-right, bottom-right, bottom-left); 4-7 are sides (left, top, right, bottom); 8-11
		// are two-side corners (left+top, top+right, right+bottom, bottom+left); 12-15 are
		// three-side blocks. -1 means nothing to draw.
		byte[] edgeTile = new byte[16]; /* сегменты границ плитки */
		byte heroTile = 0;
		byte[] heroNeighbours = null;
		// Keeps objects inside the drawn range plus one cell of margin; the upper bounds are
		// absolute cell indices.
		Vector ground = new Vector(); /* видимые объекты */
		for (int i = 0; i < EffectManager.count(); i++)
			if (EffectManager.getImage(i) != null) {
				EffectImages img = EffectManager.getImage(i);
				if (img.getX() >= startCol - 1 && img.getX() <= drawCols + 1
						&& img.getY() >= startRow - 1 && img.getY() <= drawRows + 1)
					ground.addElement(img);
			}
		// The hero's cell position and its bottom edges are recorded during the tile loop and
		// drawn only after all tiles and objects, so no later tile covers the hero.
		short heroCol = 0, heroRow = 0, heroXo = 0, heroYo = 0;
		byte heroEdge11 = 0, heroEdge7 = 0, heroEdge10 = 0;
		/* объекты, которые рисуются после плиток */
		Vector trans = new Vector();
		
		// Columns run from right to left and rows from top to bottom; cells off the map are
		// skipped.
		for (short x = (short) (drawCols + 1); x >= startCol; x--) {
			if (x < 0 || x >= EffectManager.SIZE)
				continue;
			for (short y = (short) startRow; y <= drawRows + 1; y++) {
				if (y < 0 || y >= EffectManager.SIZE)
					continue;
				boolean drawHero = x == GameState.instance.getTileX()
						&& y == GameState.instance.getTileY();
				EffectImages item=null;
				for (short j = 0; j < ground.size(); j++) {
					EffectImages d = (EffectImages) ground.elementAt(j);
					if (d != null && d.getX() == x && d.getY() == y) {
						item = d;
						break;
					}
				}
				// Each drawing step clips to the 25x25 cell and then restores the full viewport
				// clip, so partial overlays cannot spill into neighbouring cells.
				short xo = tileToScreenX(x);
				short yo = tileToScreenY(y);
				byte tile = EffectManager.getTile(x, y);
				Image sheet = EffectManager.getTileSheet();
				Draw.setClip(screen, (int) xo, (int) yo, 25, 25);
				// The low four bits of the tile byte pick the frame in the base sheet; for
				// example, frame 3 is copied from x 75.
				Draw.drawRegion(screen, sheet,
						(byte) (tile & 0xf) * 25, 0,
						25, 25, xo, yo, 0);
				Draw.setClip(screen, 0, 0, Draw.viewport.getWidth(), Draw.viewport.getHeight());
				// Kind 10 cells get only the base frame: no border blending, steam, object
				// queueing or hero capture happens for them.
				if (EffectManager.getKind(tile) != 10) {
					// Neighbours run clockwise from the top-left: 0 top-left, 1 top, 2 top-right,
					// 3 right, 4 bottom-right, 5 bottom, 6 bottom-left, 7 left.
					neighbours = new byte[8];
					neighbours[0] = EffectManager.getTile((short)(x - 1), (short)(y - 1));
					neighbours[1] = EffectManager.getTile(x, (short) (y - 1));
					neighbours[2] = EffectManager.getTile((short) (x + 1), (short) (y - 1));
					neighbours[3] = EffectManager.getTile((short) (x + 1), y);
					neighbours[4] = EffectManager.getTile((short) (x + 1), (short) (y + 1));
					neighbours[5] = EffectManager.getTile(x, (short) (y + 1));
					neighbours[6] = EffectManager.getTile((short) (x - 1), (short) (y + 1));
					neighbours[7] = EffectManager.getTile((short) (x - 1), y);
					/* углы плитки */
					edgeTile[0] = findEdgeTile(neighbours[7], neighbours[0], neighbours[1], tile);
					edgeTile[1] = findEdgeTile(neighbours[1], neighbours[2], neighbours[3], tile);
					edgeTile[2] = findEdgeTile(neighbours[3], neighbours[4], neighbours[5], tile);
					edgeTile[3] = findEdgeTile(neighbours[5], neighbours[6], neighbours[7], tile);

					/* стороны плитки */
					edgeTile[4] = findSideTile(neighbours[7], tile);
					edgeTile[5] = findSideTile(neighbours[1], tile);
					edgeTile[6] = findSideTile(neighbours[3], tile);
					edgeTile[7] = findSideTile(neighbours[5], tile);

					/* угловые блоки по двум сторонам */
					edgeTile[8] = findCornerTile(neighbours[7], neighbours[1],
							tile);
					edgeTile[9] = findCornerTile(neighbours[1], neighbours[3],
							tile);
					edgeTile[10] = findCornerTile(neighbours[3], neighbours[5],
							tile);
					edgeTile[11] = findCornerTile(neighbours[5], neighbours[7],
							tile);

					/* блоки по трём сторонам */
					edgeTile[12] = findDiagonalTile(neighbours[5],
							neighbours[7], neighbours[1], tile);
					edgeTile[13] = findDiagonalTile(neighbours[7],
							neighbours[1], neighbours[3], tile);
					edgeTile[14] = findDiagonalTile(neighbours[1],
							neighbours[3], neighbours[5], tile);
					edgeTile[15] = findDiagonalTile(neighbours[3],
							neighbours[5], neighbours[7], tile);

					/* плитка окружена одним типом со всех четырёх сторон */
					byte surroundKind;
					// Only layers are compared here, so four sides on one layer but of different
					// kinds still yield the left neighbour's kind for the single full-cell
					// overlay.
					if (EffectManager.getLayer(neighbours[7]) == EffectManager.getLayer(neighbours[1])
							&& EffectManager.getLayer(neighbours[1]) == EffectManager.getLayer(neighbours[3])
							&& EffectManager.getLayer(neighbours[3]) == EffectManager
									.getLayer(neighbours[5])
							&& EffectManager.getLayer(neighbours[5]) > EffectManager.getLayer(tile))
						surroundKind = EffectManager.getKind(neighbours[7]);
					else
						surroundKind = -1;

					// Tells whether this cell's steam is left for the hero pass at the end; cells
					// where it stays false draw their steam at once.
					boolean heroHandled;
					// Without a full surround, the first three-side block found is drawn and the
					// sides and corners it covers are switched off. If that block has this tile's
					// own kind, the search still stops but nothing is drawn.
					if (surroundKind < 0) {
						/* рисуется только первый найденный блок по трём сторонам */
						for (int e = 12; e <= 15; e++) {
							if (edgeTile[e] < 0)
								continue;
							byte kind = EffectManager.getKind(tile);
							if (edgeTile[e] != kind) {
								int edgeX = 0;
								// Each block comes from row 50 of its sheet at its own x offset;
								// for example, block 14 (top, right, bottom) uses x 75 and clears
								// corners 9 and 10 and sides 5, 6 and 7.
								switch (e) {
								case 12:
									/* отключение перекрытых сторон и углов */
									edgeTile[11] = edgeTile[8] = edgeTile[4] = edgeTile[7] = edgeTile[5] = -1;
									edgeX = 50;
									break;
								case 13:
									edgeTile[9] = edgeTile[8] = edgeTile[5] = edgeTile[6] = edgeTile[4] = -1;
									edgeX = 0;
									break;
								case 14:
									edgeTile[10] = edgeTile[9] = edgeTile[6] = edgeTile[7] = edgeTile[5] = -1;
									edgeX = 75;
									break;
								case 15:
									edgeTile[10] = edgeTile[11] = edgeTile[7] = edgeTile[6] = edgeTile[4] = -1;
									edgeX = 25;
									break;
								}
								Image diagTile = EffectManager.getImageAt(edgeTile[e],
										kind, (byte) e);
								Draw.setClip(screen, (int) xo, (int) yo, 25, 25);
								Draw.drawRegion(screen, diagTile,
										edgeX, 50, 25, 25, xo, yo, 0);
								Draw.setClip(screen, 0, 0, Draw.viewport.getWidth(), Draw.viewport.getHeight());
							}
							break;
						}
						/* стороны и углы рисуются по возрастанию типа */
						for (byte n = 0; n < 8; n++) {
							// Selection by kind: each round draws the smallest remaining kind
							// among entries 4-11 and clears it, so higher kinds land on top. On a
							// cell with the hero or an object, only kinds below 6 and kinds 8 and
							// 9 are drawn here; kinds 6 and 7 are left for the fixed draws below.
							int best = -1;
							for (int s = 4; s <= 11; s++) {
								if (edgeTile[s] >= 0
										&& (!drawHero && item == null || edgeTile[s] < 6 || edgeTile[s] == 9
												|| edgeTile[s] == 8)
										&& (best < 0 || edgeTile[s] < edgeTile[best]))
									best = s;
							}
							// A round that finds no candidate ends the loop early, so fewer than
							// eight rounds can run.
							if (best < 0 || edgeTile[best] < 0)
								break;
							if (best >= 4 && best <= 7)
								drawSideTile(screen, (byte) best, edgeTile, xo, yo, tile);
							else
								drawCornerTile(screen, (byte) best, edgeTile, xo, yo, tile);
							edgeTile[best] = -1;
						}
						/* украшения плитки */
						byte decor = EffectManager.getDecor((int) x, (int) y);
						// The top two bits of decor pick the sheet row and the low six bits pick
						// the frame; for example, 0x45 gives row 1 and frame 5, copied from (125,
						// 25).
						if (decor != -1) {
							int sheetRow = (decor & 0xc0) >> 6;
							byte frame = (byte) (decor & 0x3f);
							short sid = -1;
							switch (EffectManager.getKind(EffectManager.getTile(x, y))) {
							case 1:
								sid = waterId;
								break;
							case 2:
								sid = grassId;
								break;
							case 3:
								sid = earthId;
								break;
							case 4:
								sid = iceId;
								break;
							case 5:
								sid = roadId;
								break;
							case 8:
								sid = lavaId;
								break;
							case 9:
								sid = spaceId;
								break;
							}
							// A frame index past the sheet's width, at 25 pixels per frame,
							// suppresses the decor instead of reading beyond the sheet.
							if (frame >= Draw.iconWidth(sid) / 25)
								sid=-1;
							if (sid != -1)
								Draw.drawSpriteRegion(screen,sid,
										frame*25,
										sheetRow*25,
										25, 25, xo, yo, 0);
						}
						// Cells with an object or the hero draw the upper side and corner pieces
						// now and queue the lower pieces (side 7 and corners 10 and 11) so they
						// can be drawn again over the object or hero.
						if (item == null&&!drawHero) {
							heroHandled = false;
						} else {
							drawSideTile(screen, (byte) 4, edgeTile, xo, yo, tile);
							drawSideTile(screen, (byte) 5, edgeTile, xo, yo, tile);
							drawSideTile(screen, (byte) 6, edgeTile, xo, yo, tile);
							drawCornerTile(screen, (byte) 8, edgeTile, xo, yo, tile);
							drawCornerTile(screen, (byte) 9, edgeTile, xo, yo, tile);
							// Queue entry layout: item, screen x, screen y, side 7, corner 11,
							// corner 10 and the tile byte; the numbers are wrapped in arrays
							// because Vector holds only objects. Clearing item stops a second
							// queueing later in this cell.
							if (item != null) {
								Vector v = new Vector();
								v.addElement(item);
								v.addElement(new short[]{xo});
								v.addElement(new short[]{yo});
								v.addElement(new byte[]{edgeTile[7]});
								v.addElement(new byte[]{edgeTile[11]});
								v.addElement(new byte[]{edgeTile[10]});
								v.addElement(new byte[]{tile});
								trans.addElement(v);
								item = null;
							}
							if (drawHero) {
								heroEdge7 = edgeTile[7];
								heroEdge11 = edgeTile[11];
								heroEdge10 = edgeTile[10];
								heroHandled = true;
								drawHero = false;
								heroYo = yo;
								heroXo = xo;
								heroRow = y;
								heroCol = x;
								// Each cell fills a new neighbours array, so heroNeighbours keeps
								// the hero's neighbours.
								heroNeighbours = neighbours;
								heroTile = tile;
							} else {
								heroHandled = false;
							}
							drawSideTile(screen, (byte) 7, edgeTile, xo, yo, tile);
							drawCornerTile(screen, (byte) 11, edgeTile, xo, yo, tile);
							drawCornerTile(screen, (byte) 10, edgeTile, xo, yo, tile);
						}
					} else {
						byte kind = EffectManager.getKind(tile);
						if (surroundKind != kind) {
							// The full overlay comes from the middle cell (25, 25) of the
							// surrounding kind's sheet.
							Image fullTile = EffectManager.getImageAt(surroundKind, kind, (byte) -1);
							Draw.setClip(screen, (int) xo, (int) yo, 25, 25);
							Draw.drawRegion(screen, fullTile, 25, 25, 25, 25, xo, yo, 0);
							Draw.setClip(screen, 0, 0, Draw.viewport.getWidth(), Draw.viewport.getHeight());
						}
						heroHandled = false;
					}
					/* четверти углов */
					for (byte c = 0; c <= 3; c++) {
						// Each set quarter corner is drawn into a 12x12 clip of its quarter;
						// quarters on the right or bottom shift their origin by one pixel. Example
						// for quarter 2: origin (xo+1, yo+1), clip at (xo+13, yo+13).
						if (edgeTile[c] >= 0) {
							// A quarter of kind 6 or 7 queues the object or captures the hero
							// here, in case the side pass did not already do it.
							if (item != null && (edgeTile[c] == 6 || edgeTile[c] == 7)) {
								Vector v = new Vector();
								v.addElement(item);
								v.addElement(new short[]{xo});
								v.addElement(new short[]{yo});
								v.addElement(new byte[]{edgeTile[7]});
								v.addElement(new byte[]{edgeTile[11]});
								v.addElement(new byte[]{edgeTile[10]});
								v.addElement(new byte[]{tile});
								trans.addElement(v);
								item = null;
							}
							if (drawHero && (edgeTile[c] == 6 || edgeTile[c] == 7)) {
								heroEdge7 = edgeTile[7];
								heroEdge11 = edgeTile[11];
								heroEdge10 = edgeTile[10];
								heroHandled = true;
								drawHero = false;
								heroYo = yo;
								heroXo = xo;
								heroRow = y;
								heroCol = x;
								heroNeighbours = neighbours;
								heroTile = tile;
							}
							byte corner = edgeTile[c];
							byte kind = EffectManager.getKind(tile);
							if (corner != kind) {
								int offY = 0;
								int offX;
								short cy;
								short cx;
								switch (c) {
								case 1:
									cx = (short) (xo + 1);
									offX = 12;
									cy = yo;
									break;
								case 2:
									offY = 12;
									cx = (short) (xo + 1);
									cy = (short) (yo + 1);
									offX = 12;
									break;
								case 3:
									offY = 12;
									cy = (short) (yo + 1);
									offX = 0;
									cx = xo;
									break;
								default:
									offX = 0;
									cy = yo;
									cx = xo;
									break;
								}
								Image cornerImage = EffectManager.getImageAt(corner, kind, c);
								Draw.setClip(screen, offX + cx, offY + cy, 12, 12);
								Draw.drawRegion(screen, cornerImage, 0, 0, 25, 25, cx, cy, 0);
								Draw.setClip(screen, 0, 0, Draw.viewport.getWidth(), Draw.viewport.getHeight());
							}
						}
					}
					// Any object not yet queued is queued now, so each object on a drawn,
					// non-kind-10 cell reaches the second pass exactly once.
					if (item != null) {
						Vector v = new Vector();
						v.addElement(item);
						v.addElement(new short[]{xo});
						v.addElement(new short[]{yo});
						v.addElement(new byte[]{edgeTile[7]});
						v.addElement(new byte[]{edgeTile[11]});
						v.addElement(new byte[]{edgeTile[10]});
						v.addElement(new byte[]{tile});
						trans.addElement(v);
					}
					if (drawHero) {
						heroEdge7 = edgeTile[7];
						heroEdge11 = edgeTile[11];
						heroEdge10 = edgeTile[10];
						heroHandled = true;
						heroYo = yo;
						heroXo = xo;
						heroRow = y;
						heroCol = x;
						heroNeighbours = neighbours;
						heroTile = tile;
					}
					// The hero's cell usually has heroHandled set, so its steam is drawn in the
					// hero pass after the objects.
					if (!heroHandled && EffectManager.isSteamy(tile))
						drawSteam(screen, x, y, neighbours);
				}
			}
		}

		/* второй проход: объекты и перекрывающие их сегменты */
		byte[] transEdges=new byte[16];
		// For each queued object, the lower part is drawn first and then the stored bottom side
		// and corners are drawn over it, so terrain below the cell overlaps the object. Only
		// entries 7, 10 and 11 of transEdges are read.
		for (int i = 0; i < trans.size(); i++) {
			((EffectImages) ((Vector) trans.elementAt(i)).elementAt(0)).drawBelow(screen);
			transEdges[7] = ((byte[]) ((Vector) trans.elementAt(i)).elementAt(3))[0];
			drawSideTile(screen, (byte) 7, transEdges,
					((short[]) ((Vector) trans.elementAt(i)).elementAt(1))[0],
					((short[]) ((Vector) trans.elementAt(i)).elementAt(2))[0],
					((byte[])((Vector)trans.elementAt(i)).elementAt(6))[0]);
			transEdges[11] = ((byte[]) ((Vector) trans.elementAt(i)).elementAt(4))[0];
			drawCornerTile(screen, (byte) 11, transEdges,
					((short[]) ((Vector) trans.elementAt(i)).elementAt(1))[0],
					((short[]) ((Vector) trans.elementAt(i)).elementAt(2))[0],
					((byte[])((Vector)trans.elementAt(i)).elementAt(6))[0]);
			transEdges[10] = ((byte[]) ((Vector) trans.elementAt(i)).elementAt(5))[0];
			drawCornerTile(screen, (byte) 10, transEdges,
					((short[]) ((Vector) trans.elementAt(i)).elementAt(1))[0],
					((short[]) ((Vector) trans.elementAt(i)).elementAt(2))[0],
					((byte[])((Vector)trans.elementAt(i)).elementAt(6))[0]);
		}

		byte[] heroEdges=new byte[16];
		// The hero fields keep their zero defaults when the hero's cell is not drawn in this pass.
		if (EffectManager.isSteamy(heroTile)) {
			drawSteam(screen, heroCol, heroRow, heroNeighbours);
		}
		/* герой и перекрывающие его сегменты */
		GameState.instance.drawIcon(screen);
		// The hero gets the same overlap as objects: the icon is drawn, then its cell's bottom
		// side and corners are drawn over it.
		heroEdges[7]=heroEdge7;
		drawSideTile(screen, (byte) 7, heroEdges,
				heroXo, heroYo, heroTile);
		heroEdges[11] = heroEdge11;
		drawCornerTile(screen, (byte) 11, heroEdges,
				heroXo, heroYo, heroTile);
		heroEdges[10] = heroEdge10;
		drawCornerTile(screen, (byte) 10, heroEdges,
				heroXo, heroYo, heroTile);

		// The upper parts of all objects in range are drawn last, above the terrain and the hero,
		// and the title is drawn after them.
		for (short i = 0; i < ground.size(); i++) {
			if (ground.elementAt(i) != null)
				((EffectImages) ground.elementAt(i)).drawAbove(screen);
		}
		
		GameState.instance.drawTitle(screen);
	}

	/* отрисовка углового блока 8..11 */
	private static final void drawCornerTile(Graphics screen, byte side,
			byte[] edgeTile, short xo, short yo, byte self) {
		// Draws a two-side corner piece only when its kind differs from the tile's own. It can
		// clear quarter corners in the shared edgeTile array, and the quarter-corner loop that
		// runs after it relies on that.
		byte edge = edgeTile[side];
		byte kind = EffectManager.getKind(self);
		if (edge != kind) {
			int srcY, srcX;
			switch (side) {
			case 8:
				// A block of kind 10 hides its quarter corner (8 hides 0, 9 hides 1, 10 hides 2,
				// 11 hides 3).
				if (edge == 10)
					edgeTile[0] = -1;
				srcX = 75;
				srcY = 25;
				break;
			case 9:
				if (edge == 10)
					edgeTile[1] = -1;
				srcX = 50;
				srcY = 25;
				break;
			case 10:
				if (edge == 10)
					edgeTile[2] = -1;
				srcX = 50;
				srcY = 0;
				break;
			case 11:
				if (edge == 10)
					edgeTile[3] = -1;
				// A bottom-left block of kind 6 or above, except 8 and 9, also hides the top-left
				// quarter.
				if(edge>=6&&
						edge!=9&&
						edge!=8){
					edgeTile[3] = -1;
					edgeTile[0] = -1;
				}
				srcX = 75;
				srcY = 0;
				break;
			default:
				srcY = 0;
				srcX = 0;
				break;
			}

			Image diagTile = EffectManager.getImageAt(edge, kind, side);
			Draw.setClip(screen, (int) xo, (int) yo, 25, 25);
			Draw.drawRegion(screen, diagTile,
					srcX, srcY,
					25, 25, xo, yo, 0);
			Draw.setClip(screen, 0, 0, Draw.viewport.getWidth(), Draw.viewport.getHeight());
		}
	}

	/* отрисовка пара на клетке; у края карты кадр выбирается по соседям */
	private static final void drawSteam(Graphics screen, short col, short row, byte[] around) {
		// The bottom row wins over the left column, the right column and the top row, so a corner
		// cell takes the first matching border. Cells away from the border use frame 0.
		int border = row == 49 ? 6 : col == 0 ? 2 : col == 49 ? 5
				: row == 0 ? 1 : 0;/* 0 - не у края */
		Image img = EffectManager.getImageById(EffectManager.loadImage("steam.png"));
		int frame;
		// The frame is picked from a 12-frame strip by whether the neighbours along the border
		// steam. Example on the top row: a steaming left neighbour gives 1, and a non-steaming
		// right neighbour adds one, giving 2.
		switch (border) {
		case 1:/* верхняя граница */
			if (!EffectManager.isSteamy(around[7]))
				frame = 0;
			else
				frame = 1;
			if (!EffectManager.isSteamy(around[3]))
				frame++;
			break;
		case 2:/* левая граница */
			if (!EffectManager.isSteamy(around[5]))
				frame = 6;
			else
				frame = 7;
			if (!EffectManager.isSteamy(around[1]))
				frame++;
			break;
		case 5:/* правая граница */
			frame = 4;
			if (!EffectManager.isSteamy(around[5]))
				frame = 3;
			if (!EffectManager.isSteamy(around[1]))
				frame++;
			break;
		case 6:/* нижняя граница */
			frame = 10;
			if (!EffectManager.isSteamy(around[7]))
				frame = 9;
			if (!EffectManager.isSteamy(around[3]))
				frame++;
			break;
		default:
			frame = 0;
			break;
		}
		// Each frame is one twelfth of the image's width and the full height; the cell position
		// comes from the current pass's offsets.
		short frameWidth = (short) (Draw.imageWidth(img) / 12);
		Draw.drawRegion(screen,img,
				frameWidth * frame, 0, frameWidth, Draw.imageHeight(img),
				tileToScreenX(col), tileToScreenY(row),0);
	}

	/* новый путь */
	private void setPath(byte[][] waypoints) {
		// Locks on GameState.instance, the same lock drawHeroPath and isOnPath use, so a reader
		// never sees the new path with the old step index. A new path restarts at step 0, and no
		// path sets -1.
		synchronized (GameState.instance) {
			way = waypoints;
			if (way != null)
				count = 0;
			else
				count = -1;
		}
	}

	/** запуск перемещения с действием по его окончании */
	private boolean queueAction(byte act) {
		// Action codes, as finishHeroMove reads them: 0 plain move, 1 object action, 2 attack, 3
		// leave by the map edge, 4 hero command. A nonzero code sets animAction, which stops
		// update from clearing objIndex while the hero walks.
		if(act!=0)
			animAction = true;
		busy = true;
		setState((byte) -1);
		animActId = act;
		
		// The walk starts only when the selected cell is not the hero's own and a path exists: the
		// grid is dropped because it will be stale after the move, and setting ready makes paint
		// animate the walk.
		if((selX != GameState.instance.getTileX() || selY != GameState.instance.getTileY()) && way != null){
			waveMatrix=null;
			GameState.instance.setReady(true);
		}
		return true;
	}

	/** восстановление пути от (fromX, fromY) до (toX, toY) по волновой матрице;
	 * null, если цель недостижима
	 * **/
	public static final byte[][] findPath(byte fromX, byte fromY,
			byte[][] grid, byte toX, byte toY) {
		// Returns null for an unloaded map, a target off the map, a blocking object on the target,
		// a blocked tile, a target outside the grid or a grid value of 127. The grid must have
		// been built from (fromX, fromY), because that cell is used as its centre.
		if (!EffectManager.isLoaded()) return null;
		if (toX < 0 || toY < 0)
			return null;
		EffectImages img = EffectManager.getObjectAt(toX, toY);
		if (img!=null && img.isBlocking())
			return null;
		if (toX >= EffectManager.SIZE || toY >= EffectManager.SIZE)
			return null;
		if (grid == null)
			return null;
		if (EffectManager.isBlocked(EffectManager.getTile((short) toX,
				(short) toY)))
			return null;
		short gx = matrixIndexX((short) toX, grid, fromX);
		short gy = matrixIndexY((short) toY, grid, fromY);
		if (gx < 0 || gy < 0)
			return null;
		if (gx >= grid.length || gy >= grid[0].length)
			return null;
		if (grid[gx][gy] == 127)
			return null;
		/* длина пути - значение волны в клетке цели плюс один */
		int[] dims = {grid[gx][gy] + 1, 2};
		// Path length is the target's step count plus one. Example: a target 3 steps away gives 4
		// entries, with the start at index 0 and the target at index 3.
		byte[][] path = (byte[][]) Array.newInstance(byte.class, dims);
		if (path.length == 0)
			return null;
		path[path.length - 1][0] = toX;
		path[path.length - 1][1] = toY;
		/* от цели назад к соседней клетке с меньшим значением волны */
		for (int i = path.length - 2; i >= 0; i--) {
			// Going backwards, each entry takes the first neighbour of the next entry whose grid
			// value is lower, checked left, right, up, down; the grid index is rebuilt from world
			// coordinates at every step.
			short px = matrixIndexX((short) path[i + 1][0],
					grid, fromX);
			short py = matrixIndexY((short) path[i + 1][1],
					grid, fromY);
			if (px < 0 || py < 0)
				continue;
			if (px > 0 && grid[px - 1][py] < grid[px][py]) {
				path[i][0] = (byte) (path[i + 1][0] - 1);
				path[i][1] = path[i + 1][1];
			} else if (px + 1 < grid.length
					&& grid[px + 1][py] < grid[px][py]) {
				path[i][0] = (byte) (path[i + 1][0] + 1);
				path[i][1] = path[i + 1][1];
			} else if (py > 0 && grid[px][py - 1] < grid[px][py]) {
				path[i][1] = (byte) (path[i + 1][1] - 1);
				path[i][0] = path[i + 1][0];
			} else if (py + 1 < grid[0].length
					&& grid[px][py + 1] < grid[px][py]) {
				path[i][1] = (byte) (path[i + 1][1] + 1);
				path[i][0] = path[i + 1][0];
			}
		}
		// The first entry is set to the start cell explicitly rather than taken from the backward
		// walk.
		path[0][0] = fromX;
		path[0][1] = fromY;
		return path;
	}

	/** определение блока по трём сторонам
	 * @param side1 первая соседняя плитка
	 * @param side2 вторая соседняя плитка
	 * @param side3 третья соседняя плитка
	 * @param self текущая плитка
    */
	private static final byte findDiagonalTile(byte side1, byte side2, byte side3, byte self) {
		// The result is side1's kind even though only layers are compared, so three neighbours of
		// different kinds on one layer still produce a block.
		boolean same =
			EffectManager.getLayer(side1) == EffectManager.getLayer(side2)
			&& EffectManager.getLayer(side2) == EffectManager.getLayer(side3);
		// A three-sided block is used when the three sides share a layer higher than this tile's,
		// or when layer 6 or 7 encloses a tile of layer 8 or 9.
		return same && EffectManager.getLayer(side3) > EffectManager.getLayer(self)
				|| same
						&& (EffectManager.getLayer(side3) == 6 || EffectManager.getLayer(side3) == 7)
						&& (EffectManager.getLayer(self) == 8 || EffectManager.getLayer(self) == 9)
				? EffectManager.getKind(side1) : -1;
	}

	/* индекс в волновой матрице по Y */
	private synchronized short toMatrixY(short worldY) {
		// Uses the hero's current row as the grid centre, as toMatrixX does for columns.
		return matrixIndexY(worldY, waveMatrix, GameState.instance.getTileY());
	}

	/**
	 * The row count comes from the first column, so a null first column gives -1 instead of an
	 * exception.
	 */
	private static final short matrixIndexY(short worldY, byte[][] matrix, byte heroCenterY) {
		if (matrix == null)
			return -1;
		if (matrix[0] == null)
			return -1;
		byte center = (byte) ((matrix[0].length - 1) / 2);
		return (short) (center+(worldY - heroCenterY));
	}

	/**
	 * The view is forced to (150, 100), but the visible range is taken from the previous pass's
	 * drawOffsetX/Y; drawVisibleTiles only then copies the new view into those offsets.
	 */
	public static void drawMap(Graphics screen) {
		viewX=150;
		viewY=100;
		// Example: an offset of 150 gives start column 6. Last indices are capped at 49, the final
		// cell of the 1250-pixel map.
		byte startCol = (byte) (drawOffsetX / 25);
		if (startCol < 0)
			startCol = 0;
		byte startRow = (byte) (drawOffsetY / 25);
		if (startRow < 0)
			startRow = 0;
		byte drawCols = (byte) (Draw.viewport.visibleTilesX() + startCol);
		if (drawCols >= EffectManager.SIZE)
			drawCols = 49;
		byte drawRows = (byte) (Draw.viewport.visibleTilesY()+ startRow);
		if (drawRows >= EffectManager.SIZE)
			drawRows = 49;
		drawVisibleTiles(screen, startCol, startRow, drawCols, drawRows);
	}
	
	/* отрисовка бокового блока 4..7 */
	private static final void drawSideTile(Graphics screen, byte edge,
			byte[] edgeTile, short xo, short yo, byte self) {
		// Draws a side piece only when its kind is set and differs from the tile's own. Left and
		// right pieces clip to a 12-pixel-wide half, top and bottom pieces to a 12-pixel-high
		// half.
		byte side = edgeTile[edge];
		byte kind = EffectManager.getKind(self);
		if (side != kind && edgeTile[edge] >= 0) {
			int srcX = 0, srcY = 0;
			int clipWidth = 25, clipHeight = 25;
			int offX = 0, offY = 0;
			switch (edge) {
			case 4:
				srcY = 25;
				// A left piece of kind 6 or above, except 8 and 9, hides both left quarter
				// corners.
				if(side>=6&&
						side!=9&&
						side!=8){
					edgeTile[3] = -1;
					edgeTile[0] = -1;
				}
				clipWidth = 12;
				break;
			case 5:
				srcY = 0;
				srcX = 25;
				clipHeight = 12;
				break;
			case 6:
				srcY = 25;
				clipWidth = 12;
				offX = 12;
				// A right piece's clip starts 12 pixels in from a one-pixel-shifted origin.
				// Example: at xo 100 the clip starts at 113 and is 12 wide; bottom pieces do the
				// same vertically.
				xo++;
				break;
			case 7:
				srcX = 25;
				clipHeight = 12;
				offY = 12;
				yo++;
				break;
			}
			// Kind 6, and kind 7 on a tile that is not kind 6, draw with the full 25x25 clip and a
			// different source cell instead of a half strip.
			if (side == 6) {
				switch (edge) {
				case 4:
					srcY = 0;
					srcX = 50;
					break;
				case 5:
					srcY = 0;
					srcX = 25;
					break;
				case 7:
					srcY = 0;
					srcX = 0;
					break;
				}
				clipWidth = 25;
				clipHeight = 25;
				offY = 0;
				offX = 0;
			}
			if (side == 7 && kind != 6) {
				switch(edge){
				case 4:
					srcY = 0;
					srcX = 25;
					break;
				case 6:
					srcY = 0;
					srcX = 50;
					break;
				case 7:
					srcY = 0;
					srcX = 0;
					break;
				}
				clipHeight = 25;
				clipWidth = 25;
				offX = 0;
				offY = 0;
			}
			// The overlay image depends on the side's kind, the tile's own kind and which side is
			// drawn.
			Image diagTile = EffectManager.getImageAt(side, kind, edge);
			Draw.setClip(screen, offX + xo, offY + yo, clipWidth, clipHeight);
			Draw.drawRegion(screen, diagTile,
					srcX, srcY,
					25, 25, xo, yo, 0);
			Draw.setClip(screen, 0, 0, Draw.viewport.getWidth(), Draw.viewport.getHeight());
		}
	}

	/* волновая матрица расстояний от клетки (startX, startY); 127 - клетка недостижима */
	public static final byte[][] buildWaveMatrix(byte startX, byte startY) {
		// Returns null for an unloaded map or on any exception, which is logged; callers treat a
		// null grid as having no path.
		try {
			if (!EffectManager.isLoaded()) return null;
			int[] dims = new int[2];
			// The matrix is (2*15+1) x (2*15+1) = 31 x 31 with the start cell at index [15][15]. A
			// world cell maps to index start + (i - 15).
			dims[0] = (waveWidth << 1) + 1;
			dims[1] = (waveHeight << 1) + 1;
			byte[][] currentWave = (byte[][]) Array.newInstance(byte.class, dims);
			// With equal width and height this is 1*127, so every cell starts as unreachable.
			byte target = (byte) (waveHeight / waveWidth * 127);
			for (short i = 0; i < waveWidth * 2 + 1; i++)
				for (int j = 0; j < waveHeight * 2 + 1; j++)
					currentWave[i][j] = target;
			// The start cell is the grid centre with value 0, and the sweeps never change it.
			currentWave[waveWidth][waveHeight] = 0;

			/* на каждой итерации волна расширяется на одну клетку */
			for (int i = 0; i < waveIterations; i++) {
				// Sweep i gives a walkable cell the value i+1 when one of its walkable orthogonal
				// neighbours holds exactly i and that is lower than its current value. Each sweep
				// thus pushes the front out by one step, giving breadth-first step counts up to
				// 25.
				for (short x = 0; x < waveWidth * 2 + 1; x++)
					for (short y = 0; y < waveHeight * 2 + 1; y++) {
						if (x != waveWidth || y != waveHeight) {
							// Grid index to world cell: subtract the centre and add the start.
							// Example: start (20,20) and index [16][15] give world (21,20), which
							// takes 1 in sweep 0 when walkable.
							short wX = (short) (startX + x - (byte) ((currentWave.length - 1) / 2));
							int wY;
							if(currentWave[0]==null)
								wY=-1;
							else
								wY=(short) (startY + y - (byte) ((currentWave[0].length - 1) / 2));
							if (wX >= 0
									&& wX < EffectManager.SIZE
									&& wY >= 0
									&& wY < EffectManager.SIZE
									&& EffectManager
											.isWalkable(EffectManager.getTile(
													(short) (byte) wX, (short) (byte) wY))) {
								byte front = (byte) i;
								// curNumber starts as the cell's own value, so without a neighbour
								// on the front the test below leaves the cell unchanged.
								int curNumber = currentWave[x][y];
								if (wX > 0
										&& x > 0
										&& EffectManager
												.isWalkable(EffectManager
														.getTile(
																(short) (byte) (wX - 1),
																(short) (byte) wY))
										&& currentWave[x - 1][y] == front)
									curNumber = currentWave[x - 1][y];
								if (wX < 49
										&& x < currentWave.length - 1
										&& EffectManager
												.isWalkable(EffectManager
														.getTile(
																(short) (byte) (wX + 1),
																(short) (byte) wY))
										&& currentWave[x + 1][y] == front)
									curNumber = currentWave[x + 1][y];
								if (wY > 0
										&& y > 0
										&& EffectManager
												.isWalkable(EffectManager
														.getTile(
																(short) (byte) wX,
																(short) (byte) (wY - 1)))
										&& currentWave[x][y - 1] == front)
									curNumber = currentWave[x][y - 1];
								if (wY < 49
										&& y < currentWave[0].length - 1
										&& EffectManager
												.isWalkable(EffectManager
														.getTile(
																(short) (byte) wX,
																(short) (byte) (wY + 1)))
										&& currentWave[x][y + 1] == front)
									curNumber = currentWave[x][y + 1];
								// Values only ever go down, so a cell already reached in an
								// earlier sweep is not overwritten.
								if (curNumber < 127
										&& curNumber < currentWave[x][y] - 1)
									currentWave[x][y] = (byte) (curNumber + 1);
							}
						}
					}
			}
			return currentWave;
		} catch (Exception e) {
			Client.log("getWaveMatrix: " + e.getMessage());
			return null;
		}
	}

	/* центрирование экрана на точке (в пикселях карты) */
	private static void centerView(int px, int py) {
		// Shifts the view so the point sits in the middle of the map area, rounded to whole cells.
		// Example: a 240-pixel width gives 9 cells, so 100 is subtracted and a point at 500 gives
		// viewX 400 before clamping.
		viewX = px;
		viewY = py;

		byte wX = (byte) (Draw.viewport.getWidth() / 25);
		byte wY = (byte) ((Draw.viewport.getHeight() - ControlBar.getHeight()) / 25);
		viewX -= wX / 2 * 25;
		viewY -= wY / 2 * 25;

		clampView();
	}
	
	/* четверть экрана (0..3), в которой находится точка, или -1 у края */
	private static byte viewRegionAt(int px, int py) {
		// Returns the quarter of the map area holding the hero's cell centre, from the last pass's
		// offsets: bit 0 set for the right half, bit 1 for the lower half. A 50-pixel strip at the
		// right and bottom and any point off screen give -1.
		int reg = -1;
		int viewportWidth = Draw.viewport.getWidth(), viewportHeight =
			Draw.viewport.getHeight() - ControlBar.getHeight();

		int relX = px - drawOffsetX - 12;
		int relY = py - drawOffsetY - 12;
		if (relX >= 0 && relX < viewportWidth / 2 && relY >= 0 && relY < viewportHeight / 2) {
			reg = 0;
		}
		if (relX >= viewportWidth / 2 && relX < viewportWidth - 50 && relY >= 0 && relY < viewportHeight / 2) {
			reg = 1;
		}
		if (relX >= 0 && relX < viewportWidth / 2 && relY >= viewportHeight / 2 && relY < viewportHeight - 50) {
			reg = 2;
		}
		if (relX >= viewportWidth / 2 && relX < viewportWidth - 50 && relY >= viewportHeight / 2
				&& relY < viewportHeight - 50) {
			reg = 3;
		}
		return (byte) reg;
	}

	/* если герой стоит на непроходимой клетке - ставит его на ближайшую свободную */
	public static void selectNearbyTile() {
		// Does nothing when the hero's cell is walkable; otherwise it searches rings of 1 and then
		// 2 cells and moves the hero to the first walkable, free cell found.
		if (!EffectManager.isWalkable(EffectManager.getTile((short) GameState.instance.getTileX(),
				(short) GameState.instance.getTileY()))) {
			for (byte step = 1; step < 3; step++) {
				// The upper bounds are exclusive, so radius 1 around (10,10) checks only (9,9),
				// (9,10), (10,9) and (10,10), column by column.
				for (int i = (byte) (GameState.instance.getTileX() - step); i < GameState.instance.getTileX() + step; i++) {
					for (int j = (byte) (GameState.instance.getTileY() - step); j < GameState.instance.getTileY() + step; j++) {
						if (i >= 0 && i < EffectManager.SIZE && j >= 0 && j < EffectManager.SIZE
								&& EffectManager.isWalkable(EffectManager.getTile((short) i, (short) j))
								&& EffectManager.isFree((short) i, (short) j)) {
							GameState.instance.setTile((byte) i, (byte) j);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the current pass's offset, so results match what drawVisibleTiles drew.
	 */
	public static final short tileToScreenX(int x) {
		return (short) (x * 25 - drawOffsetX);
	}

	/* путь к клетке без стартовой клетки героя */
	private synchronized byte[][] findPathSegment(byte x, byte y) {
		// The path starts at the hero's cell; copying from index 1 drops that cell, so the walk
		// starts with the first real step. A null or one-entry path gives null.
		byte[][] oldPath = findPath(
			GameState.instance.getTileX(),
			GameState.instance.getTileY(), waveMatrix, x, y
		);
		byte[][] newPath = null;
		if (oldPath != null && oldPath.length > 1) {
			int[] dims=new int[2];
			dims[0]=oldPath.length - 1;
			dims[1]=2;
			newPath = (byte[][]) Array.newInstance(byte.class, dims);
			System.arraycopy(oldPath, 1, newPath, 0, newPath.length);
		}
		return newPath;
	}

	/**
	 * Screen rows are drawn 4 pixels above the cell grid.
	 */
	public static final short tileToScreenY(int y) {
		return (short) (y * 25 - drawOffsetY - 4);
	}

	/**
	 * The scale is multiplied by 10 before steps is derived from it.
	 */
	public static void setScale(int value) {
		mapScale=(byte) (10*value);
		steps=10/mapScale;
	}

	public static int getDrawOffsetX() {
		return drawOffsetX;
	}

	public static int getDrawOffsetY() {
		return drawOffsetY;
	}
	
	/* пересчёт пути героя к выбранной клетке */
	private void updateHeroPath() {
		// Order matters: any old path is cleared and the grid is rebuilt around the hero before
		// any index is taken from it.
		setPath(null);
		refreshWaveMatrix();
		if (selX == GameState.instance.getTileX()
				&& selY == GameState.instance.getTileY())
			return;

		// An object on the selected cell makes the hero walk to a cell next to it rather than onto
		// it.
		if (EffectManager.getIndexAt(selX, selY) >= 0) {
			/* на клетке объект - идём к соседней с ним клетке */
			setPath(null);
			if ((Math.abs(selX - GameState.instance.getTileX()) == 1 && selY
					- GameState.instance.getTileY() == 0)
					|| (Math.abs(selY - GameState.instance.getTileY()) == 1 && selX
							- GameState.instance.getTileX() == 0)) {
				// Already next to the object: the path is just the hero's own cell, so paint ends
				// the walk at once and the queued action runs.
				setPath(new byte[][]{{GameState.instance.getTileX(), GameState.instance.getTileY()}});
			} else if(waveMatrix!=null){
				short x0 = toMatrixX((short) selX);
				int y0 = toMatrixY((short) selY);
				if (x0 >= 0
						&& x0 < waveMatrix.length
						&& y0 >= 0
						&& y0 < waveMatrix[x0].length) {
					// Grid values of the left, right, lower and upper neighbours, -1 where outside
					// the grid.
					byte[] around = {-1, -1, -1, -1};
					if (x0 - 1 >= 0)
						around[0] = waveMatrix[x0 - 1][y0];
					if (x0 + 1 < waveMatrix.length)
						around[1] = waveMatrix[x0 + 1][y0];
					if (y0 + 1 < waveMatrix[x0].length)
						around[2] = waveMatrix[x0][y0 + 1];
					if (y0 - 1 >= 0)
						around[3] = waveMatrix[x0][y0 - 1];
					// The search starts at the left neighbour and moves only to a smaller positive
					// value. Example: {7, 5, 127, 6} picks the right neighbour, so the walk goes
					// to (selX+1, selY). A path is set only when the chosen value is not negative.
					int area = 0;
					for (int i = 0; i < around.length; i++) {
						if (around[i] < around[area] && around[i] > 0)
							area = i;
					}
	
					if (around[area] >= 0) {
						byte[][] hPath;
						switch (area) {
						case 0:
							hPath = findPathSegment(
									(byte) (selX - 1), selY);
							break;
						case 1:
							hPath = findPathSegment(
									(byte) (selX + 1), selY);
							break;
						case 2:
							hPath = findPathSegment(selX,
									(byte) (selY + 1));
							break;
						case 3:
							hPath = findPathSegment(selX,
									(byte) (selY - 1));
							break;
						default:
							hPath = null;
							break;
						}
						setPath(hPath);
					}
				}
			}
		}
		else if (!EffectManager.isWalkable(EffectManager.getTile(
				(short) selX, (short) selY)))
			/* проход закрыт для героя */
			setPath(null);
		else
			setPath(findPathSegment(selX, selY));
	}

	/**
	 * Keeps the view inside the 1250-pixel map; the vertical limit leaves room for the control
	 * bar.
	 */
	private static void clampView() {
		if (viewX < 0)
			viewX = 0;
		if (viewY < 0)
			viewY = 0;
		if (viewX + Draw.viewport.getWidth() > 1250)
			viewX = 1250 - Draw.viewport.getWidth();
		if (viewY + Draw.viewport.getHeight() - ControlBar.getHeight() > 1250)
			viewY = 1250 - Draw.viewport.getHeight() + ControlBar.getHeight();
	}

	/* окончание движения героя и выполнение отложенного действия */
	private boolean finishHeroMove() {
		// Reads the last waypoint, so this must run only with a non-null path; any exception is
		// logged and gives false.
		try {
			byte heroEndX = way[way.length - 1][0]; /* конечная клетка */
			byte heroEndY = way[way.length - 1][1];
			GameState.instance.setTile(heroEndX, heroEndY);
			GameState.instance.setReady(false);
			setState((byte) 0);
			// The hero's final cell is sent to the server before any queued action runs.
			Message msg = new Message(Commands.table[18],(short) 2,(short) 0);
			if (animActId == 1)
				GameState.instance.setTile(heroEndX,heroEndY);
			msg.write(GameState.instance.getTileX());
			msg.write(GameState.instance.getTileY());
			Client.sender.send(msg);
			if (animActId != 0) {
				byte aAct=animActId;
				// The action code is cleared before the action runs, so it cannot run twice.
				animActId = 0;
				switch (aAct) {
				case 1:/* объект */
					sendObjectAction();
					animAction = false;
					return true;
				case 2:/* нападение */
					sendAttackCommand();
					animAction = false;
					setHeroTile(GameState.instance.getTileX(), GameState.instance.getTileY());
					return true;
				case 3:/* переход через край карты */
					try {
						Message msg2 = new Message(Commands.table[29],
								(short) 3, Commands.table[21], true);
						// The edge byte follows which edge the selected cell lies on, checked
						// left, top, right and otherwise bottom, and is followed by the cell
						// itself.
						if (selX == 0)
							msg2.write((byte) 8); /* левый край */
						else if (selY == 0)
							msg2.write((byte) 9); /* верхний край */
						else if (selX == 49)
							msg2.write((byte) 10); /* правый край */
						else
							msg2.write((byte) 11); /* нижний край */
						msg2.write(selX);
						msg2.write(selY);
						busy = true;
						Client.sender.send(msg2);
					} catch (Exception e) {
						Client.log(e.getMessage());
					}
					animAction = false;
					return true;
				case 4:
					sendHeroCommand();
					animAction = false;
					return true;
				default:
					break;
				}
			}
			return false;
		} catch (Exception e) {
			Client.log("heroMotionEnd" + e.toString());
			return false;
		}
	}

	/* центр выбранной клетки по х в пикселях карты */
	private synchronized short getSelCenterX() {
		// Example: selX 4 gives 112, the middle of that cell in map pixels.
		return (short) (selX * 25 + 12);
	}

	/* центр выбранной клетки по у в пикселях карты */
	private synchronized short getSelCenterY() {
		return (short) (selY * 25 + 12);
	}

	/**
	 * At most 15, so a selection within this range always falls inside the 31x31 grid.
	 */
	private static byte maxViewTilesX() {
		return (byte) Math.min(waveWidth, Draw.viewport.visibleTilesX());
	}

	private static byte maxViewTilesY() {
		return (byte) Math.min(waveHeight, Draw.viewport.visibleTilesY());
	}

	/* команда взаимодействия с выбранным объектом */
	private boolean sendHeroCommand() {
		// Returns true after a send; no object or a failed send clears busy and returns false.
		try {
			EffectImages img=EffectManager.getImage(objIndex);
			if(img!=null){
				try{
					Message msg=new Message(Commands.table[74],(short) 0,
							Commands.table[9]);
					msg.write(img.getId());
					Client.sender.send(msg);
					return true;
				} catch (Exception e) {
					Client.log(e);
				}
			}
			busy = false;
		} catch (Exception e) {
		}
		return false;
	}

	/** состояние кнопок и меню по выбранной клетке */
	@Override
	public final synchronized void update() {
		// -3 is the default state when no case below changes it.
		int state = -3;
		// While the control bar is active the whole recalculation is skipped.
		if (controlBar.isActive())
			return;
		if (!animAction)
			objIndex = -1;
		controlBar.setAllStates(false);
		/* конец пути */
		if ((way == null || way != null && count > way.length + 1) && GameState.instance.isReady())
			GameState.instance.setReady(false);
		// While the hero walks, all bar entries stay off and no state is set.
		if (GameState.instance.isReady())
			return;
		// A selection farther than the visible range, capped at 15 cells, gets state 10.
		if (Math.abs(GameState.instance.getTileX() - selX) > maxViewTilesX())
			setState((byte) 10);
		else if (Math.abs(GameState.instance.getTileY() - selY) > maxViewTilesY())
			setState((byte) 10);
		else
		{
			// 10 marks a cell the hero cannot reach (blocked tile or grid value 127); 9 marks a
			// reachable one. The grid index is in range because of the distance check above.
			int reach;
			if (!EffectManager.isWalkable(EffectManager.
					getTile((short) selX, (short) selY)))
				reach = 10; /* идти нельзя */
			else if (waveMatrix != null
					&& waveMatrix[toMatrixX((short) selX)][toMatrixY((short) selY)] == 127)
				reach = 10;
			else
				reach = 9;
			// An object on the cell selects its menu and sets the state from its type, but only
			// when a path exists.
			EffectImages img=EffectManager.getObjectAt(selX, selY);
			if (way != null && img != null) {
				controlBar.select(img.getMenuId());
				switch (img.getType()) {
				case 1:
					if (img.getState() != 2)
						state = 10;
					break;
				case 3:
					state = -4;
					break;
				default:
					state = -2;
					break;
				}
				if (!animAction)
					objIndex = EffectManager.indexOf(img);
			} else if (reach == 9) {
				// On the hero's own cell four entries are disabled and the hero's events are added
				// to the bar and enabled.
				if (GameState.instance.getTileX() == selX && GameState.instance.getTileY() == selY)
				{
					controlBar.setState((byte) 85,false);
					controlBar.setState((byte) 87,false);
					controlBar.setState((byte) 88,false);
					controlBar.setState((byte) 102,false);
					GameEvent[] items=GameState.instance.getEvents();
					for(int i=0;items!=null&&i<items.length;i++)
					{
						controlBar.add(true,items[i]);
						items[i].setEnabled(true);
					}
				}
				else if (EffectManager.isSteamy(EffectManager.getTile((short) selX,
						(short) selY)))
				{
					controlBar.setState((byte) 8,false);
					state = -2;
				} else {
					controlBar.setState((byte) 1,false);
					state = reach;
				}
			} else
				state = reach;
			// The cast keeps values from -4 to 10 unchanged.
			setState((byte) state);
		}
	}

	/* выбор клетки и центрирование экрана на ней */
	public final void setHeroTile(byte tx, byte ty) {
		// Selects the cell, sets a path to it from the current grid and centres the view on the
		// cell's top-left corner (not its centre), rounded to whole cells.
		selX = tx;
		selY = ty;
		setPath(findPathSegment(selX, selY));
		viewX = tx * 25;
		viewY = ty * 25;
		byte wX = (byte) (Draw.viewport.getWidth() / 25);
		byte wY = (byte) ((Draw.viewport.getHeight() - ControlBar.getHeight()) / 25);
		viewX -= wX / 2 * 25;
		viewY -= wY / 2 * 25;

		clampView();
	}

	@Override
	public final void paint(Graphics screen) {
		// Each frame first advances or finishes the walk, then draws tiles, path, cursor and
		// control bar in that order; any exception is logged and the frame is dropped.
		try { 
			if (!EffectManager.isLoaded()) return;
			if (GameState.instance.isReady()
					&& way != null
					&& way.length > 0
					&& (count >= 0 && count < way.length)) {
				// The quarter at the start of the walk is the reference for the scrolling checks
				// below.
				if (count == 0)
					lastMove = viewRegionAt(GameState.instance.animX,
							GameState.instance.animY);
				if (viewRegionAt(GameState.instance.animX,
						GameState.instance.animY) == -1)
					centerView(GameState.instance.animX + 12,
							GameState.instance.animY + 12);
				// With steps 1, one frame raises the timer to 1 and the next frame moves the hero
				// to the waypoint, so the hero moves one cell every two frames.
				if (GameState.instance.getTimer() >= steps) {
					GameState.instance.setTile(way[count][0],way[count][1]);
					GameState.instance.setAnimSteps(steps+1);
					count++;
					GameState.instance.setTimer(0);
				} else {
					GameState.instance.setTimer(GameState.instance.getTimer() + 1);
				}
				byte moveEnter = viewRegionAt(
						GameState.instance.animX,
						GameState.instance.animY);
				// A quarter change in the same half (bit 1 equal) is a horizontal crossing and
				// makes the view follow on x; equal bit 0 follows on y. Example: quarter 0 to 1
				// sets only shiftX. Leaving the quarters gives -1, all bits set.
				if (moveEnter == -1 || moveEnter != lastMove) {
					if ((lastMove & 2) == (moveEnter & 2))
						shiftX = true;
					if ((lastMove & 1) == (moveEnter & 1))
						shiftY = true;
					lastMove = moveEnter;
				}
				// Once set, the flags recentre that axis on the hero every frame until the walk
				// ends.
				if (shiftX || shiftY) {
					int pixX = GameState.instance.animX + 12;
					int pixY = GameState.instance.animY + 12;
					if (shiftX) {
						viewX = pixX;
						byte wX = (byte) (Draw.viewport.getWidth() / 25);
						viewX -= wX / 2 * 25;
					}
					if (shiftY) {
						viewY = pixY;
						byte wY = (byte) ((Draw.viewport.getHeight() - ControlBar.getHeight()) / 25);
						viewY -= wY / 2 * 25;
					}
					clampView();
				}
			} else if (way != null && count >= way.length) {
				try {
					// End of the walk: report the cell and run the queued action, recentre, drop
					// the path, accept input and rebuild the grid around the new cell.
					finishHeroMove();
					lastMove = viewRegionAt(
							GameState.instance.animX,
							GameState.instance.animY);
					if(lastMove==-1)
						centerView(GameState.instance.animX + 12,
								GameState.instance.animY + 12);
					shiftX = false;
					shiftY = false;
					centerView(GameState.instance.animX + 12,
							GameState.instance.animY + 12);
					setPath(null);
					busy = false;
					refreshWaveMatrix();
				} catch (Exception e) {
					Client.log("hero moveEnd: " + e.getMessage());
				}
			}
			// Drawing starts one column left of the view so cells partly scrolled in are covered.
			byte startTileX = (byte) (viewX / 25 - 1);
			if (startTileX < 0)
				startTileX = 0;
			byte startTileY = (byte) (viewY / 25);
			if (startTileY < 0)
				startTileY = 0;
			byte drawCols = (byte) (Draw.viewport.visibleTilesX() + startTileX + 1);
			if (drawCols >= EffectManager.SIZE)
				drawCols = 49;
			byte drawRows = (byte) (Draw.viewport.visibleTilesY() + startTileY + 1);
			if (drawRows >= EffectManager.SIZE)
				drawRows = 49;
			// Near the bottom of the map the screen is cleared to black first, so the area past
			// the last row shows no leftover pixels.
			if (drawRows >= 47) {
				Draw.setColor(screen, 0);
				screen.fillRect(0, 0, Draw.viewport.getWidth(), Draw.viewport.getHeight());
			}
			drawVisibleTiles(screen, startTileX, startTileY, drawCols,
					drawRows);
			drawHeroPath(screen);
			// update runs after the tiles are drawn, so the cursor and bar reflect this frame's
			// path state.
			update();
			// The cursor is placed 8 pixels up and left of the selected cell's centre, using this
			// pass's offsets.
			drawCursor(screen, (short) (getSelCenterX() - 8 - drawOffsetX),
					(short) (getSelCenterY() - 8 - drawOffsetY));
			controlBar.paint(screen);
		} catch (Exception e) {
			Client.log(
					"StrategicScreen.drawScreen(Graphics) " + e.toString());
			e.printStackTrace();
		}
	}

	/* выбор клетки касанием */
	@Override
	protected final boolean onPointerPressed(int x, int y) {
		// The press is recorded even while the hero walks, so drag and tap tracking stay
		// consistent.
		lastX = x;
		lastY = y;
		dragging = true;
		isTap = true;
		pressX = x;
		pressY = y;
		if (GameState.instance == null
				|| GameState.instance.isReady())
			return false;
		// Screen to cell: add the view offset and divide by 25. Example: viewX 100 and a touch at
		// x 60 give column 6.
		selX = (byte) ((viewX + x) / 25);
		selY = (byte) ((viewY + y) / 25);
		updateHeroPath();
		update();
		return true;
	}

	/**
	 * Keys are handled in onKeyMove; this always reports the key as not handled.
	 */
	@Override
	protected final boolean onKeyAction(int keyCode, int oldState, int state) {
		return false;
	}
	
	@Override
	public final boolean handleCommand(GameEvent ev) {
		// Moves are queued with action codes from queueAction; codes not listed go to the parent
		// class.
		boolean handled = true;
		EffectImages img;
		switch (ev.code) {
		case -2:
			queueAction((byte) 1);
			break;
		case 1:
			queueAction((byte) 0);
			break;
		case 3:
		case 10:
			break;
		case 8:
			queueAction((byte) 3);
			break;
		case 47:
			queueAction((byte) 4);
			break;
		case 58:
			queueAction((byte) 2);
			break;
		case 59:
			openObjectMenu();
			break;
		case 71:
			// A type-1 object's id is stored before its screen opens, so that screen can read it.
			img=EffectManager.getImage(objIndex);
			if(img!=null && img.getType()==1){
				GameState.instance.selectedId=img.getId();
				Draw.viewport.show(BaseScreen.getById((short) -12), true);
			}
			break;
		case 75:
			// Type-2 objects send a message with their id and skip activate; any other object on
			// the cell is activated locally.
			img=EffectManager.getObjectAt(selX, selY);
			if(img!=null){
				if(img.getType()==2){
					Message msg=new Message(Commands.table[84]);
					msg.write(Commands.table[5]);
					msg.write(img.getId());
					Client.sender.send(msg);
					break;
				}
				img.activate();
			}
			break;
		case 76:
			try {
				Message msg=new Message(Commands.table[51],
						(short) 0, (short) 0);
				Client.sender.send(msg);
			} catch (Exception e) {
				Client.log("keyPressedSS2" + e.toString());
			}
			break;
		case 89:
			setHeroTile(GameState.instance.getTileX(), GameState.instance.getTileY());
			break;
		case 94:
			Draw.viewport.show(BaseScreen.getGameScreen(), true);
			break;
		case 98:
			try {
				Message msg=new Message(Commands.table[62],(short) 0,
						Commands.table[62]);
				msg.write((byte) 3);
				Client.sender.send(msg);
			} catch (Exception e) {
				Client.log("keyPressed: " + e.getMessage());
			}
			break;
		case 99:
			img=EffectManager.getImage(objIndex);
			if(img!=null){
				Message msg=new Message(Commands.table[66],
						(short) 0, Commands.table[5]);
				msg.write(img.getId());
				Client.sender.send(msg);
			}
			break;
		case 102:
			GameState.openMainMenu();
			break;
		default:
			handled = super.handleCommand(ev);
			break;
		}
		return handled;
	}

	/**
	 * Rebuilds the grid around the hero's current cell; synchronized like toMatrixX/Y and
	 * findPathSegment, which read it.
	 */
	public final synchronized void refreshWaveMatrix() {
		byte x0 = GameState.instance.getTileX();
		byte y0 = GameState.instance.getTileY();
		maxViewTilesX();
		maxViewTilesY();
		waveMatrix = buildWaveMatrix(x0, y0);
	}

	/* прокрутка карты перетаскиванием */
	@Override
	protected final boolean onPointerDragged(int x, int y) {
		// The first two checks move the view only when it stays inside the map. The later ones
		// also move it when it is already past an edge and the drag brings it back toward the
		// valid range.
		if (dragging) {
			int dx = x - lastX;
			int dy = y - lastY;
			if (viewX - dx >= 0
					&& viewX - dx <= 1250 - Draw.viewport.getWidth())
				viewX -= dx;
			if (viewY - dy >= 0
					&& viewY - dy <= 1250 - Draw.viewport.getHeight()
							+ ControlBar.getHeight())
				viewY -= dy;
			if (viewX - dx < 0 && dx < 0)
				viewX -= dx;
			if (viewX - dx > 1250 - Draw.viewport.getWidth()
					&& dx > 0)
				viewX -= dx;
			if (viewY - dy < 0 && dy < 0)
				viewY -= dy;
			if (viewY - dy > 1250 - Draw.viewport.getHeight()
					+ ControlBar.getHeight() && dy > 0) {
				viewY -= dy;
			}
			// A drag of more than 13 pixels from the press point on either axis turns the gesture
			// into a drag, and release then makes no selection.
			lastX = x;
			lastY = y;
			/* сдвиг больше порога - это уже не касание */
			if (Math.abs(lastX - pressX) > 13
					|| Math.abs(lastY - pressY) > 13)
				isTap = false;
		}
		return true;
	}
	
	@Override
	protected final boolean onPointerReleased(int x,int y,int id) {
		dragging = false;
		// Only a tap while the hero is idle confirms a selection, and only when it falls outside
		// the control bar and its buttons.
		if (!isTap || GameState.instance == null
				|| GameState.instance.isReady())
			return false;
		update();
		if (!ControlBar.hitsBar(x,y) && !ControlBar.hitsButton(x,y))
			confirmSelection();
		return true;
	}

	/* перемещение курсора клавишами */
	@Override
	protected final void onKeyMove(int direction) {
		// Each key moves the selection one cell, clamped to 0..49, and scrolls the view by one
		// cell when the selected centre leaves the screen; the path is then recalculated.
		if (GameState.instance.isReady())
			return;
		if (Draw.viewport.getGameAction(direction) == 1) {
			/* Up */
			selY--;
			if (selY < 0) selY = 0;
			if (getSelCenterY() < viewY)
				if ((viewY -= 25) < 0)
					viewY = 0;
		} else if (Draw.viewport.getGameAction(direction) == 6) {
			/* Down */
			selY++;
			if (selY >= EffectManager.SIZE)
				selY = 49;
			if (getSelCenterY() > 
				viewY+(Draw.viewport.getHeight()-ControlBar.getHeight()))
				if ((viewY += 25) + Draw.viewport.getHeight() - ControlBar.getHeight() > 1250)
					viewY = 1250 - Draw.viewport.getHeight() + ControlBar.getHeight();
		} else if (Draw.viewport.getGameAction(direction) == 2) {
			/* Left */
			selX--;
			if (selX < 0) selX = 0;
			if (getSelCenterX() < viewX)
				if ((viewX -= 25) < 0)
					viewX = 0;
		} else if (Draw.viewport.getGameAction(direction) == 5) {
			/* Right */
			selX++;
			if (selX >= EffectManager.SIZE)
				selX = 49;
			if (getSelCenterX() > viewX + Draw.viewport.getWidth())
				if ((viewX += 25) + Draw.viewport.getWidth() > 1250)
					viewX = 1250 - Draw.viewport.getWidth();
		}
		// The path is rebuilt even when the selection did not move because it was already at an
		// edge.
		updateHeroPath();
	}

	/* отрисовка точек пути героя */
	private void drawHeroPath(Graphics screen) {
		try {
			synchronized (GameState.instance) {
				// Dots are shown only while the hero is idle; the hero's own cell is skipped.
				// viewX/Y equal the pass offsets here because paint draws the path right after the
				// tiles.
				if (way != null && way.length > 0
						&& !GameState.instance.isReady()
						&& count < way.length) {
					for (int i = 0; i < way.length; i++) {	
						if (way[i][0] != GameState.instance.getTileX()
								|| way[i][1] != GameState.instance.getTileY())
							Fonts.drawSprite(
								screen,
								(byte)13,
								(short) (way[i][0]*25 + 4 - viewX),
								(short) (way[i][1]*25 + 4 - viewY));
					}
				}
			}
		} catch (Exception e) {
			Client.log("drawHeroWay: " + e.getMessage());
		}
	}

	/* лежит ли клетка на текущем пути движущегося героя */
	public final boolean isOnPath(byte x, byte y) {
		// Reports a match only while the hero walks; the scan holds the same lock as setPath.
		if (way != null && GameState.instance.isReady()) {
			synchronized (GameState.instance) {
				for (short i = 0; i < way.length; i++)
					if (way[i][0] == x && way[i][1] == y)
						return true;
				return false;
			}
		}
		return false;
	}

	@Override
	public final void reset() {
		super.reset();
		try {
			// A failed rebuild is only logged, and the state is set afterwards in both cases.
			refreshWaveMatrix();
		} catch (Exception e) {
			Client.log("reset strategical screen: " + e.getMessage(), false);
		}
		setState((byte) 9);
	}
}
