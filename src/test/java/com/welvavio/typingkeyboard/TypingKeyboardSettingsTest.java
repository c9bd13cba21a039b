/*
 * Robolectric tests for the settings activity, each opening a fresh TypingKeyboardSettings through
 * open() after setting up the package manager, locale or a running keyboard as needed. They check
 * the preference type for each key, that a skin activity matching the skins intent filter appears
 * in the skin list, that a height change reaches a keyboard created through ImeRunner, and that
 * the layout chooser item starts KeyboardLayoutChooser. They also check how the first layout is
 * picked from the locale. Finally, showDialog and value drive the seek bar calibration dialog
 * through cancel and confirm.
 */
package com.welvavio.typingkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.InputType;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavio.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TypingKeyboardSettingsTest {
	/**
	 * setup() takes the activity through its lifecycle until it is shown, so its preferences exist
	 * before findPreference is called; each call builds a new activity.
	 */
	static TypingKeyboardSettings open() {
		return Robolectric.buildActivity(TypingKeyboardSettings.class).setup().get();
	}

	@Test
	public void screenHoldsEveryPreferenceAndSkins() {
		// The multitouch feature is set before open(), because without it sticky shift is forced
		// and its options are left out of the screen.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		// The skin activity is registered under the skins intent action before the activity is
		// built, so the skin list made at creation includes it: "None" comes first, then
		// "blueskin" with the package name as its value.
		ComponentName skin = new ComponentName("com.example.blueskin", "com.example.blueskin.Skin");
		pm.addActivityIfNotPresent(skin);
		pm.addIntentFilterForActivity(skin, new IntentFilter("com.betterandroid.betterkeyboard.skins"));
		TypingKeyboardSettings settings = open();
		for(String key : new String[] { "pref_height", "pref_curve", "pref_sensitivity", "pref_skin" })
			assertTrue(key, settings.findPreference(key) instanceof ListPreference);
		for(String key : new String[] { "pref_caps_mode", "pref_preview", "pref_use_popups", "pref_no_fullscreen",
				"pref_enable_vt", "pref_force_vt", "pref_vibrate", "pref_audio", "pref_remove_number_row",
				"pref_remove_number_row_swap_del", "pref_sticky_shift", "pref_sticky_shift_multi" })
			assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
		for(String key : new String[] { "pref_calibrate_x", "pref_calibrate_y", "pref_calibrate_width", "pref_calibrate_height" })
			assertTrue(key, settings.findPreference(key) instanceof SeekBarPreference);
		ListPreference skins = (ListPreference)settings.findPreference("pref_skin");
		assertArrayEquals(new CharSequence[] { "None", "blueskin" }, skins.getEntries());
		assertArrayEquals(new CharSequence[] { "", "com.example.blueskin" }, skins.getEntryValues());
	}

	@Test
	public void changeInSettingsReachesKeyboardAndLayoutsOpenChooser() {
		// No multitouch feature is set here, so the screen omits pref_sticky_shift; the runner is
		// started before the screen so that a keyboard is already live.
		ImeRunner r = new ImeRunner("com.example", InputType.TYPE_CLASS_TEXT, 0);
		TypingKeyboardSettings settings = open();
		// Without multitouch sticky shift is forced, so its options are left out.
		assertNull(settings.findPreference("pref_sticky_shift"));
		((ListPreference)settings.findPreference("pref_height")).setValue("350");
		assertEquals(350, r.keyboard().getHeight());

		// performItemClick needs a position, so the adapter is scanned for the item that is the
		// layout chooser preference; the shadow records the activity that this click starts.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for(int i = 0; i < adapter.getCount(); ++i) {
			if(adapter.getItem(i) == settings.findPreference("pref_layout_chooser"))
				list.performItemClick(null, i, 0);
		}
		assertEquals(KeyboardLayoutChooser.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstRunPicksKeyboardForLanguage() {
		// With the "de" locale on the first run, the runner's keyboard is German (QWERTZ) and
		// kb_german is stored under pref_layouts.
		RuntimeEnvironment.setQualifiers("de");
		assertEquals("German (QWERTZ)", new ImeRunner("com.example", InputType.TYPE_CLASS_TEXT, 0).keyboard().getName());
		assertEquals("kb_german", ImeRunner.prefs().getString("pref_layouts", null));
		// For "ja" no layout matches, so initLayouts returns kb_qwerty and replaces the kb_german
		// already stored under pref_layouts.
		RuntimeEnvironment.setQualifiers("ja");
		assertArrayEquals(new String[] { "kb_qwerty" }, TypingKeyboardSettings.initLayouts(ImeRunner.prefs(),
				new KeyboardManager(RuntimeEnvironment.getApplication())));
		assertEquals("kb_qwerty", ImeRunner.prefs().getString("pref_layouts", null));
	}

	/**
	 * Preference.showDialog is protected, so it is called by reflection with a null saved state;
	 * the dialog it opens is then read back from getDialog.
	 */
	static AlertDialog showDialog(SeekBarPreference preference) {
		ReflectionHelpers.callInstanceMethod(preference, "showDialog", ClassParameter.from(Bundle.class, null));
		return (AlertDialog)preference.getDialog();
	}

	/**
	 * Returns the text of the dialog's value view, formatted with two decimals and a trailing
	 * space, e.g. "1.00 ".
	 */
	static String value(AlertDialog dialog) {
		return ((TextView)dialog.findViewById(com.welvavio.R.id.seekbar_pref_value)).getText().toString();
	}

	@Test
	public void calibrationDialogStoresOrRestoresValue() {
		// Nothing is stored for pref_calibrate_width, so the summary shows the default of 1.00.
		SeekBarPreference width = (SeekBarPreference)open().findPreference("pref_calibrate_width");
		assertEquals("1.00 ", width.getSummary());
		AlertDialog dialog = showDialog(width);
		assertEquals("1.00 ", value(dialog));
		// One minus click steps by 0.01, from 1.00 to 0.99.
		dialog.findViewById(com.welvavio.R.id.seekbar_minus).performClick();
		assertEquals("0.99 ", value(dialog));
		// Cancel discards the change: after idle(0) lets posted work run, the summary is back at
		// 1.00 and the key is still absent from prefs.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ImeRunner.idle(0);
		assertEquals("1.00 ", width.getSummary());
		assertFalse(ImeRunner.prefs().contains("pref_calibrate_width"));

		dialog = showDialog(width);
		// Two plus clicks go 1.00 → 1.01 → 1.02, and OK stores the value as a float, which is
		// compared within 0.001 to allow for rounding.
		dialog.findViewById(com.welvavio.R.id.seekbar_plus).performClick();
		dialog.findViewById(com.welvavio.R.id.seekbar_plus).performClick();
		assertEquals("1.02 ", value(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImeRunner.idle(0);
		assertEquals(1.02f, ImeRunner.prefs().getFloat("pref_calibrate_width", 0), 0.001f);
		assertEquals("1.02 ", width.getSummary());
	}
}
