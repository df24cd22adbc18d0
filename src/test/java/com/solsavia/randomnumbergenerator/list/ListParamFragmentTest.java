/*
 * Robolectric tests of the List tool inside MainActivity. Each launch stores navigation index 1,
 * then waits until the saved lists fill the spinner. The tests add entries by button or Enter key
 * and remove them by click or the action mode. They create and delete lists through the spinner
 * and menu, and they press generate. Database writes happen only when runTransactions() plays the
 * started ListTransaction intents, after which savedLists() reads the stored lists back for
 * comparison.
 */
package com.solsavia.randomnumbergenerator.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListParamFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListParamFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Index 1 opens the List tool; commit() stores it before start() builds the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("pref_navigation_index", 1).commit();
        start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Opens the main screen on the List tool and waits for the saved lists to load. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        fragment = (ListParamFragment) activity.getFragmentManager().findFragmentByTag(MainActivity.TAG_CONTENT);
        // The lists load off the main thread: sleep gives that work time, and idle() runs what it
        // posted. The loop stops once the spinner holds two rows, or gives up after 500 tries
        // (about 5 seconds).
        for (int i = 0; i < 500 && (spinner().getAdapter() == null || spinner().getAdapter().getCount() < 2); i++) {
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
        return (Spinner) find(R.id.list_param_fragment_spinner_saved);
    }

    private RecyclerView recycler() {
        return (RecyclerView) find(R.id.list_param_fragment_master_recycler);
    }

    private List<String> entries() {
        List<String> texts = new ArrayList<>();
        for (ListEntryItem item : ((ListParamFragment.MasterAdapter) recycler().getAdapter()).getItems())
            texts.add(item.getEntry());
        return texts;
    }

    private EditText entryInput() {
        return (EditText) find(R.id.list_param_fragment_text_input_edit_text_add_master);
    }

    private void add(String entry) {
        entryInput().setText(entry);
        find(R.id.list_param_fragment_button_add_master).performClick();
        idle();
    }

    private View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private void select(int position) {
        spinner().setSelection(position);
        idle();
    }

    private String snackbarText() {
        ViewGroup coordinator = (ViewGroup) find(R.id.list_param_fragment_coordinator_generate);
        // The newest snackbar is the coordinator's last child.
        return ((TextView) coordinator.getChildAt(coordinator.getChildCount() - 1)
                .findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Runs the ListTransaction intents the fragment started, as the system would. */
    private void runTransactions() {
        Intent intent;
        // Each started service intent is popped and handled directly on the test thread, and the
        // loop repeats until none remain.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            Robolectric.buildService(ListTransaction.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** Names and entries of the lists saved in the database. */
    private List<String> savedLists() {
        List<String> lists = new ArrayList<>();
        for (ListParamItem param : ((MainApplication) activity.getApplication()).getDatabase().getAllListParamItems()) {
            List<String> texts = new ArrayList<>();
            for (ListEntryItem item : param.getEntries()) texts.add(item.getEntry());
            // Each line pairs a list's name with its entries, e.g. "Default[a)b, T-shirt]".
            lists.add(param.getName() + texts);
        }
        return lists;
    }

    @Test
    public void entriesAreAddedRefusedRemovedAndKeptAcrossARestart() throws Exception {
        add("red");
        entryInput().setText("green");
        entryInput().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        add("T-shirt");
        add("a)b");
        // Entries are shown newest first, the reverse of the order added, and Enter adds an entry
        // just like the button.
        assertEquals(Arrays.asList("a)b", "T-shirt", "green", "red"), entries());

        // An exact duplicate is refused with a snackbar whose string comes from the number tool.
        add("red");
        assertEquals(4, entries().size());
        assertEquals(activity.getString(R.string.number_snackbar_content_already_exist), snackbarText());

        // A plain click on a row removes that entry: "green" sits at index 2.
        row(2).performClick();
        idle();
        assertEquals(Arrays.asList("a)b", "T-shirt", "red"), entries());

        // A long press opens the mode with one row; select all gives 3, and inverting then selects
        // none, which closes the mode.
        row(2).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        assertEquals("1", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.list_menu_item_select_all, 0);
        assertEquals("3", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.list_menu_item_select_inverted, 0);
        idle();
        assertNull(ReflectionHelpers.getField(fragment, "actionMode"));
        row(2).performLongClick();
        mode = ReflectionHelpers.getField(fragment, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.list_menu_item_delete, 0);
        idle();
        assertEquals(Arrays.asList("a)b", "T-shirt"), entries());

        // The database holds the change only after the transactions run.
        runTransactions();
        assertEquals(Arrays.asList("Default[a)b, T-shirt]"), savedLists());
        controller.pause().stop().destroy();
        start();
        assertEquals(Arrays.asList("a)b", "T-shirt"), entries());
    }

    @Test
    public void addRowMakesAListAndDeletingTheBottomListSelectsTheOneAbove() throws Exception {
        // Selecting position 1 adds a list, taking the spinner from 2 rows to 3.
        select(1);
        assertEquals(3, spinner().getAdapter().getCount());
        ((EditText) find(R.id.list_param_fragment_text_input_edit_text_name)).setText("Second");
        add("one");
        // The list at position 1 is empty, so "one" went to the list at position 0.
        select(1);
        assertEquals(0, entries().size());

        // Deleting the shown bottom list leaves 2 rows and selects position 0 with its entry
        // "one", and index 0 is stored in config.
        shadowOf(activity).clickMenuItem(R.id.list_menu_item_delete);
        idle();
        assertEquals(2, spinner().getAdapter().getCount());
        assertEquals(0, spinner().getSelectedItemPosition());
        assertEquals(Arrays.asList("one"), entries());
        assertEquals(0, activity.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getInt("pref_list_param_key_index", -1));
    }

    @Test
    public void generateNeedsAnEntryThenOpensTheViewerWithTheList() {
        // With no entries, generate shows a snackbar and starts no activity.
        find(R.id.list_param_fragment_button_generate).performClick();
        idle();
        assertEquals(activity.getString(R.string.list_snackbar_content_master_empty), snackbarText());
        assertNull(shadowOf(activity).getNextStartedActivity());

        add("red");
        find(R.id.list_param_fragment_button_generate).performClick();
        // With an entry, generate starts ListViewerActivity and passes the list as a parcel under
        // EXTRA_PARAMS.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListViewerActivity.class.getName(), intent.getComponent().getClassName());
        ListParamItem params = intent.getParcelableExtra(ListViewerActivity.EXTRA_PARAMS);
        assertEquals("red", params.getEntries().get(0).getEntry());
    }
}
