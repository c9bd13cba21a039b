/*
 * Tests for the keyboard view's touch handling, run through ImeRunner with a plain text field.
 * They cover modifiers that act only while held when the device reports distinct multitouch, and
 * sticky modifiers that latch, lock and free, with and without pref_sticky_shift_multi. They also
 * cover ignoring a quick second press, key repeat on hold, and the calibration prefs moving the
 * touch point. The last test checks that text colour comes from a skin package when one resolves,
 * and otherwise from the app's own resources.
 */
package com.welvavio.typingkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welvavio.typingkeyboard.TypingKeyboard.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TypingKeyboardViewTest {
	static ImeRunner start() {
		return new ImeRunner("com.example", InputType.TYPE_CLASS_TEXT, 0);
	}

	@Test
	public void withoutStickyShiftModifiersActWhileHeld() {
		// With both multitouch features reported, sticky shift is not forced, so shift applies
		// only while its pointer (id 1) is down and 'a' is tapped during that time.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
		ImeRunner r = start();
		Key shift = r.key(-11);
		r.down(shift, 1);
		r.tap('a');
		r.up(shift, 1);
		r.tap('b');
		assertEquals("Ab", r.text());
		// A tap of a modifier alone latches nothing.
		r.down(shift, 1);
		r.up(shift, 1);
		r.tap('c');
		assertEquals("Abc", r.text());
	}

	@Test
	public void stickyModifiersLatchLockAndFree() {
		ImeRunner r = start();
		TypingKeyboard keyboard = r.keyboard();
		// Without multitouch, modifiers are sticky: tapping -18 then -13 latches both bits, and
		// the next key 'x' frees them.
		r.tap(-18, -13);
		assertTrue(keyboard.isModified(2) && keyboard.isModified(4));
		r.tap('x');
		assertFalse(keyboard.isModified(2 | 4));
		// With pref_sticky_shift_multi off, latching a second modifier drops the first, so only
		// bit 4 remains.
		ImeRunner.prefs().edit().putBoolean("pref_sticky_shift_multi", false).commit();
		keyboard = r.keyboard();
		r.tap(-18, -13);
		assertFalse(keyboard.isModified(2));
		assertTrue(keyboard.isModified(4));
		r.tap(-13, -13);
		// Locked stays after a key; a third tap frees it.
		r.tap(-18, -18, 'x');
		assertTrue(keyboard.isModified(2));
		r.tap(-18);
		assertFalse(keyboard.isModified(2));
	}

	@Test
	public void quickSecondPressIsIgnoredAndHeldKeyRepeats() {
		ImeRunner r = start();
		Key a = r.key('a');
		// The second press comes with no time passing, so it is dropped and the text is just "a";
		// idle(100) then moves the clock past that window.
		r.down(a, 0);
		r.up(a, 0);
		r.down(a, 0);
		r.up(a, 0);
		assertEquals("a", r.text());
		ImeRunner.idle(100);
		Key left = r.key(-104);
		r.down(left, 0);
		// Holding the left arrow for 500 ms gives three key downs, the first of them DPAD_LEFT.
		ImeRunner.idle(400 + 50 * 2);
		r.up(left, 0);
		assertEquals(3, r.keyDowns.size());
		assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, (int)r.keyDowns.get(0));
	}

	@Test
	public void calibrationMovesTheTouchPoint() {
		// The touch point is placed so that the calibration maps it back onto q: 0.1 of the view
		// width is subtracted from q's centre x, and q's centre y is divided by 0.5, so a centre
		// at 20 becomes 40.
		ImeRunner.prefs().edit().putFloat("pref_calibrate_x", 0.1f).putFloat("pref_calibrate_height", 0.5f).commit();
		ImeRunner r = start();
		Key q = r.key('q');
		float x = q.x + q.width / 2 - 0.1f * r.view.getWidth(), y = (q.y + q.height / 2) / 0.5f;
		ImeRunner.touch(r.view, MotionEvent.ACTION_DOWN, 0, x, y);
		ImeRunner.touch(r.view, MotionEvent.ACTION_UP, 0, x, y);
		assertEquals("q", r.text());
	}

	@Test
	public void skinGivesColoursElseTheAppsOwn() {
		Resources own = RuntimeEnvironment.getApplication().getResources();
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addPackage("com.example.skin");
		// The fake skin resources resolve only text_color, to shadow_color, and return 0 for any
		// other name.
		ShadowPackageManager.resources.put("com.example.skin", new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String pkg) {
				return name.equals("text_color") ? R.color.shadow_color : 0;
			}
		});
		ImeRunner r = start();
		Paint paint = ReflectionHelpers.getField(r.view, "mPaint");
		// The same Paint changes as the skin pref is committed: the app's text_color with no skin,
		// shadow_color with the fake skin, and back to text_color for a package that is not
		// installed.
		assertEquals(own.getColor(R.color.text_color), paint.getColor());
		ImeRunner.prefs().edit().putString("pref_skin", "com.example.skin").commit();
		assertEquals(own.getColor(R.color.shadow_color), paint.getColor());
		ImeRunner.prefs().edit().putString("pref_skin", "com.example.missing").commit();
		assertEquals(own.getColor(R.color.text_color), paint.getColor());
	}
}
