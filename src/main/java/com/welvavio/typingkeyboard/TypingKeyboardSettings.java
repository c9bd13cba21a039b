package com.welvavio.typingkeyboard;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * The app's launcher and settings screen: every preference that TypingKeyboardIME reads.
 */
public class TypingKeyboardSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Without multitouch the keyboard forces sticky shift, so the options are left out.
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
			addPreferencesFromResource(R.xml.preferences_multitouch);

		KeyboardManager.Skins skins = new KeyboardManager(this).getSkins();
		ListPreference skin = (ListPreference)findPreference("pref_skin");
		skin.setEntries(skins.skinNames);
		skin.setEntryValues(skins.skinIds);
	}

	/**
	 * First run: the keyboard for the device language is saved as the only layout.
	 */
	public static String[] initLayouts(SharedPreferences prefs, KeyboardManager manager) {
		String id = manager.getDefaultKeyboardId();
		prefs.edit().putString("pref_layouts", id).commit();
		return new String[] { id };
	}
}
