/*
 * Checks that a widget's value stays between 0 and its max, and what text the widget keeps for
 * each.
 */
package garmelix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.Test;

import garmelix.effect.RichTextView;

class WidgetTest {

	/** The least a widget can be. */
	static final class Plain extends Widget {
		public byte getKind() {
			return 0;
		}

		public void paint(Graphics g, short x, short y, short paintFlags) {
		}

		public void paintText(RichTextView v, String text, short flags) {
		}

		public boolean canContain(Widget item) {
			return false;
		}
	}

	@Test
	void valueStaysBetweenZeroAndItsMax() {
		Plain w = new Plain();
		w.setMaxValue(10);
		// 7 + 7 = 14 is held at the max of 10.
		w.increase(7);
		w.increase(7);
		assertEquals(10, w.getValueInt());
		w.adjustValue(-25, true, true);
		assertEquals(0, w.getValueInt());
		w.adjustValue(25, false, true);
		assertEquals(25, w.getValueInt(), "no max asked for");
		// Adding Integer.MAX_VALUE to 25 would overflow an int, and the expected result stops one
		// below MAX_VALUE instead.
		w.adjustValue(Integer.MAX_VALUE, false, true);
		assertEquals(Integer.MAX_VALUE - 1, w.getValueInt(), "no overflow");
		w.setMaxValue(-4);
		assertEquals(0, w.getMaxValue());
		assertEquals("0", w.maxText);
		w.setValueInt(-3);
		assertEquals(0, w.getValueInt(), "a stored value is never negative");
		assertEquals("-3", w.valueText, "the text keeps what was given");
	}
}
