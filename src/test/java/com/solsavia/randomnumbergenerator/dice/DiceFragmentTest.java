/*
 * Robolectric tests that drive the dice tool through MainActivity's real views. Each test stores
 * navigation index 2, launches the activity and takes its content fragment as a DiceFragment. The
 * tests then type into the sides and count fields, click or long-click the roll button, and read
 * back the rolls history, the dice list, snackbars, field errors and the contextual action mode.
 * The main looper is paused, so every helper that triggers work calls idle() before anything is
 * read. Helpers read the fields set by open(), so after reopen() they follow the new launch.
 */
package com.solsavia.randomnumbergenerator.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.app.AlertDialog;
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
import com.solsavia.randomnumbergenerator.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DiceFragmentTest {

    /**
     * Set by open() on each launch and replaced whenever open() runs again, so tearDown() always
     * destroys the latest controller.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DiceFragment fragment;
    private View view;

    @Before
    public void setUp() {
        // commit() writes synchronously, so the index is stored before open() builds the activity;
        // the cast in open() expects index 2 to give the dice tool.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("pref_navigation_index", 2).commit();
        open();
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible; the idle() after
        // it runs posted fragment work so that findFragmentByTag finds the fragment with its view.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        fragment = (DiceFragment) activity.getFragmentManager().findFragmentByTag(MainActivity.TAG_CONTENT);
        view = fragment.getView();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs only the main-looper tasks already due and does not move the clock, so timed work
        // such as a snackbar timeout needs idleFor, as in snackbar().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the app (its screen is destroyed) and opens it again. */
    private void reopen() {
        // The new controller gets no saved-state bundle, so only what the fragment stored
        // elsewhere, such as preferences, can reappear.
        controller.pause().stop().destroy();
        open();
    }

    private EditText field(int id) {
        return (EditText) view.findViewById(id);
    }

    private void roll(String sides, String count) {
        field(R.id.dice_fragment_text_input_edit_text_sides).setText(sides);
        field(R.id.dice_fragment_text_input_edit_text_count).setText(count);
        view.findViewById(R.id.dice_fragment_button_roll).performClick();
        idle();
    }

    private RecyclerView recycler(int id) {
        return (RecyclerView) view.findViewById(id);
    }

    /**
     * The history as the adapter holds it, newest at index 0; tests that compare before and after
     * a change copy it first.
     */
    private ArrayList<RollItem> rolls() {
        return ((DiceFragment.RollAdapter) recycler(R.id.dice_fragment_rolls_recycler).getAdapter()).getItems();
    }

    private void rollMany(String value) {
        // The long click opens an EditDialog under TAG_GENERATE_MULTIPLE in the child fragment
        // manager; idle() commits that transaction before the lookup.
        view.findViewById(R.id.dice_fragment_button_roll).performLongClick();
        idle();
        EditDialog dialog = (EditDialog) fragment.getChildFragmentManager()
                .findFragmentByTag(DiceFragment.TAG_GENERATE_MULTIPLE);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.extra_dialog_edit_edit_value)).setText(value);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Text of the snackbar just shown in the coordinator; lets it time out afterwards. */
    private String snackbar() {
        ViewGroup coordinator = (ViewGroup) view.findViewById(R.id.dice_fragment_coordinator_roll);
        // The newest snackbar is taken as the coordinator's last child; without a snackbar_text
        // view the result is null.
        View bar = coordinator.getChildAt(coordinator.getChildCount() - 1);
        TextView text = (TextView) bar.findViewById(android.support.design.R.id.snackbar_text);
        String result = text == null ? null : text.getText().toString();
        // Ten seconds is long enough for the shown snackbar to be dismissed, so a later call in
        // the same test reads only a newly shown one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return result;
    }

    private ActionMode actionMode() {
        // actionMode is a private field of the fragment, read by reflection; null means no action
        // mode is open.
        return ReflectionHelpers.getField(fragment, "actionMode");
    }

    @Test
    public void rollShowsEachDieAndAddsTotalOnTopOfHistory() {
        // A fresh install starts with 8 sides and 3 dice; the loop below replaces them with 6 and
        // 2.
        assertEquals("8", field(R.id.dice_fragment_text_input_edit_text_sides).getText().toString());
        assertEquals("3", field(R.id.dice_fragment_text_input_edit_text_count).getText().toString());

        for (int i = 0; i < 5; i++) roll("6", "2");

        ArrayList<RollItem> rolls = rolls();
        assertEquals(5, rolls.size());
        for (RollItem roll : rolls) {
            // With two six-sided dice each total lies between 2 (1+1) and 12 (6+6).
            assertTrue(roll.getTotal() >= 2 && roll.getTotal() <= 12);
        }
        RecyclerView dice = recycler(R.id.dice_fragment_dice_recycler);
        // The dice list shows only the latest roll, so it holds two children, not ten.
        assertEquals(2, dice.getChildCount());
        int shown = 0;
        for (int i = 0; i < 2; i++) {
            int value = Integer.parseInt(((TextView) dice.getChildAt(i)
                    .findViewById(R.id.dice_item_text_num)).getText().toString());
            assertTrue(value >= 1 && value <= 6);
            shown += value;
        }
        // The shown dice add up to the total at index 0, which proves the newest roll sits at the
        // top of the history.
        assertEquals(rolls.get(0).getTotal(), shown);
        TextView top = (TextView) recycler(R.id.dice_fragment_rolls_recycler)
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.roll_item_text_num);
        assertEquals(String.valueOf(shown), top.getText().toString());
    }

    @Test
    public void rollManyRollsTheGivenNumberOfTimes() {
        rollMany("4");

        assertEquals(4, rolls().size());
    }

    @Test
    public void historySelectShareDeleteSwipeAndClear() {
        for (int i = 0; i < 4; i++) roll("6", "2");
        // Snapshot of the four rolls, newest first, used to identify items after the deletions
        // below.
        ArrayList<RollItem> rolls = new ArrayList<>(rolls());
        RecyclerView history = recycler(R.id.dice_fragment_rolls_recycler);

        // long press row 0 then row 2: the rows between join the selection
        history.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        // Long-pressing row 2 while row 0 is selected also selects row 1, so the title counts 3.
        history.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        ActionMode mode = actionMode();
        assertNotNull(mode);
        assertEquals("3", mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.dice_menu_item_share, 0);
        // Sharing goes through a chooser that wraps an ACTION_SEND intent; its text lists the
        // selected totals from row 0 down, each followed by a blank line.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(rolls.get(0).getTotal() + "\n\n"
                + rolls.get(1).getTotal() + "\n\n" + rolls.get(2).getTotal() + "\n\n"));

        // Inverting {0,1,2} out of four rows leaves {3}, title 1; select all then gives 4.
        mode.getMenu().performIdentifierAction(R.id.dice_menu_item_select_inverted, 0);
        assertEquals("1", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.dice_menu_item_select_all, 0);
        assertEquals("4", mode.getTitle().toString());
        // A click while the mode is open toggles row 3 off, so delete removes rows 0 to 2, closes
        // the mode and leaves only the snapshot's item 3, now at index 0.
        history.findViewHolderForAdapterPosition(3).itemView.performClick();
        mode.getMenu().performIdentifierAction(R.id.dice_menu_item_delete, 0);
        idle();
        assertNull(actionMode());
        assertEquals(1, rolls().size());
        assertSame(rolls.get(3), rolls().get(0));

        // The new roll takes index 0 and pushes the older item to index 1, which the swipe then
        // removes.
        roll("6", "2");
        fragment.new RollItemTouchHelperCallback().onSwiped(
                history.findViewHolderForAdapterPosition(1), ItemTouchHelper.START);
        assertEquals(1, rolls().size());
        assertFalse(rolls().contains(rolls.get(3)));

        shadowOf(activity).clickMenuItem(R.id.dice_menu_item_clear);
        idle();
        assertEquals(0, rolls().size());
        assertEquals(0, recycler(R.id.dice_fragment_dice_recycler).getAdapter().getItemCount());
    }

    @Test
    public void displaySheetTogglesParamsAndHistory() {
        shadowOf(activity).clickMenuItem(R.id.dice_menu_item_display);
        idle();
        View sheet = null;
        // The display sheet is found among the support fragments, and its dialog's decor view
        // gives access to the switches.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiceDisplay) sheet = ((DiceDisplay) f).getDialog().getWindow().getDecorView();
        }

        ((Switch) sheet.findViewById(R.id.dice_display_item_show_history)).setChecked(false);
        idle();
        // The switch writes to the prefs file, not config; reading with a default of true proves
        // that false was stored.
        assertFalse(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("pref_dice_show_history", true));
        assertEquals(View.GONE, view.findViewById(R.id.dice_fragment_container_history).getVisibility());

        ((Switch) sheet.findViewById(R.id.dice_display_item_show_params)).setChecked(false);
        idle();
        assertEquals(View.GONE, view.findViewById(R.id.dice_fragment_container_params).getVisibility());
        ((Switch) sheet.findViewById(R.id.dice_display_item_show_params)).setChecked(true);
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.dice_fragment_container_params).getVisibility());
    }

    @Test
    public void eachFieldFlagsItsOwnValueAndNoRollRunsWhileFlagged() {
        roll("0", "2");
        assertNotNull(field(R.id.dice_fragment_text_input_edit_text_sides).getError());
        assertNull(field(R.id.dice_fragment_text_input_edit_text_count).getError());
        assertEquals(0, rolls().size());

        // Once sides is valid its error clears, and count 0 flags only count; neither bad input
        // adds a roll.
        roll("6", "0");
        assertNull(field(R.id.dice_fragment_text_input_edit_text_sides).getError());
        assertNotNull(field(R.id.dice_fragment_text_input_edit_text_count).getError());
        assertEquals(0, rolls().size());
    }

    @Test
    public void swipingOneRowOfARollManyRemovesOnlyThatRow() {
        // Five rolls are added at once; swiping the middle one (index 2) must leave the other four
        // untouched.
        rollMany("5");
        ArrayList<RollItem> before = new ArrayList<>(rolls());
        RecyclerView history = recycler(R.id.dice_fragment_rolls_recycler);

        fragment.new RollItemTouchHelperCallback().onSwiped(
                history.findViewHolderForAdapterPosition(2), ItemTouchHelper.END);

        before.remove(2);
        assertEquals(4, rolls().size());
        for (int i = 0; i < 4; i++) assertSame(before.get(i), rolls().get(i));
    }

    @Test
    public void badInputGivesItsSnackbar() {
        // An empty sides field gives the input-needed snackbar and no roll.
        roll("", "2");
        assertEquals(activity.getString(R.string.dice_snackbar_content_input_needed), snackbar());
        assertEquals(0, rolls().size());

        // In the repeat dialog, an empty value, 101 and 0 are each refused with their own message,
        // while 4, 5 and 40 are accepted elsewhere.
        rollMany("");
        assertEquals(activity.getString(R.string.dice_snackbar_content_value_not_empty), snackbar());
        rollMany("101");
        assertEquals(activity.getString(R.string.dice_snackbar_content_value_not_range), snackbar());
        rollMany("0");
        assertEquals(activity.getString(R.string.dice_snackbar_content_value_not_range), snackbar());
        assertEquals(0, rolls().size());
    }

    @Test
    public void savedRollsAndDiceClaimNoFileDescriptors() {
        // Forty rolls of 40 dice fill the saved state with many items, and none of them may report
        // a file descriptor in the bundle.
        field(R.id.dice_fragment_text_input_edit_text_count).setText("40");
        rollMany("40");
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        assertFalse(state.hasFileDescriptors());
    }

    @Test
    public void typedValuesComeBackAfterLeaving() {
        // The typed values are kept without a roll and survive a full destroy.
        field(R.id.dice_fragment_text_input_edit_text_sides).setText("6");
        field(R.id.dice_fragment_text_input_edit_text_count).setText("2");
        reopen();
        assertEquals("6", field(R.id.dice_fragment_text_input_edit_text_sides).getText().toString());
        assertEquals("2", field(R.id.dice_fragment_text_input_edit_text_count).getText().toString());
    }

    @Test
    public void aZeroLeftInSidesComesBackFlaggedAndRollsNothing() {
        // An invalid sides value is still stored; after reopening, a roll shows the error instead
        // of rolling.
        field(R.id.dice_fragment_text_input_edit_text_sides).setText("0");
        reopen();
        view.findViewById(R.id.dice_fragment_button_roll).performClick();
        idle();
        assertNotNull(field(R.id.dice_fragment_text_input_edit_text_sides).getError());
        assertEquals(0, rolls().size());
    }

    @Test
    public void storedValuesThatAreNoIntStillOpenTheScreen() {
        // The activity is destroyed before the preferences are edited, so the next open() reads
        // the new values; tearDown() then destroys the controller that open() creates.
        controller.pause().stop().destroy();
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("pref_dice_sides", "").putString("pref_dice_count", "12345678901").commit();
        open();
        assertEquals("", field(R.id.dice_fragment_text_input_edit_text_sides).getText().toString());
        assertNotNull(field(R.id.dice_fragment_text_input_edit_text_count).getError());
    }
}
