package com.welvavio.typingkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.welvavio.typingkeyboard.TypingKeyboard.Key;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs TypingKeyboardIME as Android does: the service is created, an EditText's editor is handed
 * to it, and its input view is shown in a window and touched.
 */
class ImeRunner {
	final TypingKeyboardIME ime = Robolectric.setupService(TypingKeyboardIME.class);
	final EditText edit = new EditText(RuntimeEnvironment.getApplication());
	/** Key codes of the key down events sent to the editor. */
	final List<Integer> keyDowns = new ArrayList<Integer>();
	final List<Integer> keyUps = new ArrayList<Integer>();
	TypingKeyboardView view;

	ImeRunner(String packageName, int inputType, int imeOptions) {
		EditorInfo info = new EditorInfo();
		InputConnection ic = new InputConnectionWrapper(edit.onCreateInputConnection(info), false) {
			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				(event.getAction() == KeyEvent.ACTION_DOWN ? keyDowns : keyUps).add(event.getKeyCode());
				return true;
			}
		};
		info.packageName = packageName;
		info.inputType = inputType;
		info.imeOptions = imeOptions;
		ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
				ClassParameter.from(InputConnection.class, ic), ClassParameter.from(EditorInfo.class, info),
				ClassParameter.from(boolean.class, false));
		View root = ime.onCreateInputView();
		ime.onStartInputView(info, false);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
		view = (TypingKeyboardView)root.findViewById(R.id.keyboard);
		idle(0);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	TypingKeyboard keyboard() {
		return ReflectionHelpers.getField(view, "mKeyboard");
	}

	String text() {
		return edit.getText().toString();
	}

	Key key(int code) {
		return key(keyboard(), code);
	}

	static Key key(TypingKeyboard keyboard, int code) {
		for(Key key : keyboard.getKeys()) {
			if(key.code == code)
				return key;
		}
		throw new AssertionError("no key " + code + " on " + keyboard.getName());
	}

	static void touch(View view, int action, int pointer, float x, float y) {
		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		p.id = pointer;
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.x = x;
		c.y = y;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { p },
				new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void down(Key key, int pointer) {
		touch(view, pointer == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, pointer, key.x + key.width / 2, key.y + key.height / 2);
	}

	void up(Key key, int pointer) {
		touch(view, pointer == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, pointer, key.x + key.width / 2, key.y + key.height / 2);
	}

	/** Taps the keys and waits past the debounce time after each. */
	void tap(int... codes) {
		for(int code : codes) {
			Key key = key(code);
			down(key, 0);
			up(key, 0);
			idle(200);
		}
	}

	void longPress(int code) {
		Key key = key(code);
		down(key, 0);
		idle(1000);
		up(key, 0);
		idle(200);
	}

	/** A fling from the middle of the view by the given parts of its width and height. */
	void swipe(float dx, float dy) {
		float x = view.getWidth() / 2, y = view.getHeight() / 2;
		touch(view, MotionEvent.ACTION_DOWN, 0, x, y);
		touch(view, MotionEvent.ACTION_UP, 0, x + dx * view.getWidth(), y + dy * view.getHeight());
		idle(200);
	}
}
