/*
 * Drives the input method through the Java runtime's own input framework: typed keys go to a
 * focused JTextField, and the tests read back the committed text, the still-composed text, and the
 * candidate list and status label in visible windows. The class setup shows the field once and
 * waits for focus. Before each test the field selects Chinese, ends any composition and clears its
 * text, so every test starts from an empty field with no open list. Committed text comes from the
 * field's input method requests, and composed text is whatever follows it in the field.
 */
package belvatro.zh_tonepy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.im.InputMethodRequests;
import java.awt.im.spi.InputMethodDescriptor;
import java.text.CharacterIterator;
import java.util.Locale;
import java.util.ServiceLoader;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the input method in the Java runtime's own framework: a JTextField that has the focus and
 * selects Chinese, with typed keys dispatched to it on the event thread. Needs a display.
 */
public class ChineseTonePYTest {
	private static JTextField field;

	@BeforeClass
	public static void showField() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("test");
			field = new JTextField(20);
			frame.add(field);
			frame.pack();
			frame.setVisible(true);
		});
		// Focus can arrive later than the request, so this polls up to 100 times at 100 ms (about
		// ten seconds), asking for focus again each round.
		for (int i = 0; i < 100 && !field.isFocusOwner(); i++) {
			SwingUtilities.invokeAndWait(() -> field.requestFocus());
			Thread.sleep(100);
		}
		assertTrue("the field has the focus", field.isFocusOwner());
	}

	@Before
	public void clear() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			field.getInputContext().selectInputMethod(Locale.CHINESE);
			// Ending the composition commits leftover composed text, as endCompositionCommits
			// shows, so it must come before setText, which then clears that text too.
			field.getInputContext().endComposition();
			field.setText("");
		});
	}

	private static void type(String keys) throws Exception {
		// Each character becomes its own KEY_TYPED event with VK_UNDEFINED as key code. Waiting on
		// the event thread per key means each key is handled before the next is sent.
		for (char c : keys.toCharArray())
			SwingUtilities.invokeAndWait(() -> field.dispatchEvent(new KeyEvent(field,
					KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
	}

	private static void endComposition() throws Exception {
		SwingUtilities.invokeAndWait(() -> field.getInputContext().endComposition());
	}

	// Presses the mouse near the top of the given row of the list, counted from 0.
	private static void click(LookupList list, int row) throws Exception {
		// The press lands one pixel below the top of the row, at x = 10. For example, row 1 is at
		// INSIDE_INSET + LINE_SPACING + 1.
		SwingUtilities.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 10, list.INSIDE_INSET + list.LINE_SPACING * row + 1, 1, false)));
	}

	private static String committed() {
		InputMethodRequests requests = field.getInputMethodRequests();
		// Reads the whole committed range with no attributes requested.
		CharacterIterator text = requests.getCommittedText(0, requests.getCommittedTextLength(), null);
		StringBuilder committed = new StringBuilder();
		for (char c = text.first(); c != CharacterIterator.DONE; c = text.next())
			committed.append(c);
		return committed.toString();
	}

	private static String composed() {
		// The field's text holds the composed text after the committed part. With committed "你好"
		// and field text "你好ma", this gives "ma".
		return field.getText().substring(committed().length());
	}

	// The first component of the given class in a visible window, or null.
	private static <T> T find(Class<T> type) {
		// Hidden windows are skipped, so a lookup list that has been closed is reported as null.
		// The first match wins.
		for (Window window : Window.getWindows())
			if (window.isVisible()) {
				T found = find(type, window);
				if (found != null)
					return found;
			}
		return null;
	}

	private static <T> T find(Class<T> type, Container container) {
		// The search is depth first, and a matching component is returned before its children are
		// searched.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find(type, (Container) c);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void selection() throws Exception {
		for (Locale locale : new Locale[] { Locale.CHINESE, Locale.SIMPLIFIED_CHINESE,
				Locale.TRADITIONAL_CHINESE }) {
			SwingUtilities.invokeAndWait(() -> assertTrue(field.getInputContext().selectInputMethod(locale)));
			assertEquals(locale, field.getInputContext().getLocale());
		}
		SwingUtilities.invokeAndWait(() -> assertFalse(field.getInputContext().selectInputMethod(Locale.JAPANESE)));
		// Takes the first descriptor found on the class path.
		InputMethodDescriptor descriptor = ServiceLoader.load(InputMethodDescriptor.class).iterator().next();
		assertEquals("Chinese Pinyin w/ Tones - Simplified Chinese",
				descriptor.getInputMethodDisplayName(Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH));
	}

	@Test
	public void statusWindowShowsLocale() throws Exception {
		// The first visible window holding a Label is taken to be the input method's status
		// window.
		assertEquals("Current locale: Chinese", find(Label.class).getText());
		SwingUtilities.invokeAndWait(() -> field.getInputContext().selectInputMethod(Locale.SIMPLIFIED_CHINESE));
		assertEquals("Current locale: Chinese (China)", find(Label.class).getText());
	}

	@Test
	public void compose() throws Exception {
		type("ma");
		assertEquals("ma", composed());
		assertArrayEquals(new String[] { "吗", "嗎", "妈", "媽", "满", "滿", "马", "馬", "买", "買" },
				find(LookupList.class).candidates);
		type("3");
		assertArrayEquals(new String[] { "马", "馬" }, find(LookupList.class).candidates);
		endComposition();
		// unknown pinyin falls back to the candidates of a
		type("v");
		assertEquals("v", composed());
		assertArrayEquals(new String[] { "爱", "愛", "啊", "安", "按", "呵" }, find(LookupList.class).candidates);
		endComposition();
		// a syllable may begin with a capital
		type("Ma3");
		assertEquals("Ma3", composed());
		assertArrayEquals(new String[] { "马", "馬" }, find(LookupList.class).candidates);
	}

	@Test
	public void pick() throws Exception {
		// A space commits the current pick, so both syllables end up committed.
		type("ni3hao3 ");
		assertEquals("你好", committed());
		// The digit 2 after the tone picks the second candidate.
		type("shi42");
		assertEquals("你好事", committed());
		// ma3 has two candidates, so 3 picks nothing
		type("ma33");
		assertEquals("你好事", committed());
		assertEquals("ma3", composed());
		assertTrue(find(LookupList.class) != null);
	}

	@Test
	public void page() throws Exception {
		// A comma on the first page leaves the index at 0. Of the two periods, the second finds
		// the last page already showing and leaves the index at 10. The final 1 picks the first
		// row of that page.
		type("shi4,");
		assertEquals(0, find(LookupList.class).lookupCandidateIndex);
		type("..");
		assertEquals(10, find(LookupList.class).lookupCandidateIndex);
		type("1");
		assertEquals("室", committed());
	}

	@Test
	public void backspace() throws Exception {
		// Backspace removes the tone digit, so ma1 is composed and the space commits it.
		type("ma3\b1 ");
		assertEquals("妈", committed());
		// Deleting the only letter empties the composition and closes the list.
		type("m\b");
		assertEquals("", composed());
		assertNull(find(LookupList.class));
	}

	@Test
	public void otherKeys() throws Exception {
		// Punctuation commits the first candidate and then itself.
		type("hao3!");
		assertEquals("好!", committed());
		// A letter after a toned syllable commits that syllable and starts a new composition.
		type("ni3h");
		assertEquals("好!你", committed());
		assertEquals("h", composed());
	}

	@Test
	public void endCompositionCommits() throws Exception {
		type("zhong1");
		endComposition();
		assertEquals("zhong1", committed());
		assertNull(find(LookupList.class));
	}

	@Test
	public void click() throws Exception {
		type("shi4");
		LookupList list = find(LookupList.class);
		// the bottom margin of a full page is no row
		click(list, 10);
		assertEquals("shi4", composed());
		type(".");
		// the last page holds 7 rows, so the ninth is empty
		click(list, 8);
		assertEquals("shi4", composed());
		assertTrue(list.isShowing());
		click(list, 1);
		assertEquals("视", composed());
		assertNull(find(LookupList.class));
		// a letter commits the pick and starts anew
		type("a");
		assertEquals("视", committed());
		assertEquals("a", composed());
	}
}
