/*
 * Runs a two-row trading screen: row 0 and row 1 each hold a strip of item widgets whose counts
 * the player raises or lowers, and the chosen counts are sent to the server as one order. read()
 * builds the screen from a server message, setting each row's items, check messages, limits,
 * steps, price multipliers and paint flags. paint() redraws both rows each frame and rebuilds the
 * hit areas that the pointer handlers search. Selection state (currentGroup, currentIndex,
 * scrollOffsets, selectedSlot) is shared by the drawing, key and pointer code. Every count change
 * the player makes goes through applyQuantity, which enforces the row's enabled checks, and the
 * 'S' command or resetAndExit end the screen by sending messages, zeroing counts and going back.
 */
package garmelix.items.menu;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.Main2;
import garmelix.EffectManager;
import garmelix.net.Client;
import garmelix.net.protocol.Message;
import garmelix.net.protocol.Commands;
import garmelix.effect.Draw;
import garmelix.effect.Fonts;
import garmelix.effect.RichTextView;
import garmelix.ui.Card;
import garmelix.ui.GameState;
import garmelix.ui.Widget;

public final class OrderScreen extends BaseScreen
{
	/**
	 * One message array per row, indexed in the order applyQuantity runs that row's enabled
	 * checks, so the nth enabled check shows the nth text.
	 */
	private String[][] labels;
	/**
	 * setStep fills each row's pair as {up, down}. In edit mode the key handler reads row 0's pair
	 * for the up and down keys and row 1's pair for the right and left keys, and the pointer
	 * handlers always use row 0's pair.
	 */
	private byte[][] stepValues;
	/**
	 * Per row, ORed into every item's paint flags; the high byte minus one is also the value index
	 * applyQuantity reads prices with.
	 */
	private short[] drawFlags;
	/**
	 * Per row, scales each item's price in the funds check of applyQuantity.
	 */
	private byte[] multipliers;
	/**
	 * Per-row limit returned by getLimit: -1 lets the room check pass at once, and a positive
	 * value replaces the other row's size as its capacity.
	 */
	private short[] maxCounts;
	/**
	 * First visible cell of each row; -1 until set, and drawRow treats any negative value as 0.
	 */
	private short[] scrollOffsets;
	/**
	 * Per row, passed to adjustValue as its two flags on every count change.
	 */
	private boolean[][] quantityFlags;
	private Widget[][] itemGroups;
	/**
	 * currentGroup and currentIndex stay -1 until drawRow adopts the first item it draws.
	 */
	private byte currentGroup;
	private short currentIndex;
	/**
	 * Column of the selection inside the visible window, written by drawRow and read by moveGroup
	 * so that changing rows keeps the same column.
	 */
	private byte selectedSlot;
	/**
	 * Passed to Widget.isValid; -1 stands for every filter, and toggleFlag edits it.
	 */
	private byte filterMask;
	/**
	 * Widgets whose ids submitPendingOrders sends; null once sent.
	 */
	private Vector pendingOrders;
	private GameEvent submitButton;
	private GameEvent selectAllButton;
	private GameEvent addButton;
	private GameEvent filterAllButton;
	private GameEvent filterButton1;
	private GameEvent filterButton2;
	private GameEvent filterButton4;
	private GameEvent filterButton8;
	private GameEvent filterButton16;
	private GameEvent sortButton;
	private GameEvent infoButton;
	private GameEvent backButton;
	private GameEvent helpButton;
	private GameEvent editButton;
	/**
	 * Row being dragged, or -1; dragOffset holds how many pixels that row is shifted while the
	 * pointer moves.
	 */
	private byte dragIndex;
	private short dragOffset;
	private boolean editMode;
	/**
	 * True once the text view holds the selected item's details; cleared whenever the selection
	 * changes so drawRow refills it.
	 */
	private boolean detailShown;
	/**
	 * When set, isPurchasable also requires the item to be selected.
	 */
	private boolean onlyAvailable;
	/**
	 * Set once a hold on region 1 or 2 has applied its change, so the single step isn't repeated
	 * by later hold calls or by the release.
	 */
	private boolean keyHandled;
	/**
	 * Rebuilt on every paint with one ItemHitArea per non-null item drawn.
	 */
	private Vector hitAreas;
	/**
	 * Bits 0-7 pick optional buttons, 8-15 row 1's checks, 16-23 row 0's checks, 26 premium, 27
	 * demo, 28 and 29 editability of rows 0 and 1, and 30-31 the tier.
	 */
	private int flags;

	public OrderScreen(int flags, short statusY)
	{
		this.dragIndex = -1;
		this.dragOffset = 0;
		this.editMode = false;
		this.detailShown = false;
		this.onlyAvailable = false;
		this.keyHandled = false;
		this.hitAreas = new Vector();

		// textView, inherited from BaseScreen, is built when absent and otherwise only cleared.
		// Its top sits 108 px below the top offset; e.g. a 240x320 viewport, top offset 20 and a
		// 30 px control bar give y 128, width 208 and height 320 - 128 - 30 - 11 = 151.
		if(textView == null) 
		{
			short richTextY = (short) (getTopOffset() + 88 + 20);
			textView = new RichTextView(
					(short) 16, 
					richTextY, 
					(short) (Draw.viewport.getWidth() - 32), 
					(short) (Draw.viewport.getHeight() - richTextY - ControlBar.getHeight() - 11),
					true
					);
		}
		else textView.clear();

		this.flags = flags;
		this.labels = new String[][] { null, null };
		// Default steps: row 0 moves by 1, row 1 by 10, until setStep replaces them.
		this.stepValues = new byte[][] { new byte[] { 1, -1 }, new byte[] { 10, -10 } };
		this.drawFlags = new short[] { 0, 0 };
		this.multipliers = new byte[] { 1, 1 };
		this.maxCounts = new short[] { 0, 0 };
		this.scrollOffsets = new short[] { -1, -1 };
		this.quantityFlags = new boolean[][] { new boolean[] { true, true }, new boolean[] { true, true } };
		this.itemGroups = new Widget[][] { null, null };
		this.currentGroup = -1;
		this.currentIndex = -1;
		// -1 means no filter: every item passes isValid's mask.
		this.filterMask = -1;
		controlBar = new ControlBar();
		// Entry 55 is handled in handleCommand as checkout-or-exit.
		controlBar.addEntry(false, (byte) 55, ControlBar.getLabel((byte) 55));
		// statusY is the text id read from the message for this button's label.
		this.submitButton = new GameEvent((byte) 83, statusY);
		controlBar.add(false, this.submitButton);

		// The low byte of flags selects buttons: 1 select-all, 2 add, 4 filter menu, 8 sort, 32
		// info.
		if(hasFlag((byte) 1))
		{
			this.selectAllButton = new GameEvent((byte) 78);
			this.selectAllButton.setLabel((short) 191);
			this.selectAllButton.setEnabled(true);
			controlBar.add(false, this.selectAllButton);
		}

		if(hasFlag((byte) 2))
		{
			this.addButton = new GameEvent((byte) 77);
			controlBar.add(false, this.addButton);
		}

		if(hasFlag((byte) 4))
		{
			controlBar.add(false, new GameEvent((byte) 49));
			// The filter entries go into the control bar menu; handleCommand maps 'F' to all
			// filters and 'B', 'D', 'C', 'Z', 'E' to bits 1, 2, 4, 8 and 16.
			this.filterAllButton = new GameEvent((byte) 70);
			controlBar.addToMenu(this.filterAllButton);
			this.filterButton1 = new GameEvent((byte) 66);
			controlBar.addToMenu(this.filterButton1);
			this.filterButton2 = new GameEvent((byte) 68);
			controlBar.addToMenu(this.filterButton2);
			this.filterButton4 = new GameEvent((byte) 67);
			controlBar.addToMenu(this.filterButton4);
			this.filterButton8 = new GameEvent((byte) 90);
			controlBar.addToMenu(this.filterButton8);
			this.filterButton16 = new GameEvent((byte) 69);
			controlBar.addToMenu(this.filterButton16);
		}

		if(hasFlag((byte) 8))
		{
			this.sortButton = new GameEvent((byte) 98);
			this.sortButton.setLabel((short) 238);
			controlBar.add(false, this.sortButton);
		}

		if(hasFlag((byte) 32))
		{
			this.infoButton = new GameEvent((byte) 48);
			// The label follows the tier: tier 1 gives text 175, tier 2 gives 176.
			this.infoButton.setLabel((short) (getTier() - 1 + 175));
			controlBar.add(false, this.infoButton);
		}

		this.backButton = new GameEvent((byte) 95);
		controlBar.add(false, this.backButton);
		this.helpButton = new GameEvent((byte) 102);
		controlBar.add(false, this.helpButton);
		// Starts hidden; update() shows it, and toggleEditMode swaps its label between 7 and 106.
		this.editButton = new GameEvent((byte) 81, ControlBar.getLabel((byte) 81));
		this.editButton.setLabel((short) 7);
		this.editButton.setVisible(false);
		controlBar.add(true, this.editButton);

		if(getTier() == 2) Card.load();
		// Cleared here because read() sets it from bit 26 only after construction.
		premiumCurrency = false;
	}

	/**
	 * Sends the id of each pending widget in one message (command table[83]), ignores any write or
	 * send error and clears the list either way, so a second call sends nothing.
	 */
	private void submitPendingOrders()
	{
		if(pendingOrders != null && pendingOrders.size() > 0) 
		{
			try
			{
				Message msg = new Message(Commands.table[83], (short) 200, (short) 0);
				for(short i = 0; i < pendingOrders.size(); i++) msg.write(((Widget) pendingOrders.elementAt(i)).getId());
				Client.sender.send(msg);
			} 
			catch(Exception e) { }
		}

		pendingOrders = null;
	}

	/**
	 * Outside edit mode the button reads text 7, inside it text 106.
	 */
	private void toggleEditMode()
	{
		if(editMode) this.editButton.setLabel((short) 7);
		else this.editButton.setLabel((short) 106);
		editMode = !editMode;
	}

	/**
	 * True as soon as any item in either row has a count above 0; drives the submit button and
	 * whether command 55 asks for confirmation.
	 */
	private boolean hasAnyItemInCart()
	{
		boolean found = true;
		short count;
		Widget item;
		count = getItemCount((byte) 0, true);

		if(count > 0) 
		{
			for(short i = 0; i < count; i++)
			{
				item = getItem((byte) 0, i);
				if(item != null && item.getValueInt() > 0) return found;
			}
		}

		count = getItemCount((byte) 1, true);

		if(count > 0) 
		{
			for(short i = 0; i < count; i++)
			{
				item = getItem((byte) 1, i);
				if(item != null && item.getValueInt() > 0) return found;
			}
		}

		return false;
	}

	/**
	 * Resets both rows to their first cell and reselects the first visible item of the current
	 * row, because a filter or availability change can hide the old selection.
	 */
	private void updateScrollLimits()
	{
		scrollOffsets[0] = 0;
		scrollOffsets[1] = 0;
		currentIndex = nextItemIndex(currentGroup, (short) -1);
	}

	/**
	 * Tests the eight bits 1 through 128; the byte is sign-extended, so 128 tests its top bit. For
	 * example 5 gives 2 and -1 gives 8.
	 */
	public static byte countBits(byte bits)
	{
		byte count = 0;
		for(short shift = 1; shift < 129; shift <<= 1) 
			if((bits & shift) != 0) count++;
		return count;
	}

	/**
	 * Static package-level accessors expose the screen's state to other classes of this package.
	 */
	static Vector getPendingOrders(OrderScreen screen)
	{
		return screen.pendingOrders;
	}

	static Vector setPendingOrders(OrderScreen screen, Vector order)
	{
		screen.pendingOrders = order;
		return order;
	}

	/**
	 * Returns null for an index outside the row's slot count. In demo mode row 0 reads from the
	 * game state, tokens for tier 1 and all cards for tier 2; any other tier falls through to
	 * itemGroups.
	 */
	private Widget getItem(byte group, short index)
	{
		Widget item = null;
		if(index >= 0 && index < getItemCount(group, true))
		{
			if(group == 0 && isDemo())
			{
				switch(getTier())
				{
				case 1:
					return GameState.instance.getTokens()[index];
				case 2:
					return GameState.instance.getCardsByGroup((byte) -1)[index];
				}
			}
			if((itemGroups != null && group >= 0 && group < itemGroups.length) || index < itemGroups[group].length) item = itemGroups[group][index];
		}
		return item;
	}

	static Widget getItemAt(OrderScreen screen, byte group, short index)
	{
		return screen.getItem(group, index);
	}

	/**
	 * With includeEmpty, returns the slot count: 5 or 30 for demo row 0, otherwise the array
	 * length, or 0 for an unset or unknown row. Without it, counts only purchasable items; e.g. 6
	 * slots with 2 null and 1 disabled give 6 and 3.
	 */
	private short getItemCount(byte group, boolean includeEmpty)
	{
		int count = 0;
		short itemNbr;
		if(group == 0 && isDemo())
		{
			switch(getTier())
			{
			case 1:
				itemNbr = 5;
				break;
			case 2:
				itemNbr = 30;
				break;
			default:
				itemNbr = 0;
				break;
			}
		}
		else
		{
			if(itemGroups == null || group < 0 || group >= itemGroups.length || itemGroups[group] == null) return (short) count;
			itemNbr = (short) itemGroups[group].length;
		}
		if(includeEmpty) count = itemNbr;
		else
		{
			int shown = 0;
			for(; count < itemNbr; count++)
			{
				if(isPurchasable(getItem(group, (short) count)))
				{
					shown++;
					shown = (short) shown;
				}
			}
			count = shown;
		}
		return (short) count;
	}

	static short getItemCountFor(OrderScreen screen, byte group)
	{
		return screen.getItemCount(group, false);
	}

	/**
	 * Negative amounts are applied at once with no checks. Positive amounts run, in order, the
	 * checks enabled in the row's flag byte: 1 funds, 2 room, 4 load, 8 ownership. The funds and
	 * load checks can lower the amount, and a failure shows labels[group][shift], where shift
	 * counts enabled checks already passed; e.g. with bits 2 and 4, a room failure uses
	 * labels[g][0] and a load failure labels[g][1].
	 */
	private void applyQuantity(int quantity, boolean showError, byte group, short index)
	{
		int shift = 0;
		Widget target = getItem(group, index);
		if(target == null) 
			return;
		if(quantity < 0)
		{
			target.adjustValue(quantity, quantityFlags[group][0], quantityFlags[group][1]);
			return;
		}
		// The funds check prices every counted item of both rows: count times the row multiplier
		// times the item's value at the row's suffix index.
		if(isFlagSet((byte) 1, group))
		{
			target = getItem(group, index);
			short count;
			Widget item;
			byte suffixIdx;
			int itemsValue;
			long itemsPrice;
			long price;
			if(target == null) quantity = 0;
			else
			{
				count = getItemCount((byte) 0, true);
				// Suffix index from the high byte of the row's draw flags: 0x0201 gives index 1.
				suffixIdx = (byte) ((drawFlags[0] >> 8) - 1);
				item = null;
				itemsPrice = 0L;
				for(int i = 0; i < count; i++)
				{
					item = getItem((byte) 0, (short) i);
					if(item != null && item.getValueInt() > 0)
					{
						itemsValue = multipliers[0] * item.getValue(suffixIdx);
						itemsPrice += item.getValueInt() * itemsValue;
					}
				}
				count = getItemCount((byte) 1, true);
				suffixIdx = (byte) ((drawFlags[1] >> 8) - 1);
				item = null;
				for(int j = 0; j < count; j++)
				{
					item = getItem((byte) 1, (short) j);
					if(item != null && item.getValueInt() > 0)
					{
						itemsValue = multipliers[1] * item.getValue(suffixIdx);
						itemsPrice += item.getValueInt() * itemsValue;
					}
				}
				// The balance is read in the premium or the normal currency according to
				// premiumCurrency.
				price = GameState.instance.getGold(premiumCurrency) - itemsPrice;
				// Caps quantity at what the remaining balance affords: balance 500, cart 200, unit
				// price 30 gives min(quantity, 300 / 30 = 10). The divisor is the target price
				// read with its group's suffix index, so a zero price would throw.
				quantity = (int) Math.min((long) quantity, price / (long) target.getValue((byte) ((drawFlags[group] >> 8) - 1)));
			}
			if(quantity <= 0)
			{
				if(showError)
				{
					// In a premium trade a shortfall opens the shop instead of showing the
					// message.
					if(premiumCurrency) Main2.openShop();
					else if(!Draw.viewport.isDialogShown()) Draw.showMessage(garmelix.text.Strings.get(105), labels[group][0]);
				}
				return;
			}
			shift++;
		}
		// Room check: it passes at once when the target already has a count, since it then already
		// takes a slot, or when the other row's limit is -1.
		if(isFlagSet((byte) 2, group))
		{
			target = getItem(group, index);
			boolean hasRoom = false;
			capacityCheck:
			{
				if(target != null)
				{
					if(target.getValueInt() > 0) hasRoom = true;
					else
					{
						// The other row is the one checked for room: row 1 for row 0 and row 0 for
						// row 1.
						byte type = (byte) (group == 0 ? 1 : 0);
						if(getLimit(type) == -1) hasRoom = true;
						else
						{
							short usedSlots;
							short totalCapacity = getItemCount(type, true);
							if(totalCapacity < 0) usedSlots = -1;
							else
							{
								// usedSlots starts as the number of non-null entries of the other
								// row.
								usedSlots = 0;
								for(int k = 0; k < totalCapacity; k++)
								{
									if(getItem(type, (short) k) != null)
									{
										usedSlots++;
									}
								}
							}
							short processed;
							// Any non-full entry of the other row that can contain the target
							// means room at once. Full entries are taken off usedSlots as the scan
							// goes.
							if(totalCapacity > 0)
							{
								processed = 0;
								for(; processed < totalCapacity; processed++)
								{
									Widget otherItem = getItem(type, processed);
									if(otherItem != null && target.canContain(otherItem) && otherItem.getValueInt() != otherItem.getMaxValue())
									{
										hasRoom = true;
										break capacityCheck;
									}
									if(otherItem != null && otherItem.getValueInt() == otherItem.getMaxValue()) usedSlots--;
								}
							}
							else usedSlots = 0;
							// A positive limit replaces the other row's size as its capacity.
							if(getLimit(type) > 0) totalCapacity = getLimit(type);
							short ownCapacity = getItemCount(group, true);
							// Each own-row item with a nonzero count adds one slot unless a
							// non-full entry among the first usedSlots of the other row can
							// contain it.
							for(int k = 0; k < ownCapacity; k++)
							{
								Widget cartItem = getItem(group, (short) k);
								if(cartItem != null && cartItem.getValueInt() != 0)
								{
									boolean slotFound = false;
									for(int l = 0; l < usedSlots; l++)
									{
										Widget otherItem = getItem(type, (short) l);
										if(otherItem != null && otherItem.getValueInt() != otherItem.getMaxValue() && otherItem.canContain(cartItem))
										{
											slotFound = true;
											break;
										}
									}
									if(!slotFound)
									{
										usedSlots++;
									}
								}
							}
							// usedSlots counts slots that would be used; the item fits only while
							// that stays below the other group's limit or size.
							if(usedSlots < totalCapacity) hasRoom = true;
						}
					}
				}
			}
			if(!hasRoom)
			{
				if(showError)
				{
					if(!Draw.viewport.isDialogShown()) Draw.showMessage(garmelix.text.Strings.get(105), labels[group][shift]);
				}
				return;
			}
			shift++;
			shift = (byte) shift;
		}
		if(isFlagSet((byte) 4, group))
		{
			target = getItem(group, index);
			if(target == null) quantity = 0;
			else
			{
				int usedSpace = 0;
				// Sums size times free room over the five token slots of the game state.
				for(byte m = 0; m < 5; )
				{
					Widget token = GameState.instance.getTokens()[m];
					if(token != null)
					{
						int emptySlots = token.getMaxValue() - token.getValueInt();
						usedSpace += token.getSize() * emptySlots;
					}
					m++;
				}
				short categoryItemCount = getItemCount((byte) 1, true);
				for(byte n = 0; n < categoryItemCount; )
				{
					Widget item = getItem((byte) 1, n);
					if(item != null)
					{
						int itemCount = item.getValueInt();
						usedSpace += item.getSize() * itemCount;
					}
					n++;
				}
				// Load check: stat 14 times 100 is the total space; space already used by slot
				// items and group 1 counts is subtracted, then divided by the target's per-unit
				// size (getSize), which must be non-zero.
				quantity = Math.min(quantity, (GameState.instance.getStatBonus(GameState.instance.statsA, (byte) 14) * 100 - usedSpace) / target.getSize());
			}
			if(quantity <= 0)
			{
				if(showError)
				{
					if(!Draw.viewport.isDialogShown()) 
					{
						Draw.showMessage(garmelix.text.Strings.get(105), labels[group][shift]);
					}
				}
				return;
			}
			shift = (byte) (shift + 1);
		}
		// When bit 8 is set and the item isn't selected, only the message is shown. Otherwise any
		// positive amount left after the checks is applied with the row's quantity flags.
		if(isFlagSet((byte) 8, group) && !isItemOwned(group, index)) 
		{
			if(showError) 
			{
				if(!Draw.viewport.isDialogShown()) 
				{
					Draw.showMessage(garmelix.text.Strings.get(105), labels[group][shift]);
				}
			}
		}
		else 
		{
			if(quantity > 0)
			{
				target.adjustValue(quantity, quantityFlags[group][0], quantityFlags[group][1]);
			}
		}
	}

	/**
	 * Same as applyQuantity, on the current row.
	 */
	private void applyQuantityAtIndex(int quantity, boolean showError, short index)
	{
		applyQuantity(quantity, showError, currentGroup, index);
	}

	/**
	 * Draws one row of 41 px cells centred on screen; e.g. width 240 and 5 cells give xOff (240 -
	 * 205) / 2 = 17 and a 206 px clip. Purchasable items are walked from the first, each at xOff -
	 * scroll * 41 (+ dragOffset while dragged), so items left of the window fall outside the clip.
	 */
	private void drawRow(Graphics gfx, short y, byte group)
	{
		byte cellsVisible = getVisibleCells(false);
		short xOff = (short) ((Draw.viewport.getWidth() - 41 * cellsVisible) / 2);
		if(scrollOffsets[group] < 0) scrollOffsets[group] = 0;
		short itemCount = getItemCount(group, false);
		// The left arrow shows when a purchasable item lies before the scroll offset.
		if(prevItemIndex(group, scrollOffsets[group]) >= 0)
		{
			Image leftArrow = EffectManager.getImageById(BaseScreen.leftArrowImage);
			int leftArrowWidth = Draw.imageWidth(leftArrow);
			Draw.drawRegion(
					gfx, 
					leftArrow, 
					0, 
					0, 
					leftArrowWidth, 
					Draw.imageHeight(leftArrow), 
					xOff - leftArrowWidth, 
					y + 17, 
					Graphics.HCENTER | Graphics.VCENTER
					);
		}
		short currentItem, nextItem = nextItemIndex(group, (short) -1);
		// widget whose details go to the text view below the rows
		Widget currentWidget = null;
		short itemCounter = 0;
		short rowWidth = (short) (41 * getVisibleCells(false) + 1);
		Draw.setClip(gfx, xOff, y, rowWidth, 45);
		for(currentItem = nextItem; itemCounter < itemCount && currentItem >= 0; )
		{
			Widget item = getItem(group, currentItem);
			if(item == null)
			{
				// A null slot draws an empty frame: frame 8 in row 0, frame 7 in row 1.
				byte cellIdx = (byte) (8 - group);
				if(dragIndex == group) Draw.drawFrame(gfx, BaseScreen.slotSprites, cellIdx, (short) (xOff - scrollOffsets[group] * 41 + dragOffset), y);
				else Draw.drawFrame(gfx, BaseScreen.slotSprites, cellIdx, (short) (xOff - scrollOffsets[group] * 41), y);
				item = currentWidget;
			}
			else
			{
				// The first item drawn becomes the selection when none is set.
				if(currentGroup < 0) currentGroup = group;
				if(currentIndex < 0) currentIndex = currentItem;
				hitAreas.addElement(new ItemHitArea(xOff - scrollOffsets[group] * 41, y, group, currentItem));
				// The selected item is painted with 0x101, or 0x501 in edit mode; others get
				// 0x100. Both are ORed with the row's draw flags.
				if(currentGroup == group && currentIndex == currentItem)
				{
					// Column of the selection relative to the window, e.g. the fourth item with
					// scroll 2 gives 1.
					selectedSlot = (byte) (itemCounter - scrollOffsets[group]);
					short drawFlag = 257;
					if(editMode) drawFlag = 1281;
					if(dragIndex == group) item.paint(gfx, (short) (xOff - scrollOffsets[group] * 41 + dragOffset), y, (short) (drawFlag | drawFlags[group]));
					else item.paint(gfx, (short) (xOff - scrollOffsets[group] * 41), y, (short) (drawFlag | drawFlags[group]));
					// currentWidget is carried forward through the loop, so it ends as the
					// selected item only while detailShown is false; otherwise it stays null and
					// the text view isn't rebuilt.
					if(detailShown) item = currentWidget;
				}
				else
				{
					if(dragIndex == group) item.paint(gfx, (short) (xOff - scrollOffsets[group] * 41 + dragOffset), y, 
							(short) (drawFlags[group] | 0x100));
					else item.paint(gfx, (short) (xOff - scrollOffsets[group] * 41), y,
							(short) (drawFlags[group] | 0x100));
					item = currentWidget;
				}
			}
			// xOff moves on only when another item follows, so the padding below starts from the
			// last item's cell.
			if(currentItem >= 0)
			{
				short nextNextItem = nextItemIndex(group, currentItem);
				if(nextNextItem >= 0)
				{
					xOff += 41;
					nextItem = currentItem;
					currentItem = nextNextItem;
				}
				else
				{
					nextItem = currentItem;
					currentItem = nextNextItem;
				}
			}
			itemCounter++;
			currentWidget = item;
		}
		// Fewer items than cells are padded with empty frames. An empty row draws them from xOff
		// without the scroll shift.
		if(itemCount < cellsVisible)
		{
			if(itemCount > 0)
			{
				xOff += 41;
				for(int j = itemCount + 1; j <= cellsVisible; j++)
				{
					byte slotIdx = (byte) (8 - group);
					if(dragIndex == group) Draw.drawFrame(gfx, BaseScreen.slotSprites, slotIdx, (short) (xOff - scrollOffsets[group] * 41 + dragOffset), y);
					else Draw.drawFrame(gfx, BaseScreen.slotSprites, slotIdx, (short) (xOff - scrollOffsets[group] * 41), y);
					xOff += 41;
				}
			}
			else for(int nextIdx = itemCount + 1; nextIdx <= cellsVisible; nextIdx++)
			{
				int idx = (byte) (8 - group);
				if(dragIndex == group) Draw.drawFrame(gfx, BaseScreen.slotSprites, (byte) idx, (short) (dragOffset + xOff), y);
				else Draw.drawFrame(gfx, BaseScreen.slotSprites, (byte) idx, xOff, y);
				xOff += 41;
			}
		}
		Draw.setClip(gfx, 0, 0, Draw.viewport.getWidth(), Draw.viewport.getHeight());
		// The text view is refilled once per selection change, then detailShown blocks further
		// refills.
		if(currentWidget != null)
		{
			textView.clear();
			currentWidget.paintText(textView, null, drawFlags[group]);
			detailShown = true;
		}
		// The text body is painted only during row 0's pass, once per frame, so details filled
		// during row 1's pass appear on the next frame.
		if(textView != null && group == 0)
		{
			textView.paintBody(gfx, (byte) 0);
		}
		// The right arrow shows when a purchasable item follows the index scroll + cells - 1.
		if(nextItemIndex(group, (short) (scrollOffsets[group] + cellsVisible - 1)) > 0)
		{
			Image rightArrow = EffectManager.getImageById(BaseScreen.rightArrowImage);
			int rightArrowWidth = Draw.imageWidth(rightArrow);
			Draw.drawRegion(
					gfx, 
					rightArrow, 
					0, 
					0, 
					rightArrowWidth, 
					Draw.imageHeight(rightArrow), 
					(Draw.viewport.getWidth() + 41 * cellsVisible) / 2 + rightArrowWidth, 
					y + 17, 
					Graphics.HCENTER | Graphics.VCENTER
					);
		}
	}

	/**
	 * Row 0 reads the status byte (bits 16-23) and other rows the category byte (bits 8-15); every
	 * bit of flag must be set.
	 */
	private boolean isFlagSet(byte flag, byte group)
	{
		return ((group == 0 ? getStatusFlags() : getCategoryFlags()) & flag) == flag;
	}

	/**
	 * Writes an id and count pair for each item with a positive count. Returns true if any pair
	 * was written; a failed write is logged and skipped.
	 */
	private boolean addItemsToRequest(Message msg, byte group)
	{
		boolean result = false;
		if(msg != null)
		{
			Widget item;
			short itemCount = getItemCount(group, true);
			if(itemCount >= 0)
			{
				for(short count = 0; count < itemCount; count++)
				{
					item = getItem(group, count);
					if(item != null && item.getValueInt() > 0)
					{
						try
						{
							msg.write(item.getId());
							msg.write(item.getValueInt());
							result = true;
						}
						catch(Exception e)
						{
							Client.log((new StringBuffer("addToOrderRequest")).append(e.toString()).toString());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * An item shows and can be chosen only when it exists, passes the filter mask, is enabled,
	 * and, under onlyAvailable, is selected.
	 */
	private boolean isPurchasable(Widget item)
	{
		return item != null && item.isValid(filterMask) && item.isEnabled() && (!onlyAvailable || item.isSelected());
	}

	static byte getCurrentGroup(OrderScreen screen)
	{
		return screen.currentGroup;
	}

	/**
	 * Returns the next purchasable index after index, or -1 when none; -1 as input gives the
	 * first. For [A, null, B], starting at 0 gives 2.
	 */
	private short nextItemIndex(byte group, short index)
	{
		short result = -1;
		short itemCount = getItemCount(group, true);
		if(itemCount < 0 || index + 1 < itemCount)
		{
			do index++;
			while(index < itemCount && !isPurchasable(getItem(group, index)));
			if(index < itemCount) result = index;
			return result;
		}
		return result;
	}

	private boolean hasFlag(byte flag)
	{
		return (flags & flag) > 0;
	}

	/**
	 * Demo row 0 uses 5 or 30, its slot count; otherwise maxCounts, or 0 for an unknown row.
	 */
	private short getLimit(byte group)
	{
		if(group == 0 && isDemo())
		{
			switch(getTier())
			{
			case 1:
				return 5;
			case 2:
				return 30;
			}
		}
		return maxCounts != null && group >= 0 && group < maxCounts.length ? maxCounts[group] : (short) 0;
	}

	/**
	 * Returns the previous purchasable index, or -1 when none is left.
	 */
	private short prevItemIndex(byte group, short index)
	{
		do
		{
			index--;
		} 
		while(index >= 0 && !isPurchasable(getItem(group, index)));
		return index;
	}

	static short getCurrentIndex(OrderScreen screen)
	{
		return screen.currentIndex;
	}

	static void moveSelectionPrevious(OrderScreen screen)
	{
		screen.moveGroup(true);
	}

	/**
	 * Row 0 is editable with bit 28 and row 1 with bit 29; any other value, including -1, is not.
	 */
	private boolean hasCategoryFlag(byte index)
	{
		boolean editable = true;
		if(index == 0)
		{
			if((flags & 0x10000000) <= 0) editable = false;
		}
		else if(index == 1)
		{
			if((flags & 0x20000000) <= 0) editable = false;
		}
		else editable = false;
		return editable;
	}

	/**
	 * An item counts as owned when it is selected; a missing item is not.
	 */
	private boolean isItemOwned(byte type, short index)
	{
		Widget item = getItem(type, index);
		return item == null ? false : item.isSelected();
	}

	/**
	 * From "all" (-1), or when passed -1, the mask becomes exactly flag, so picking one filter
	 * shows only that kind. Otherwise the bit flips: mask 1, toggle 4 gives 5, then toggle 1 gives
	 * 4.
	 */
	private void toggleFlag(byte flag)
	{
		if(flag == -1 || filterMask == -1) filterMask = flag;
		else if((filterMask & flag) > 0) filterMask &= ~flag;
		else filterMask |= flag;
		updateScrollLimits();
	}

	/**
	 * Moves only when the target row has purchasable items; rows -1 and 2 count 0, so the
	 * selection stays put at either end. The new item is the one at column selectedSlot counted
	 * from the row's scroll offset, or the last one reached.
	 */
	private void moveGroup(boolean previous)
	{
		byte group;
		if(previous) group = (byte) (currentGroup - 1);
		else group = (byte) (currentGroup + 1);
		short selectedIndex;
		byte nbSlot;
		if(getItemCount(group, false) > 0)
		{
			currentGroup = group;
			selectedIndex = scrollOffsets[currentGroup];
			short totalSlot = getItemCount(currentGroup, true);
			short nextIndex = scrollOffsets[currentGroup];
			for(nbSlot = 0; nextIndex < totalSlot && nextIndex >= 0; nextIndex = nextItemIndex(currentGroup, nextIndex))
			{
				if(isPurchasable(getItem(currentGroup, nextIndex)))
				{
					if(nbSlot == selectedSlot)
					{
						selectedIndex = nextIndex;
						break;
					}
					nbSlot++;
					selectedIndex = nextIndex;
				}
			}
			currentIndex = selectedIndex;
		}
	}

	static short[] getScrollOffsets(OrderScreen screen)
	{
		return screen.scrollOffsets;
	}

	/**
	 * Zeroes every positive count of the row.
	 */
	private void resetCounts(byte type)
	{
		short totalItems = getItemCount(type, true);
		if(totalItems >= 0)
		{
			for(short i = 0; i < totalItems; i++)
			{
				Widget item = getItem(type, i);
				if(item != null && item.getValueInt() > 0) item.setValueInt(0);
			}
		}
	}

	@Override
	public final void update()
	{
		editButton.setVisible(false);
		if(infoButton != null) infoButton.setVisible(currentGroup == 1);
		boolean editable = hasCategoryFlag(currentGroup);
		Widget current = getItem(currentGroup, currentIndex);
		boolean canAdd;
		if(addButton != null)
		{
			canAdd = editable && isPurchasable(current);
			// Add needs an editable row and a purchasable item, and also ownership when bit 8 is
			// set.
			addButton.setEnabled(isFlagSet((byte) 8, currentGroup) ? canAdd & isItemOwned(currentGroup, currentIndex) : canAdd);
		}
		if(selectAllButton != null) selectAllButton.setEnabled(getItemCount((byte) 1, true) > 0);
		submitButton.setEnabled(hasAnyItemInCart());
		// Edit shows for an editable row when the item is owned or the ownership check is off; add
		// then depends only on row editability.
		if(editable && current != null && (current.isSelected() || !isFlagSet((byte) 8, currentGroup)))
		{
			editButton.setVisible(true);
			if(addButton != null) addButton.setEnabled(hasCategoryFlag(currentGroup));
		}
	}

	/**
	 * The row setters take 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public final void setItems(byte group, Widget[] items)
	{
		itemGroups[group] = items;
	}

	public final void setMultiplier(int group, byte multiplier)
	{
		multipliers[group] = multiplier;
	}

	public final void setStep(int group, byte stepUp, byte stepDown)
	{
		stepValues[group][0] = stepUp;
		stepValues[group][1] = stepDown;
	}

	public final void setDrawFlags(int group, short drawFlags)
	{
		this.drawFlags[group] = drawFlags;
	}

	public final void setQuantityFlags(int group, boolean addFlag, boolean subFlag)
	{
		quantityFlags[group][0] = addFlag;
		quantityFlags[group][1] = subFlag;
	}

	@Override
	public final synchronized void paint(Graphics g)
	{
		// Hit areas are cleared before the rows re-add them. Row 0 is drawn 3 px below the top
		// offset and row 1 46 px lower. The edit panel goes at mid-height but not above the text
		// view's top.
		super.paint(g);
		update();
		short y = (short) (getTopOffset() + 5);
		hitAreas.removeAllElements();
		drawRow(g, (short) (y - 2), (byte) 0);
		drawRow(g, (short) (y + 44), (byte) 1);
		if(editMode && hasCategoryFlag(currentGroup))
		{
			int yPos = Draw.viewport.getHeight() / 2;
			if(yPos < getTopOffset() + 88 + 20) yPos = getTopOffset() + 88 + 20;
			drawInfo(g, yPos);
		}
		controlBar.paint(g);
	}

	/**
	 * true moves to the next item and false to the previous, then centres it: limit 5, index 7, no
	 * nulls before it and 20 items give offset 7 - 2 = 5. The offset is clamped to [0, total -
	 * limit]; with fewer items than cells it ends negative, and drawRow resets it to 0.
	 */
	protected final void scrollSelection(boolean scrollLeft)
	{
		short next;
		if(scrollLeft) next = nextItemIndex(currentGroup, currentIndex);
		else next = prevItemIndex(currentGroup, currentIndex);
		if(next >= 0)
		{
			currentIndex = next;
			short total = getItemCount(currentGroup, false);
			byte limit = getVisibleCells(false);
			int nextIndex = nextItemIndex(currentGroup, (short) -1);
			int itemNull = 0;
			for(; nextIndex < currentIndex; nextIndex++)
			{
				if(getItem(currentGroup, (short) nextIndex) == null) itemNull++;
			}
			short center = (short) (currentIndex - limit / 2 - itemNull);
			if(center > 0)
			{
				if(center + limit < total) scrollOffsets[currentGroup] = center;
				else scrollOffsets[currentGroup] = (short) (total - limit);
			}
			else scrollOffsets[currentGroup] = 0;
			if(scrollOffsets[currentGroup] < 0) scrollOffsets[currentGroup] = 0;
			if(scrollOffsets[currentGroup] + limit > total) scrollOffsets[currentGroup] = (short) (total - limit);
		}
	}

	public final void setLabels(String[] label, int group)
	{
		labels[group] = label;
	}

	@Override
	protected final boolean onPointerPressed(int x, int y)
	{
		boolean handled = false;
		// Records the press point and starts a new tap; keyHandled is cleared so a hold can apply
		// its single step again.
		textView.updateHover(x, y);
		Fonts.pressX = x;
		Fonts.pressY = y;
		Fonts.lastX = x;
		Fonts.lastY = y;
		Fonts.isTap = true;
		keyHandled = false;
		byte region = getRegion(x, y);
		// Regions 1 and 2 are claimed here; the hold and release handlers treat 1 as add and 2 as
		// subtract.
		if(region == 1 || region == 2) handled = true;
		else
		{
			ItemHitArea area = null;
			for(int i = 0; i < hitAreas.size() && area == null; i++) 
			{
				ItemHitArea hitArea = (ItemHitArea) hitAreas.elementAt(i);
				if(hitArea.contains(x, y)) area = hitArea;
			}
			// A press on an item starts dragging its row and makes that row current.
			if(area != null)
			{
				dragIndex = area.group;
				currentGroup = area.group;
			}
		}
		return handled;
	}

	@Override
	protected final boolean onPointerHeld(int x, int y, int duration)
	{
		boolean handled = false;
		ItemHitArea area = null;
		for(int i = 0; i < hitAreas.size() && area == null; i++)
		{
			if(((ItemHitArea) hitAreas.elementAt(i)).contains(x, y)) area = (ItemHitArea) hitAreas.elementAt(i);
		}
		// While still a tap on an editable row, holds of up to 300 ms apply one step once; longer
		// holds apply the step times the hold multiplier on each call.
		if(Fonts.isTap)
		{
			byte region = getRegion(x, y);
			if(hasCategoryFlag(currentGroup))
			{
				if(region == 1)
				{
					if(duration <= 300)
					{
						if(!keyHandled) applyQuantityAtIndex(1, true, currentIndex);
					}
					else applyQuantityAtIndex(stepValues[0][0] * BaseScreen.getHoldMultiplier(duration), true, currentIndex);
					keyHandled = true;
				}
				else if(region == 2)
				{
					if(duration <= 300)
					{
						if(!keyHandled) applyQuantityAtIndex(-1, true, currentIndex);
					}
					else applyQuantityAtIndex(stepValues[0][1] * BaseScreen.getHoldMultiplier(duration), true, currentIndex);
					keyHandled = true;
				}
			}
			handled = true;
		}
		else if(area != null && currentGroup == area.group && currentIndex == area.index)
		{
			if(!editMode && Fonts.isTap) toggleEditMode();
		}
		return handled;
	}

	@Override
	public final boolean handleCommand(GameEvent event)
	{
		boolean handled = true;
		switch(event.code)
		{
		// Filter commands: 'F' selects every filter, and the others toggle bits 1, 2, 4, 8 and 16.
		case 70: // 'F'
			toggleFlag((byte) -1);
			break;
		case 66: // 'B'
			toggleFlag((byte) 1);
			break;
		case 68: // 'D'
			toggleFlag((byte) 2);
			break;
		case 67: // 'C'
			toggleFlag((byte) 4);
			break;
		case 90: // 'Z'
			toggleFlag((byte) 8);
			break;
		case 69: // 'E'
			toggleFlag((byte) 16);
			break;
		case 98: // 'b'
			// Sort flips onlyAvailable and its label between 238 and 239, then reselects, because
			// the visible set changes.
			if(onlyAvailable) sortButton.setLabel((short) 238);
			else sortButton.setLabel((short) 239);
			onlyAvailable = !onlyAvailable;
			updateScrollLimits();
			break;
		case 77: // 'M'
			Widget item = getItem(currentGroup, currentIndex);
			// Asks for the largest amount; the checks trim it, and with showError false nothing is
			// shown on failure.
			if(item != null) applyQuantityAtIndex(0x7fffffff, false, currentIndex);
			break;
		case 78: // 'N'
		{
			short itemCount = getItemCount((byte) 1, true);
			if(itemCount > 0)
			{
				// Walks the purchasable row 1 items, adding the most each allows, and stops at the
				// first null slot.
				for(short i = 0; i < itemCount && i >= 0 && getItem((byte) 1, i) != null; i = nextItemIndex((byte) 1, i))
				{
					applyQuantity(0x7fffffff, false, (byte) 1, i);
				}
			}
			break;
		}
		case 81: // 'Q'
			toggleEditMode();
			break;
		case 83: // 'S'
			// Trade message: command table[25], a tier tag (table[17] or table[16]), then id and
			// count pairs of row 0 and row 1. Pending orders go first as their own message; the
			// trade is sent only if a pair was written, then the screen resets and exits.
			Message msg = new Message(Commands.table[25], (short) 200, (short) 0);
			switch(getTier())
			{
			case 1:
				msg.write(Commands.table[17]);
				break;
			case 2:
				msg.write(Commands.table[16]);
				break;
			}
			boolean category0 = addItemsToRequest(msg, (byte) 0);
			boolean category1 = addItemsToRequest(msg, (byte) 1);
			submitPendingOrders();
			if(category0 || category1) Client.sender.send(msg);
			resetAndExit();
			break;
		case 48:
			// The info confirm uses text 246 + tier - 1, e.g. 246 for tier 1.
			QuantityListener quantityListener = new QuantityListener(this);
			Draw.showConfirm(
					garmelix.text.Strings.get(135), 
					garmelix.text.Strings.get((short) ((getTier() + 246) - 1)), 
					"", 
					quantityListener
					);
			break;
		case 55: // '7'
			// With items chosen the player confirms first; an empty cart exits at once.
			if(hasAnyItemInCart())
			{
				CheckoutListener checkoutListener = new CheckoutListener(this);
				Draw.showConfirm(
						garmelix.text.Strings.get(135), 
						garmelix.text.Strings.get(192), 
						"", 
						checkoutListener
						);
				break;
			}
			resetAndExit();
			break;
		default:
			handled = super.handleCommand(event);
			break;
		}
		return handled;
	}

	public final void showHelp()
	{
		controlBar.addEntry(false, (byte) 101, (short) 179);
	}

	public final void setMaxCount(int index, short maxCount)
	{
		maxCounts[index] = maxCount;
	}

	@Override
	protected final boolean onPointerDragged(int x, int y)
	{
		// The tap ends once the last recorded point is more than 10 px from the press. Horizontal
		// movement builds dragOffset, and vertical movement scrolls the text view only while it is
		// hovered; lastY advances only then.
		if(Math.abs(Fonts.lastX - Fonts.pressX) > 10 || Math.abs(Fonts.lastY - Fonts.pressY) > 10) Fonts.isTap = false;
		int offsetX = x - Fonts.lastX;
		int offsetY = y - Fonts.lastY;
		dragOffset = (short) (offsetX + dragOffset);

		if(textView.isHovered())
		{
			textView.setScrollY(textView.getScrollY() - offsetY);
			Fonts.lastY = y;
		}
		Fonts.lastX = x;

		if(dragIndex < 0)
		{
			int midY = Fonts.pressY;
			int absDiff = Math.abs((Fonts.pressX - x) / 20);
		}

		return true;
	}

	@Override
	protected final boolean onPointerReleased(int x, int y, int duration)
	{
		try{
			textView.clampScroll();
			if(dragIndex >= 0)
			{
				// Rounds the drag to whole 41 px cells by adding 20 away from zero: 30 becomes 50,
				// one cell, so the offset drops by 1; -15 becomes -35, no cell.
				if(dragOffset > 0) dragOffset += 20;
				else dragOffset -= 20;
				scrollOffsets[dragIndex] -= dragOffset / 41;
			}
			dragOffset = 0;
			dragIndex = -1;
			ItemHitArea area = null;
			for(int i = 0; i < hitAreas.size() && area == null; i++)
			{
				if(((ItemHitArea) hitAreas.elementAt(i)).contains(x, y)) area = (ItemHitArea) hitAreas.elementAt(i);
			}
			// An edit-mode tap on a region applies step times hold multiplier, unless the hold
			// handler already applied a single step and the release came before 300 ms.
			if(Fonts.isTap && editMode)
			{
				byte region = getRegion(x, y);
				if(hasCategoryFlag(currentGroup))
				{
					if(region == 1)
					{
						if(!keyHandled || duration >= 300) applyQuantityAtIndex(stepValues[0][0] * BaseScreen.getHoldMultiplier(duration), true, currentIndex);
					}
					else if(region == 2)
					{
						if(!keyHandled || duration >= 300) applyQuantityAtIndex(stepValues[0][1] * BaseScreen.getHoldMultiplier(duration), true, currentIndex);
					}
				}
			}
			short total = getItemCount(currentGroup, false);
			byte limit = getVisibleCells(false);
			// A release away from any item only clamps the current row's offset.
			if(area == null && dragOffset == 0)
			{
				if(scrollOffsets[currentGroup] < 0) scrollOffsets[currentGroup] = 0;
				if(scrollOffsets[currentGroup] + limit > total) scrollOffsets[currentGroup] = (short) (total - limit);
				Fonts.isTap = true;
				return false;
			}
			if(Fonts.isTap)
			{
				// A tap on the selected item toggles edit mode; a tap on another leaves edit mode
				// and selects it. Either way the details are refilled.
				if(currentGroup == area.group && currentIndex == area.index) 
				{
					toggleEditMode();
				}
				else
				{
					if(editMode) toggleEditMode();
					currentGroup = area.group;
					currentIndex = area.index;
				}
				detailShown = false;
			}
			if(scrollOffsets[currentGroup] < 0) scrollOffsets[currentGroup] = 0;
			if(scrollOffsets[currentGroup] + limit > total) scrollOffsets[currentGroup] = (short) (total - limit);
			Fonts.isTap = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected final synchronized void onKeyMove(int key)
	{
		// MIDP game actions: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT.
		int id = Draw.viewport.getGameAction(key);
		if(editMode)
		{
			// In edit mode the keys change the count with the stored steps.
			switch(id)
			{
			case 1: // '\001'
				applyQuantityAtIndex(stepValues[0][0], true, currentIndex);
				break;
			case 5: // '\005'
				applyQuantityAtIndex(stepValues[1][0], true, currentIndex);
				break;
			case 6: // '\006'
				applyQuantityAtIndex(stepValues[0][1], true, currentIndex);
				break;
			case 2: // '\002'
				applyQuantityAtIndex(stepValues[1][1], true, currentIndex);
				break;
			}
		}
		else
		{
			// Outside edit mode UP and DOWN change rows and RIGHT and LEFT move along the row; the
			// details are then refilled.
			switch(id)
			{
			case 1: // '\001'
				moveGroup(true);
				break;
			case 5: // '\005'
				scrollSelection(true);
				break;
			case 6: // '\006'
				moveGroup(false);
				break;
			case 2: // '\002'
				scrollSelection(false);
				break;
			}
			detailShown = false;
		}
	}

	@Override
	public final void onActivated()
	{
		super.onActivated();
		update();
	}

	@Override
	protected final int getRowHeight()
	{
		return 15;
	}

	public final byte getStatusFlags()
	{
		// Bits 16-23: the checks row 0 runs in applyQuantity.
		return (byte) ((flags >> 16) & 0xff);
	}

	public final byte getCategoryFlags()
	{
		// Bits 8-15: the checks row 1 runs.
		return (byte) ((flags >> 8) & 0xff);
	}

	public final byte getTier()
	{
		// Bits 30-31, so 0 to 3.
		return (byte) ((flags >> 30) & 0x3);
	}

	public final boolean isPremium()
	{
		return (flags & 0x4000000) > 0;
	}

	public final boolean isDemo()
	{
		return (flags & 0x8000000) > 0;
	}

	protected final void resetAndExit()
	{
		// Pending orders go first, both rows are zeroed, then message table[15] is sent and the
		// viewport goes back.
		submitPendingOrders();
		resetCounts((byte) 0);
		resetCounts((byte) 1);
		Message msg = new Message(Commands.table[15]);
		Client.sender.send(msg);
		Draw.viewport.back();
	}

	/**
	 * The item selected: the edit panel (drawInfo) shows its value.
	 */
	public Widget getSelected()
	{
		return getItem(currentGroup, currentIndex);
	}

	/**
	 * A trade as the server opens it (Client.TRADE): the flags (int) and the text id of the
	 * checkout button (short); then for row 0 and row 1: its items (Card.readAll), its check
	 * messages (a count, then texts), its limit (short), its steps up and down and its price
	 * multiplier (bytes), its paint flags (short), and whether a quantity added is capped at the
	 * max and kept from going below 0 (bytes, 0 or 1); last, 1 to offer help (byte). A premium
	 * trade (bit 26) is paid in the premium currency.
	 */
	public static OrderScreen read(Message m) throws IOException
	{
		// Java evaluates arguments left to right, so the int flags are read before the short label
		// id; the same holds for the step and quantity-flag pairs below.
		OrderScreen screen = new OrderScreen(m.readInt(), m.readShort());
		for(byte group = 0; group < 2; group++)
		{
			screen.setItems(group, Card.readAll(m));
			String[] texts = new String[m.readByte()];
			for(int i = 0; i < texts.length; i++) texts[i] = m.readString();
			screen.setLabels(texts, group);
			screen.setMaxCount(group, m.readShort());
			screen.setStep(group, m.readByte(), m.readByte());
			screen.setMultiplier(group, m.readByte());
			screen.setDrawFlags(group, m.readShort());
			screen.setQuantityFlags(group, m.readByte() != 0, m.readByte() != 0);
		}
		if(m.readByte() != 0) screen.showHelp();
		// Set after construction because the constructor clears premiumCurrency.
		screen.premiumCurrency = screen.isPremium();
		return screen;
	}
}
