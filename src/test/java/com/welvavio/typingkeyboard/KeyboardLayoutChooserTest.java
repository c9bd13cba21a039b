package com.welvavio.typingkeyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyboardLayoutChooserTest {
	ActivityController<KeyboardLayoutChooser> chooser;
	DragSortListView list;

	void open(String layouts) {
		ImeRunner.prefs().edit().putString("pref_layouts", layouts).commit();
		chooser = Robolectric.buildActivity(KeyboardLayoutChooser.class).setup();
		list = (DragSortListView)chooser.get().findViewById(R.id.list);
		ImeRunner.idle(0);
	}

	String ids() {
		ListAdapter adapter = list.getInputAdapter();
		StringBuilder ids = new StringBuilder();
		for(int i = 0; i < adapter.getCount(); ++i)
			ids.append(i > 0 ? ";" : "").append(((KeyboardManager.Keyboard)adapter.getItem(i)).getId());
		return ids.toString();
	}

	@Test
	public void chooserAddsMovesDeletesAndSavesTheOrder() {
		open("kb_qwerty;kb_gone");
		assertEquals("kb_qwerty", ids());
		assertEquals("English (QWERTY)", ((TextView)list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("English", ((TextView)list.getChildAt(0).findViewById(R.id.region)).getText().toString());
		for(int keyboard : new int[] { 0, 1 }) {
			chooser.get().findViewById(R.id.add_layout).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(keyboard);
		}
		assertEquals("kb_qwerty;kb_french;kb_german", ids());
		list.moveItem(1, 0);
		list.removeItem(2);
		ImeRunner.idle(1000);
		assertEquals("kb_french;kb_qwerty", ids());
		chooser.pause();
		assertEquals("kb_french;kb_qwerty", ImeRunner.prefs().getString("pref_layouts", null));

		ImeRunner r = new ImeRunner("com.example", InputType.TYPE_CLASS_TEXT, 0);
		assertEquals("French (AZERTY)", r.keyboard().getName());
		r.swipe(-0.6f, 0);
		assertEquals("English (QWERTY)", r.keyboard().getName());
	}

	@Test
	public void lastLayoutStaysAndDropMovesToTarget() {
		open("kb_qwerty");
		list.removeItem(0);
		ImeRunner.idle(1000);
		assertEquals("kb_qwerty", ids());
		open("kb_qwerty;kb_dvorak;kb_german");
		list.moveItem(0, 2);
		assertEquals("kb_dvorak;kb_german;kb_qwerty", ids());
		list.moveItem(2, 1);
		assertEquals("kb_dvorak;kb_qwerty;kb_german", ids());
	}

	@Test
	public void firstOpenShowsTheDefaultLayout() {
		open("");
		assertEquals("kb_qwerty", ids());
	}
}
