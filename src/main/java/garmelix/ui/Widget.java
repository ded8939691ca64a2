/*
 * Base for items drawn in 41 x 45 grid cells: an icon frame 35 pixels high over a strip for labels
 * and marks. It keeps a value and a max with their decimal texts, an optional list of extra values
 * with texts, and a state used as a star count. It also keeps id, index, caption, tooltip and the
 * selected and enabled flags. Subclasses supply kind, painting, text output and which items they
 * accept. The static helpers draw each small label at a fixed place in a cell; paintCell picks
 * among them by flag bits and drawSlot shows each with sample text.
 */
package garmelix.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.EffectManager;
import garmelix.gfx.Font;
import garmelix.core.MathUtil;
import garmelix.effect.Draw;
import garmelix.effect.Fonts;
import garmelix.effect.RichTextView;
import garmelix.items.menu.BaseScreen;

public abstract class Widget {

	/**
	 * Stored through MathUtil.normalize, while valueText is written from the raw argument, so the
	 * two can differ.
	 */
	protected int value;
	protected String valueText;
	protected int maxValue;
	protected String maxText;
	private int[] values;
	private String[] valueTexts;

	protected boolean selected;
	/**
	 * -1 until set; GameState rejects negative indexes when placing by index.
	 */
	protected int index = -1;

	private String tooltip;

	private boolean enabled = true;
	/**
	 * 0 means not loaded yet; drawCrystalLabel loads the image once and every widget shares it.
	 */
	private static short crystalIconId = 0;

	protected byte state;
	protected int width;
	protected int id;

	protected String caption;

	public abstract byte getKind();

	public abstract void paint(Graphics g, short x, short y, short paintFlags);

	/**
	 * Types 1 to 7 draw one fixed sample each; any other type draws nothing.
	 */
	public static final void drawSlot(int type, Graphics g, short x,
			short y) {
		switch (type) {
		case 1: {
			drawTitle(g, x, y, "7");
			break;
		}
		case 2: {
			drawSubtitle(g, x, y, "12");
			break;
		}
		case 3: {
			drawStars(g, x, y, (byte) 2);
			break;
		}
		case 4: {
			drawCrystalLabel(g, x, y, "142", false);
			break;
		}
		case 5: {
			drawHeader(g, x, y, "3");
			break;
		}

		case 6: {
			BaseScreen.drawIndicator(g, x, y, false, true);
			break;
		}

		case 7: {
			BaseScreen.drawIndicator(g, x, y, true, false);
			break;
		}
		}
	}

	/**
	 * Shifts the anchor by the text size, e.g. RIGHT|BOTTOM with a 20 x 10 text at (100, 50) puts
	 * the box at (80, 40). It fills the box black, draws the text and frames it one pixel outside.
	 */
	private static final void drawLabelBox(Graphics g, int x, int y, Font font,
			String text, int align) {
		final int textWidth = font.stringWidth(text);
		final int textHeight = font.height;

		if ((align & Graphics.RIGHT) == Graphics.RIGHT) { // right
			x -= textWidth;
		} else if ((align & Graphics.HCENTER) == Graphics.HCENTER) { // center
			x -= textWidth / 2;
		} // left

		if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) { // bottom
			y -= textHeight;
		} else if ((align & Graphics.VCENTER) == Graphics.VCENTER) { // center
			y -= textHeight / 2;
		}

		Draw.setColor(g, 0);
		g.fillRect(x, y, textWidth + 2 * 1, textHeight);
		font.drawString(g, text, x, y, 0);

		Draw.setColor(g, 12496896);

		g.drawLine(x, y - 1, x + textWidth + 1, y - 1);
		g.drawLine(x, y + textHeight - 1, x + textWidth + 1, y + textHeight - 1);
		g.drawLine(x - 1, y, x - 1, y + textHeight - 2);
		g.drawLine(x + textWidth + 2, y, x + textWidth + 2, y + textHeight - 2);
	}

	/**
	 * n picks frame n - 1 of a 13-pixel star strip, drawn at the bottom of the icon area; n of 0
	 * or above 5 draws nothing.
	 */
	public static final void drawStars(Graphics g, short x, short y, byte n) {

		if (n <= 0 || n > 5) {
			return;
		}

		final short STAR_WIDTH = 13;

		final int xStar0 = x + 1;
		final int yStar0 = y + 35 - STAR_WIDTH;
		Draw.drawRegion(g, EffectManager.getImageById(BaseScreen.starsImageId), (n - 1)
				* STAR_WIDTH, 0, STAR_WIDTH, STAR_WIDTH, (short) xStar0,
				(short) yStar0, 0);
	}

	/**
	 * Anchored at the bottom-right corner of the icon area, three pixels in and one up.
	 */
	public static final void drawTitle(Graphics g, short x, short y,
			String text) {
		final int align = Graphics.RIGHT | Graphics.BOTTOM; // right, bottom
		drawLabelBox(g, x + 41 - 3, y + 35 - 1,
				Fonts.labelFont, text, align);
	}

	/**
	 * Text is placed around the cell's horizontal middle just below the icon area; when active,
	 * the crystal image sits to its left, offset by half the text width.
	 */
	public static final void drawCrystalLabel(Graphics g, short x, short y,
			String markText, boolean activeCrystal) {

		Font font = Fonts.priceFont;
		x += 20;
		final int xPrices = x;
		final int yPrices = (short) (y + 35 + font.height / 2 + 2);

		if (activeCrystal) {
			if (crystalIconId == 0) {
				crystalIconId = EffectManager.loadImage("crystal.png");
			}

			final int labelWidth = font.stringWidth(markText);
			Draw
					.drawImage(g, EffectManager.getImageById(crystalIconId), xPrices
							- Draw.iconWidth(crystalIconId)
							- (labelWidth / 2 * 1), yPrices
							- Draw.iconHeight(crystalIconId) / 2 + 1, 0);
		}

		font.drawString(g, markText, (short) xPrices, (short) yPrices, 3);
	}

	/**
	 * Align 3 is HCENTER|VCENTER, so the box centres on the middle of the icon area.
	 */
	public static final void drawSubtitle(Graphics g, short x, short y,
			String text) {
		drawLabelBox(g, x + 20, y + 17, Fonts.subtitleFont, text,
				3);
	}

	/**
	 * Filled box two pixels in from the left at the top of the cell.
	 */
	public static final void drawHeader(Graphics g, short x, short y,
			String text) {

		final Font font = Fonts.headerFont;
		x += 2;

		Draw.setColor(g, 14268500);
		g.fillRect(x, y + 1, font.stringWidth(text) + 2, font.height - 1);
		font.drawString(g, text, x + 1, y, 0);
	}

	public short getSize() {
		return 0;
	}

	public byte getGroup() {
		return 0;
	}

	public byte getMarginY() {
		return 0;
	}

	public final void setValueInt(int v) {
		this.value = MathUtil.normalize(v);
		this.valueText = String.valueOf(v);
	}

	public final void setCaption(String v) {
		this.caption = v;
	}

	public final int getValueInt() {
		return this.value;
	}

	public final String getValueText(byte valueIndex) {
		if (valueTexts == null) {
			return "";
		}
		if (valueIndex >= 0 && valueIndex < valueTexts.length) {
			return valueTexts[valueIndex];
		}
		return "";
	}

	/**
	 * Negative input is stored as 0 and the text follows the stored value, so -5 gives "0".
	 */
	public final void setMaxValue(int v) {
		this.maxValue = v;
		if (maxValue < 0) {
			maxValue = 0;
		}
		this.maxText = String.valueOf(maxValue);
	}

	public void setWidth(int v) {
		this.width = v;
	}

	/**
	 * Only the max changes; value is not clamped to the new max.
	 */
	public final void resetValue(int newMaxValue) {
		setMaxValue(newMaxValue);
	}

	public boolean isValid(byte mask) {
		return true;
	}

	public final int getMaxValue() {
		return maxValue;
	}

	public final void setState(byte v) {
		this.state = v;
	}

	public abstract void paintText(RichTextView v, String text, short flags);

	public final void setSelected(boolean v) {
		this.selected = v;
	}

	public final int getWidth() {
		return width;
	}

	public final byte getState() {
		return state;
	}

	public abstract boolean canContain(Widget item);

	public final int getId() {
		return id;
	}

	/**
	 * 0 when there are no values or the index is out of range, matching getValueText's "".
	 */
	public final int getValue(byte index) {
		if (values != null && index >= 0 && index < values.length) {
			return values[index];
		}

		return 0;
	}

	/**
	 * Adds with clamping to maxValue.
	 */
	public final void increase(int value) {
		adjustValue(value, true, true);
	}

	public final void setTooltip(String v) {
		this.tooltip = v;
	}

	public final String getTooltip() {
		return tooltip;
	}

	/**
	 * Results below 0 always become 0. A positive delta that would pass Integer.MAX_VALUE gives
	 * Integer.MAX_VALUE - 1. With clampMax, value 8, max 10 and delta 5 give 10.
	 */
	public final void adjustValue(int value, boolean clampMax,
			boolean keepNonNegative) {
		int result = this.value;
		if (value > 0) {
			// Written as a subtraction so the test itself cannot overflow.
			if ((Integer.MAX_VALUE - value) < this.value) {
				result = Integer.MAX_VALUE - 1;
			} else {
				result += value;
			}
		} else {
			result += value;
		}

		if (result < 0) {
			result = 0;
		}
		if (clampMax) {
			if (result > maxValue) {
				result = maxValue;
			}
		}
		if (keepNonNegative && result < 0) {
			result = 0;
		}

		setValueInt(result);
	}

	public final int getIndex() {
		return index;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void disable() {
		this.enabled = false;
	}

	/**
	 * Builds one text per value, so getValueText and getValue use the same indexes; null or empty
	 * input clears both.
	 */
	public final void setValues(int[] values) {
		this.values = values;
		if (values != null && values.length > 0) {
			valueTexts = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				valueTexts[i] = String.valueOf(this.values[i]);
			}
		} else {
			valueTexts = null;
		}
	}

	public final void setId(int v) {
		this.id = v;
	}

	/**
	 * Draws the widget in its 41 x 45 cell: frame of the icon strip, then the labels that the
	 * paint flags ask for, bit k for drawSlot's sample k (1 value, 2 max, 3 stars by state, 4
	 * the price, the value of index high byte - 1, 5 caption, 6 the marks of selected and
	 * enabled). Bit 0 frames the selected cell, 0x400 one being edited.
	 */
	protected final void paintCell(Graphics g, short x, short y, short flags, Image icon, int frame) {
		// Frame k is the 41 x 35 region starting at x = 41k in the strip.
		Draw.drawRegion(g, icon, frame * 41, 0, 41, 35, x, y, 0);
		if ((flags & 2) != 0 && value > 0) {
			drawTitle(g, x, y, valueText);
		}
		if ((flags & 4) != 0 && maxText != null) {
			drawSubtitle(g, x, y, maxText);
		}
		if ((flags & 8) != 0) {
			drawStars(g, x, y, state);
		}
		if ((flags & 16) != 0) {
			// The index is the high byte minus one, e.g. flags 0x0210 read index 1; a high byte of
			// 0 gives -1 and so an empty text.
			drawCrystalLabel(g, x, y, getValueText((byte) ((flags >> 8 & 0xff) - 1)), false);
		}
		if ((flags & 32) != 0 && caption != null) {
			drawHeader(g, x, y, caption);
		}
		if ((flags & 64) != 0) {
			BaseScreen.drawIndicator(g, x, (short) (y + 35), selected, enabled);
		}
		// drawRect covers width + 1 by height + 1 pixels, so 40 x 44 outlines the whole 41 x 45
		// cell.
		if ((flags & 0x401) != 0) {
			Draw.setColor(g, (flags & 0x400) != 0 ? 0xff8000 : 0xffff00);
			g.drawRect(x, y, 40, 44);
		}
	}
}
