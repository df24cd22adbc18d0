/*
 * Robolectric tests for the coin screen. Each test starts MainActivity with the stored navigation
 * index that shows CoinFragment. It then drives the real views: the flip button, its long-press
 * count dialog, the history list with its selection mode and swipe, the options menu and the
 * display sheet. The tests check the coin's drawable, the history list, saved preferences and
 * files. Every action is followed by idle, so work posted to the main looper is done before the
 * assertions. The helpers reach views through the fragment field, so attach must run again after
 * any recreate, which builds a new activity and fragment.
 */
package com.solsavia.randomnumbergenerator.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.view.FilePickerDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CoinFragmentTest {

    /**
     * Drives the activity's lifecycle; recreate replaces the activity it holds.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CoinFragment fragment;

    @Before
    public void setUp() {
        // Written with commit before the activity is built, so MainActivity starts on index 3. The
        // CoinFragment cast in attach depends on that screen being shown.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("pref_navigation_index", 3).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach();
    }

    private void attach() {
        activity = controller.get();
        idle();
        // The coin screen is a framework fragment under the content tag. The display sheet, by
        // contrast, is looked up among support fragments in openDisplay.
        fragment = (CoinFragment) activity.getFragmentManager().findFragmentByTag(MainActivity.TAG_CONTENT);
    }

    @After
    public void tearDown() {
        // Runs the rest of the lifecycle so each test leaves no live activity behind.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as posted view updates and dialog work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(int id) {
        return fragment.getView().findViewById(id);
    }

    private ImageView coin() {
        return (ImageView) find(R.id.coin_fragment_coin);
    }

    private RecyclerView history() {
        return (RecyclerView) find(R.id.coin_fragment_flips_recycler);
    }

    private ArrayList<FlipItem> flips() {
        // Index 0 is the latest flip, as the checks after each flip rely on.
        return ((CoinFragment.FlipAdapter) history().getAdapter()).getItems();
    }

    private void flip() {
        find(R.id.coin_fragment_button_flip).performClick();
        idle();
    }

    private void flipUntil(int side) {
        // Flips at least once and keeps going until the newest flip shows the wanted side (0
        // tails, 1 heads). It ends only because flips come out random.
        do flip(); while (flips().get(0).getSide() != side);
    }

    private void flipMany(String value) {
        find(R.id.coin_fragment_button_flip).performLongClick();
        idle();
        // The long press opens an EditDialog in the fragment's child fragment manager. The count
        // is typed into its field and confirmed with the positive button.
        EditDialog dialog = (EditDialog) fragment.getChildFragmentManager()
                .findFragmentByTag(CoinFragment.TAG_GENERATE_MULTIPLE);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.extra_dialog_edit_edit_value)).setText(value);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int resourceOf(Drawable drawable) {
        // Reads the resource id Robolectric recorded when the drawable was loaded, so a drawable
        // can be compared with a resource id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static int sideResource(int side) {
        // Side 0 maps to the tails picture and any other side to heads.
        return side == 0 ? R.drawable.coin_side_tails : R.drawable.coin_side_heads;
    }

    /** A real PNG file of the given width, made for the run. */
    private static File png(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a blank square image, size pixels wide and high, after making the folder.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file;
    }

    /** Picks the file in the heads image picker of the display sheet. */
    private void pickHeads(View sheet, File file) {
        // The storage read permission is granted before the tap on the heads file button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        sheet.findViewById(R.id.coin_display_item_heads_file).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof FilePickerDialog);
        assertTrue(picker.isShowing());
        // The picker's private callbacks field is read and called with the one path, as a choice
        // made in the picker would report it.
        DialogSelectionListener listener = ReflectionHelpers.getField(picker, "callbacks");
        listener.onSelectedFilePaths(new String[]{file.getPath()});
        idle();
    }

    /** Width of the picture on the big coin (the stock faces are 96 px, the test's own 8 px). */
    private int coinWidth() {
        // Throws ClassCastException if the coin shows anything but a bitmap drawable.
        return ((BitmapDrawable) coin().getDrawable()).getBitmap().getWidth();
    }

    private View openDisplay() {
        shadowOf(activity).clickMenuItem(R.id.coin_menu_item_display);
        idle();
        // CoinDisplay is a support fragment, and the decor view of its dialog holds the sheet's
        // views. Null comes back if the sheet is not found.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CoinDisplay) return ((CoinDisplay) f).getDialog().getWindow().getDecorView();
        }
        return null;
    }

    @Test
    public void flipShowsTheSideOnTheCoinAndAddsATile() {
        // Ten flips, each checked right away: the big coin must show the picture for the side of
        // the newest history entry.
        for (int i = 0; i < 10; i++) {
            flip();
            assertEquals(sideResource(flips().get(0).getSide()), resourceOf(coin().getDrawable()));
        }
        assertEquals(10, flips().size());
        // The top row of the history must show the same side as the coin.
        RecyclerView.ViewHolder top = history().findViewHolderForAdapterPosition(0);
        ImageView tile = (ImageView) top.itemView.findViewById(R.id.coin_flip_item_text_coin);
        assertEquals(sideResource(flips().get(0).getSide()), resourceOf(tile.getDrawable()));
    }

    @Test
    public void flipManyFlipsTheGivenNumberOfTimes() {
        // Typing 7 in the count dialog must add exactly seven entries.
        flipMany("7");
        assertEquals(7, flips().size());
    }

    @Test
    public void historySelectShareDeleteSwipeAndClear() {
        for (int i = 0; i < 4; i++) flip();
        // A snapshot of the four flips, newest first, to compare against after the deletes.
        ArrayList<FlipItem> flips = new ArrayList<>(flips());

        // Long-pressing row 1 starts selection mode with a count title of 1. A plain tap on row 2
        // then adds it, making 2.
        history().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        idle();
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        assertEquals("1", mode.getTitle().toString());
        history().findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("2", mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.coin_menu_item_share, 0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share goes through a chooser whose EXTRA_INTENT carries the send. Its text starts
        // with rows 1 and 2 in list order, each followed by a blank line, with more text after
        // them.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                flips.get(1).toString() + "\n\n" + flips.get(2).toString() + "\n\n"));

        mode.getMenu().performIdentifierAction(R.id.coin_menu_item_select_all, 0);
        assertEquals("4", mode.getTitle().toString());
        // After select all gives 4, inverting leaves nothing selected, so the action mode ends.
        mode.getMenu().performIdentifierAction(R.id.coin_menu_item_select_inverted, 0);
        idle();
        assertNull(ReflectionHelpers.getField(fragment, "actionMode"));

        history().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        mode = ReflectionHelpers.getField(fragment, "actionMode");
        // Deleting the selected newest flip ends selection mode and leaves 3 entries.
        mode.getMenu().performIdentifierAction(R.id.coin_menu_item_delete, 0);
        idle();
        assertNull(ReflectionHelpers.getField(fragment, "actionMode"));
        assertEquals(3, flips().size());
        assertFalse(flips().contains(flips.get(0)));

        // Swiping row 0, which is now the snapshot's second flip, removes it and leaves 2.
        fragment.new FlipItemTouchHelperCallback().onSwiped(
                history().findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals(2, flips().size());
        assertFalse(flips().contains(flips.get(1)));

        shadowOf(activity).clickMenuItem(R.id.coin_menu_item_clear);
        idle();
        assertEquals(0, flips().size());
        // Clear empties the history and leaves the coin's bitmap drawable with no bitmap.
        assertNull(((BitmapDrawable) coin().getDrawable()).getBitmap());
    }

    @Test
    public void displaySheetTogglesHistoryAndSetsAPickedFace() throws Exception {
        View sheet = openDisplay();
        ((Switch) sheet.findViewById(R.id.coin_display_item_show_history)).setChecked(false);
        idle();
        assertFalse(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("pref_coin_show_history", true));
        assertEquals(View.GONE, find(R.id.coin_fragment_container_history).getVisibility());

        flipUntil(1);
        // With heads showing, an 8-pixel PNG with an upper-case extension is picked for heads. The
        // app must store it as Coin/coin_heads_image.png in its files folder.
        pickHeads(sheet, png(new File(activity.getCacheDir(), "pick/Face.PNG"), 8));

        assertTrue(new File(activity.getFilesDir(), "Coin/coin_heads_image.png").isFile());
        // the coin shows the new face at once, and so does the next heads flip
        assertEquals(8, coinWidth());
        // A tails flip goes back to the stock tails picture, and the next heads flip shows the
        // 8-pixel face again.
        flipUntil(0);
        assertEquals(R.drawable.coin_side_tails, resourceOf(coin().getDrawable()));
        flipUntil(1);
        assertEquals(8, coinWidth());
    }

    @Test
    public void rebuiltScreenShowsTheLastSideAsFlipDoesAndClearBlanksIt() throws Exception {
        // A custom heads file is placed before flipping to heads, so the rebuilt screen must
        // restore the last side using that file.
        png(new File(activity.getFilesDir(), "Coin/coin_heads_image.png"), 8);
        flipUntil(1);

        controller.recreate();
        // recreate builds a new activity and fragment, so attach refreshes both fields.
        attach();
        // The rebuilt coin must have no background and show the 8-pixel face, just as a heads flip
        // does.
        assertNull(coin().getBackground());
        assertEquals(8, coinWidth());

        shadowOf(activity).clickMenuItem(R.id.coin_menu_item_clear);
        idle();
        // Clear blanks the coin's bitmap and still sets no background.
        assertNull(((BitmapDrawable) coin().getDrawable()).getBitmap());
        assertNull(coin().getBackground());
    }

    @Test
    public void swipingATileOfAFlipManyRemovesThatTileOnly() {
        flipMany("50");
        CoinFragment.FlipItemTouchHelperCallback swipe = fragment.new FlipItemTouchHelperCallback();

        // from the oldest up, so that every tile is swiped while the newer ones are still there
        for (int position = 49; position > 0; position--) {
            // Scrolling first makes the list bind a view holder for that row, which
            // findViewHolderForAdapterPosition needs.
            history().scrollToPosition(position);
            idle();
            FlipItem swiped = flips().get(position);
            swipe.onSwiped(history().findViewHolderForAdapterPosition(position), ItemTouchHelper.END);
            // Each swipe removes one entry. At position 49 the size drops from 50 to 49, so after
            // each swipe the size equals the position, and row 0 is never swiped.
            assertEquals(position, flips().size());
            // assertNotSame compares identity, so only the swiped object itself has to be gone.
            for (FlipItem left : flips()) assertNotSame(swiped, left);
        }
    }

    @Test
    public void flipManyOutOfRangeGivesItsSnackbar() {
        // 101 is rejected. The snackbar is the last child added to the flip coordinator, its text
        // must be the out-of-range message, and no flip may be added.
        flipMany("101");
        ViewGroup coordinator = (ViewGroup) find(R.id.coin_fragment_coordinator_flip);
        TextView text = (TextView) coordinator.getChildAt(coordinator.getChildCount() - 1)
                .findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.coin_snackbar_content_value_not_range), text.getText().toString());
        assertEquals(0, flips().size());
    }

    @Test
    public void aJpgPickedAfterAPngFaceIsShown() throws Exception {
        png(new File(activity.getFilesDir(), "Coin/coin_heads_image.png"), 8);
        flipUntil(1);
        File jpg = new File(activity.getCacheDir(), "pick/Face.jpg");
        jpg.getParentFile().mkdirs();
        // A 16-pixel JPEG picked over the existing PNG face must replace it on the coin.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        pickHeads(openDisplay(), jpg);
        assertEquals(16, coinWidth());
    }

    @Test
    public void savedFlipsClaimNoFileDescriptors() {
        flipMany("50");
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        // The saved state after 50 flips must carry no file descriptors.
        assertFalse(state.hasFileDescriptors());
    }

    @Test
    public void leavingTheScreenKeepsTheDiceValues() {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Dice values written to the shared prefs file must still be there after the coin screen
        // is rebuilt.
        prefs.edit().putString("pref_dice_sides", "20").putString("pref_dice_count", "2").commit();
        controller.recreate();
        assertEquals("20", prefs.getString("pref_dice_sides", null));
        assertEquals("2", prefs.getString("pref_dice_count", null));
    }
}
