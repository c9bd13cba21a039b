package com.welvavio.typingkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavio.typingkeyboard.TypingKeyboard.Key;

/**
 * Draws a TypingKeyboard and turns touches, one for each pointer, into the listener's calls.
 */
public class TypingKeyboardView extends View {
	public interface OnKeyboardActionListener {
		void onKey(int primaryCode);
		void onPress(int primaryCode);
		void onRelease(int primaryCode);
		void onText(CharSequence text);
		boolean onLongPress(int primaryCode);
		void swipeLeft();
		void swipeRight();
		void swipeDown();
		void swipeUp();
	}

	private static final int REPEAT_START = 400;
	private static final int REPEAT_INTERVAL = 50;
	private static final int[] STATE_NORMAL = {};
	private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
	private static final int[] STATE_ON = { android.R.attr.state_checked };

	private TypingKeyboard mKeyboard;
	private OnKeyboardActionListener mListener;
	private int mDebounceTime;
	private boolean mStickyShift;
	private boolean mMultiSticky;
	private boolean mPreview;
	private boolean mPopupKeyboardEnabled;
	private float mCalX, mCalY, mCalW = 1.0f, mCalH = 1.0f;
	private String mSkin;

	private Drawable mKeyBackground;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mTextSize;
	private float mLabelTextSize;

	private SparseArray<Touch> mTouches = new SparseArray<Touch>();
	private Key mLastKey;
	private long mLastUpTime;
	private PopupWindow mPreviewWindow;
	private PopupWindow mPopupWindow;

	/** One pointer on a key; it runs as the long-press or repeat timer of that key. */
	private class Touch implements Runnable {
		Key key;
		float x, y;
		boolean longPressed;
		boolean repeated;

		public void run() {
			if(key.repeatable) {
				repeated = true;
				mListener.onKey(key.code);
				postDelayed(this, REPEAT_INTERVAL);
			} else {
				longPressed = true;
				longPress(key);
			}
		}
	}

	public TypingKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextSize = getResources().getDimension(R.dimen.key_text_size);
		mLabelTextSize = getResources().getDimension(R.dimen.key_label_text_size);
		mPaint.setTextAlign(Paint.Align.CENTER);
		setSkin("");
	}

	public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
		mListener = listener;
	}

	public void setKeyboard(TypingKeyboard keyboard) {
		mKeyboard = keyboard;
		requestLayout();
		invalidate();
	}

	public void setDebounceTime(int ms) {
		mDebounceTime = ms;
	}

	public void setStickyShift(boolean sticky) {
		mStickyShift = sticky;
	}

	public void setMultiSticky(boolean multi) {
		mMultiSticky = multi;
	}

	public void setPreview(boolean preview) {
		mPreview = preview;
	}

	public void setPopupKeyboardEnabled(boolean enabled) {
		mPopupKeyboardEnabled = enabled;
	}

	public void setCalX(float x) {
		mCalX = x;
	}

	public void setCalY(float y) {
		mCalY = y;
	}

	public void setCalW(float w) {
		mCalW = w;
	}

	public void setCalH(float h) {
		mCalH = h;
	}

	/**
	 * Key background and colours come from the skin package, else from the app's own resources.
	 */
	public void setSkin(String skin) {
		mSkin = skin;
		Context c = getContext();
		mKeyBackground = KeyboardManager.getDrawableByName(c, "btn_keyboard_key", skin, getResources(), R.drawable.btn_keyboard_key);
		mPaint.setColor(KeyboardManager.getColorByName(c, "text_color", skin, getResources(), R.color.text_color));
		mPaint.setShadowLayer(getResources().getDimension(R.dimen.key_shadow_radius), 0, 0,
				KeyboardManager.getColorByName(c, "shadow_color", skin, getResources(), R.color.shadow_color));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(mKeyboard == null)
			setMeasuredDimension(0, 0);
		else
			setMeasuredDimension(mKeyboard.getWidth(), mKeyboard.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mKeyboard == null)
			return;
		for(Key key : mKeyboard.getKeys()) {
			mKeyBackground.setState(key.pressed ? STATE_PRESSED : key.state != TypingKeyboard.OFF ? STATE_ON : STATE_NORMAL);
			mKeyBackground.setBounds(key.x + 1, key.y + 1, key.x + key.width - 1, key.y + key.height - 1);
			mKeyBackground.draw(canvas);
			int cx = key.x + key.width / 2, cy = key.y + key.height / 2;
			if(key.icon != null) {
				int size = Math.min(key.width, key.height) / 3;
				key.icon.setBounds(cx - size, cy - size, cx + size, cy + size);
				key.icon.draw(canvas);
			}
			CharSequence label = mKeyboard.getLabel(key);
			if(label != null) {
				mPaint.setTextSize(label.length() > 1 ? mLabelTextSize : mTextSize);
				canvas.drawText(label.toString(), cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(mKeyboard == null || mListener == null)
			return true;
		int index = ev.getActionIndex();
		int id = ev.getPointerId(index);
		switch(ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			down(id, ev.getX(index), ev.getY(index));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			up(id, ev.getX(index), ev.getY(index));
			break;
		}
		return true;
	}

	private void down(int id, float x, float y) {
		Key key = mKeyboard.getKey((int)(mCalX * getWidth() + x * mCalW), (int)(mCalY * getHeight() + y * mCalH));
		if(key == null)
			return;
		long now = SystemClock.uptimeMillis();
		if(key == mLastKey && now - mLastUpTime < mDebounceTime)
			return;
		Touch touch = new Touch();
		touch.key = key;
		touch.x = x;
		touch.y = y;
		mTouches.put(id, touch);
		key.pressed = true;
		mListener.onPress(key.code);
		if(key.sticky) {
			// Without sticky shift a modifier acts while it is held.
			if(!mStickyShift)
				key.state = TypingKeyboard.HELD;
		} else {
			postDelayed(touch, key.repeatable ? REPEAT_START : ViewConfiguration.getLongPressTimeout());
		}
		showPreview(key);
		invalidate();
	}

	private void up(int id, float x, float y) {
		Touch touch = mTouches.get(id);
		if(touch == null)
			return;
		mTouches.remove(id);
		removeCallbacks(touch);
		Key key = touch.key;
		key.pressed = false;
		if(key.state == TypingKeyboard.HELD)
			key.state = TypingKeyboard.OFF;
		mLastKey = key;
		mLastUpTime = SystemClock.uptimeMillis();
		if(mPreviewWindow != null)
			mPreviewWindow.dismiss();
		float dx = x - touch.x, dy = y - touch.y;
		if(Math.abs(dx) > getWidth() / 2) {
			if(dx < 0)
				mListener.swipeLeft();
			else
				mListener.swipeRight();
		} else if(Math.abs(dy) > getHeight() / 2) {
			if(dy > 0)
				mListener.swipeDown();
			else
				mListener.swipeUp();
		} else if(key.sticky) {
			if(mStickyShift) {
				// A tap latches, a second tap locks, a third frees.
				key.state = key.state == TypingKeyboard.LATCHED ? TypingKeyboard.LOCKED
						: key.state == TypingKeyboard.LOCKED ? TypingKeyboard.OFF : TypingKeyboard.LATCHED;
				if(!mMultiSticky && key.state != TypingKeyboard.OFF) {
					for(Key other : mKeyboard.getKeys()) {
						if(other != key && other.sticky)
							other.state = TypingKeyboard.OFF;
					}
				}
			}
		} else if(!touch.longPressed && !touch.repeated) {
			TypingKeyboard keyboard = mKeyboard;
			if(key.text != null)
				mListener.onText(key.text);
			else
				mListener.onKey(keyboard.getCode(key));
			keyboard.releaseLatched();
		}
		mListener.onRelease(key.code);
		invalidate();
	}

	/**
	 * The listener has the first say; then the alternates popup when popups are on and the key
	 * has alternates, else the key's long code.
	 */
	private void longPress(Key key) {
		if(mListener.onLongPress(key.code))
			return;
		if(mPopupKeyboardEnabled && key.popupCharacters != null) {
			View content = LayoutInflater.from(getContext()).inflate(R.layout.popup, null);
			TypingKeyboardView popupView = content.findViewById(R.id.keyboardView);
			popupView.setKeyboard(new TypingKeyboard(getContext(), getResources(), mSkin, R.xml.popup_template, key.popupCharacters, key.height));
			popupView.setOnKeyboardActionListener(mListener);
			popupView.setSkin(mSkin);
			content.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});
			if(mPopupWindow != null)
				mPopupWindow.dismiss();
			mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			showAbove(mPopupWindow, key, key.height);
		} else if(key.longCode != 0) {
			mListener.onKey(key.longCode);
		}
	}

	private void showPreview(Key key) {
		CharSequence label = mKeyboard.getLabel(key);
		if(!mPreview || label == null)
			return;
		if(mPreviewWindow == null) {
			int height = (int)getResources().getDimension(R.dimen.preview_height);
			mPreviewWindow = new PopupWindow(LayoutInflater.from(getContext()).inflate(R.layout.preview, null), ViewGroup.LayoutParams.WRAP_CONTENT, height);
			mPreviewWindow.setTouchable(false);
		}
		((TextView)mPreviewWindow.getContentView()).setText(label);
		showAbove(mPreviewWindow, key, mPreviewWindow.getHeight());
	}

	private void showAbove(PopupWindow window, Key key, int height) {
		int[] location = new int[2];
		getLocationInWindow(location);
		window.dismiss();
		window.showAtLocation(this, Gravity.NO_GRAVITY, location[0] + key.x, location[1] + key.y - height);
	}

	public void closing() {
		if(mPreviewWindow != null)
			mPreviewWindow.dismiss();
		if(mPopupWindow != null)
			mPopupWindow.dismiss();
	}

	public boolean handleBack() {
		if(mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			return true;
		}
		return false;
	}
}
