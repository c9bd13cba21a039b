package com.welvavio.typingkeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Xml;
import android.view.inputmethod.EditorInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A keyboard layout read from an xml resource (Keyboard, Row and Key elements), laid out for a
 * height, with the state of its modifier keys.
 */
public class TypingKeyboard {
	// Modifier key states
	static final int OFF = 0;
	static final int LATCHED = 1;
	static final int LOCKED = 2;
	static final int HELD = 3;

	public static class Key {
		public int code;
		public int upperCode;
		public int longCode;
		public CharSequence label;
		public CharSequence upperLabel;
		public CharSequence text;
		public CharSequence popupCharacters;
		public Drawable icon;
		public boolean sticky;
		public boolean repeatable;
		public int x, y, width, height;
		public boolean pressed;
		public int state;
	}

	private Context mContext;
	private String mSkin;
	private String mName;
	private List<Key> mKeys = new ArrayList<Key>();
	private Key mEnterKey;
	private CharSequence mEnterLabel;
	private boolean mCapsAll;
	private int mKeyWidth;
	private int mWidth;
	private int mHeight;

	public TypingKeyboard(Context context, Resources res, String skin, String id, int xmlId, int height, float curve, boolean skipRow, boolean skipRowSwap) {
		mContext = context;
		mSkin = skin;
		int displayWidth = res.getDisplayMetrics().widthPixels;
		// Keys are collected by row first, as the rows share the height equally.
		List<List<Key>> rows = new ArrayList<List<Key>>();
		List<Float> curves = new ArrayList<Float>();
		CharSequence backspaceLabel = null;
		XmlResourceParser parser = res.getXml(xmlId);
		try {
			int defaultGap = 0, x = 0;
			List<Key> row = null;
			boolean skipping = false;
			for(int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
				if(event != XmlResourceParser.START_TAG)
					continue;
				TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.TypingKeyboard);
				if(parser.getName().equals("Keyboard")) {
					mName = a.getString(R.styleable.TypingKeyboard_name);
					mKeyWidth = (int)a.getFraction(R.styleable.TypingKeyboard_keyWidth, displayWidth, displayWidth, displayWidth / 10);
					defaultGap = (int)a.getFraction(R.styleable.TypingKeyboard_horizontalGap, displayWidth, displayWidth, 0);
				} else if(parser.getName().equals("Row")) {
					skipping = skipRow && a.getBoolean(R.styleable.TypingKeyboard_skipRow, false);
					row = new ArrayList<Key>();
					if(!skipping)
						rows.add(row);
					x = 0;
				} else if(parser.getName().equals("Key")) {
					Key key = new Key();
					x += (int)a.getFraction(R.styleable.TypingKeyboard_horizontalGap, displayWidth, displayWidth, defaultGap);
					key.x = x;
					key.width = (int)a.getFraction(R.styleable.TypingKeyboard_keyWidth, displayWidth, displayWidth, mKeyWidth);
					x += key.width;
					TypedArray k = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.TypingKeyboard_Key);
					readKey(res, key, k);
					if(skipping) {
						if(key.code == -101)
							backspaceLabel = key.label;
					} else {
						row.add(key);
						mKeys.add(key);
						curves.add(curve * k.getFloat(R.styleable.TypingKeyboard_Key_curveFactor, 0.0f));
					}
					k.recycle();
				}
				a.recycle();
			}
		} catch(XmlPullParserException e) {
			throw new Resources.NotFoundException(id);
		} catch(IOException e) {
			throw new Resources.NotFoundException(id);
		} finally {
			parser.close();
		}

		// Backspace sat on the removed row, so forward delete takes its place.
		if(skipRow && skipRowSwap) {
			for(Key key : mKeys) {
				if(key.code == -5) {
					key.code = -101;
					if(backspaceLabel != null)
						key.label = backspaceLabel;
				}
			}
		}

		int rowHeight = rows.isEmpty() ? height : height / rows.size();
		int i = 0;
		for(int r = 0; r < rows.size(); ++r) {
			for(Key key : rows.get(r)) {
				// The curve moves a key down by curve x curveFactor of its height.
				key.y = r * rowHeight + (int)(curves.get(i++) * rowHeight);
				key.height = rowHeight;
				mWidth = Math.max(mWidth, key.x + key.width);
				mHeight = Math.max(mHeight, key.y + key.height);
			}
		}
	}

	/**
	 * An alternates popup: the template's key width, one key for each of the characters.
	 */
	public TypingKeyboard(Context context, Resources res, String skin, int xmlId, CharSequence characters, int height) {
		this(context, res, skin, "popup", xmlId, height, 0.0f, false, false);
		for(int i = 0; i < characters.length(); ++i) {
			Key key = new Key();
			key.code = characters.charAt(i);
			key.label = String.valueOf(characters.charAt(i));
			key.upperCode = Character.toUpperCase(key.code);
			key.upperLabel = String.valueOf((char)key.upperCode);
			key.x = i * mKeyWidth;
			key.width = mKeyWidth;
			key.height = height;
			mKeys.add(key);
		}
		mWidth = characters.length() * mKeyWidth;
		mHeight = height;
	}

	private void readKey(Resources res, Key key, TypedArray a) {
		key.code = a.getInt(R.styleable.TypingKeyboard_Key_codes, 0);
		key.label = a.getText(R.styleable.TypingKeyboard_Key_keyLabel);
		key.text = a.getText(R.styleable.TypingKeyboard_Key_keyOutputText);
		key.popupCharacters = a.getText(R.styleable.TypingKeyboard_Key_popupCharacters);
		key.longCode = a.getInt(R.styleable.TypingKeyboard_Key_longCode, 0);
		key.sticky = a.getBoolean(R.styleable.TypingKeyboard_Key_isSticky, false);
		key.repeatable = a.getBoolean(R.styleable.TypingKeyboard_Key_isRepeatable, false);
		int icon = a.getResourceId(R.styleable.TypingKeyboard_Key_keyIcon, 0);
		if(icon != 0)
			key.icon = KeyboardManager.getDrawableByName(mContext, res.getResourceEntryName(icon), mSkin, res, icon);
		if(key.label == null && key.icon == null && key.code > 0)
			key.label = String.valueOf((char)key.code);
		key.upperCode = a.getInt(R.styleable.TypingKeyboard_Key_upperCode, Character.isLetter(key.code) ? Character.toUpperCase(key.code) : 0);
		key.upperLabel = a.getText(R.styleable.TypingKeyboard_Key_upperLabel);
		if(key.upperLabel == null && key.upperCode > 0)
			key.upperLabel = String.valueOf((char)key.upperCode);
		if(key.code == 10) {
			mEnterKey = key;
			mEnterLabel = key.label;
		}
	}

	public String getName() {
		return mName;
	}

	public List<Key> getKeys() {
		return mKeys;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public Key getKey(int x, int y) {
		for(Key key : mKeys) {
			if(x >= key.x && x < key.x + key.width && y >= key.y && y < key.y + key.height)
				return key;
		}
		return null;
	}

	/**
	 * The modifier bits of a key code: 1 shift, 2 ctrl, 4 alt, 8 meta.
	 */
	static int modifierBits(int code) {
		switch(code) {
		case -11: case -12: return 1;
		case -18: case -19: return 2;
		case -13: case -14: return 4;
		case -16: case -17: return 8;
		}
		return 0;
	}

	public boolean isModified(int bits) {
		for(Key key : mKeys) {
			if(key.sticky && key.state != OFF && (modifierBits(key.code) & bits) != 0)
				return true;
		}
		return false;
	}

	/**
	 * With caps mode, caps lock (a locked shift) shifts every key with an upper code; without it,
	 * only letters.
	 */
	public void setCapsAll(boolean capsAll) {
		mCapsAll = capsAll;
	}

	public boolean isShifted(Key key) {
		if(key.upperCode == 0)
			return false;
		for(Key shift : mKeys) {
			if(shift.sticky && shift.state != OFF && modifierBits(shift.code) == 1)
				return shift.state != LOCKED || mCapsAll || Character.isLetter(key.code);
		}
		return false;
	}

	public int getCode(Key key) {
		return isShifted(key) ? key.upperCode : key.code;
	}

	public CharSequence getLabel(Key key) {
		return isShifted(key) ? key.upperLabel : key.label;
	}

	/**
	 * Frees the modifiers latched for one key; locked and held ones stay.
	 */
	public void releaseLatched() {
		for(Key key : mKeys) {
			if(key.state == LATCHED)
				key.state = OFF;
		}
	}

	/**
	 * The enter key shows the editor's action.
	 */
	public void setImeOptions(Resources res, int options) {
		if(mEnterKey == null)
			return;
		mEnterKey.label = mEnterLabel;
		mEnterKey.icon = null;
		switch(options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
		case EditorInfo.IME_ACTION_GO:
			mEnterKey.label = res.getText(R.string.label_go_key);
			break;
		case EditorInfo.IME_ACTION_NEXT:
			mEnterKey.label = res.getText(R.string.label_next_key);
			break;
		case EditorInfo.IME_ACTION_SEND:
			mEnterKey.label = res.getText(R.string.label_send_key);
			break;
		case EditorInfo.IME_ACTION_SEARCH:
			mEnterKey.icon = KeyboardManager.getDrawableByName(mContext, "sym_keyboard_search", mSkin, res, R.drawable.sym_keyboard_search);
			break;
		case EditorInfo.IME_ACTION_DONE:
			mEnterKey.icon = KeyboardManager.getDrawableByName(mContext, "sym_keyboard_done", mSkin, res, R.drawable.sym_keyboard_done);
			break;
		default:
			mEnterKey.icon = KeyboardManager.getDrawableByName(mContext, "sym_keyboard_return", mSkin, res, R.drawable.sym_keyboard_return);
		}
	}
}
