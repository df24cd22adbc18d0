/*
 * Drives the list viewer screen under Robolectric by clicking its views and reading back the
 * history adapter, the shown value, the newest snackbar and the stored preferences. open packs the
 * given texts into a ListParamItem under the "params" extra, sets the activity up and keeps the
 * fragment registered under the activity's TAG. Every later helper reads through that fragment, so
 * each test must call open first; tearDown uses the controller that open sets and fails otherwise.
 * Each click is followed by idle, so the work it posts to the main looper has run before anything
 * is asserted.
 */
package com.solsavia.randomnumbergenerator.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ListViewerActivityTest {

    /**
     * Set by open and used by tearDown to pause, stop and destroy the activity after every test.
     */
    private ActivityController<ListViewerActivity> controller;
    private ListViewerActivity activity;
    private ListViewerFragment fragment;

    /** Opens the viewer as ListParamFragment.generate does. */
    private void open(boolean repeat, String... entries) {
        ListParamItem params = new ListParamItem();
        params.setRepeat(repeat);
        for (String text : entries) {
            ListEntryItem entry = new ListEntryItem();
            entry.setEntry(text);
            params.getEntries().add(entry);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListViewerActivity.class);
        intent.putExtra("params", params);
        // setup runs create, start, post-create and resume, then makes the activity visible, so
        // the fragment's views are attached for the lookups that follow.
        controller = Robolectric.buildActivity(ListViewerActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work posted during setup before the fragment is looked up by tag.
        idle();
        fragment = (ListViewerFragment) activity.getFragmentManager().findFragmentByTag(activity.TAG);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs every task already queued on the main looper; without it, posted clicks, snackbars
        // and adapter updates would not be visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(int id) {
        return fragment.getView().findViewById(id);
    }

    private RecyclerView history() {
        return (RecyclerView) find(R.id.list_viewer_fragment_recycler);
    }

    private ArrayList<ListGeneratedItem> items() {
        return ((ListViewerFragment.GeneratedAdapter) history().getAdapter()).getItems();
    }

    private TextView value() {
        return (TextView) find(R.id.list_viewer_fragment_text_value);
    }

    private void generate() {
        find(R.id.list_viewer_fragment_button_generate).performClick();
        idle();
    }

    private View snackbar() {
        ViewGroup coordinator = (ViewGroup) find(R.id.list_viewer_fragment_coordinator_generate);
        // A shown snackbar is added to the coordinator as its last child, so the last child is
        // taken as the newest snackbar.
        return coordinator.getChildAt(coordinator.getChildCount() - 1);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void withoutRepeatEachEntryIsDrawnOnceThenClearFreesThemAgain() {
        open(false, "red", "green", "T-shirt");
        // Opening the viewer already puts one view in the ad container and draws one entry, which
        // the value text shows.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.list_viewer_activity_ad_container)).getChildCount());
        assertEquals(1, items().size());
        assertEquals(items().get(0).getEntry(), value().getText().toString());

        // With the opening draw, two taps make three draws. Without repeat no text may come twice,
        // so three draws from three texts must cover them all.
        generate();
        generate();
        HashSet<String> drawn = new HashSet<>();
        for (ListGeneratedItem item : items()) drawn.add(item.getEntry());
        assertEquals(new HashSet<>(Arrays.asList("red", "green", "T-shirt")), drawn);

        // A fourth tap finds nothing left: the history stays at 3, the button is disabled and the
        // snackbar says so.
        generate();
        assertEquals(3, items().size());
        assertFalse(find(R.id.list_viewer_fragment_button_generate).isEnabled());
        assertEquals(activity.getString(R.string.list_snackbar_content_no_more_combinations),
                ((TextView) snackbar().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // The snackbar's action empties the history and the value and re-enables the button, so
        // drawing can start again.
        snackbar().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(0, items().size());
        assertEquals("", value().getText().toString());
        assertTrue(find(R.id.list_viewer_fragment_button_generate).isEnabled());
    }

    /** generate draws by text, so one draw uses up two entries of one text. */
    @Test
    public void withoutRepeatEntriesOfOneTextAreUsedUpByOneDraw() {
        open(false, "red", "red");
        // Example: the opening draw takes "red", and both entries read "red", so all entries count
        // as used at once.
        assertTrue(fragment.checkForAllEntriesUsed());
    }

    /** The list classes are instrumented so that they read Robolectric's clock, which stands still. */
    @Test
    @Config(instrumentedPackages = "com.solsavia.randomnumbergenerator.list")
    public void generateMultipleGivesEachItemItsOwnIdSoSwipeRemovesOnlyOne() {
        open(true, "red", "green");
        // Long-pressing the button opens the generate-multiple EditDialog; confirming 4 adds four
        // draws to the opening one, giving 5.
        find(R.id.list_viewer_fragment_button_generate).performLongClick();
        idle();
        EditDialog dialog = (EditDialog) fragment.getChildFragmentManager()
                .findFragmentByTag(ListViewerFragment.TAG_GENERATE_MULTIPLE);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.extra_dialog_edit_edit_value)).setText("4");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, items().size());
        HashSet<String> ids = new HashSet<>();
        for (ListGeneratedItem item : items()) ids.add(item.getId());
        assertEquals(5, ids.size());

        ArrayList<ListGeneratedItem> before = new ArrayList<>(items());
        // onSwiped is called directly with the holder at position 2 instead of a touch gesture.
        // Afterwards the four remaining rows must be the very same objects in the same order,
        // which shows that only the swiped row went.
        fragment.new GeneratedItemTouchHelperCallback().onSwiped(
                history().findViewHolderForAdapterPosition(2), ItemTouchHelper.END);
        before.remove(2);
        assertEquals(4, items().size());
        for (int i = 0; i < 4; i++) assertSame(before.get(i), items().get(i));
    }

    @Test
    public void historyRowsAreSelectedSharedDeletedAndCleared() {
        // Repeat is on, so the opening draw plus three taps give four rows whatever texts come up.
        open(true, "red", "green", "T-shirt");
        generate();
        generate();
        generate();
        ArrayList<ListGeneratedItem> before = new ArrayList<>(items());

        // A long press starts the action mode with row 1 selected, a plain click then adds row 2,
        // and the mode's title counts the selection.
        history().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // The fragment keeps its action mode in a private field, which is read here by reflection.
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        history().findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("2", mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.list_menu_item_share, 0);
        // Share starts a chooser whose EXTRA_INTENT is the send intent; its text lists the
        // selected entries in row order, each followed by a blank line.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                before.get(1).getEntry() + "\n\n" + before.get(2).getEntry() + "\n\n"));

        mode.getMenu().performIdentifierAction(R.id.list_menu_item_delete, 0);
        idle();
        // Delete removes the selected rows 1 and 2 and finishes the action mode, which clears the
        // field to null.
        assertNull(ReflectionHelpers.getField(fragment, "actionMode"));
        assertEquals(Arrays.asList(before.get(0), before.get(3)), items());

        // The activity's clear menu item empties the whole history and the value text.
        shadowOf(activity).clickMenuItem(R.id.list_menu_item_clear);
        idle();
        assertEquals(0, items().size());
        assertEquals("", value().getText().toString());
    }

    @Test
    public void displaySheetSettingsApplyAtOnceAndPersist() {
        open(true, "a");
        float textSize = value().getTextSize();
        // The display sheet is a support-library fragment found by scanning the fragment list;
        // sheet stays null, and the next lines fail, if none is a ListViewerDisplay.
        shadowOf(activity).clickMenuItem(R.id.list_menu_item_display);
        idle();
        View sheet = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ListViewerDisplay) sheet = ((ListViewerDisplay) f).getDialog().getWindow().getDecorView();

        ((Switch) sheet.findViewById(R.id.list_viewer_display_item_show_params)).setChecked(true);
        ((Switch) sheet.findViewById(R.id.list_viewer_display_item_show_history)).setChecked(false);
        ((AppCompatSpinner) sheet.findViewById(R.id.list_viewer_display_item_text_size)).setSelection(5);
        // The changes reach the fragment's views without reopening the screen, and each one is
        // written under the preference key checked below; spinner position 5 is stored as the
        // string "5".
        idle();
        assertEquals(View.VISIBLE, find(R.id.list_viewer_fragment_container_params).getVisibility());
        assertEquals(View.GONE, find(R.id.list_viewer_fragment_container_history).getVisibility());
        assertTrue(value().getTextSize() > textSize);
        assertTrue(prefs().getBoolean("pref_list_viewer_show_param", false));
        assertFalse(prefs().getBoolean("pref_list_viewer_show_history", true));
        assertEquals("5", prefs().getString("pref_list_viwer_text_size", "0"));
    }
}
