package com.solsavia.randomnumbergenerator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.support.design.widget.Snackbar;
import android.widget.ListView;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.ObscuredSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementPreferenceFragmentTest {

    private PreferenceActivity activity;
    private AdvertisementPreferenceFragment page;

    private static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_INDEX, Settings.ITEM_ADVERTISEMENT);
        activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        settle();
        page = (AdvertisementPreferenceFragment) activity.getFragmentManager()
                .findFragmentByTag(PreferenceActivity.TAG);
    }

    private String snackbar() {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void unpaid() {
        open();
        PreferenceScreen screen = page.getPreferenceScreen();
        System.out.println("screen " + screen + " count " + (screen == null ? -1 : screen.getPreferenceCount()));
        System.out.println("snack " + snackbar());
    }
}
