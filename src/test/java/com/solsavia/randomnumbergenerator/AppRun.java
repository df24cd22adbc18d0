package com.solsavia.randomnumbergenerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.start.StartActivity;
import com.solsavia.randomnumbergenerator.number.ParcelledServiceIntents;
import com.solsavia.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test (surefire runs only *Test classes): the host that starts the app as a launcher does,
 * with the stand-ins (stubs/) answering for the Play store's billing service and for the
 * developer's servers. It opens StartActivity, starts each activity and service the app starts, taps the views named
 * in -Dapp.clicks (texts, comma-separated; "old=new" types into the field showing old; a title of the
 * top screen's options menu selects that item; "Back" presses Back), prints the texts of the top screen and saves a
 * screenshot in target/app-screen.png. The app's data (preferences, database, files) is kept in
 * target/app-data between runs, so a later run is a later open; -Dapp.reset=true starts afresh.
 * Run with: mvn -q test-compile exec:exec@run
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppRun.RunApplication.class,
        shadows = {ParcelledServiceIntents.class, AppRun.BackFinishes.class})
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

    /** Back as on a device: the activity's own finish(), which may set a result first. */
    @Implements(Activity.class)
    public static class BackFinishes extends ShadowActivity {
        @Implementation
        @Override
        protected void onBackPressed() {
            realActivity.finish();
        }
    }

    /** A started activity, with the screen below it that started it. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Screen starter;
        IntentForResult started;
        boolean stopped, closed;
    }

    private final List<Screen> screens = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The developer's servers: the stand-in, reached through the JVM's proxy settings.
        HttpServer server = StubServer.start(0, new File("stubs/server/www"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Application app = RuntimeEnvironment.getApplication();
        // The system's own night mode off, as a device ships it (Robolectric leaves it automatic,
        // which appcompat then leaves to the system).
        app.getSystemService(UiModeManager.class).setNightMode(UiModeManager.MODE_NIGHT_NO);
        // The Play store's billing service: the stand-in, which answers unpaid.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"),
                new InAppBillingService());
        app.startActivity(new Intent(Intent.ACTION_MAIN).setClass(app, StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(app);

        String clicks = System.getProperty("app.clicks", "");
        for (String text : clicks.split(",")) {
            if (text.isEmpty() || topScreen() == null) continue;
            if (text.trim().equals("Back")) {
                // To the open dialog, else to the top activity.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing())
                    dialog.onBackPressed();
                else
                    top().onBackPressed();
                System.out.println("press Back");
                settle(app);
                continue;
            }
            // "old=new" types new into the field that shows old; anything else is a tap.
            String[] typed = text.split("=", 2);
            View view = find(screen(), typed[0].trim());
            // Not on screen: the title of an item of the top screen's options menu selects it.
            boolean selected = view == null && typed.length == 1
                    && select(top().getWindow().getDecorView(), text.trim());
            if (view != null && typed.length == 1)
                while (!view.isClickable() && view.getParent() instanceof View
                        && !(view.getParent() instanceof AbsListView))
                    view = (View) view.getParent();
            // A row of a list: the list clicks the item, as a tap on it does.
            AbsListView list = view != null && typed.length == 1 && !view.isClickable()
                    && view.getParent() instanceof AbsListView ? (AbsListView) view.getParent() : null;
            // A touch on a view that is not enabled does nothing, as on a device.
            boolean disabled = view != null && typed.length == 1
                    && (!view.isEnabled() || list != null && !list.isEnabled());
            System.out.println((typed.length == 2 ? "type" : selected ? "menu" : "tap") + " \"" + text + "\": "
                    + (view == null && !selected ? "not found" : disabled ? "disabled" : "done"));
            if (selected) {
                settle(app);
            } else if (view != null && typed.length == 2) {
                ((TextView) view).setText(typed[1]);
                settle(app);
            } else if (view != null && !disabled) {
                if (list != null) {
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
                settle(app);
            }
        }

        if (topScreen() == null)
            System.out.println("no screen is open: the app has closed");
        else
            show();

        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        for (String dir : KEPT)
            copy(new File(app.getDataDir(), dir), new File(SAVED, dir));
        server.stop(0);
    }

    /** Prints the texts of the top screen, then those of an open dialog, and saves a screenshot. */
    private void show() throws Exception {
        Activity top = top();
        View root = top.getWindow().getDecorView();
        System.out.println("screen: " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
        dump(root, "  ");
        if (screen() != root) {
            System.out.println("dialog or popup:");
            dump(screen(), "  ");
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/app-screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /** Starts what the app asked for and lets its timers and tasks run for a while. */
    private void settle(Application app) throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Screen screen : new ArrayList<>(screens))
                if (!screen.closed && screen.controller.get().isFinishing())
                    close(screen);
            // The newest request comes first: start them in the order they were made.
            List<IntentForResult> started = new ArrayList<>();
            IntentForResult next;
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null)
                started.add(0, next);
            for (IntentForResult intent : started)
                launch(intent);
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent() == null) {
                    System.out.println("outside the app: " + service);
                    continue;
                }
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, i);
            }
            Thread.sleep(100);
        }
    }

    /** Opens the activity over the top screen, which is paused and stopped, as on a device. */
    private void launch(IntentForResult started) throws Exception {
        if (started.intent.getComponent() == null) {
            System.out.println("outside the app: " + started.intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Screen screen = new Screen();
        screen.starter = topScreen();
        screen.started = started;
        if (screen.starter != null)
            screen.starter.controller.pause();
        screen.controller = Robolectric.buildActivity(type, started.intent).setup();
        if (screen.starter != null) {
            screen.starter.controller.stop();
            screen.starter.stopped = true;
        }
        screens.add(screen);
        System.out.println("started " + type.getSimpleName());
    }

    /** A finished activity: its result goes to the screen that asked for it, which resumes. */
    private void close(Screen screen) {
        screen.closed = true;
        Activity activity = screen.controller.get();
        if (!screen.stopped)
            screen.controller.pause().stop();
        Screen below = topScreen();
        if (below != null && below.stopped)
            below.controller.restart();
        if (screen.started.requestCode >= 0 && screen.starter != null && !screen.starter.closed)
            shadowOf(screen.starter.controller.get()).receiveResult(screen.started.intent,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        if (below != null && below.stopped) {
            below.controller.resume();
            below.stopped = false;
        }
        screen.controller.destroy();
    }

    private Screen topScreen() {
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).closed && !screens.get(i).controller.get().isFinishing())
                return screens.get(i);
        return null;
    }

    private Activity top() {
        Screen screen = topScreen();
        if (screen == null) throw new IllegalStateException("no screen is open");
        return screen.controller.get();
    }

    /** The open popup (a spinner's list), else the open dialog, else the top activity. */
    private View screen() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing())
            return popup.getContentView().getRootView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** Selects the item with this title in a toolbar's options menu, as a tap on it does. */
    private static boolean select(View v, String title) {
        if (v instanceof Toolbar) {
            Menu menu = ((Toolbar) v).getMenu();
            MenuItem item = item(menu, title);
            return item != null && menu.performIdentifierAction(item.getItemId(), 0);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (select(((ViewGroup) v).getChildAt(i), title)) return true;
        return false;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.contentEquals(String.valueOf(item.getTitle())))
                return item;
        }
        return null;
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
