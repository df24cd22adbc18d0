/*
 * Checks how the main screen picks and remembers its tool: open redirects the given intent to
 * MainActivity, sets it up and idles the main looper, and content returns the fragment shown under
 * TAG_CONTENT. The drawer choice is written to pref_navigation_index in the "config" preferences
 * and read back on the next start. The other tests cover the restart_reason extra, which leads to
 * the settings screen, and the back press, which asks first when pref_scary_terry is set in
 * "prefs".
 */
package com.solsavia.randomnumbergenerator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.coin.CoinFragment;
import com.solsavia.randomnumbergenerator.dice.DiceFragment;
import com.solsavia.randomnumbergenerator.number.NumberParamFragment;
import com.solsavia.randomnumbergenerator.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);

    private MainActivity open(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Object content(MainActivity activity) {
        return activity.getFragmentManager().findFragmentByTag(MainActivity.TAG_CONTENT);
    }

    @Test
    public void drawerChoiceIsShownAndRemembered() {
        MainActivity activity = open(new Intent());
        assertTrue(content(activity) instanceof NumberParamFragment);

        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.navigation_fragment_recycler);
        // Banner at position 0, then Number, List, Dice, Coin.
        assertEquals(5, drawer.getAdapter().getItemCount());
        // Position 3 is Dice because the banner takes position 0. The stored index is the tool's
        // place without the banner, 3 - 1 = 2, and a fresh start restores Dice from it.
        drawer.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(content(activity) instanceof DiceFragment);
        assertEquals("Dice", activity.getTitle().toString());
        assertEquals(2, config.getInt("pref_navigation_index", -1));
        assertTrue(content(open(new Intent())) instanceof DiceFragment);
    }

    @Test
    public void storedIndexPicksTheToolAndSettingsFallsBackToNumber() {
        config.edit().putInt("pref_navigation_index", 3).apply();
        assertTrue(content(open(new Intent())) instanceof CoinFragment);

        // Index 4 names none of the four tools: the activity shows the Number fragment and writes
        // 0 back.
        config.edit().putInt("pref_navigation_index", 4).apply();
        assertTrue(content(open(new Intent())) instanceof NumberParamFragment);
        assertEquals(0, config.getInt("pref_navigation_index", -1));
    }

    @Test
    public void restartReasonReopensSettings() {
        // A restart_reason of 1 starts SettingsActivity with the same value in restart_settings.
        open(new Intent().putExtra("restart_reason", 1));

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getIntExtra("restart_settings", -1));
    }

    @Test
    public void backAsksFirstOnlyWhenConfirmExitIsOn() {
        MainActivity activity = open(new Intent());
        // With the default preferences, a back press finishes the activity at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_scary_terry", true).apply();
        // A new activity reads the flag just set; back now shows a dialog and leaves the activity
        // running.
        activity = open(new Intent());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
