/*
 * Exercises the number viewer screen: open packs min, max, repeat and the ignored numbers into a
 * NumberParamItem under the "table" extra, sets the activity up and keeps the fragment found under
 * the activity's TAG. Helpers tap the generate button, answer the generate-multiple dialog, and
 * read the history from the GeneratedAdapter and the newest snackbar as the coordinator's last
 * child. Swipes are made by calling the ItemTouchHelper callback directly. tearDown uses the
 * controller set by open, so every test opens the viewer first.
 */
package com.solsavia.randomnumbergenerator.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.AutoResizeTextView;
import com.solsavia.randomnumbergenerator.extras.EditDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NumberViewerActivityTest {

    private ActivityController<NumberViewerActivity> controller;
    private NumberViewerActivity activity;
    private NumberViewerFragment fragment;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Opens the viewer with a set, as NumberParamFragment.generate() does. */
    private void open(int min, int max, boolean repeat, int... ignored) {
        NumberParamItem table = new NumberParamItem();
        table.setMin(min);
        table.setMax(max);
        table.setRepeat(repeat);
        for (int number : ignored) {
            NumberIgnoreItem item = new NumberIgnoreItem();
            item.setNumber(number);
            table.getIgnored().add(item);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NumberViewerActivity.class);
        intent.putExtra("table", table);
        controller = Robolectric.buildActivity(NumberViewerActivity.class, intent).setup();
        activity = controller.get();
        idle();
        fragment = (NumberViewerFragment) activity.getFragmentManager().findFragmentByTag(activity.TAG);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(int id) {
        return fragment.getView().findViewById(id);
    }

    private RecyclerView recycler() {
        return (RecyclerView) find(R.id.number_viewer_fragment_recycler);
    }

    private List<NumberGeneratedItem> history() {
        return ((NumberViewerFragment.GeneratedAdapter) recycler().getAdapter()).getItems();
    }

    private List<Integer> numbers() {
        List<Integer> numbers = new ArrayList<>();
        for (NumberGeneratedItem item : history())
            numbers.add(item.getNumber());
        return numbers;
    }

    private String shown() {
        return ((TextView) find(R.id.number_viewer_fragment_text_value)).getText().toString();
    }

    private void tap(int times) {
        for (int i = 0; i < times; i++)
            find(R.id.number_viewer_fragment_button_generate).performClick();
        idle();
    }

    /** Long-presses the button and answers the "generate multiple" dialog. */
    private void generateMultiple(String count) {
        find(R.id.number_viewer_fragment_button_generate).performLongClick();
        idle();
        EditDialog dialog = (EditDialog) fragment.getChildFragmentManager()
                .findFragmentByTag(NumberViewerFragment.TAG_GENERATE_MULTIPLE);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.extra_dialog_edit_edit_value)).setText(count);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View snackbar() {
        ViewGroup coordinator = (ViewGroup) find(R.id.number_viewer_fragment_coordinator_generate);
        return coordinator.getChildAt(coordinator.getChildCount() - 1);
    }

    private String snackbarText() {
        return ((TextView) snackbar().findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Scrolls the history to a row and lets it lay out. */
    private RecyclerView.ViewHolder row(int position) {
        recycler().scrollToPosition(position);
        // idleFor advances Robolectric's clock by 500 ms and runs the tasks that fall due, so the
        // scrolled-to row is laid out and its holder can be found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return recycler().findViewHolderForAdapterPosition(position);
    }

    private void swipe(int position) {
        // The callback is read by reflection from the private itemTouchHelper field and its
        // mCallback field; END is passed as the swipe direction.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(fragment, "itemTouchHelper"), "mCallback");
        callback.onSwiped(row(position), ItemTouchHelper.END);
        idle();
    }

    @Test
    public void drawsInRangeKeepsHistoryNewestFirstAndSharesAndClearsIt() {
        open(1, 6, true, 2);
        // Setup puts one AdView in the ad container, and the value is shown in an
        // AutoResizeTextView.
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.number_viewer_activity_ad_container)).getChildCount());
        assertTrue(((FrameLayout) activity.findViewById(R.id.number_viewer_activity_ad_container)).getChildAt(0) instanceof AdView);
        assertTrue(find(R.id.number_viewer_fragment_text_value) instanceof AutoResizeTextView);
        assertEquals(1, history().size());
        // Opening draws one number, so five taps make 6, and the newest, at index 0, is the one
        // shown.
        tap(5);
        assertEquals(6, history().size());
        assertEquals(String.valueOf(history().get(0).getNumber()), shown());

        // An empty count and 101 are each refused with their own snackbar. 14 is accepted, giving
        // 6 + 14 = 20, and every number lies within 1 to 6 and is not the ignored 2.
        generateMultiple("");
        assertEquals(activity.getString(R.string.number_snackbar_content_value_not_empty), snackbarText());
        generateMultiple("101");
        assertEquals(activity.getString(R.string.number_snackbar_content_value_not_range), snackbarText());
        generateMultiple("14");
        assertEquals(20, history().size());
        for (int number : numbers())
            assertTrue(number >= 1 && number <= 6 && number != 2);

        // Swiping row 1 removes that number alone; the expected list is the old one without index
        // 1.
        List<Integer> before = numbers();
        swipe(1);
        before.remove(1);
        assertEquals(before, numbers());

        // A long press starts the action mode with row 2. A long press on row 0 while the mode
        // runs takes in rows 0 to 2, so the count reads 3.
        row(2).itemView.performLongClick();
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        assertEquals("1", mode.getTitle().toString());
        row(0).itemView.performLongClick();
        assertEquals("3", mode.getTitle().toString());
        // Share starts a chooser around an ACTION_SEND intent whose text lists the three numbers
        // in row order, each followed by a blank line, then text beginning "Generated with ".
        mode.getMenu().performIdentifierAction(R.id.number_menu_item_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                before.get(0) + "\n\n" + before.get(1) + "\n\n" + before.get(2) + "\n\nGenerated with "));
        // Delete removes the three selected rows, leaving the old list from index 3 on.
        mode.getMenu().performIdentifierAction(R.id.number_menu_item_delete, 0);
        idle();
        assertEquals(before.subList(3, before.size()), numbers());

        shadowOf(activity).clickMenuItem(R.id.number_menu_item_clear);
        idle();
        assertEquals(0, history().size());
        assertEquals("", shown());
    }

    @Test
    public void withoutRepeatEachAllowedNumberComesOnceThenClearStartsAgain() {
        // 10 to 20 holds 11 numbers; removing 12 and 15 leaves 9. The opening draw plus eight taps
        // is 9 draws, so without repeat each allowed number comes exactly once.
        open(10, 20, false, 12, 15);
        tap(8);
        assertEquals(new TreeSet<>(Arrays.asList(10, 11, 13, 14, 16, 17, 18, 19, 20)), new TreeSet<>(numbers()));
        assertEquals(9, history().size());

        // A tenth draw has nothing left: the history stays at 9, the snackbar says so, and the
        // button is disabled until the snackbar's action clears the history.
        tap(1);
        assertEquals(9, history().size());
        assertEquals(activity.getString(R.string.number_snackbar_content_no_more_combinations), snackbarText());
        assertFalse(find(R.id.number_viewer_fragment_button_generate).isEnabled());
        snackbar().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(0, history().size());
        assertTrue(find(R.id.number_viewer_fragment_button_generate).isEnabled());
        tap(1);
        assertEquals(1, history().size());
    }

    @Test
    public void repeatWithEveryNumberIgnoredRefusesInsteadOfDrawingForever() {
        // Both numbers in 1 to 2 are ignored, so the opening draw adds nothing and a tap is
        // refused with a snackbar even though repeat is on.
        open(1, 2, true, 1, 2);
        tap(1);
        assertEquals(0, history().size());
        assertEquals(activity.getString(R.string.number_snackbar_content_no_more_combinations), snackbarText());
    }

    /** The viewer's classes are instrumented so that they read Robolectric's clock, which stands
     * still: the numbers are drawn within one millisecond, as on a fast device. */
    @Test
    @Config(instrumentedPackages = "com.solsavia.randomnumbergenerator.number")
    public void swipingOneOfNumbersDrawnTogetherRemovesThatOne() {
        open(1, 1000, true);
        // The opening draw plus 3 gives 4 rows. Swiping row 1 must remove exactly that object, so
        // none of the 3 rows left is the same object as before's index 1.
        generateMultiple("3");
        List<NumberGeneratedItem> before = new ArrayList<>(history());
        assertEquals(4, before.size());

        swipe(1);
        assertEquals(3, history().size());
        for (NumberGeneratedItem item : history())
            assertNotSame(before.get(1), item);
    }

    @Test
    public void displaySheetChangesTheScreenAtOnceAndIsKept() {
        open(1, 9, true, 4);
        View params = find(R.id.number_viewer_fragment_container_params);
        View history = find(R.id.number_viewer_fragment_container_history);
        TextView value = (TextView) find(R.id.number_viewer_fragment_text_value);
        // By default the parameters are hidden and the history is shown.
        assertEquals(View.GONE, params.getVisibility());
        assertEquals(View.VISIBLE, history.getVisibility());
        float size = value.getTextSize();

        // The display sheet is a support-library fragment found by scanning the fragment list;
        // display stays null if none matches.
        shadowOf(activity).clickMenuItem(R.id.number_menu_item_display);
        idle();
        NumberViewerDisplay display = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof NumberViewerDisplay) display = (NumberViewerDisplay) f;
        Dialog sheet = display.getDialog();
        ((Switch) sheet.findViewById(R.id.number_viewer_display_item_show_params)).setChecked(true);
        ((Switch) sheet.findViewById(R.id.number_viewer_display_item_show_history)).setChecked(false);
        ((AppCompatSpinner) sheet.findViewById(R.id.number_viewer_display_item_text_size)).setSelection(5);
        // The switches and the size spinner change the screen without reopening it, and the
        // parameters text shows max, min, repeat and the ignored set.
        idle();
        assertEquals(View.VISIBLE, params.getVisibility());
        assertEquals(View.GONE, history.getVisibility());
        assertTrue(value.getTextSize() > size);
        assertEquals("Max: 9\nMin: 1\nRepeat: true\nIgnored: {4}",
                ((TextView) find(R.id.number_viewer_fragment_text_params)).getText().toString());

        // A new activity with a different set keeps the settings, so they come from storage. The
        // text size is compared with the enlarged size read from the old view, and position 5 is
        // stored as the string "5".
        controller.pause().stop().destroy();
        open(1, 9, true);
        assertEquals(View.VISIBLE, find(R.id.number_viewer_fragment_container_params).getVisibility());
        assertEquals(View.GONE, find(R.id.number_viewer_fragment_container_history).getVisibility());
        assertEquals(value.getTextSize(), ((TextView) find(R.id.number_viewer_fragment_text_value)).getTextSize(), 0.01);
        assertEquals("5", activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("pref_number_viewer_text_size", ""));
    }
}
