/*
 * Tests for KeyboardManager's catalogue and for the TypingKeyboard objects it builds. They cover
 * region grouping and sorting, lookup by id, the locale default and the fallback for unknown ids,
 * and the union of key codes across layouts. They also cover removing the number row with the
 * delete swap, shift, caps and modifier states, enter key labels per IME action, and the row-end
 * curve. build() fixes the height at 250 and the curve at 0, so only the layout id and the number
 * row flags vary.
 */
package com.welvavio.typingkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.inputmethod.EditorInfo;

import com.welvavio.typingkeyboard.TypingKeyboard.Key;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TypingKeyboardTest {
	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own manager.
	 */
	KeyboardManager manager = new KeyboardManager(RuntimeEnvironment.getApplication());

	TypingKeyboard build(String id, boolean skipRow, boolean skipRowSwap) {
		return manager.getTypingKeyboard(id, "", 250, 0.0f, skipRow, skipRowSwap);
	}

	/**
	 * Collects the codes in getKeys order and keeps duplicates; callers only test whether a code
	 * is present.
	 */
	static List<Integer> codes(TypingKeyboard keyboard) {
		List<Integer> codes = new ArrayList<Integer>();
		for(Key key : keyboard.getKeys())
			codes.add(key.code);
		return codes;
	}

	@Test
	public void catalogueListsRegionsSortedAndFindsKeyboards() {
		// Two regions are listed, and the keyboards within a region are sorted by name, so Dvorak
		// comes before QWERTY; kb_numpad is not listed, yet build() can still make it.
		List<KeyboardManager.Region> regions = manager.getRegions();
		assertEquals(2, regions.size());
		assertEquals("English", regions.get(0).getName());
		assertEquals("English (Dvorak)", regions.get(0).keyboards().get(0).getName());
		assertEquals("English (QWERTY)", regions.get(0).keyboards().get(1).getName());
		assertEquals("Europe", manager.getKeyboard("kb_german").getRegion());
		assertEquals("de", manager.getKeyboard("kb_german").getLanguage());
		assertFalse(manager.hasKeyboard("kb_numpad"));
		assertEquals("kb_qwerty", manager.getDefaultKeyboardId());
		// An unknown id and a null id both fall back to the default English (QWERTY).
		assertEquals("English (QWERTY)", build("kb_missing", false, false).getName());
		assertEquals("English (QWERTY)", build(null, false, false).getName());
	}

	@Test
	@Config(qualifiers = "fr")
	public void defaultKeyboardFollowsLanguage() {
		assertEquals("kb_french", manager.getDefaultKeyboardId());
	}

	@Test
	public void layoutsCarryEveryHandledCode() {
		// The codes of all five layouts are pooled, so each listed code only needs to appear in
		// one of them; the range check covers the twelve codes from -211 to -200.
		List<Integer> all = new ArrayList<Integer>();
		for(String id : new String[] { "kb_qwerty", "kb_dvorak", "kb_german", "kb_french", "kb_numpad" })
			all.addAll(codes(build(id, false, false)));
		for(int code : new int[] { -2, -5, -11, -12, -13, -14, -16, -17, -18, -19, -100, -101, -102, -103, -104,
				-105, -106, -107, -108, -109, -111, 9, 10 })
			assertTrue("code " + code, all.contains(code));
		for(int code = -211; code <= -200; ++code)
			assertTrue("code " + code, all.contains(code));
	}

	@Test
	public void numberRowIsLeftOutAndDeleteSwapped() {
		// While the number row is kept, the swap flag changes nothing: -111, -101 and -5 are all
		// present.
		assertTrue(codes(build("kb_qwerty", false, true)).containsAll(List.of(-111, -101, -5)));
		// With the row removed and the swap on, -111 and -5 are gone, and -101 stays as the key
		// labelled "Bksp".
		List<Integer> swapped = codes(build("kb_qwerty", true, true));
		assertFalse(swapped.contains(-111) || swapped.contains(-5));
		assertEquals("Bksp", ImeRunner.key(build("kb_qwerty", true, true), -101).label.toString());
		// With the row removed and no swap, -5 remains while -111 and -101 go.
		List<Integer> kept = codes(build("kb_qwerty", true, false));
		assertFalse(kept.contains(-111) || kept.contains(-101));
		assertTrue(kept.contains(-5));
		// The four remaining rows share the height.
		assertEquals(250 / 4, ImeRunner.key(build("kb_qwerty", true, false), 'q').height);
	}

	@Test
	public void shiftAndCapsLock() {
		// LATCHED shift turns '1' into '!' for both code and label, while LOCKED is caps lock: 'a'
		// becomes 'A' but '1' stays, until setCapsAll(true) extends it to digits.
		TypingKeyboard keyboard = build("kb_qwerty", false, false);
		Key shift = ImeRunner.key(keyboard, -11), one = ImeRunner.key(keyboard, '1'), a = ImeRunner.key(keyboard, 'a');
		assertEquals('a', keyboard.getCode(a));
		shift.state = TypingKeyboard.LATCHED;
		assertEquals('!', keyboard.getCode(one));
		assertEquals("!", keyboard.getLabel(one));
		shift.state = TypingKeyboard.LOCKED;
		assertEquals('1', keyboard.getCode(one));
		assertEquals('A', keyboard.getCode(a));
		keyboard.setCapsAll(true);
		assertEquals('!', keyboard.getCode(one));
		// releaseLatched leaves a LOCKED shift in place, so bit 1 is still reported.
		keyboard.releaseLatched();
		assertTrue(keyboard.isModified(1));
	}

	@Test
	public void modifierBits() {
		// Latching -19 sets bit 2 only, so a mask of bits 4, 1 and 8 is not matched; -14 held and
		// -17 locked then set bits 4 and 8.
		TypingKeyboard keyboard = build("kb_dvorak", false, false);
		ImeRunner.key(keyboard, -19).state = TypingKeyboard.LATCHED;
		assertTrue(keyboard.isModified(2));
		assertFalse(keyboard.isModified(4 | 1 | 8));
		ImeRunner.key(keyboard, -14).state = TypingKeyboard.HELD;
		ImeRunner.key(keyboard, -17).state = TypingKeyboard.LOCKED;
		assertTrue(keyboard.isModified(4) && keyboard.isModified(8));
		keyboard.releaseLatched();
		assertFalse(keyboard.isModified(2));
	}

	@Test
	public void enterKeyFollowsImeAction() {
		// GO, NEXT and SEND replace the enter label with text and clear its icon, while SEARCH,
		// DONE, NONE, and GO combined with IME_FLAG_NO_ENTER_ACTION keep "Enter" with an icon.
		Resources res = RuntimeEnvironment.getApplication().getResources();
		TypingKeyboard keyboard = build("kb_qwerty", false, false);
		Key enter = ImeRunner.key(keyboard, 10);
		int[] actions = { EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_SEND };
		String[] labels = { "Go", "Next", "Send" };
		for(int i = 0; i < actions.length; ++i) {
			keyboard.setImeOptions(res, actions[i]);
			assertEquals(labels[i], enter.label.toString());
			assertNull(enter.icon);
		}
		int[] iconActions = { EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NONE,
				EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_ENTER_ACTION };
		for(int action : iconActions) {
			keyboard.setImeOptions(res, action);
			assertEquals("Enter", enter.label.toString());
			assertNotNull(enter.icon);
		}
	}

	@Test
	public void curveLowersRowEnds() {
		// With a curve of 0.2, tab at the row end sits (int)(0.2 × 0.5 × height) below q; for
		// example, a 50 px key gives 5 px.
		TypingKeyboard keyboard = manager.getTypingKeyboard("kb_qwerty", "", 250, 0.2f, false, false);
		Key tab = ImeRunner.key(keyboard, 9), q = ImeRunner.key(keyboard, 'q');
		assertEquals(q.y + (int)(0.2f * 0.5f * q.height), tab.y);
	}
}
