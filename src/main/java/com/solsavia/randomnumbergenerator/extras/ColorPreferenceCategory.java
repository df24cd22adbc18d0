/*
 * A preference category header that recolors its title with the settings_preference_category color
 * each time its view is bound. The constructors only pass through, so it can be built in code or
 * inflated from XML.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;

public class ColorPreferenceCategory extends PreferenceCategory {

    public static final String TAG = ColorPreferenceCategory.class.getSimpleName();

    public ColorPreferenceCategory(Context context) {
        super(context);
    }

    public ColorPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The title is recolored after super.onBindView, so this color overrides the default
        // binding.
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.settings_preference_category));
    }
}
