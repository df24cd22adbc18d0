package com.solsavia.randomnumbergenerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.start.StartActivity;
import com.solsavia.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test (surefire runs only *Test classes): the host that starts the app as a launcher does,
 * with the stand-ins (stubs/) answering for the Play store's billing service and for the
 * developer's servers. It opens StartActivity, starts each activity and service the app starts, taps the views named
 * in -Dapp.clicks (texts, comma-separated; "old=new" types into the field showing old), prints the texts of the top screen and saves a
 * screenshot in target/app-screen.png. The app's data (preferences, database, files) is kept in
 * target/app-data between runs, so a later run is a later open; -Dapp.reset=true starts afresh.
 * Run with: mvn -q test-compile exec:exec@run
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppRun.RunApplication.class)
public class AppRun {

    static final File SAVED = new File("target/app-data");
    static final String[] KEPT = {"shared_prefs", "databases", "files"};

    /** The app, with its data brought back from the previous run before it starts. */
    public static class RunApplication extends MainApplication {
        @Override
        public void onCreate() {
            if (Boolean.getBoolean("app.reset"))
                delete(SAVED);
            for (String dir : KEPT)
                copy(new File(SAVED, dir), new File(getDataDir(), dir));
            super.onCreate();
        }
    }

    private final List<Activity> activities = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The developer's servers: the stand-in, reached through the JVM's proxy settings.
        HttpServer server = StubServer.start(0, new File("stubs/server/www"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Application app = RuntimeEnvironment.getApplication();
        // The Play store's billing service: the stand-in, which answers unpaid.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"),
                new InAppBillingService());
        launch(new Intent(Intent.ACTION_MAIN).setClass(app, StartActivity.class));
        settle(app);

        String clicks = System.getProperty("app.clicks", "");
        for (String text : clicks.split(",")) {
            if (text.isEmpty()) continue;
            // "old=new" types new into the field that shows old; anything else is a tap.
            String[] typed = text.split("=", 2);
            View view = find(screen(), typed[0].trim());
            System.out.println((typed.length == 2 ? "type" : "tap") + " \"" + text + "\": "
                    + (view == null ? "not found" : "done"));
            if (view != null && typed.length == 2) {
                ((TextView) view).setText(typed[1]);
                settle(app);
            } else if (view != null) {
                while (!view.isClickable() && view.getParent() instanceof View)
                    view = (View) view.getParent();
                view.performClick();
                settle(app);
            }
        }

        Activity top = top();
        View root = top.getWindow().getDecorView();
        System.out.println("screen: " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
        dump(root, "  ");
        if (screen() != root) {
            System.out.println("dialog:");
            dump(screen(), "  ");
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/app-screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());

        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        for (String dir : KEPT)
            copy(new File(app.getDataDir(), dir), new File(SAVED, dir));
        server.stop(0);
    }

    /** Starts what the app asked for and lets its timers and tasks run for a while. */
    private void settle(Application app) throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The newest request comes first: start them in the order they were made.
            List<Intent> started = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                started.add(0, next);
            for (Intent intent : started)
                launch(intent);
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("outside the app: " + next);
                    continue;
                }
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, next).create().startCommand(0, i);
            }
            Thread.sleep(100);
        }
    }

    private void launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller.setup().get());
        System.out.println("started " + type.getSimpleName());
    }

    private Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).isFinishing())
                return activities.get(i);
        throw new IllegalStateException("no screen is open");
    }

    /** The open dialog, else the top activity. */
    private View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || ((TextView) v).getText().length() == 0 && text.equals(String.valueOf(((TextView) v).getHint()))))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Texts on screen; those in a hidden part (a closed drawer) are marked so. */
    private static void dump(View v, String indent) {
        if (v.getVisibility() == View.GONE) return;
        if (v.getVisibility() == View.INVISIBLE && !indent.contains("(hidden)"))
            indent = indent + "(hidden) ";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\""
                    + (v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : ""));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), indent);
    }

    static void copy(File from, File to) {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles())
                copy(child, new File(to, child.getName()));
        } else if (from.isFile()) {
            try {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void delete(File file) {
        if (file.isDirectory())
            for (File child : file.listFiles())
                delete(child);
        file.delete();
    }
}
