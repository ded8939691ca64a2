/*
 * Tests how RichTextView lays out marked-up text. The tests check where each element goes, how
 * text wraps at word boundaries within the view's width, and which item keeps the focus when
 * centred text is added above it. The class setup prepares the emulated device and the current
 * MIDlet once, before any view is built, because the markup loads images.
 */
package garmelix.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.microemu.MIDletBridge;

import garmelix.Main2;
import garmelix.MicroEmuTestSupport;

class RichTextViewTest {

	@BeforeAll
	static void device() {
		// Runs once for the class, before the MIDlet is registered below.
		MicroEmuTestSupport.init();
		// the markup's images resolve against the current MIDlet
		MIDletBridge.setCurrentMIDlet(new Main2());
		// The test thread keeps no MIDlet context of its own.
		MIDletBridge.setThreadMIDletContext(null);
	}

	@Test
	void linesStackAndMarkupSetsFontAndId() {
		// The top-left corner is (10, 20), and the view is 200 by 100; the asserted positions are
		// measured from this corner.
		RichTextView view = new RichTextView((short) 10, (short) 20, (short) 200, (short) 100, false);
		// The markup gives five elements. A newline ends the line, \f2 switches to Fonts.style2,
		// \id7 starts a run whose id is 7, and \img= places an image inline.
		view.addText("one\n\f2two \\id7 three \\img=crystal.png four", Fonts.style1, false, 0xffffff);
		TextElement one = view.getElement(0);
		TextElement two = view.getElement(1);
		TextElement three = view.getElement(2);
		assertEquals(10, one.getPosX());
		assertEquals(20 + 5, one.getPosY(), "content starts 5 below the top");
		// For example, line two starts at 25 + style1.height + 2.
		assertEquals(one.getPosY() + Fonts.style1.height + 2, two.getPosY(), "a line break moves down a line and the gap");
		assertTrue(two.usesFont(Fonts.style2));
		assertEquals(two.getPosX() + two.getWidth(), three.getPosX(), "the id starts a new run on the same line");
		assertEquals(7, three.getId());
		TextElement image = view.getElement(3);
		assertEquals(9, image.getWidth(), "the image is laid out inline");
		assertEquals(image.getPosX() + image.getWidth(), view.getElement(4).getPosX(), "the text goes on after the image");
		// The content height is measured from the view's top, y = 20. It is the last line's top
		// plus the height of its font, which is style2 after \f2, plus the gap.
		assertEquals(three.getPosY() + Fonts.style2.height + 2 - 20, view.contentHeight);
	}

	@Test
	void longTextWrapsAtWordsWithinTheWidth() {
		// The view is 80 wide at the origin; every element must end left of 76.
		RichTextView view = new RichTextView((short) 0, (short) 0, (short) 80, (short) 100, false);
		view.addText("aaa bbb ccc ddd eee fff ggg hhh", Fonts.style1, false, 0);
		StringBuffer text = new StringBuffer();
		int lines = 0;
		// getElement returns null past the last element, which ends the loop.
		for (int i = 0; view.getElement(i) != null; i++) {
			TextElement line = view.getElement(i);
			assertTrue(line.getPosX() + line.getWidth() < 80 - 4, "within the width: " + line.getText());
			// An element starts a new line when its y differs from the element before it.
			if (i == 0 || line.getPosY() != view.getElement(i - 1).getPosY()) {
				lines++;
			}
			text.append(line.getText());
		}
		assertTrue(lines > 1);
		// Joined in order, the pieces give back every word; trim drops any space left at either
		// end.
		assertEquals("aaa bbb ccc ddd eee fff ggg hhh", text.toString().trim());
	}

	@Test
	void centredTextInsertedAboveKeepsTheFocusOnItsItem() {
		RichTextView view = new RichTextView((short) 0, (short) 200, (short) 100);
		view.addText("\\id5 below", Fonts.style1, false, 0);
		// The centred text goes above the first; the selection must stay on id 5.
		view.addText("\\id6 above", Fonts.style1, true, 0);
		assertEquals(5, view.getSelectedId());
	}
}
