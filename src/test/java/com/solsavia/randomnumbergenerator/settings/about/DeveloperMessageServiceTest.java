/*
 * Covers developer messages in two tests. One starts DeveloperMessageService with a push-style
 * intent carrying title, subtitle, message, payload, type and id extras, then checks that
 * MainActivity shows the message in a DeveloperMessageDialog and that the positive button switches
 * the message setting off. The other shows the dialog for an update item directly and checks that
 * its negative button opens the release APK link when only a browser resolves it.
 */
package com.solsavia.randomnumbergenerator.settings.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.settings.about.developer.DeveloperMessageDialog;
import com.solsavia.randomnumbergenerator.settings.about.developer.DeveloperMessageItem;
import com.solsavia.randomnumbergenerator.settings.about.developer.DeveloperMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeveloperMessageServiceTest {

    /**
     * Starts with pref_message_from_developer at "1" and expects "0" after the positive button.
     * The service stores the message id, and a MainActivity built afterwards shows the dialog once
     * started.
     */
    @Test
    public void messageReceivedWhileInAppShowsOnNextResumeAndDontShowAgainTurnsItOff() {
        SharedPreferences prefs = prefs();
        prefs.edit().putString("pref_message_from_developer", "1").apply();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Hello").putExtra("subtitle", "From the developer")
                .putExtra("message", "A new version is out").putExtra("payload", DeveloperMessageItem.PAYLOAD_UPDATE)
                .putExtra("type", "update").putExtra("id", "7");
        // startCommand(0, 1) delivers the push intent once, with start id 1, before any activity
        // exists.
        Robolectric.buildService(DeveloperMessageService.class, push).create().startCommand(0, 1);
        assertEquals("7", prefs.getString("pref_message_from_developer_id", null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DeveloperMessageDialog dialog = (DeveloperMessageDialog) main.getFragmentManager().findFragmentByTag(DeveloperMessageDialog.TAG);
        // The dialog's view is a WebView, and its last loaded HTML must contain the title heading
        // and the message text.
        WebView web = (WebView) shadowOf((AlertDialog) dialog.getDialog()).getView();
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Hello</h1>") && html.contains("A new version is out"));

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", prefs.getString("pref_message_from_developer", null));
    }

    /**
     * Only the registered browser resolves the APK link, and checkActivities makes starts that
     * nothing resolves fail. The direct link is therefore the only start that can succeed.
     */
    @Test
    public void sureOnUpdateMessageFallsBackToDirectLinkWhenNoStoreOpensIt() {
        prefs().edit().putString("pref_browser", "1").apply();
        String apk = "https://developer.example/android/apps/random_generator/release/release.apk";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An update item with an empty subtitle and a null last argument, shown directly without
        // the service.
        DeveloperMessageItem item = new DeveloperMessageItem("Update", "", "Out now", "8",
                DeveloperMessageItem.PAYLOAD_UPDATE, "update", null);
        DeveloperMessageDialog dialog = DeveloperMessageDialog.newInstance(item);
        dialog.show(main.getFragmentManager(), "message");
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent's data must be the direct APK link.
        assertEquals(apk, shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
