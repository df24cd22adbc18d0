/*
 * Shows a preference row whose widget is a text view displaying a string value, taken from the
 * persisted value or the XML default and replaced by setText. The value lives in mValue.
 * onBindView shows it each time the row's view is bound, and setText changes the visible text only
 * once a view exists. setText does not persist the value.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;

public class TextPreference extends Preference {


    public static final String TAG = "TextPreference";


    public String mValue;
    private TextView textView;


    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.extra_preference_text);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Obtains the styleable attributes and releases them without reading any.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.extra_text_preference);
        array.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        return array.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);

        // restore reads the stored string, or null if none was stored; otherwise the XML default
        // string from onGetDefaultValue is taken.
        mValue = restore ? getPersistedString(null) : (String)
                defaultValue;
    }

    public void setText(String value) {
        mValue = value;
        // textView exists only after onBindView, which shows mValue when it runs.
        if (textView != null) {
            textView.setText(mValue);
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        textView = (TextView) view.findViewById(R.id.extra_preference_text);
        textView.setText(mValue);
    }
}
