/*
 * Exercises the Number parameter screen inside MainActivity: fields are typed, spinner positions
 * chosen and ignored numbers added and removed, and the results are read from the views, the
 * snackbar, the "config" and "prefs" preferences and the app database. The fragment writes sets by
 * starting NumberTransaction services, which the test runs itself in runTransactions. savedSets
 * reads the number_param table only after that, so the two must be called in that order. setUp
 * stores navigation index 0 before start, so the content fragment can be cast to
 * NumberParamFragment, and start waits until the saved sets reach the spinner.
 */
package com.solsavia.randomnumbergenerator.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.Spinner;
import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.main.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParcelledServiceIntents.class)
public class NumberParamFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NumberParamFragment fragment;

    @Before
    public void setUp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("pref_navigation_index", 0).commit();
        start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ((MainApplication) RuntimeEnvironment.getApplication()).getDatabase().close();
    }

    /** Opens the main screen on the Number tool and waits for the saved sets to load. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        fragment = (NumberParamFragment) activity.getFragmentManager().findFragmentByTag(MainActivity.TAG_CONTENT);
        // The spinner's adapter appears only once the saved sets have loaded, so this polls up to
        // 500 × 10 ms, about 5 s of wall time, idling after each pause. The final idle runs work
        // posted after the adapter was set.
        for (int i = 0; i < 500 && spinner().getAdapter() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(int id) {
        return fragment.getView().findViewById(id);
    }

    private Spinner spinner() {
        return (Spinner) find(R.id.number_param_fragment_spinner_saved);
    }

    private void select(int position) {
        spinner().setSelection(position);
        idle();
    }

    private void type(int id, String text) {
        ((EditText) find(id)).setText(text);
        idle();
    }

    private String text(int id) {
        return ((EditText) find(id)).getText().toString();
    }

    private boolean deleteShown() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_activity_toolbar);
        return toolbar.getMenu().findItem(R.id.number_menu_item_delete).isVisible();
    }

    private RecyclerView recycler() {
        return (RecyclerView) find(R.id.number_param_fragment_ignore_recycler);
    }

    private List<Integer> ignored() {
        return numbers(((NumberParamFragment.IgnoreAdapter) recycler().getAdapter()).getItems());
    }

    private static List<Integer> numbers(List<NumberIgnoreItem> items) {
        List<Integer> numbers = new ArrayList<>();
        for (NumberIgnoreItem item : items)
            numbers.add(item.getNumber());
        return numbers;
    }

    private void ignore(String number) {
        type(R.id.number_param_fragment_text_input_edit_text_add_ignore, number);
        find(R.id.number_param_fragment_button_add_ignore).performClick();
        idle();
    }

    private View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String snackbarText() {
        ViewGroup coordinator = (ViewGroup) find(R.id.number_param_fragment_coordinator_generate);
        return ((TextView) coordinator.getChildAt(coordinator.getChildCount() - 1)
                .findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Runs the NumberTransaction intents the fragment started, as the system would. */
    private void runTransactions() {
        Intent intent;
        // Takes started service intents one at a time until none is left, builds the service and
        // calls onHandleIntent on the test thread, so the database writes are done before
        // savedSets reads them. The final idle runs anything they posted.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            Robolectric.buildService(NumberTransaction.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** The saved sets as "name min-max [ignored]", read from the database. */
    private List<String> savedSets() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        List<String> sets = new ArrayList<>();
        // Ordering by id lists sets in creation order, unlike the spinner. The ignore column is
        // parsed back with NumberUtils, giving rows such as "First 3-9 []".
        Cursor cursor = application.getDatabase().getReadableDatabase().rawQuery(
                "SELECT number_param_name, number_param_min, number_param_max, number_param_ignore"
                        + " FROM number_param ORDER BY number_param_id", null);
        while (cursor.moveToNext())
            sets.add(cursor.getString(0) + " " + cursor.getInt(1) + "-" + cursor.getInt(2) + " "
                    + numbers(NumberUtils.getIgnoreListFromString(cursor.getString(3))));
        cursor.close();
        return sets;
    }

    private NumberParamItem generate() {
        find(R.id.number_param_fragment_button_generate).performClick();
        idle();
        // No started activity means generate refused the input, which is reported as null;
        // otherwise the target must be the viewer, and its EXTRA_PARAMS item is returned.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null)
            return null;
        assertEquals(NumberViewerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra(NumberViewerActivity.EXTRA_PARAMS);
    }

    @Test
    public void setsAreAddedSwitchedDeletedAndKeptAcrossARestart() throws Exception {
        // A fresh database gives two spinner entries, the Default set and the Add entry, and with
        // one set the delete item is hidden.
        assertEquals(2, spinner().getAdapter().getCount());
        assertFalse(deleteShown());
        type(R.id.number_param_fragment_text_input_edit_text_name, "First");
        type(R.id.number_param_fragment_text_input_edit_text_min, "3");
        type(R.id.number_param_fragment_text_input_edit_text_max, "9");

        // Choosing the Add entry keeps the typed values in the current set and makes a new set
        // with default fields (name Default, max 5) at the top, so the older set moves to position
        // 1.
        select(1);
        assertEquals(Arrays.asList("Default", "First", "Add"), Arrays.asList(
                spinner().getItemAtPosition(0), spinner().getItemAtPosition(1), spinner().getItemAtPosition(2)));
        assertTrue(deleteShown());
        assertEquals("Default", text(R.id.number_param_fragment_text_input_edit_text_name));
        assertEquals("5", text(R.id.number_param_fragment_text_input_edit_text_max));
        type(R.id.number_param_fragment_text_input_edit_text_name, "Second");

        // Position 1 now holds the older set, whose typed values come back. The new set's rename
        // to "Second" is kept as well, as the database shows.
        select(1);
        assertEquals("First", text(R.id.number_param_fragment_text_input_edit_text_name));
        assertEquals("3", text(R.id.number_param_fragment_text_input_edit_text_min));
        assertEquals("9", text(R.id.number_param_fragment_text_input_edit_text_max));
        runTransactions();
        assertEquals(Arrays.asList("First 3-9 []", "Second 1-5 []"), savedSets());

        // After a restart, the three entries and the selected position 1 come back from storage.
        controller.pause().stop().destroy();
        start();
        assertEquals(3, spinner().getAdapter().getCount());
        assertEquals(1, spinner().getSelectedItemPosition());
        assertEquals("First", text(R.id.number_param_fragment_text_input_edit_text_name));
        assertEquals("9", text(R.id.number_param_fragment_text_input_edit_text_max));

        // Selecting position 0, the Second set, and deleting it leaves First as the only set: it
        // is shown, and delete is hidden again.
        select(0);
        shadowOf(activity).clickMenuItem(R.id.number_menu_item_delete);
        idle();
        assertEquals(2, spinner().getAdapter().getCount());
        assertEquals("First", text(R.id.number_param_fragment_text_input_edit_text_name));
        assertFalse(deleteShown());
        runTransactions();
        assertEquals(Arrays.asList("First 3-9 []"), savedSets());
    }

    @Test
    public void deletingTheBottomSetSelectsTheOneAboveInsteadOfAddingOne() {
        // Choosing the Add entry at position 1 puts a new set at the top, renamed Top; selecting
        // position 1 again returns to the original set, now at the bottom.
        select(1);
        type(R.id.number_param_fragment_text_input_edit_text_name, "Top");
        select(1);

        // Once the bottom set is deleted, position 0 is selected rather than a fresh set being
        // added, and that index is stored as pref_number_param_key_index.
        shadowOf(activity).clickMenuItem(R.id.number_menu_item_delete);
        idle();
        assertEquals(2, spinner().getAdapter().getCount());
        assertEquals(0, spinner().getSelectedItemPosition());
        assertEquals("Top", text(R.id.number_param_fragment_text_input_edit_text_name));
        assertEquals(0, activity.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getInt("pref_number_param_key_index", -1));
        runTransactions();
        assertEquals(1, savedSets().size());
        assertTrue(savedSets().get(0).startsWith("Top "));
    }

    @Test
    public void ignoredNumbersAreAddedRefusedRemovedAndMultiSelected() {
        // Numbers go in by the add button or by Enter on the field, and the list shows the newest
        // first: adding 7, 3, 12 gives [12, 3, 7].
        ignore("7");
        type(R.id.number_param_fragment_text_input_edit_text_add_ignore, "3");
        find(R.id.number_param_fragment_text_input_edit_text_add_ignore)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        ignore("12");
        assertEquals(Arrays.asList(12, 3, 7), ignored());

        // A number already in the list is refused with the already-exists snackbar, and the list
        // is unchanged.
        ignore("3");
        assertEquals(Arrays.asList(12, 3, 7), ignored());
        assertEquals(activity.getString(R.string.number_snackbar_content_already_exist), snackbarText());

        // Tapping a row while no action mode is active removes it; row 1 holds 3.
        row(1).performClick();
        idle();
        assertEquals(Arrays.asList(12, 7), ignored());
        // Adding 4 and 5 makes [5, 4, 12, 7], and swiping row 0 then removes 5.
        ignore("4");
        ignore("5");
        // The swipe callback is read by reflection from the private itemTouchHelper field and its
        // mCallback field, and onSwiped is called directly.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(
                ReflectionHelpers.getField(fragment, "itemTouchHelper"), "mCallback");
        swipe.onSwiped(recycler().findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        idle();
        assertEquals(Arrays.asList(4, 12, 7), ignored());

        row(0).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        assertEquals("1", mode.getTitle().toString());
        // Select all takes the count from 1 to 3. Inverting a full selection leaves none, so the
        // action mode ends and the field is cleared.
        mode.getMenu().performIdentifierAction(R.id.number_menu_item_select_all, 0);
        assertEquals("3", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.number_menu_item_select_inverted, 0);
        idle();
        assertNull(ReflectionHelpers.getField(fragment, "actionMode"));
        row(2).performLongClick();
        mode = ReflectionHelpers.getField(fragment, "actionMode");
        // A new action mode on row 2 deletes 7, leaving [4, 12].
        mode.getMenu().performIdentifierAction(R.id.number_menu_item_delete, 0);
        idle();
        assertEquals(Arrays.asList(4, 12), ignored());

        runTransactions();
        // The ignored numbers reach both the saved Default set and pref_number_param_ignore, in
        // the displayed order.
        assertEquals(Arrays.asList("Default 1-5 [4, 12]"), savedSets());
        assertEquals(Arrays.asList(4, 12), numbers(NumberUtils.getIgnoreListFromString(activity
                .getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("pref_number_param_ignore", ""))));
    }

    @Test
    public void generateRefusesBadInputThenOpensTheViewerWithTheSet() {
        // Each row holds min, max and the expected snackbar: empty min, empty max, a max beyond
        // int range, min equal to max, and 1 to 3 once 1, 2 and 3 are all ignored.
        String[][] refused = {
                {"", "5", activity.getString(R.string.number_snackbar_content_min_empty)},
                {"1", "", activity.getString(R.string.number_snackbar_content_max_empty)},
                {"1", "99999999999", activity.getString(R.string.number_edit_error_int_range)},
                {"4", "4", activity.getString(R.string.number_snackbar_content_min_greater_max)},
                {"1", "3", activity.getString(R.string.number_snackbar_content_no_combinations)}};
        ignore("1");
        ignore("2");
        ignore("3");
        for (String[] input : refused) {
            // Max is emptied before min is typed, so each row's min meets an empty max rather than
            // the previous row's.
            type(R.id.number_param_fragment_text_input_edit_text_max, "");
            type(R.id.number_param_fragment_text_input_edit_text_min, input[0]);
            type(R.id.number_param_fragment_text_input_edit_text_max, input[1]);
            // A null result means no viewer was started; the expected message doubles as the
            // failure message.
            assertNull(input[2], generate());
            assertEquals(input[2], snackbarText());
        }

        // The last row left min at 1. With max 4, only 4 is allowed, and the viewer gets 1, 4,
        // repeat on and the ignored numbers newest first.
        type(R.id.number_param_fragment_text_input_edit_text_max, "4");
        ((android.widget.CompoundButton) find(R.id.number_param_fragment_switch_repeat)).setChecked(true);
        NumberParamItem table = generate();
        assertEquals(1, table.getMin());
        assertEquals(4, table.getMax());
        assertTrue(table.isRepeat());
        assertEquals(Arrays.asList(3, 2, 1), numbers(table.getIgnored()));
    }

    /** Each new set is a new object; none may make the viewer's intent claim file descriptors. */
    @Test
    public void theViewerIntentOfNewSetsClaimsNoFileDescriptors() {
        // Each pass picks the last spinner entry, Add, which creates one more set, then checks the
        // viewer intent built for that set.
        for (int i = 0; i < 16; i++) {
            select(spinner().getAdapter().getCount() - 1);
            find(R.id.number_param_fragment_button_generate).performClick();
            idle();
            assertFalse(shadowOf(activity).getNextStartedActivity().hasFileDescriptors());
        }
    }

    @Test
    public void typingMinThenMaxAboveTheOldRangeKeepsBoth() {
        // Min 10 is typed while the default max is still 5, then max 20 is typed; both values
        // reach the viewer, and min is stored as pref_number_param_min.
        type(R.id.number_param_fragment_text_input_edit_text_min, "10");
        type(R.id.number_param_fragment_text_input_edit_text_max, "20");

        NumberParamItem table = generate();
        assertEquals(10, table.getMin());
        assertEquals(20, table.getMax());
        assertEquals(10, activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getInt("pref_number_param_min", -1));
    }
}
