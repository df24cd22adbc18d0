/*
 * Builds extras widgets straight from the application context and hand-made attribute sets, with
 * no activity. One test gives a text preference and a spinner preference their values before any
 * row exists, then checks the rows later returned by getView. The other test checks that an
 * imageTint attribute turns into the image's color filter.
 */
package com.solsavia.randomnumbergenerator.extras;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Views and preferences of extras, in the cases that no screen reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Test
    public void preferencesTakeValuesBeforeTheirRowsAreBoundAndShowThemThen() {
        Application app = RuntimeEnvironment.getApplication();
        TextPreference text = new TextPreference(app, null);
        text.setText("42");
        TextSpinnerPreference theme = new TextSpinnerPreference(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.entries, "@array/settings_theme_entries")
                .addAttribute(R.attr.values, "@array/settings_theme_values").build());
        // The selection is given as a value string but read back as a spinner position, so the
        // test expects position 2.
        theme.setSelection("2");

        // getView with no convert view makes a fresh row, so each preference must hold its value
        // until binding.
        View row = text.getView(null, new FrameLayout(app));
        assertEquals("42", ((TextView) row.findViewById(R.id.extra_preference_text)).getText().toString());
        row = theme.getView(null, new FrameLayout(app));
        assertEquals(2, ((Spinner) row.findViewById(R.id.extra_preference_spinner)).getSelectedItemPosition());
    }

    @Test
    public void tintableImageViewAppliesAPlainTintColor() {
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.imageTint, "#ff0000").build());

        // The tint #ff0000 ends up as a red SRC_ATOP PorterDuff filter.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
    }
}
