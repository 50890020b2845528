/*
 * The stored value is mapped onto a bar whose progress runs from 0 to max - min, and min is added
 * back wherever progress becomes a value. value holds the current setting and is reloaded from
 * storage when a default is set or the initial value is applied. While dragging, only the label
 * changes; when the touch stops, the new value is stored or the bar snaps back.
 */
package au.com.dalvetra.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import au.com.dalvetra.android.R$id;
import au.com.dalvetra.android.R$layout;

/**
 * An int preference set with a seek bar between android:min (default 0) and android:max (default
 * 100), showing the value beside it. The value is stored when the user lets go of the bar.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int min;
    private final int max;
    private int defaultValue;
    private int value;
    private TextView valueView;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R$layout.seek_bar_preference);
        // min and max are read raw from the android namespace; a missing attribute gives 0 or 100.
        min = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        if (defaultValue instanceof Integer) {
            this.defaultValue = (Integer) defaultValue;
            value = getPersistedInt(this.defaultValue);
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An android:defaultValue that cannot be read as an integer falls back to min.
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (defaultValue instanceof Integer)
            this.defaultValue = (Integer) defaultValue;
        value = getPersistedInt(this.defaultValue);
    }

    public int getValue() {
        return value;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar seekBar = (SeekBar) holder.findViewById(R$id.seekBarPrefSeekBar);
        valueView = (TextView) holder.findViewById(R$id.seekBarPrefValue);
        // The listener is removed before setMax and setProgress so rebinding does not call
        // onProgressChanged on this preference.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max - min);
        // Clamped into the bar's range: with min 10 and max 50, a value of 60 shows as progress 40
        // and a value of 5 as 0.
        seekBar.setProgress(Math.max(0, Math.min(value - min, max - min)));
        seekBar.setOnSeekBarChangeListener(this);
        if (valueView != null)
            valueView.setText(String.valueOf(value));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (valueView != null)
            valueView.setText(String.valueOf(progress + min));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int newValue = seekBar.getProgress() + min;
        // An unchanged value, or a change the listener rejects, puts the bar back at the stored
        // value (min 10, value 30 gives progress 20), which also restores the label through
        // onProgressChanged.
        if (newValue != value && callChangeListener(newValue)) {
            value = newValue;
            persistInt(newValue);
        } else {
            seekBar.setProgress(value - min);
        }
    }
}
