/*
 * Checks where StartActivity sends each launch: start sets it up with the given intent, and next
 * takes one recorded activity start per call, returning null once none is left. The open counter
 * pref_app_opens in "config" selects the intro on a first open and the splash on later ones. An
 * app-preferences launch goes straight to MainActivity with restart_reason 3, and a shortcut's
 * extra is stored as the navigation index.
 */
package com.solsavia.randomnumbergenerator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.solsavia.randomnumbergenerator.main.start.IntroActivity;
import com.solsavia.randomnumbergenerator.main.start.SplashActivity;
import com.solsavia.randomnumbergenerator.main.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);

    private void start(Intent intent) {
        Robolectric.buildActivity(StartActivity.class, intent.setClass(app, StartActivity.class)).setup();
    }

    /** The activity started most recently and not yet taken. */
    private String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstOpenShowsTheIntroOverTheMainScreen() {
        start(new Intent(Intent.ACTION_MAIN));

        // A first open yields both the intro and the main screen and raises the counter from 0 to
        // 1.
        assertEquals(IntroActivity.class.getName(), next());
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(1, config.getInt("pref_app_opens", 0));
    }

    @Test
    public void laterOpensShowTheSplashUnlessRestartedForSettings() {
        config.edit().putInt("pref_app_opens", 1).apply();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(SplashActivity.class.getName(), next());
        Intent main = shadowOf(app).getNextStartedActivity();
        // The default of 0 in getIntExtra shows that the extra is really present and set to -1 on
        // the splash path.
        assertEquals(-1, main.getIntExtra("restart_reason", 0));

        // The system's app-preferences entry restarts into settings without a splash.
        start(new Intent(Intent.ACTION_APPLICATION_PREFERENCES));
        main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(3, main.getIntExtra("restart_reason", -1));
        // Nothing else was started, so this launch skipped the splash.
        assertNull(next());
    }

    @Test
    public void shortcutIndexIsStoredForTheMainScreen() {
        start(new Intent(Intent.ACTION_VIEW).putExtra(StartActivity.EXTRA_NAVIGATION_INDEX, 2));

        assertEquals(2, config.getInt("pref_navigation_index", -1));
    }

    @Test
    public void splashRotatedDuringItsDelayStillCloses() throws Exception {
        config.edit().putInt("pref_app_opens", 2).apply();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // recreate destroys and rebuilds the splash, as a rotation would, while its delay is still
        // pending.
        splash.recreate();

        // Polls for up to 100 × 20 ms, about 2 s of wall time, running main-looper work after each
        // pause, and stops once the rebuilt splash is finishing.
        for (int i = 0; i < 100 && !splash.get().isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(splash.get().isFinishing());
    }
}
