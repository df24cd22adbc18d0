package com.solsavia.randomnumbergenerator.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * SpinnerPreference whose rows, closed and dropped down, are the platform's plain spinner rows
 * showing the entry labels.
 */
public class TextSpinnerPreference extends SpinnerPreference {

    public static final String TAG = "TextSpinnerPreference";

    public TextSpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createDropDownView(int position, ViewGroup parent) {
        return LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }

    @Override
    protected void bindDropDownView(int position, View view) {
        ((TextView) view).setText(mEntries[position]);
    }
}
