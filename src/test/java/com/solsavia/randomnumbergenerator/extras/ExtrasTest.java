package com.solsavia.randomnumbergenerator.extras;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Views and preferences of extras that no screen uses yet.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Test
    public void textPreferenceTakesTextBeforeItsRowIsBoundAndShowsItThen() {
        Application app = RuntimeEnvironment.getApplication();
        TextPreference preference = new TextPreference(app, null);
        preference.setText("42");

        View row = preference.getView(null, new FrameLayout(app));
        assertEquals("42", ((TextView) row.findViewById(R.id.extra_preference_text)).getText().toString());
    }

    @Test
    public void tintableImageViewAppliesAPlainTintColor() {
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.imageTint, "#ff0000").build());

        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
    }
}
