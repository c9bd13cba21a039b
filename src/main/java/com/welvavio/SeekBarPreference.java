/*
 * A dialog preference that stores a float picked on a seek bar between a minimum and a maximum in
 * fixed steps. The constructor reads the range, step, decimal precision and unit from the
 * android:text attribute. onSetInitialValue loads the stored value, and onBindDialogView maps it
 * to a bar position and tracks it as the bar or the minus and plus buttons move. onDialogClosed
 * either stores the value or reloads the stored one, then refreshes the summary.
 */
package com.welvavio;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference
{
	private static final String androidns = "http://schemas.android.com/apk/res/android";
	
	/**
	 * mValue is the value being shown and edited; mDefaultValue is the fallback used whenever the
	 * stored float is read back.
	 */
	private float minValue, maxValue, mValue, step, mDefaultValue;
	private int precision;
	private String unit;
	
	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDialogLayoutResource(R.layout.seekbar_preference);
		
		// Format: max;min;step;precision;unit
		String atts = attrs.getAttributeValue(androidns, "text");
		if(atts == null)
			atts = "100;0;1;0";
		
		// At least four fields are required and the unit is optional: "10;1;0.5;1;s" gives max 10,
		// min 1, step 0.5, one decimal place and unit "s".
		String[] atts_array = atts.split(";");

		maxValue = Float.parseFloat(atts_array[0]);
		minValue = Float.parseFloat(atts_array[1]);
		step = Float.parseFloat(atts_array[2]);
		precision = Integer.parseInt(atts_array[3]);
		unit = atts_array.length > 4 ? atts_array[4] : "";
	}
	
	@Override 
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		
		final SeekBar sb = view.findViewById(R.id.seekbar_pref_seekbar);
		final TextView tv = view.findViewById(R.id.seekbar_pref_value);
		final Button minus = view.findViewById(R.id.seekbar_minus);
		final Button plus = view.findViewById(R.id.seekbar_plus);
		
		// The pattern is built from precision and unit, so precision 1 with unit "s" gives "%.1f
		// s", and 2.5 shows as "2.5 s".
		tv.setText(String.format("%." + Integer.toString(precision) + "f " + unit, mValue));
		
		// Bar positions count steps above the minimum: (10 - 1) / 0.5 = 18, so progress runs
		// 0..18, and a value of 2.5 maps to (2.5 - 1) / 0.5 = 3.
		sb.setMax(Math.round((maxValue - minValue) / step));
		sb.setProgress((int)((mValue - minValue) / step));
		
		// The listener is attached after the initial setProgress, so placing the bar does not
		// rewrite mValue through updateValue.
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				updateValue(progress);
				tv.setText(String.format("%." + Integer.toString(precision) + "f " + unit, mValue));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){}
		});
		
		minus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each button moves the bar by one position, which is one step; the seek bar keeps
				// progress within 0..max, and the change listener updates mValue and the text.
				sb.incrementProgressBy(-1);
			}
		});
		
		plus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sb.incrementProgressBy(+1);
			}
		});
	}
	
	private void updateValue(int rawValue)
	{
		// This is the inverse of the mapping in onBindDialogView: progress 3 gives 3 * 0.5 + 1 =
		// 2.5.
		mValue = rawValue * step + minValue; 
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if(positiveResult)
			persistFloat(mValue);
		else
			//Reset to existing value
			mValue = getPersistedFloat(mDefaultValue);
		
		setSummary(String.format("%." + Integer.toString(precision) + "f " + unit, mValue));
		
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		if(defaultValue == null)
			defaultValue = 0.0f;
		
		// The stored float is read whatever restorePersistedValue says, falling back to the
		// default when nothing has been stored.
		mValue = getPersistedFloat((Float)defaultValue);
		mDefaultValue = (Float)defaultValue;
	}
	
	@Override 
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// A missing android:defaultValue yields 0.
		return a.getFloat(index, 0f);
	}
	
	@Override
	public CharSequence getSummary()
	{
		return String.format("%." + Integer.toString(precision) + "f " + unit, mValue);
	}
}
