/*
 * Holds one player's state as the client knows it: name, icon, level, gold, map cell, phase, stat
 * lists and up to 30 cards. load and loadItems fill it from server messages, and loadItems must
 * read statsA and statsB before rebuildCards sizes the shared static counters table from them.
 * Cards live both in the 30-entry cards array, indexed by each card's getIndex(), and in six slot
 * groups whose stats are summed into counters. getStatBonus and getCounter read those sums, and
 * the send methods queue card and turn messages through Client.sender. drawIcon eases the player
 * icon toward its cell and records the screen position that drawTitle then reuses.
 */
package garmelix.ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.effect.Draw;
import garmelix.effect.Fonts;
import garmelix.effect.EffectImages;
import garmelix.effect.StrategicScreen;
import garmelix.items.menu.BaseScreen;
import garmelix.items.menu.GameEvent;
import garmelix.net.Client;
import garmelix.net.protocol.Message;
import garmelix.net.protocol.Commands;

public final class GameState {

	private boolean ready;

	/**
	 * Read from the server by load; getPhaseIndex folds it into 0..4 for the name plate style.
	 */
	public byte phase;

	private int timer;

	private int actionsLeft = 0;

	private int turnsLeft;

	/**
	 * Map cell; drawIcon multiplies each coordinate by 25 to get the target pixel.
	 */
	private byte tileX;

	private byte tileY;

	/**
	 * Название игрока.
	 */
	public String title;

	/**
	 * Frame number into the icon images; values of 12 and up select a second strip, see drawIcon.
	 */
	private byte iconIndex;

	private String[] options;

	private GameEvent[] events;

	/**
	 * When set, getStatBonus returns the matching entry's value as is instead of summing base stat
	 * and counter.
	 */
	private Stats[] overrideA;
	private Stats[] overrideB;

	/**
	 * Метка.
	 */
	public String label;

	/**
	 * Pending item count set by loadItems, cleared by dismissAll.
	 */
	public int count;

	/**
	 * Equipped cards, six groups indexed by a card's getGroup() minus 1; only cards placed here
	 * feed counters.
	 */
	private Card[][] cardSlots;

	/**
	 * Indexed by each card's own getIndex(), with null for empty places.
	 */
	private Card[] cards;

	/**
	 * Filled by setCards with the cards whose group mask has bit 1, 2, 4, 8 or 16 set; a card can
	 * be in several.
	 */
	private Vector groupFlag1;
	private Vector groupFlag2;
	private Vector groupFlag4;
	private Vector groupFlag8;
	private Vector groupFlag16;

	/**
	 * Five places, guarded by getToken and setToken to indexes 0 to 4.
	 */
	private Token[] tokens = new Token[5];

	private long gold;

	private int drawX;
	private int drawY;

	/**
	 * Base stat lists from loadItems; rebuildCards builds one counters row per entry, statsA
	 * first.
	 */
	public Stats[] statsA;
	public Stats[] statsB;

	/**
	 * Set only by the constructor when asked; drawTitle reads the phase through it, not through
	 * this.
	 */
	public static GameState instance;

	private int expr;

	private short level = 1;

	public boolean flag = false;

	public boolean selected = false;

	private String levelText;
	private String goldText;
	private String goldValueText;

	/**
	 * Current icon position in map pixels, moved toward the target cell by drawIcon.
	 */
	public int animX = 0;
	public int animY = 0;

	/**
	 * Frames left in the icon's move; zero or below makes drawIcon snap to the cell.
	 */
	private int animSteps = 0;

	private int goldValue = 0;

	/**
	 * With false, cardSlots and cards stay null until rebuildCards and setCards run.
	 */
	public GameState(boolean createInstance) {
		if (createInstance) {
			GameState.instance = this;

			tileX = 1;
			tileY = 1;

			// Six slot groups, indexed by a card's getGroup() minus 1: group 1 holds two cards,
			// group 6 holds four, the others hold one.
			cardSlots = new Card[6][];
			cardSlots[0] = new Card[2];
			cardSlots[1] = new Card[1];
			cardSlots[2] = new Card[1];
			cardSlots[3] = new Card[1];
			cardSlots[4] = new Card[1];
			cardSlots[5] = new Card[4];

			cards = new Card[30];
		}
	}

	/**
	 * Appends matches in cards-array order; a null target is skipped and the vector is not cleared
	 * first.
	 */
	private void collectCards(Vector targetGroup, byte groupMask) {
		if (targetGroup != null) {
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] != null && (cards[i].getGroupMask() & groupMask) != 0) {
					targetGroup.addElement(cards[i]);
				}
			}
		}
	}

	/**
	 * Adds or subtracts each stat's value on the first counters row with the same id; ids with no
	 * row are ignored. Entries must be non-null and counters built. The short row narrows on
	 * overflow, so 32767 plus 1 gives -32768.
	 */
	private static void applyStats(Stats[] stats, boolean positive) {
		if (stats != null) {
			final int LENGTH = stats.length;
			for (byte i = 0; i < LENGTH; i++) {
				for (short j = 0; j < counters.length; j++) {
					if (counters[j][0] == stats[i].id) {
						if (positive) {
							counters[j][1] += stats[i].value;
						} else {
							counters[j][1] -= stats[i].value;
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the first non-null entry with the id, or null when none or the array is null.
	 */
	public static Stats findStat(Stats[] stats, byte statId) {
		if (stats != null) {
			final int LENGTH = stats.length;
			for (byte i = 0; i < LENGTH; i++) {
				if (stats[i] != null && stats[i].id == statId) {
					return stats[i];
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * Sends the card's getId() as its id.
	 */
	public static boolean sendCardAction(Card card) {
		// Built from command-table entry 97 and queued on Client.sender; the method always returns
		// true.
		Message message = new Message(Commands.table[97],
				(short) 4, Commands.table[97]);
		message.write(card.getId());
		Client.sender.send(message);
		return true;
	}

	/**
	 * Linear scan of counters; an id with no row reads as 0, the same as a zero sum.
	 */
	public static int getCounter(short statId) {
		short result = 0;
		for (short i = 0; i < counters.length; i++) {
			if (counters[i][0] == statId) {
				result = counters[i][1];
				break;
			}
		}

		return result;
	}

	/**
	 * Same shape as sendCardAction but with command-table entry 94.
	 */
	public static boolean sendCardRemove(Card card) {
		Message message = new Message(Commands.table[94],
				(short) 4, Commands.table[94]);
		message.write(card.getId());
		Client.sender.send(message);
		return true;
	}

	/**
	 * Maps 1 to 0 and 5 to 4, then wraps: 6 gives 0. Java's remainder keeps the sign, so 0 gives
	 * -1.
	 */
	public final static byte wrapIndex(byte index) {
		return (byte) ((index - 1) % 5);
	}

	/**
	 * Command 69 with no payload.
	 */
	public static void sendEndTurn() {
		Client.sender.send(new Message(Commands.table[69],
				(short) 0, Commands.table[69]));
	}

	/**
	 * Rows of {stat id, summed card bonus}, shared by all instances and rebuilt by rebuildCards.
	 */
	private static short[][] counters;

	/**
	 * Stats is matched by identity: statsA or statsB first consults its override list and returns
	 * an override's value unchanged. Otherwise the first entry with the id returns its value plus
	 * getCounter, e.g. value 10 and counter 4 give 14; no entry gives 0, without the counter.
	 */
	public final int getStatBonus(Stats[] stats, byte statId) {
		int result = 0;

		if (stats == null) {
			return result;
		} else if (stats == statsA) {
			if (overrideA != null) {
				for (byte i = 0; i < overrideA.length; i++) {
					if (overrideA[i] != null && overrideA[i].id == statId) {
						return overrideA[i].value;
					}
				}
			}

		} else if (stats == statsB) {
			if (overrideB != null) {
				for (byte i = 0; i < overrideB.length; i++) {
					if (overrideB[i] != null && overrideB[i].id == statId) {
						return overrideB[i].value;
					}
				}
			}
		}

		for (byte i = 0; i < stats.length; i++) {
			if (stats[i] != null && stats[i].id == statId) {
				result += stats[i].value;
				return result + getCounter(statId);
			}
		}

		return result;
	}

	/**
	 * Out-of-range indexes give null; synchronized together with setToken.
	 */
	public final synchronized Token getToken(byte index) {
		if (index >= 0 && index <= 4) {
			return tokens[index];
		}

		return null;
	}

	public final void setTile(byte x, byte y) {
		this.tileX = x;
		this.tileY = y;
	}

	public final synchronized void setToken(byte index, Token token) {
		if (index >= 0 && index <= 4) {
			tokens[index] = token;
		}
	}

	/**
	 * Reads the id field directly and clears only the first match; slot groups and counters stay
	 * as they are.
	 */
	public final void removeCardById(int cardId) {
		if (cards == null || cards.length == 0) {
			return;
		}

		for (byte i = 0; i < cards.length; i++) {
			if (cards[i] != null && cards[i].id == cardId) {
				cards[i] = null;
				return;
			}
		}
	}

	/**
	 * Touches every matching entry. copies of 1 empties it, and any other count lowers the max
	 * value by one through resetValue, which stops at 0.
	 */
	public final void reduceCard(int cardId, int copies) {
		for (byte i = 0; i < cards.length; i++) {
			if (cards[i] != null && cards[i].getId() == cardId) {
				if (copies == 1) {
					cards[i] = null;
				} else {
					cards[i].resetValue(cards[i].getMaxValue() - 1);
				}
			}
		}
	}

	/**
	 * Groups digits by three with an apostrophe, e.g. 1234567 gives 1'234'567 and 123456 gives
	 * 123'456.
	 */
	public final void setGold(long gold) {
		this.gold = gold;

		StringBuffer goldSb = new StringBuffer(String.valueOf(gold));
		int moddot = goldSb.length() / 3;
		// Seven digits give two separators, but six digits would give two as well; this drops the
		// one that would land before the first digit.
		if (goldSb.length() % 3 == 0) {
			moddot--;
		}
		for (int i = 0; i < moddot; i++) {
			// Each earlier insert shifted the text right by one, hence minus i: for 1234567 the
			// inserts land at 4, then at 1.
			goldSb.insert(goldSb.length() - 3 * (i + 1) - i, '\'');
		}

		this.goldText = goldSb.toString();
	}

	public final void setTitle(String playerTitle) {
		this.title = playerTitle;
	}

	/**
	 * Applies the card's stats even when its group has no free slot, in which case the card is not
	 * placed. getGroup() must be 1 to 6.
	 */
	public final void addCard(Card card) {
		applyStats(card.stats, true);
		final Card[] destSlots = cardSlots[card.getGroup() - 1];
		for (byte i = 0; i < destSlots.length; i++) {
			if (destSlots[i] == null) {
				destSlots[i] = card;
				break;
			}
		}
	}

	public final void setIconIndex(short iconIndex) {
		// Narrowed to a byte, so 200 becomes -56.
		this.iconIndex = (byte) iconIndex;
	}

	public final void setReady(boolean ready) {
		this.ready = ready;
	}

	public final void setOptions(String[] options) {
		this.options = options;
	}

	public final void setStats(Stats[] overrideA, Stats[] overrideB) {
		this.overrideA = overrideA;
		this.overrideB = overrideB;
	}

	/**
	 * The vectors are recreated, so earlier group lists are discarded. A null argument installs an
	 * empty 30-entry array, and the given array is kept by reference, not copied.
	 */
	public final void setCards(Card[] cards) {
		groupFlag1 = new Vector();
		groupFlag4 = new Vector();
		groupFlag2 = new Vector();
		groupFlag8 = new Vector();
		groupFlag16 = new Vector();

		if (cards != null) {
			this.cards = cards;
		} else {
			this.cards = new Card[30];
		}

		if (cards != null) {
			for (short i = 0; i < cards.length; i++) {
				if (cards[i] == null) {
					continue;
				}
				cards[i].getGroup();
				cards[i].getGroup();
				cards[i].getGroup();
				cards[i].getGroup();
				cards[i].getGroup();
				cards[i].getGroup();
				cards[i].getGroup();
			}
		}

		// Collecting runs over this.cards after it was replaced, so a card with mask 5 lands in
		// both the 1 and the 4 list.
		collectCards(groupFlag1, (byte) 1);
		collectCards(groupFlag4, (byte) 4);
		collectCards(groupFlag2, (byte) 2);
		collectCards(groupFlag8, (byte) 8);
		collectCards(groupFlag16, (byte) 16);
	}

	public final void setEvents(GameEvent[] events) {
		this.events = events;
	}

	/**
	 * Each call moves the icon 1/animSteps of the remaining distance: from 0 to 100 with four
	 * steps it reaches 25, 50, 75, 100. The last step divides by one and closes the gap exactly.
	 * It always returns false.
	 */
	public final boolean drawIcon(Graphics g) {
		Image icon = EffectImages.getIcon(iconIndex);
		byte imageIndex = iconIndex;
		// icons from index 12 on come from a strip of 10 frames
		final int ICONS_COUNT = imageIndex >= 12 ? 10 : 12;

		if (imageIndex >= 12) {
			imageIndex -= 12;
		}

		final short ICON_WIDTH = (short) (Draw.imageWidth(icon) / ICONS_COUNT);

		final short ICON_HEIGHT = (short) Draw.imageHeight(icon);

		final short paintToX = (short) (tileX * 25);
		final short paintToY = (short) (tileY * 25);

		if (animSteps > 0) {
			animX += (paintToX - animX) / animSteps;
			animY += (paintToY - animY) / animSteps;
		} else {
			animX = paintToX;
			animY = paintToY;
		}

		// Stored for drawTitle, so drawIcon must run before drawTitle in a frame; the icon is
		// lifted 12 pixels above the cell.
		drawX = animX;
		drawX -= StrategicScreen.getDrawOffsetX();
		drawY = animY - StrategicScreen.getDrawOffsetY()
				- 12;

		Draw.drawRegion(g, icon, ICON_WIDTH * imageIndex, 0, ICON_WIDTH,
				ICON_HEIGHT, drawX, drawY, 0);

		// Keeps falling below zero after the move ends; that still means snap.
		animSteps--;

		return false;
	}

	public final Token[] getTokens() {
		return tokens;
	}

	/**
	 * true gives the int goldValue, false the long gold.
	 */
	public final long getGold(boolean useNative) {
		return useNative ? goldValue : gold;
	}

	public final void setGoldValue(int goldValue) {
		this.goldValue = goldValue;
		this.goldValueText = String.valueOf(goldValue);
	}

	/**
	 * Plate sits 27 pixels below the last drawIcon position; an empty or null title draws nothing.
	 */
	public final void drawTitle(Graphics g) {
		if (title == null || title.equals("")) {
			return;
		}

		final int x = drawX;
		final int y = drawY + 25 + 2;

		Fonts.labelFont.stringWidth(title);

		EffectImages.drawNamePlate(g, GameState.instance.getPhaseIndex(), x,
				y, Fonts.labelFont.stringWidth(title),
				Fonts.labelFont.height);
		Fonts.labelFont.drawString(g, title, x, y + 1,
				0);
	}

	public final void setLevel(short level) {
		this.level = level;
		this.levelText = String.valueOf(level);
	}

	/**
	 * Resets the slot groups and counters, then places cards in array order into the first free
	 * slot of their group and adds their stats. A card finding its group full is dropped and adds
	 * nothing. statsA and statsB must be set with non-null entries.
	 */
	public final void rebuildCards(Card[] cards) {
		cardSlots = new Card[6][];
		cardSlots[0] = new Card[2];
		cardSlots[1] = new Card[1];
		cardSlots[2] = new Card[1];
		cardSlots[3] = new Card[1];
		cardSlots[4] = new Card[1];
		cardSlots[5] = new Card[4];

		// If both lists hold the same id, applyStats and getCounter only ever use the first row,
		// so the second stays 0.
		counters = new short[statsA.length + statsB.length][2];
		for (byte i = 0; i < statsA.length; i++) {
			counters[i][0] = (short) statsA[i].id;
			counters[i][1] = 0;
		}
		for (byte i = 0; i < statsB.length; i++) {
			counters[statsA.length + i][0] = (short) statsB[i].id;
			counters[statsA.length + i][1] = 0;
		}

		// Counters are built above first because applyStats reads them while placing.
		if (cards != null) {
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] != null) {
					final Card[] destSlots = cardSlots[cards[i].getGroup() - 1];
					for (int j = 0; j < destSlots.length; j++) {
						if (destSlots[j] == null) {
							destSlots[j] = cards[i];
							applyStats(destSlots[j].stats, true);
							break;
						}
					}
				}
			}
		}
	}

	public final boolean hasAnyToken() {
		boolean hasToken = false;
		for (byte i = 0; i < 5; i++) {
			if (tokens[i] != null) {
				hasToken = true;
				break;
			}
		}

		return hasToken;
	}

	/**
	 * -1 returns the live cards array itself; 1, 2, 4, 8 and 16 return a new array copied from
	 * that group's vector. Other values, or group lists not yet built by setCards, give null.
	 */
	public final Card[] getCardsByGroup(byte group) {
		Card[] cards = null;
		Vector source = null;
		switch (group) {
		case -1: {
			cards = this.cards;
			break;
		}
		case 1: {
			source = groupFlag1;
			break;
		}
		case 2: {
			source = groupFlag2;
			break;
		}
		case 4: {
			source = groupFlag4;
			break;
		}
		case 16: {
			source = groupFlag16;
			break;
		}
		case 8: {
			source = groupFlag8;
			break;
		}
		}

		if (source != null) {
			cards = new Card[source.size()];
			for (short i = 0; i < cards.length; i++) {
				cards[i] = (Card) source.elementAt(i);
			}
		}

		return cards;
	}

	public final byte getTileX() {
		return tileX;
	}

	public final void setExpr(int expr) {
		this.expr = expr;
	}

	/**
	 * Copies slot cards to fixed places: group 3 to 0, group 6 to 1 to 4 in turn, group 1 to 5 and
	 * 6, group 4 to 7, group 2 to 8, group 5 to 9. The target needs ten entries, and places not
	 * written keep their old contents.
	 */
	public final void exportSlots(Card[] targetCardSlots) {
		if (targetCardSlots == null || targetCardSlots.length < 0) {
			return;
		}

		byte clsA = 0;
		byte clsB = 0;

		for (byte i = 0; i < cardSlots.length; i++) {
			for (byte j = 0; j < cardSlots[i].length; j++) {
				byte targetIndex = 0;
				if (cardSlots[i][j] != null) {
					switch (cardSlots[i][j].getGroup()) {
					case 1: {
						targetIndex = (byte) (5 + clsA);
						clsA++;
						break;
					}

					case 2: {
						targetIndex = 8;
						break;
					}

					case 3: {
						targetIndex = 0;
						break;
					}

					case 4: {
						targetIndex = 7;
						break;
					}

					case 5: {
						targetIndex = 9;
						break;
					}

					case 6: {
						clsB++;
						targetIndex = clsB;
						break;
					}
					}

					targetCardSlots[targetIndex] = cardSlots[i][j];
				}
			}
		}
	}

	/**
	 * Counts first, then fills, so the result has no empty entries. It matches getGroup(), not the
	 * group mask.
	 */
	public final Card[] getCardsByKind(byte kind) {
		int cc = 0;
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] != null && cards[i].getGroup() == kind) {
				cc++;
			}
		}

		Card[] cbt = new Card[cc];

		cc = 0;
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] != null && cards[i].getGroup() == kind) {
				cbt[cc++] = cards[i];
			}
		}

		return cbt;
	}

	public final byte getTileY() {
		return tileY;
	}

	/**
	 * Indexes outside the array are ignored.
	 */
	public final void removeCardAt(byte indexSlot) {
		if (indexSlot < 0 || indexSlot >= cards.length) {
			return;
		}

		cards[indexSlot] = null;
	}

	public final void setTurnsLeft(int turnsLeft) {
		this.turnsLeft = turnsLeft;
	}

	/**
	 * Replaces whatever sits at the card's own index; null cards or indexes outside 0..29 are
	 * ignored. Group lists are not updated.
	 */
	public final void placeCard(Card card) {
		if (card == null) {
			return;
		}
		if (card.getIndex() < 0 || card.getIndex() >= cards.length) {
			return;
		}

		this.cards[card.getIndex()] = card;
	}

	public final void setActionsLeft(int actionsLeft) {
		this.actionsLeft = actionsLeft;
	}

	/**
	 * Gives the card's id to the first slot in the same group whose id is still 0; with no such
	 * slot nothing changes.
	 */
	public final void assignCardId(Card card) {
		final Card[] destSlot = cardSlots[card.getGroup() - 1];
		for (byte i = 0; i < destSlot.length; i++) {
			if (destSlot[i] != null && destSlot[i].getId() == 0) {
				destSlot[i].setId(card.getId());
				break;
			}
		}
	}

	public final boolean isReady() {
		return ready;
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * Only the first slot with that id is cleared, and its stats are taken back out of counters.
	 */
	public final void removeCardFromSlots(int cardId) {
		for (byte i = 0; i < cardSlots.length; i++) {
			final Card[] cardSlotGroup = cardSlots[i];
			for (byte j = 0; j < cardSlotGroup.length; j++) {
				if (cardSlotGroup[j] != null && cardSlotGroup[j].getId() == cardId) {
					applyStats(cardSlotGroup[j].stats, false);
					cardSlotGroup[j] = null;
					return;
				}
			}
		}
	}

	/**
	 * @return the goldValue
	 */
	public final int getGoldValue() {
		return goldValue;
	}

	/**
	 * @param animSteps
	 *            the animSteps to set
	 */
	public final void setAnimSteps(int animSteps) {
		this.animSteps = animSteps;
	}

	/**
	 * @return the goldText
	 */
	public final String getGoldText() {
		return goldText;
	}

	/**
	 * @param timer
	 *            the timer to set
	 */
	public final void setTimer(int timer) {
		this.timer = timer;
	}

	/**
	 * @return the goldValueText
	 */
	public final String getGoldValueText() {
		return goldValueText;
	}

	public final int getExpr() {
		return expr;
	}

	/**
	 * @return the levelText
	 */
	public final String getLevelText() {
		return levelText;
	}

	public final int getLevel() {
		return level;
	}

	public final void decrementTurns() {
		turnsLeft--;
	}

	public final int getTurnsLeft() {
		return turnsLeft;
	}

	public final void decrementActionsLeft() {
		actionsLeft--;
	}

	public final int getActionsLeft() {
		return actionsLeft;
	}

	public final byte getTokenCount() {
		byte count = 0;
		for (byte i = 0; i < tokens.length; i++) {
			if (tokens[i] != null) {
				count++;
			}
		}

		return count;
	}

	public final String[] getOptions() {
		return options;
	}

	public final GameEvent[] getEvents() {
		return events;
	}

	/**
	 * @return the timer
	 */
	public final int getTimer() {
		return timer;
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("name: ").append(title).append("\n");
		sb.append("level ").append(level).append("\n");
		sb.append("expr ").append(expr).append("\n");

		return sb.toString();
	}

	public final byte getPhase() {
		return phase;
	}

	/**
	 * Same formula as wrapIndex, so phase 1 to 5 gives 0 to 4.
	 */
	public final byte getPhaseIndex() {
		return (byte) ((phase - 1) % 5);
	}

	public int mark = 0;

	/** the id of the map object or item picked; -1 for none */
	public int selectedId = -1;

	/** Forgets the object or item picked. */
	public final void clearSelection() {
		selectedId = -1;
	}

	/** Dismisses the items waiting for the player: the pending list is gone. */
	public final void dismissAll() {
		Draw.pendingItems = null;
		count = 0;
	}

	/** The number of items waiting for the player (count), as the server last told it. */
	public final int getPendingCount() {
		return count;
	}

	/**
	 * The player's stats and items from the server: statsA and statsB (each as Stats.readAll
	 * reads it), the items (as Card.readAll reads them; each goes to its slot of the 30, and
	 * into the slot groups, whose stats count), then how many items wait for the player (byte).
	 */
	public final void loadItems(Message m) throws IOException {
		// Stats come first because rebuildCards sizes counters from them. An item index outside
		// 0..29 throws, and two items with the same index leave the later one.
		statsA = Stats.readAll(m);
		statsB = Stats.readAll(m);
		Card[] items = Card.readAll(m);
		Card[] slots = new Card[30];
		for (int i = 0; i < items.length; i++) {
			slots[items[i].getIndex()] = items[i];
		}
		// The same slots array goes to both calls, so setCards keeps it as cards while
		// rebuildCards fills the groups.
		setCards(slots);
		rebuildCards(slots);
		count = m.readByte();
	}

	/** the map's zoom; 1 shows it at its size */
	private int scale = 1;

	public final int getScale() {
		return scale;
	}

	/** Opens the main menu, the screen of id -10. */
	public static void openMainMenu() {
		Draw.viewport.show(BaseScreen.getById((short) -10), true);
	}

	/**
	 * The player state from the server: title (UTF), icon (byte), level (short), gold and the
	 * premium amount (ints), the cell (two bytes), phase and the map's scale (bytes), then the
	 * hero's commands: a count (byte) and for each its id (byte) and text id (short).
	 */
	public final void load(Message m) throws IOException {
		setTitle(m.readString());
		setIconIndex(m.readByte());
		setLevel(m.readShort());
		setGold(m.readInt());
		setGoldValue(m.readInt());
		// Java evaluates arguments left to right, so the first byte read is x and the second y.
		setTile(m.readByte(), m.readByte());
		phase = m.readByte();
		scale = m.readByte();
		GameEvent[] commands = new GameEvent[m.readByte()];
		for (int i = 0; i < commands.length; i++) {
			commands[i] = new GameEvent(m.readByte(), m.readShort());
		}
		setEvents(commands);
	}
}
