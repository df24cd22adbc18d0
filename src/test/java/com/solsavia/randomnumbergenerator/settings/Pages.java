/*
 * Static steps shared by the settings tests, all running on the Robolectric main looper. settle
 * idles that looper repeatedly with short sleeps so results posted from other threads get
 * processed; click, tap and follow call it after acting, so a test reads settled state. click
 * finds a preference's row in the page's ListView by identity, tap finds a TextView by its text
 * and clicks its parent, and follow starts the most recently requested activity after checking its
 * class. page fetches the fragment PreferenceActivity keeps under its TAG, and texts and shown
 * collect a view tree's text views depth first.
 */
package com.solsavia.randomnumbergenerator.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the settings tests: waiting, tapping a preference row, reading the snackbar
 * and following the activity the app starts next.
 */
class Pages {

    /** Billing and file work answer from other threads; let them and the main looper settle. */
    static void settle() {
        // 25 rounds of idling plus a 20 ms sleep give other threads about half a second to post
        // their results.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a preference page as the user does. */
    static void click(PreferenceFragment page, String key) {
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        Preference preference = page.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with findPreference's result; an unknown key, or a
            // preference not in the list, reaches the AssertionError below.
            if (list.getAdapter().getItem(i) == preference) {
                // The position also serves as the item id.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    static String snackbar(Activity activity) {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar text view is in the activity's hierarchy.
        return text == null ? null : text.getText().toString();
    }

    static Intent next() {
        // Each call takes the intent off the shadow's queue, so repeated calls return later starts
        // and finally null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity the app asked for last, checking that it is the expected one. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent intent = next();
        // Checking the component class first makes a wrong start fail with a clear message instead
        // of building the wrong activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static <T extends PreferenceFragment> T page(PreferenceActivity activity) {
        //noinspection unchecked
        return (T) activity.getFragmentManager().findFragmentByTag(PreferenceActivity.TAG);
    }

    /**
     * Depth first; a TextView, including subclasses, is collected and not descended into.
     */
    static void texts(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static List<String> shown(View view) {
        List<TextView> views = new ArrayList<>();
        texts(view, views);
        List<String> strings = new ArrayList<>();
        for (TextView text : views) {
            strings.add(text.getText().toString());
        }
        return strings;
    }

    static void tap(View root, String text) {
        List<TextView> views = new ArrayList<>();
        texts(root, views);
        for (TextView view : views) {
            if (view.getText().toString().equals(text)) {
                ((View) view.getParent()).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("not shown: " + text);
    }
}
