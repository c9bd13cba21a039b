/*
 * Implements an Android input method that turns key codes from a TypingKeyboardView into committed
 * text, key events or terminal escape sequences. updatePrefs reads every setting, rebuilds the
 * alphabetic and numpad keyboards through KeyboardManager and pushes view settings; it runs at
 * each onStartInput and again whenever any shared preference changes. onStartInput then picks the
 * keyboard for the editor's input class. Swipes cycle through the configured layouts plus the
 * numpad, or change the keyboard height. Terminal mode is on when it is forced by preference, or
 * when the editor's package is on a fixed list and reports input type 0. In that mode special keys
 * become ESC sequences and modifier keys are sent as separate key down and up events.
 */
package com.welvavio.typingkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class TypingKeyboardIME extends InputMethodService
	implements TypingKeyboardView.OnKeyboardActionListener,
	SharedPreferences.OnSharedPreferenceChangeListener
{
	static final boolean DEBUG = false;
	private TypingKeyboardView mInputView;

	private TypingKeyboard mCurKeyboard;
	private TypingKeyboard mNumpadKeyboard;
	private TypingKeyboard mAlphaKeyboard;
	private KeyboardManager mKeyboardManager;

	/**
	 * Layout names, from the semicolon-separated pref_layouts string or from
	 * TypingKeyboardSettings.initLayouts when that preference is absent; mCurKeyboardLayout
	 * indexes this array.
	 */
	private String[] mKeyboardLayouts;
	/**
	 * Index of the active alphabetic layout, where -1 means the numpad is showing and the
	 * alphabetic keyboard is then built from layout 0.
	 */
	private int mCurKeyboardLayout;
	/**
	 * Base height from pref_height (default 250); resetKeyboards multiplies it by mHeightFactor,
	 * which the swipes set to 1.0 or 0.5.
	 */
	private int mHeight;
	private float mHeightFactor;
	private float mCurve;
	private int mLastDisplayWidth;
	/**
	 * Editor imeOptions saved at onStartInput, so resetKeyboards can reapply them to keyboards it
	 * rebuilds later.
	 */
	private int mIMEOptions;
	private boolean mSkipRow;
	private boolean mSkipRowSwap;
	private boolean mEnablePreview;
	private boolean mPopupKeyboard;
	private int mDebounceTime;
	private boolean mStickyShift;
	private boolean mStickyShiftMulti;
	private boolean mVibrate;
	private boolean mAudio;
	private boolean mEnableVT;
	private boolean mForceVT;
	private boolean mDisableFullscreen;

	private SoundPool mSoundPool;
	private int mSoundId;

	private String mSkin;
	private float mCalX;			// Relative coordinates
	private float mCalY;			// for 0,0 keypress offset
	private float mCalW;			// The inset is used to
	private float mCalH;			// shift the keypresses.

	private Toast mToast;

	/**
	 * mSkin starts empty until updatePrefs reads pref_skin; the pool plays up to four overlapping
	 * streams, and the tap sound is loaded once here and replayed by onPress.
	 */
	@Override public void onCreate() {
		super.onCreate();
		mPopupKeyboard = true;
		mKeyboardManager = new KeyboardManager(this);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		mSkin = "";
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundId = mSoundPool.load(this, R.raw.tap, 1);
	}

	@Override public void onDestroy() {
		mSoundPool.release();
		super.onDestroy();
	}

	/***
	 * initializeInterface is called whenever the screen changes orientation.
	 */
	@Override public void onInitializeInterface() {
		if(mAlphaKeyboard != null) {
			int displayWidth = getMaxWidth();
			if (displayWidth != mLastDisplayWidth) {
				mLastDisplayWidth = displayWidth;
			}
		}
	}

	/**
	 * Builds both keyboards at height (int)(mHeightFactor * mHeight), for example 250 * 0.5 gives
	 * 125. The numpad is never curved and never drops rows. Needs mKeyboardLayouts set by
	 * updatePrefs first.
	 */
	private void resetKeyboards() {
		if(mCurKeyboardLayout == -1) { // numbers
			mAlphaKeyboard = mKeyboardManager.getTypingKeyboard(mKeyboardLayouts[0], mSkin, (int)(mHeightFactor * mHeight), mCurve, mSkipRow, mSkipRowSwap);
			mCurKeyboard = mNumpadKeyboard = mKeyboardManager.getTypingKeyboard("kb_numpad", mSkin, (int)(mHeightFactor * mHeight), 0.0f, false, false);
		} else { // alpha
			mCurKeyboard = mAlphaKeyboard = mKeyboardManager.getTypingKeyboard(mKeyboardLayouts[mCurKeyboardLayout], mSkin, (int)(mHeightFactor * mHeight), mCurve, mSkipRow, mSkipRowSwap);
			mNumpadKeyboard = mKeyboardManager.getTypingKeyboard("kb_numpad", mSkin, (int)(mHeightFactor * mHeight), 0.0f, false, false);
		}
		// The current keyboard is a fresh object, so the saved imeOptions must be applied again.
		mCurKeyboard.setImeOptions(getResources(), mIMEOptions);
	}

	private void updatePrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Sticky shift is forced on without multitouch; with multitouch it defaults to on unless
		// distinct touch tracking is present.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
				mStickyShift = prefs.getBoolean("pref_sticky_shift", false);
			} else {
				mStickyShift = prefs.getBoolean("pref_sticky_shift", true);
			}
		} else {
			mStickyShift = true;
		}
		// The effective value is written back, so the stored preference matches what is used,
		// including the forced true.
		prefs.edit().putBoolean("pref_sticky_shift", mStickyShift).commit();
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND)) {
			mStickyShiftMulti = prefs.getBoolean("pref_sticky_shift_multi", false);
		} else {
			mStickyShiftMulti = prefs.getBoolean("pref_sticky_shift_multi", true);
		}
		prefs.edit().putBoolean("pref_sticky_shift_multi", mStickyShiftMulti).commit();
		mEnableVT = prefs.getBoolean("pref_enable_vt", true);
		// Forcing terminal mode counts only while terminal support is enabled.
		mForceVT = mEnableVT ? prefs.getBoolean("pref_force_vt", false) : false;
		mVibrate = prefs.getBoolean("pref_vibrate", false);
		mAudio = prefs.getBoolean("pref_audio", false);
		mEnablePreview = prefs.getBoolean("pref_preview", true);
		mDisableFullscreen = prefs.getBoolean("pref_no_fullscreen", false);
		mSkipRowSwap = prefs.getBoolean("pref_remove_number_row_swap_del", true);
		mSkipRow = prefs.getBoolean("pref_remove_number_row", false);
		mPopupKeyboard = prefs.getBoolean("pref_use_popups", false);
		mSkin = prefs.getString("pref_skin", "");
		mCalX = prefs.getFloat("pref_calibrate_x", 0.0f);
		mCalY = prefs.getFloat("pref_calibrate_y", 0.0f);
		mCalW = prefs.getFloat("pref_calibrate_width", 1.0f);
		mCalH = prefs.getFloat("pref_calibrate_height", 1.0f);
		String tmp = prefs.getString("pref_layouts", null);
		if(tmp == null) {
			mKeyboardLayouts = TypingKeyboardSettings.initLayouts(prefs, mKeyboardManager);
		} else {
			mKeyboardLayouts = tmp.split(";");
		}
		// Pulls the index back to 0 when the layout list has shrunk; the numpad index -1 is left
		// alone.
		if(mCurKeyboardLayout >= mKeyboardLayouts.length) {
			mCurKeyboardLayout = 0;
		}
		// If pref_height fails to parse, the exception skips the curve parse too, so mCurve stays
		// 0.0 and the height stays 250.
		int newHeight = 250;
		mCurve = 0.0f;
		try {
			newHeight = Integer.parseInt(prefs.getString("pref_height", "250"));
			mCurve = Float.parseFloat(prefs.getString("pref_curve", "0.0"));
		} catch (NumberFormatException e) {}
		// The height factor is reset only when the height setting itself changes, so a half-height
		// keyboard survives other preference changes.
		if(newHeight != mHeight) {
			mHeightFactor = 1.0f;
			mHeight = newHeight;
		}
		resetKeyboards();
		boolean capsAll = prefs.getBoolean("pref_caps_mode", false);
		if(mAlphaKeyboard != null) {
			mAlphaKeyboard.setCapsAll(capsAll);
		}

		mDebounceTime = Integer.parseInt(prefs.getString("pref_sensitivity", "70"));

		// Before onCreateInputView the view is null; onCreateInputView then pushes these settings
		// itself.
		if (mInputView != null) {
			mInputView.setKeyboard(mCurKeyboard);
			updateInputView();
		}
	}

	/**
	 * Any key change triggers a full reload and keyboard rebuild.
	 */
	@Override public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		updatePrefs();
	}

	/**
	 * Copies the cached preference values onto the view; callers must ensure mInputView is not
	 * null.
	 */
	private void updateInputView() {
		mInputView.setDebounceTime(mDebounceTime);
		mInputView.setStickyShift(mStickyShift);
		mInputView.setPreview(mEnablePreview);
		mInputView.setPopupKeyboardEnabled(mPopupKeyboard);
		mInputView.setMultiSticky(mStickyShiftMulti);
		mInputView.setSkin(mSkin);
		mInputView.setCalX(mCalX);
		mInputView.setCalY(mCalY);
		mInputView.setCalW(mCalW);
		mInputView.setCalH(mCalH);
	}

	/**
	 * This is the main point where we do our initialization of the input method
	 * to begin operating on an application. At this point we have been bound to
	 * the client, and are now receiving all of the detailed information about
	 * the target of our edits.
	 */
	@Override public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);

		// Preferences are reloaded first so the switch below picks from freshly built keyboards;
		// the switch overrides the choice resetKeyboards made from the layout index.
		updatePrefs();

		// We are now going to initialize our state based on the type of
		// text being edited.
		switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
		case InputType.TYPE_CLASS_TEXT:
			// This is general text editing. We will default to the
			// normal alphabetic keyboard.
			mCurKeyboard = mAlphaKeyboard;
			break;

		case InputType.TYPE_CLASS_NUMBER:
		case InputType.TYPE_CLASS_DATETIME:
			// Numbers and dates default to the numpad keyboard, with
			// no extra features.
			mCurKeyboard = mNumpadKeyboard;
			break;

		case InputType.TYPE_CLASS_PHONE:
			// Phones will also default to the numpad keyboard.
			mCurKeyboard = mNumpadKeyboard;
			break;

		default:
			// For all unknown input types, default to the alphabetic
			// keyboard with no special features.
			mCurKeyboard = mAlphaKeyboard;
		}
		// mAlphaKeyboard or mNumpadKeyboard can be null only if resetKeyboards never assigned
		// them.
		if(mCurKeyboard != null) {
			mCurKeyboard.setImeOptions(getResources(), attribute.imeOptions);
		}
		mIMEOptions = attribute.imeOptions;
	}

	/**
	 * This is called when the user is done editing a field. We can use this to
	 * reset our state.
	 */
	@Override public void onFinishInput() {
		super.onFinishInput();
		// The next editor starts on the alphabetic keyboard unless onStartInput chooses otherwise.
		mCurKeyboard = mAlphaKeyboard;
		if (mInputView != null) {
			mInputView.closing();
		}
	}

	/**
	 * Called when the input view is about to be shown for an editor.
	 */
	@Override public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		// Apply the selected keyboard to the input view.
		mInputView.setKeyboard(mCurKeyboard);
		mInputView.closing();
	}

	/**
	 * Last reported selection start; setCursorLinePosition treats it as the caret position.
	 */
	private int mSelStart;
	/**
	 * Deal with the editor reporting movement of its cursor.
	 */
	@Override public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);

		mSelStart = newSelStart;
	}

	/**
	 * Back is first offered to the view so it can close its own pop-up; Enter returns false before
	 * reaching the superclass.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The InputMethodService already takes care of the back
			// key for us, to dismiss the input method if it is shown.
			// However, our keyboard could be showing a pop-up window
			// that back should dismiss, so we first allow it to do that.
			if (event.getRepeatCount() == 0 && mInputView != null) {
				if (mInputView.handleBack()) {
					return true;
				}
			}
			break;

		case KeyEvent.KEYCODE_ENTER:
			// Let the underlying text editor always handle these.
			return false;

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Sends a down then an up event through the current input connection, which must exist.
	 */
	private void keyDownUp(int keyEventCode) {
		keyDown(keyEventCode);
		keyUp(keyEventCode);
	}

	private void keyDown(int keyEventCode) {
		getCurrentInputConnection().sendKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
	}

	private void keyUp(int keyEventCode) {
		getCurrentInputConnection().sendKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
	}

	/**
	 * Negative codes are special keys of the keyboard view; tab (9) and 10 are handled apart, and
	 * every other code is committed as a character by handleCharacter.
	 */
	public void onKey(int primaryCode) {
		switch(primaryCode) {
		case -5: // forward delete
			handleDelete();
			break;
		case -101: // backspace
			handleBackspace();
			break;
		case -100: // options menu
			showKeyboardOptionsMenu();
			break;
		case -2: // toggle numpad
			toggleNumeric();
			break;
		case -104: // left arrow
			keyDownUp(KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		case -102: // up arrow
			keyDownUp(KeyEvent.KEYCODE_DPAD_UP);
			break;
		case -103: // down arrow
			keyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case -105: // right arrow
			keyDownUp(KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		// escape prepends character 27, so F1 commits ESC then "OP" and F5 commits ESC then
		// "[15~".
		case -200: // F1
			escape("OP");
			break;
		case -201: // F2
			escape("OQ");
			break;
		case -202: // F3
			escape("OR");
			break;
		case -203: // F4
			escape("OS");
			break;
		case -204: // F5
			escape("[15~");
			break;
		case -205: // F6
			escape("[17~");
			break;
		case -206: // F7
			escape("[18~");
			break;
		case -207: // F8
			escape("[19~");
			break;
		case -208: // F9
			escape("[20~");
			break;
		case -209: // F10
			escape("[21~");
			break;
		case -210: // F11
			escape("[23~");
			break;
		case -211: // F12
			escape("[24~");
			break;
		case -106: // home
			// Terminals get an ESC sequence, newer platforms get the Home key event, and older
			// ones move the caret by scanning text in setCursorLinePosition.
			if(isTerminal()) {
				escape("[1~");
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				keyDownUp(KeyEvent.KEYCODE_MOVE_HOME);
			} else {
				setCursorLinePosition(0);
			}
			break;
		case -107: // end of line
			if(isTerminal()) {
				escape("[4~");
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				keyDownUp(KeyEvent.KEYCODE_MOVE_END);
			} else {
				setCursorLinePosition(-1);
			}
			break;
		case -108: // page down
			if(isTerminal()) {
				escape("[6~");
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				keyDownUp(KeyEvent.KEYCODE_PAGE_DOWN);
			} else {
				// Without a page key event, one page is simulated as ten single-line cursor moves.
				for(int i = 0; i < 10; i++) {
					keyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
				}
			}
			break;
		case -109: // page up
			if(isTerminal()) {
				escape("[5~");
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				keyDownUp(KeyEvent.KEYCODE_PAGE_UP);
			} else {
				for(int i = 0; i < 10; i++) {
					keyDownUp(KeyEvent.KEYCODE_DPAD_UP);
				}
			}
			break;
		case -111: // escape
			// Both branches commit character 27; outside a terminal handleCharacter applies no
			// modifiers, and the terminal branch commits directly, skipping the Alt and Ctrl
			// handling.
			if(!isTerminal() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				handleCharacter(27);
			} else {
				getCurrentInputConnection().commitText(Character.toString((char) (27)), 1);
			}
			break;
		case 9: // tab
			handleTab();
			break;
		case 10: {
			// Code 10 is delivered as an Enter key event rather than a committed newline
			// character.
			keyDownUp(KeyEvent.KEYCODE_ENTER);
			break;
		}
		default:
			handleCharacter(primaryCode);
		}
	}

	/**
	 * Gives feedback on press: a 50 ms vibration and the tap sound, each only if enabled. In
	 * terminal mode a modifier key also sends its key-down here, and onRelease sends the matching
	 * key-up.
	 */
	public void onPress(int primaryCode) {
		if(mVibrate) {
			Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(50);
		}
		if(mAudio) {
			mSoundPool.play(mSoundId, 0.9f, 0.9f, 0, 0, 1.0f);
		}
		if(isTerminal()) {
			int keyCode = translateModKey(primaryCode);
			if(keyCode != 0)
				keyDown(keyCode);
		}
	}

	public void onRelease(int primaryCode) {
		if(isTerminal()) {
			int keyCode = translateModKey(primaryCode);
			if(keyCode != 0)
				keyUp(keyCode);
		}
	}

	// Implementation of TypingKeyboardView.OnKeyboardActionListener

	public void onText(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		ic.commitText(text, 1);
	}

	/**
	 * A long press on the numpad toggle flips pref_remove_number_row and rebuilds the keyboards.
	 * Returning false for every code leaves the press to the view.
	 */
	public boolean onLongPress(int primaryCode) {
		switch(primaryCode) {
		case -2: {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean oldval = prefs.getBoolean("pref_remove_number_row", false);
			prefs.edit().putBoolean("pref_remove_number_row", !oldval).commit();
			updatePrefs();
			break;
		}
		}
		return false;
	}

	/**
	 * Translate keyboard modifier key keycodes to Android keyboard keycodes.
	 */
	private int translateModKey(int code) {
		// Any other code yields 0, which onPress and onRelease treat as "send nothing".
		switch(code) {
		case -19:
			return KeyEvent.KEYCODE_CTRL_RIGHT;
		case -18:
			return KeyEvent.KEYCODE_CTRL_LEFT;
		case -17:
			return KeyEvent.KEYCODE_META_RIGHT;
		case -16:
			return KeyEvent.KEYCODE_META_LEFT;
		case -14:
			return KeyEvent.KEYCODE_ALT_RIGHT;
		case -13:
			return KeyEvent.KEYCODE_ALT_LEFT;
		case -12:
			return KeyEvent.KEYCODE_SHIFT_RIGHT;
		case -11:
			return KeyEvent.KEYCODE_SHIFT_LEFT;
		}
		return 0;
	}

	private void escape(CharSequence escaped) {
		InputConnection ic = getCurrentInputConnection();
		// ESC and the sequence are sent as two separate commits.
		ic.commitText(Character.toString((char)27), 1);
		ic.commitText(escaped, 1);
	}

	private void handleBackspace() {
		keyDownUp(KeyEvent.KEYCODE_DEL);
	}

	/**
	 * In a terminal this sends ESC "[3~". Newer platforms get a forward-delete key event, and
	 * older ones delete one character after the cursor.
	 */
	private void handleDelete() {
		if(isTerminal()) {
			escape("[3~");
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				keyDownUp(KeyEvent.KEYCODE_FORWARD_DEL);
			} else {
				getCurrentInputConnection().deleteSurroundingText(0, 1);
			}
		}
	}

	private void handleTab() {
		// isConnectBot checks a shorter package list than isTerminal, so other terminal apps
		// receive a plain Tab key event.
		if (isConnectBot()) {
			// Sends d-pad center followed by "i"
			InputConnection ic = getCurrentInputConnection();
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DPAD_CENTER));
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_DPAD_CENTER));
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_I));
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_I));
		} else {
			keyDownUp(KeyEvent.KEYCODE_TAB);
		}
	}


	/**
	 * Offers two actions: opening the settings activity, which needs FLAG_ACTIVITY_NEW_TASK
	 * because it starts from a service, or showing the system input method picker.
	 */
	private void showKeyboardOptionsMenu() {
		CharSequence[] items = new CharSequence[] { "Show Typing Keyboard Settings", "Select Input Method" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Do what now?");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	if(item == 0) {
            		Intent launch_prefs = new Intent(TypingKeyboardIME.this, TypingKeyboardSettings.class);
            		launch_prefs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch_prefs);
            	} else if(item == 1) {
            		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            		imm.showInputMethodPicker();
            	}
            }
        });
		AlertDialog alert = builder.create();
		// The service has no activity window, so the dialog is attached to the keyboard view's
		// window token as an attached dialog; mInputView must not be null here.
		Window window = alert.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = mInputView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		alert.show();
	}

	/**
	 * Moves the caret within its current line: hOffs -1 means end of line, otherwise that many
	 * characters from the line start, clamped to the line end. Text is read in chunks of 100
	 * around mSelStart.
	 */
	private void setCursorLinePosition(int hOffs) {
		InputConnection ic = getCurrentInputConnection();
		if(ic != null) {
			CharSequence sample;
			int i;
			int end = mSelStart;
			boolean found;

			// Find the end of the current line
			found = false;
			// Each pass reads up to 100 characters after the caret; the loop ends when a newline
			// is found or a read returns fewer than 100 characters, meaning the text ended.
			do {
				sample = ic.getTextAfterCursor(100, 0);
				for(i = 0; i < sample.length(); i++) {
					if(sample.charAt(i) == '\n') {
						found = true;
						end += i;
						break;
					}
				}
				if(!found) {
					// No newline found; reposition and try again
					end += sample.length();
					// The selection is moved forward so the next read continues where this one
					// stopped; end tracks that absolute position.
					ic.setSelection(end, end);
				}
			} while(!found && sample.length() == 100);

			// If caller requested the end of the line, use what we have
			if(hOffs == -1) {
				ic.setSelection(end, end);
				return;
			}

			// Find the begining of this line
			int cur = mSelStart;
			ic.setSelection(cur, cur);
			found = false;
			// If no newline is found before the text start, the line starts at 0.
			int start = 0;
			do {
				sample = ic.getTextBeforeCursor(100, 0);
				for(i = sample.length() - 1; i >= 0; i--) {
					if(sample.charAt(i) == '\n') {

						found = true;
						// Example: cur 250 and a full 100-char sample covering positions 150 to
						// 249, with a newline at i 97, which is position 247; start = 250 - 3 + 1
						// = 248.
						start = cur - (sample.length() - i) + 1;
						break;
					}
				}
				if(!found) {
					cur -= sample.length();
					ic.setSelection(cur, cur);
				}
			} while(!found && sample.length() == 100);

			// start points at the begining of the line
			// If we are in range, put the cursor there.
			if(start + hOffs < end) {
				ic.setSelection(start + hOffs, start + hOffs);
			} else {
				// default to end of line
				ic.setSelection(end, end);
			}
		}
	}

	private void handleCharacter(int primaryCode) {
		InputConnection ic = getCurrentInputConnection();
		int c = primaryCode;
		if(isTerminal()) {
			// Alt prefixes the character with ESC
			if(mCurKeyboard.isModified(4)) {
				ic.commitText(String.valueOf((char)27), 1);
			}
			// Ctrl turns printable characters into control codes
			if(mCurKeyboard.isModified(2)) {
				if(primaryCode >= 32 && primaryCode < 127) {
					// Masking keeps the low five bits: 'c' (99) becomes 3 and 'A' (65) becomes 1.
					c = primaryCode & 0x1f;
				}
			}
		}
		ic.commitText(String.valueOf((char) c), 1);
	}

	/**
	 * Asks the system to hide the keyboard and lets the view close its pop-ups.
	 */
	private void handleClose() {
		requestHideSelf(0);
		mInputView.closing();
	}

	/**
	 * Switches only mCurKeyboard, not mCurKeyboardLayout, so the next rebuild or swipe still
	 * follows the saved index.
	 */
	public void toggleNumeric() {
		if (mInputView != null) {
			if (mCurKeyboard == mNumpadKeyboard) {
				mCurKeyboard = mAlphaKeyboard;
			} else {
				mCurKeyboard = mNumpadKeyboard;
			}

			mInputView.setKeyboard(mCurKeyboard);
			showKeyboardName(mCurKeyboard);
		}
	}

	/**
	 * The new toast is shown before the old one is cancelled, so quick switches replace the
	 * message instead of queueing it.
	 */
	private void showKeyboardName(TypingKeyboard kb) {
		Toast oldToast = mToast;
		mToast = Toast.makeText(this, kb.getName(), Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 100);
		mToast.show();
		if(oldToast != null) {
			oldToast.cancel();
		}
	}

	/**
	 * Steps backward through the layouts, with -1 as the numpad. With 3 layouts the order is 0, -1
	 * (numpad), 2, 1, 0, because -2 wraps to length - 1.
	 */
	public void swipeRight() {
		if (mInputView != null) {
			mCurKeyboardLayout--;
			if(mCurKeyboardLayout < -1) {
				mCurKeyboardLayout = mKeyboardLayouts.length - 1;
			}

			if(mCurKeyboardLayout == -1) {
				mCurKeyboard = mNumpadKeyboard;
			} else {
				mCurKeyboard = mAlphaKeyboard;
			}
			resetKeyboards();
			mInputView.setKeyboard(mCurKeyboard);
			showKeyboardName(mCurKeyboard);
		}
	}

	/**
	 * Steps forward: with 3 layouts 0, 1, 2, -1 (numpad), 0.
	 */
	public void swipeLeft() {
		if (mInputView != null) {
			mCurKeyboardLayout++;
			if(mCurKeyboardLayout >= mKeyboardLayouts.length) {
				mCurKeyboardLayout = -1;
			}

			if(mCurKeyboardLayout == -1) {
				mCurKeyboard = mNumpadKeyboard;
			} else {
				mCurKeyboard = mAlphaKeyboard;
			}
			resetKeyboards();
			mInputView.setKeyboard(mCurKeyboard);
			showKeyboardName(mCurKeyboard);
		}
	}

	/**
	 * The first swipe down halves the height; a second one while halved hides the keyboard.
	 */
	public void swipeDown() {
		if (mInputView != null) {
			if(mHeightFactor == 0.5f) {
				handleClose();
			} else {
				mHeightFactor = 0.5f;
				resetKeyboards();
				mInputView.setKeyboard(mCurKeyboard);
			}
		}
	}

	public void swipeUp() {
		if (mInputView != null) {
			mHeightFactor = 1.0f;
			resetKeyboards();
			mInputView.setKeyboard(mCurKeyboard);
		}
	}

	// limit area of editor used
	public boolean onEvaluateFullscreenMode() {
		// Terminals and the pref_no_fullscreen setting never use fullscreen mode; otherwise the
		// platform decides.
		if (isTerminal() || mDisableFullscreen) {
			return false;
		} else {
			return super.onEvaluateFullscreenMode();
		}
	}

	protected TypingKeyboardView getInputView() {
		return mInputView;
	}

	/**
	 * Resets to full height, inflates the layout and attaches this service as listener. It shows
	 * mAlphaKeyboard as last built, and onStartInputView later sets the chosen keyboard.
	 */
	@Override public View onCreateInputView() {
		mHeightFactor = 1.0f;
		View v = getLayoutInflater().inflate(R.layout.input, null);
		mInputView = v.findViewById(R.id.keyboard);
		mInputView.setOnKeyboardActionListener(this);
		mInputView.setKeyboard(mAlphaKeyboard);
		updateInputView();

		return v;
	}

	private boolean isConnectBot() {
		// True only with terminal support enabled, and then either forced or when the editor is in
		// one of three listed packages and reports input type 0; this list is a subset of the one
		// in isTerminal.
		if(mEnableVT) {
			if(mForceVT) return true;
			EditorInfo ei = getCurrentInputEditorInfo();
			String app = ei.packageName;
			if((app.equalsIgnoreCase("org.connectbot")
					|| app.equalsIgnoreCase("org.woltage.irssiconnectbot")
					|| app.equalsIgnoreCase("com.pslib.connectbot"))
					&& ei.inputType == 0) {
				return true;
			}
		}
		return false;
	}

	private boolean isTerminal() {
		// Same rule as isConnectBot but over a longer package list; the result decides ESC
		// sequences, modifier key events, Ctrl and Alt mapping and disabling fullscreen.
		if(mEnableVT) {
			if(mForceVT) return true;
			EditorInfo ei = getCurrentInputEditorInfo();
			String app = ei.packageName;
			if((app.equalsIgnoreCase("org.connectbot")
				|| app.equalsIgnoreCase("org.woltage.irssiconnectbot")
				|| app.equalsIgnoreCase("com.pslib.connectbot")
				|| app.equalsIgnoreCase("jackpal.androidterm")
				|| app.equalsIgnoreCase("com.yuandroid.touchPTT")
				|| app.equalsIgnoreCase("apc.android.tool.telnet")
				|| app.equalsIgnoreCase("com.padersync.android.ssh_full")
				|| app.equalsIgnoreCase("com.padersync.android.ssh_trial"))
				&& ei.inputType == 0) {
				return true;
			}
		}
		return false;
	}
}
