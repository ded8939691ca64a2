/*
 * Turns a markup string into positioned text and image items and shows them in a clipped,
 * scrollable window, with one item at a time focused by a highlight border. addText hands the
 * string to layoutText, which splits it at markup codes and wraps it to the view width; it then
 * either appends the items below the existing content through addItem or inserts them at the
 * front, moving later items down. Item coordinates are stored absolute, with the view origin
 * already added, so scrolling only subtracts scrollX and scrollY when testing and drawing.
 * focusNext, focusPrevious and selectAt move the highlight, or scroll by scrollStep when the next
 * target is not fully visible. draw calls paintBody once per frame, and paintBody also advances
 * the auto-scroll state, so scroll speed depends on the frame rate.
 */
package garmelix.effect;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.EffectManager;
import garmelix.net.Client;
import garmelix.gfx.Font;
import garmelix.items.menu.ImageItem;
import garmelix.items.menu.SpacerItem;
import garmelix.items.menu.TextItem;

public final class RichTextView
extends TextElement {
    /**
     * Elements in layout order, with absolute positions; focusIndex and every search method index
     * into this list.
     */
    private Vector items;
    private short viewWidth;
    private short viewHeight;
    private short scrollX;
    private short scrollY;
    private boolean marquee;
    /**
     * Rightmost and lowest extents seen so far, measured from the view origin rather than in
     * absolute coordinates.
     */
    private int maxRight;
    private int maxBottom;
    /**
     * Bottom of the laid-out content relative to posY, plus the gap; the next appended text starts
     * at this offset, and isAtBottom and clampScroll compare it with the view height.
     */
    public int contentHeight;
    /**
     * -1 means that no item is focused.
     */
    private int focusIndex = -1;
    /**
     * Pixels scrolled per focus step when the target is out of view; set in the static block.
     */
    private static final int scrollStep;
    /**
     * Frame counter; auto-scroll uses it to wait 20 frames at the bottom before jumping back to
     * the top.
     */
    private short animTick = 0;
    private byte gap = 2;
    /**
     * Frames to wait at the top before auto-scroll starts moving; reset to 20 after each jump back
     * to the top and by clear.
     */
    private byte pauseTicks = 20;
    private boolean autoScroll;
    /**
     * While true, any item with a positive id can take focus; it turns false once an item drawn in
     * highlightFont or focusFont is added, and after that only those items qualify.
     */
    private boolean allFocusable = false;
    private boolean hovered;
    private static Font highlightFont;
    private static Font focusFont;
    /**
     * Rectangle that paintBody outlines when this view itself carries a highlight border.
     */
    public int cursorX = 0;
    public int cursorY = 0;
    public int cursorWidth = 0;
    public int cursorHeight = 0;
    private static Font[] fontTable;

    public RichTextView(short x, short y, short w, short h, boolean auto) {
        this.posX = x;
        this.posY = y;
        this.viewWidth = w;
        this.viewHeight = h;
        this.autoScroll = auto;
        this.scrollX = 0;
        this.scrollY = 0;
        this.marquee = false;
        this.items = new Vector();
    }

    /**
     * Places the view at x 16 and makes every item with a positive id focusable; auto-scroll is
     * left off.
     */
    public RichTextView(short y, short w, short h) {
        this.posX = 16;
        this.posY = y;
        this.viewWidth = w;
        this.viewHeight = h;
        this.autoScroll = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.marquee = false;
        this.allFocusable = true;
        this.items = new Vector();
        if (!this.allFocusable) {
            this.autoScroll = true;
        }
    }

    /**
     * Returns the index of the nearest focusable item with a positive id in the given direction,
     * never start itself, or -1 when none exists.
     */
    private int findSelectable(int start, boolean forward) {
        // A forward scan from the last index, a backward scan from 0 or -1, and an empty list
        // (where -1 >= size - 1 holds) all return -1 at once.
        if (this.items == null || start >= this.items.size() - 1 && forward || start <= 0 && !forward) {
            return -1;
        }
        int step = forward ? 1 : -1;
        int i = start;
        // A start of -1 (nothing focused) begins the forward scan at index 0, which can then take
        // focus itself.
        if (start < 0) {
            i = 0;
        }
        while (i < this.items.size() && forward || i >= 0 && !forward) {
            TextElement el = (TextElement)this.items.elementAt(i);
            if ((this.allFocusable || el.usesFont(highlightFont) || el.usesFont(focusFont)) && el.getId() > 0 && i != start) {
                return i;
            }
            i += step;
        }
        return -1;
    }

    /**
     * Works in two passes: first it cuts the text into segments that each begin with their markup
     * code, then it walks the segments, applying each code and emitting items at coordinates
     * relative to the view, with x starting at startX and y at 0.
     */
    private static Vector layoutText(String text, Font font, short startX, short maxWidth, byte lineGap) {
        Vector laidOutItems = new Vector();
        Vector result = new Vector();
        String appliedMode = "";
        // split the text into segments, each starting with its markup code (\n, \f, \id, \img=, \a=)
        while (text.length() > 0) {
            String remainder = text;
            // A carriage return before a code is dropped so that "\r\n" is treated like "\n".
            if (remainder.startsWith("\r")) {
                remainder = remainder.substring(1);
            }
            if (remainder.startsWith("\n")) {
                appliedMode = "\n";
            } else if (remainder.startsWith("\f")) {
                appliedMode = "\f";
            } else if (remainder.startsWith("\\id")) {
                appliedMode = "\\id";
            } else if (remainder.startsWith("\\img=")) {
                appliedMode = "\\img=";
            } else if (remainder.startsWith("\\a=")) {
                appliedMode = "\\a=";
            }
            if (appliedMode.length() > 0) {
                int skip = 0;
                // The code is removed before searching for the next one; otherwise indexOf would
                // find it at position 0 and the loop would never advance. It is added back in
                // front of the stored segment. Skip lengths are 1 for \n and \f, 3 for \id and
                // \a=, and 5 for \img=.
                skip = !appliedMode.equals("\f") && !appliedMode.equals("\n") ? (appliedMode.equals("\\id") ? 3 : (appliedMode.equals("\\img=") ? 5 : (appliedMode.equals("\\a=") ? 3 : 0))) : 1;
                remainder = remainder.substring(skip);
            }
            // codePos becomes the earliest index of any markup code, or stays negative when none
            // remains.
            int codePos = remainder.indexOf("\n");
            // Each test keeps the smaller non-negative position, so codePos ends at the earliest
            // code. For "Hi\nThere", the segments are "Hi" and "\nThere".
            if (codePos < 0 || remainder.indexOf("\f") < codePos && remainder.indexOf("\f") >= 0) {
                codePos = remainder.indexOf("\f");
            }
            if (codePos < 0 || remainder.indexOf("\\id") < codePos && remainder.indexOf("\\id") >= 0) {
                codePos = remainder.indexOf("\\id");
            }
            if (codePos < 0 || remainder.indexOf("\\img=") < codePos && remainder.indexOf("\\img=") >= 0) {
                codePos = remainder.indexOf("\\img=");
            }
            if (codePos < 0 || remainder.indexOf("\\a=") < codePos && remainder.indexOf("\\a=") >= 0) {
                codePos = remainder.indexOf("\\a=");
            }
            if (codePos < 0) {
                result.addElement(new StringBuffer().append(appliedMode).append(remainder).toString());
                text = "";
                continue;
            }
            result.addElement(new StringBuffer().append(appliedMode).append(remainder.substring(0, codePos)).toString());
            text = remainder.substring(codePos);
        }
        int wordPos;
        String word;
        // Font, id and alignment carry over to later segments until a code changes them; \n resets
        // only the alignment.
        int currentId = 0;
        short lineY = 0;
        int currentAlign = 0;
        short lineX = startX;
        Font currentFont = font;
        boolean applyGap = false;
        String imgName = null;
        int currentIndex = 0;
        while (currentIndex < result.size()) {
            String row = result.elementAt(currentIndex).toString();
            // A line break returns x to startX and marks the line gap for this segment.
            if (row.startsWith("\n")) {
                row = row.substring(1);
                applyGap = true;
                currentAlign = 0;
                lineX = startX;
                imgName = null;
            } else if (row.startsWith("\f")) {
                // One digit after \f selects the font, so "\f3Bold" draws "Bold" in fontTable[3].
                currentFont = fontTable[Integer.parseInt(row.substring(1, 2))];
                row = row.substring(2);
                applyGap = false;
                imgName = null;
            } else if (row.startsWith("\\id")) {
                try {
                    // The id runs up to the first space: "\id12 Name" gives id 12 and text "Name".
                    // If parsing fails, the id stays unchanged and the exception message is
                    // logged.
                    currentId = Integer.parseInt(row.substring(3, row.indexOf(" ")));
                    row = row.substring(row.indexOf(" ") + 1);
                    applyGap = false;
                    imgName = null;
                } catch (Exception e) {
                    Client.log(e.getMessage());
                    applyGap = false;
                    imgName = null;
                }
            } else if (row.startsWith("\\img=")) {
                applyGap = false;
                // The image name also ends at the first space: "\img=star rest" places image
                // "star" and then the text "rest" after it.
                imgName = row.substring(5, row.indexOf(" "));
                row = row.substring(row.indexOf(" ") + 1);
            } else if (row.startsWith("\\a=")) {
                applyGap = false;
                // A single digit sets alignment for items up to the next line break.
                currentAlign = Integer.parseInt(row.substring(3, 4));
                row = row.substring(4);
                imgName = null;
            } else {
                applyGap = false;
                imgName = null;
            }
            // too wide: keep what fits on this line and queue the rest after a line break
            if (currentFont.stringWidth(row) + lineX >= maxWidth - 4) {
                row = row.trim();
                // With no space in the row, the first substring is empty, so the width test cannot
                // fail and the space test forces the in-word split.
                boolean keepWrapping = currentFont.stringWidth(row.substring(0, row.indexOf(" ") + 1)) + lineX >= maxWidth - 4 || row.indexOf(" ") < 0;
                String remainder = "";
                if (keepWrapping) {
                    // no whole word fits, so break inside the word
                    word = "";
                    boolean frag = false;
                    wordPos = 0;
                    // Keeps the shortest prefix whose width reaches the limit and queues the
                    // remainder. If lineX is already at the limit, the prefix is empty and the
                    // whole row moves to the next line. If no prefix reaches the limit, the row is
                    // kept whole.
                    while (!frag) {
                        if (wordPos >= row.length()) {
                            word = row;
                            break;
                        }
                        if (currentFont.stringWidth(row.substring(0, wordPos)) + lineX >= maxWidth - 4) {
                            word = row.substring(0, wordPos);
                            remainder = row.substring(wordPos);
                            frag = true;
                            break;
                        }
                        ++wordPos;
                    }
                } else {
                    word = "";
                    int wordWidth = 0;
                    boolean wordDone = false;
                    // Greedily takes words together with their trailing space while they fit; the
                    // untaken tail, including a last word without a space, becomes the remainder.
                    while (!wordDone && row.indexOf(" ") >= 0) {
                        String nextWord = row.substring(0, row.indexOf(" ") + 1);
                        if (lineX + wordWidth + currentFont.stringWidth(nextWord) <= maxWidth - 4) {
                            word = new StringBuffer().append(word).append(nextWord).toString();
                            row = row.substring(row.indexOf(" ") + 1);
                            wordWidth = currentFont.stringWidth(word);
                            continue;
                        }
                        wordDone = true;
                    }
                    remainder = row;
                }
                // A "\n" and the remainder go in right after this segment, so the outer loop
                // handles them next, adding the line gap and wrapping the remainder again if it is
                // still too wide. Because \n resets alignment, a wrapped continuation is
                // left-aligned.
                result.insertElementAt("\n", currentIndex + 1);
                if (remainder.length() > 0) {
                    result.insertElementAt(remainder, currentIndex + 2);
                }
                row = word;
            }
            if (applyGap) {
                // The line advances by the height of the font in effect for this segment, plus
                // lineGap.
                lineY += currentFont.height + lineGap;
            }
            if (imgName != null) {
                short imgId = EffectManager.loadImage(imgName);
                laidOutItems.addElement(new ImageItem(imgId, lineX, lineY));
                // Text on the same line starts after the image's icon width.
                lineX = (short)(lineX + Draw.iconWidth(imgId));
            }
            if (row.length() > 0) {
                laidOutItems.addElement(new TextItem(row, lineX, lineY, currentFont, currentId));
                ((TextElement)laidOutItems.elementAt(laidOutItems.size() - 1)).alignment = currentAlign;
                lineX = (short)(lineX + currentFont.stringWidth(row));
            }
            ++currentIndex;
        }
        return laidOutItems;
    }

    private boolean isInView(int index) {
        TextElement el = this.getElement(index);
        if (el == null) {
            return false;
        }
        if (el.posX - this.scrollX > this.posX + this.viewWidth + 5) {
            return false;
        }
        if (el.posX - this.scrollX + el.getWidth() < this.posX - 5) {
            return false;
        }
        if (el.posY - this.scrollY - 2 < this.posY) {
            return false;
        }
        return el.posY - this.scrollY + el.getHeight() <= this.posY + this.viewHeight;
    }

    private boolean isAtBottom() {
        return this.contentHeight - this.scrollY <= this.viewHeight;
    }

    public final TextElement getElement(int idx) {
        if (this.items == null || idx < 0 || idx >= this.items.size()) {
            return null;
        }
        return (TextElement)this.items.elementAt(idx);
    }

    @Override
    public final short getHeight() {
        return this.viewHeight;
    }

    /**
     * Appends laid-out text below the existing content. With insertAbove set, it instead
     * inserts the items at the front and pushes the later items down. Returns the summed height of
     * the new lines.
     */
    public final short addText(String text, Font font, byte indent, boolean insertAbove, int color) {
        short startX = indent;
        short maxWidth = this.viewWidth;
        // Sum of the heights of the first item on each new line, returned to the caller.
        short bottom = 0;
        if (text != null && !text.equals("") && font != null) {
            boolean newline;
            short currentY;
            Vector laidOutItems = RichTextView.layoutText(text, font, startX, maxWidth, this.gap);
            int i = 0;
            currentY = 0;
            boolean firstSet = false;
            while (i < laidOutItems.size()) {
                TextItem item = (TextItem)laidOutItems.elementAt(i);
                item.color = color;
                newline = false;
                if (!firstSet) {
                    currentY = item.posY;
                    firstSet = true;
                    newline = true;
                } else if (currentY != item.posY) {
                    newline = true;
                }
                if (newline) {
                    bottom = (short)(bottom + item.getHeight());
                }
                if (!insertAbove) {
                    // Content of an empty view starts 5 pixels below the top.
                    if (this.contentHeight == 0 || this.items.size() == 0) {
                        this.contentHeight = 5;
                    }
                    // Moves the item below the current content; addItem then adds the view origin.
                    item.posY += this.contentHeight;
                    this.addItem(item);
                } else {
                    // Inserted text also gets the 5-pixel top margin, plus the view origin here,
                    // because this path does not use addItem.
                    item.posY += 5;
                    if (item != null) {
                        if (this.items == null) {
                            this.items = new Vector();
                        }
                        item.posX += this.posX;
                        item.posY += this.posY;
                        // Inserting at index i keeps the new items in their own order ahead of the
                        // old ones.
                        this.items.insertElementAt(item, i);
                        // The focused item moves down with the items after it.
                        if (this.focusIndex >= i) {
                            ++this.focusIndex;
                        }
                        if (item.usesFont(highlightFont) || item.usesFont(focusFont)) {
                            this.allFocusable = false;
                        }
                        if (newline) {
                            // shift everything below the inserted line down
                            int j = i + 1;
                            while (j < this.items.size()) {
                                TextElement nextItem = (TextElement)this.items.elementAt(j);
                                // Each new inserted line pushes every later item down by that
                                // line's height plus the gap.
                                nextItem.posY += item.getHeight() + this.gap;
                                if (this.maxBottom < nextItem.posY + nextItem.getHeight() - this.posY) {
                                    this.maxBottom = nextItem.posY + nextItem.getHeight() - this.posY;
                                }
                                ++j;
                            }
                        }
                        if (this.maxRight < item.posX + item.getWidth() - this.posX) {
                            this.maxRight = item.posX + item.getWidth() - this.posX;
                        }
                        if (newline) {
                            this.contentHeight += item.getHeight() + this.gap;
                        }
                    }
                }
                ++i;
            }
            TextElement last = (TextElement)laidOutItems.lastElement();
            if (!insertAbove) {
                // For example, a last item at posY + 65 with height 12 and gap 2 gives
                // contentHeight 79.
                this.contentHeight = last.posY + last.getHeight() - this.posY + this.gap;
            }
        }
        return bottom;
    }

    public final short addText(String text, Font font, boolean insertAbove, int color) {
        return this.addText(text, font, (byte)0, insertAbove, color);
    }

    /**
     * Stops the view's scrolling by itself.
     */
    public final void disable() {
        this.autoScroll = false;
    }

    /**
     * A pointer inside the view turns auto-scroll off; leaving the view does not turn it back on.
     */
    public final void updateHover(int x, int y) {
        boolean inBounds = x >= this.posX && x <= this.posX + this.viewWidth && y >= this.posY && y <= this.posY + this.viewHeight;
        if (inBounds) {
            this.hovered = true;
            this.autoScroll = false;
        } else {
            this.hovered = false;
        }
    }

    /**
     * Saves the clip, draws the visible items, advances the auto-scroll state, outlines the cursor
     * rectangle, then restores the colour and clip in that order.
     */
    public final void paintBody(Graphics g, byte mode) {
        if (g == null || this.items == null) {
            return;
        }
        short clipX = (short)Draw.getClipX(g);
        short clipY = (short)Draw.getClipY(g);
        short clipW = (short)Draw.getClipWidth(g);
        short clipH = (short)Draw.getClipHeight(g);
        // The clip extends 5 pixels beyond each side of the view horizontally.
        Draw.setClip(g, this.posX - 5, this.posY, this.viewWidth + 10, this.viewHeight);
        for (int i = 0; i < this.items.size(); i++) {
            TextElement el = (TextElement)this.items.elementAt(i);
            // Skips items lying wholly outside the view, allowing 5 pixels of slack on every side.
            if (el.posX - this.scrollX > this.posX + this.viewWidth + 5 || el.posX - this.scrollX + el.getWidth() < this.posX - 5 || el.posY - this.scrollY > this.posY + this.viewHeight + 5 || el.posY - this.scrollY + el.getHeight() < this.posY - 5) continue;
            // alignment: 0 left, 1 centre, 2 right
            if (el.alignment == 0) {
                el.draw(g, this.scrollX, this.scrollY, mode);
            }
            if (el.alignment == 1) {
                // Centred and right-aligned items get a negative x offset of half or all of the
                // view width, and extra mode bits, in place of the horizontal scroll.
                el.draw(g, (short)(-this.viewWidth / 2), this.scrollY, (byte)(mode | 3));
            }
            if (el.alignment != 2) continue;
            el.draw(g, (short)(-this.viewWidth), this.scrollY, (byte)(mode | 8));
        }
        if (this.autoScroll) {
            // At the bottom, waits 20 frames and then jumps to the top. At the top, counts down
            // pauseTicks. In between, focusNext either moves the focus or scrolls by scrollStep on
            // each frame.
            if (this.isAtBottom()) {
                if (this.animTick < 20) {
                    ++this.animTick;
                } else {
                    this.scrollY = 0;
                    this.animTick = 0;
                    this.pauseTicks = 20;
                }
            } else if (this.scrollY == 0 && this.pauseTicks > 0) {
                --this.pauseTicks;
            } else {
                this.focusNext();
            }
        } else if (this.marquee) {
            if (this.animTick == 0) {
                ++this.scrollX;
                if (this.scrollX + this.viewWidth + 10 >= this.maxRight) {
                    if (this.animTick < 10) {
                        ++this.animTick;
                    } else {
                        this.scrollX = 0;
                        this.animTick = 0;
                    }
                }
            } else {
                ++this.animTick;
                if (this.animTick > 1) {
                    this.animTick = 0;
                }
            }
        }
        int savedC = Draw.getColor(g);
        Draw.setColor(g, 16773632);
        // Drawn only while this view carries a highlight border: one 1-pixel ring per unit of
        // borderWidth, each one pixel further out, in the same colour that highlight is given
        // here.
        if (this.borderWidth > 0 && this.borderColor != -16777216) {
            byte i = 1;
            while (i <= this.borderWidth) {
                g.drawRect(this.cursorX - i, this.cursorY - i, this.cursorWidth + (i << 1), this.cursorHeight + (i << 1));
                i = (byte)(i + 1);
            }
        }
        Draw.setColor(g, savedC);
        Draw.setClip(g, clipX, clipY, clipW, clipH);
    }

    @Override
    public final void draw(Graphics g, short offsetX, short offsetY, byte mode) {
        // posY is moved by -offsetY only while painting and restored afterwards, because paintBody
        // reads positions from the view's own fields.
        short savedX = this.posX;
        short savedY = this.posY;
        this.posY = (short)(this.posY - offsetY);
        try {
            // Mode 0 means that the view's own kind is used as the drawing mode.
            if (mode == 0) {
                this.paintBody(g, this.kind);
            } else {
                this.paintBody(g, mode);
            }
        } catch (Exception e) {
            Client.log(new StringBuffer().append("TextScreen2.draw()").append(e.toString()).toString());
        }
        this.posX = savedX;
        this.posY = savedY;
    }

    public final void addItem(TextElement el) {
        if (el == null) {
            return;
        }
        if (this.items == null) {
            this.items = new Vector();
        }
        // Converts the item's view-relative position to absolute coordinates; callers pass
        // coordinates relative to the view.
        el.posX += this.posX;
        el.posY += this.posY;
        this.items.addElement(el);
        // allFocusable is cleared before the focus test, so from now on only highlight-font and
        // focus-font items can take focus.
        if (el.usesFont(highlightFont) || el.usesFont(focusFont)) {
            this.allFocusable = false;
        }
        // The first qualifying item with a positive id takes focus automatically when nothing is
        // focused yet.
        if ((this.allFocusable || el.usesFont(highlightFont) || el.usesFont(focusFont)) && this.focusIndex < 0 && el.getId() > 0) {
            this.focusIndex = this.items.size() - 1;
            el.highlight(16773632);
        }
        if (this.maxBottom < el.posY + el.getHeight() - this.posY) {
            this.maxBottom = el.posY + el.getHeight() - this.posY;
        }
        if (this.maxRight < el.posX + el.getWidth() - this.posX) {
            this.maxRight = el.posX + el.getWidth() - this.posX;
        }
    }

    public final void addSpacer(short posx, short posy, boolean altKind) {
        SpacerItem sp = new SpacerItem(posx, posy);
        if (altKind) {
            sp.kind = 1;
        }
        this.addItem(sp);
    }

    /**
     * The byte index limits the check to indexes 0 to 127.
     */
    public final boolean hasElement(byte idx) {
        return this.items != null && idx >= 0 && idx < this.items.size() && this.items.elementAt(idx) != null;
    }

    /**
     * Returns the lowest bottom edge among items from startIdx up to, but not including, the next
     * highlight-font or focus-font item. startIdx must be a valid index.
     */
    public final int getBlockBottom(int startIdx) {
        if (this.items == null) {
            return -1;
        }
        int maxBot = this.getElement(startIdx).posY + this.getElement(startIdx).getHeight();
        int nextHeader = this.findNextFocus(startIdx);
        int j = startIdx;
        // When there is no later focus item, findNextFocus returns startIdx, and this condition
        // then lets the scan run to the end of the list.
        while (j < this.items.size() && (j != nextHeader || nextHeader == startIdx)) {
            if (this.getElement(j) != null) {
                int itemBot = this.getElement(j).posY + this.getElement(j).getHeight();
                if (itemBot > maxBot) {
                    maxBot = itemBot;
                }
            }
            ++j;
        }
        return maxBot;
    }

    @Override
    public final short getWidth() {
        return this.viewWidth;
    }

    /**
     * Returns the last highlight-font or focus-font item before the first item whose posY exceeds
     * y, or -1 if there is none.
     */
    public final int findLastFocusBefore(int y) {
        int last = -1;
        int i = 0;
        while (i < this.items.size() && ((TextElement)this.items.elementAt(i)).posY <= y) {
            TextElement el = (TextElement)this.items.elementAt(i);
            if (el.usesFont(highlightFont) || el.usesFont(focusFont)) {
                last = i;
            }
            ++i;
        }
        return last;
    }

    /**
     * Unlike findSelectable, this tests only the font, not ids or allFocusable, and returns
     * fromIndex rather than -1 when no item is found.
     */
    public final int findNextFocus(int fromIndex) {
        if (this.items == null) {
            return -1;
        }
        int i = fromIndex + 1;
        while (i < this.items.size()) {
            TextElement el = this.getElement(i);
            if (el != null && (el.usesFont(highlightFont) || el.usesFont(focusFont))) {
                return i;
            }
            ++i;
        }
        return fromIndex;
    }

    /**
     * Mirror of findNextFocus, searching backward and returning fromIndex when no item is found.
     */
    public final int findPrevFocus(int fromIndex) {
        if (this.items == null) {
            return -1;
        }
        int i = fromIndex - 1;
        while (i >= 0) {
            TextElement el = this.getElement(i);
            if (el != null && (el.usesFont(highlightFont) || el.usesFont(focusFont))) {
                return i;
            }
            --i;
        }
        return fromIndex;
    }

    public final void focusPrevious() {
        int prevIdx = this.findSelectable(this.focusIndex, false);
        if (prevIdx >= 0) {
            // If the target is not fully visible, the view only scrolls up by one step; repeated
            // calls bring the target into view before focus moves to it.
            if (this.isInView(prevIdx)) {
                ((TextElement)this.items.elementAt(this.focusIndex)).unhighlight();
                ((TextElement)this.items.elementAt(prevIdx)).highlight(16773632);
                this.focusIndex = prevIdx;
            } else {
                this.scrollY = (short)(this.scrollY - scrollStep);
            }
        } else if (!this.isInView(0)) {
            this.scrollY = (short)(this.scrollY - scrollStep);
        }
    }

    /**
     * pY is a screen coordinate; it is compared with each item's posY minus scrollY. The first
     * focusable, fully visible item whose vertical span contains pY takes focus. The return value
     * is the focus index afterwards, which is unchanged if no item matched.
     */
    public final int selectAt(int pY) {
        if (this.items != null) {
            int i = 0;
            while (i < this.items.size()) {
                TextElement el = (TextElement)this.items.elementAt(i);
                if (!(this.allFocusable || el.usesFont(highlightFont) || el.usesFont(focusFont)) || !this.isInView(i) || pY < el.posY - this.scrollY || pY > el.posY - this.scrollY + el.getHeight()) {
                    ++i;
                    continue;
                }
                if (this.focusIndex >= 0 && this.focusIndex < this.items.size()) {
                    ((TextElement)this.items.elementAt(this.focusIndex)).unhighlight();
                }
                el.highlight(16773632);
                this.focusIndex = i;
                return this.focusIndex;
            }
        }
        return this.focusIndex;
    }

    public final void focusNext() {
        int nextIdx = this.findSelectable(this.focusIndex, true);
        if (nextIdx >= 0) {
            if (this.isInView(nextIdx)) {
                if (this.focusIndex >= 0 && this.focusIndex < this.items.size()) {
                    ((TextElement)this.items.elementAt(this.focusIndex)).unhighlight();
                }
                ((TextElement)this.items.elementAt(nextIdx)).highlight(16773632);
                this.focusIndex = nextIdx;
            } else {
                this.scrollY = (short)(this.scrollY + scrollStep);
            }
        } else if (!this.isAtBottom()) {
            this.scrollY = (short)(this.scrollY + scrollStep);
        }
    }

    public final int getSelectedId() {
        TextElement el = this.getElement(this.focusIndex);
        // -1 when nothing is focused.
        return el != null ? el.getId() : -1;
    }

    /**
     * No bounds are applied here; clampScroll does that separately.
     */
    public final void setScrollY(int y) {
        this.scrollY = (short)y;
    }

    /**
     * Resets content, extents, focus and auto-scroll timers; the scroll offsets and allFocusable
     * are left as they are.
     */
    public final void clear() {
        this.pauseTicks = 20;
        this.animTick = 0;
        if (this.items != null) {
            this.items.removeAllElements();
        }
        this.maxRight = 0;
        this.maxBottom = 0;
        this.contentHeight = 0;
        this.focusIndex = -1;
    }

    public final boolean isEmpty() {
        return this.items == null || this.items.isEmpty();
    }

    public final short getScrollY() {
        return this.scrollY;
    }

    public final short getViewWidth() {
        return this.viewWidth;
    }

    public final short getViewHeight() {
        return this.viewHeight;
    }

    public final boolean isHovered() {
        return this.hovered;
    }

    /**
     * Leaves scrollY alone when it is strictly inside the content. Otherwise it clamps: with
     * content 120 and view 80, a scrollY of 50 becomes 40; content shorter than the view gives 0.
     */
    public final void clampScroll() {
        if (this.scrollY > 0 && this.scrollY + this.viewHeight < this.contentHeight) {
            return;
        }
        if (this.scrollY < 0 || this.contentHeight < this.viewHeight) {
            this.scrollY = 0;
        } else if (this.contentHeight > this.viewHeight && this.scrollY + this.viewHeight > this.contentHeight) {
            this.scrollY = (short)(this.contentHeight - this.viewHeight);
        }
    }

    static {
        // indexed by the digit after a \f markup code
        fontTable = new Font[]{Fonts.style0, Fonts.style1, Fonts.style2, Fonts.style3, Fonts.style4, Fonts.style5, Fonts.style6, Fonts.style7};
        // For example, a style1 height of 12 gives a step of 2; heights below 6 give the minimum
        // of 1.
        scrollStep = Math.max(1, Fonts.style1.height / 6);
        highlightFont = Fonts.style7;
        focusFont = Fonts.focus;
    }
}
