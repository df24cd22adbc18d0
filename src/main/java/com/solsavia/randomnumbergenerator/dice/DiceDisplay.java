/*
 * Builds a bottom sheet dialog with two switches that flip the dice parameter and history display
 * settings in the "prefs" store. Each flip writes the new value and then sends a local broadcast
 * whose event extra says which setting changed. The intent carries no value, so listeners must
 * read the preference themselves. The sheet's behavior is captured once the dialog is shown. That
 * lets onSaveInstanceState record whether the sheet was expanded, and lets the next onCreateDialog
 * restore that state after recreation.
 */
package com.solsavia.randomnumbergenerator.dice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;

/*
 * Bottom sheet with the dice display options: toggles for showing the parameters
 * and the history. Each change is saved and announced through a local broadcast.
 */

public class DiceDisplay extends BottomSheetDialogFragment {

    //-------------------------------------------------------------------------------------
    //  VARIABLE / INSTANCE DECLARATION
    //-------------------------------------------------------------------------------------

    public static String TAG = DiceDisplay.class.getSimpleName();

    private Activity activity;
    private MainApplication app;
    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    /**
     * Stays null until the dialog is first shown, which is why onSaveInstanceState checks it
     * before reading the state.
     */
    private BottomSheetBehavior behavior;

    private Switch switch_paramsDisplay;
    private Switch switch_historyDisplay;

    public static final String BROADCAST_EVENT_ACTION = "com.solsavia.randomnumbergenerator.app.select.CoinDisplay.BROADCAST_EVENT_ACTION";
    public static final String BROADCAST_EVENT_EXTRA = "event";
    /**
     * Event values sent under BROADCAST_EVENT_EXTRA on BROADCAST_EVENT_ACTION: 0 means the params
     * setting changed and 4 means the history setting changed.
     */
    public static final int BROADCAST_EVENT_VALUE_SHOW_PARAMS = 0;
    public static final int BROADCAST_EVENT_VALUE_SHOW_HISTORY = 4;
    private LocalBroadcastManager broadcastManager;

    /**
     * Bundle key for whether the sheet was fully expanded when state was saved.
     */
    public final String KEY_EXPANDED = "showing";

    //-------------------------------------------------------------------------------------
    //  PUBLIC METHODS
    //-------------------------------------------------------------------------------------

    /**
     * DiceDisplay instance creator
     *
     * @return a new DiceDisplay with empty arguments
     */
    public static DiceDisplay newInstance() {
        DiceDisplay fragment = new DiceDisplay();
        // An empty Bundle is set so getArguments() returns a bundle rather than null for this
        // fragment.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    //-------------------------------------------------------------------------------------
    //  OVERRIDDEN METHODS
    //-------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity                = getActivity();
        configPrefs             = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Both switches read and write this store; onCreate runs before onCreateDialog in the
        // fragment lifecycle, so it is ready when the switches are bound.
        prefs                   = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        app                     = (MainApplication) activity.getApplication();

        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (behavior != null) {
            // Only STATE_EXPANDED saves true; collapsed, dragging or settling all save false.
            outState.putBoolean(KEY_EXPANDED, behavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        }
        super.onSaveInstanceState(outState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View contentView = View.inflate(getContext(), R.layout.dice_display, null);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(contentView);

        switch_paramsDisplay = contentView.findViewById(R.id.dice_display_item_show_params);
        switch_historyDisplay = contentView.findViewById(R.id.dice_display_item_show_history);

        // Both switches default to checked when the preference has never been written.
        switch_paramsDisplay.setChecked(prefs.getBoolean("pref_dice_show_params", true));
        switch_paramsDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The saved value is the opposite of the stored one rather than isChecked. For
                // example, stored true (the default) becomes false after one change and true again
                // after the next.
                boolean showParams = !prefs.getBoolean("pref_dice_show_params", true);
                // apply() writes to disk asynchronously but updates the in-memory store at once,
                // so a receiver reading the preference when the broadcast arrives sees the new
                // value.
                prefs.edit().putBoolean("pref_dice_show_params", showParams).apply();
                Intent intent = new Intent(BROADCAST_EVENT_ACTION);
                intent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_SHOW_PARAMS);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });

        switch_historyDisplay.setChecked(prefs.getBoolean("pref_dice_show_history", true));
        switch_historyDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean showHistory = !prefs.getBoolean("pref_dice_show_history", true);
                prefs.edit().putBoolean("pref_dice_show_history", showHistory).apply();
                Intent intent = new Intent(BROADCAST_EVENT_ACTION);
                intent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_SHOW_HISTORY);
                broadcastManager.sendBroadcast(intent);
            }
        });

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {	// This is when the bottom sheet is actually shown.
            @Override
            public void onShow(DialogInterface dialog) {
                // The sheet container exists only once the dialog is shown, so the behavior is
                // looked up here rather than earlier in onCreateDialog.
                FrameLayout layout = ((BottomSheetDialog) dialog).findViewById(android.support.design.R.id.design_bottom_sheet);
                if (layout != null) {
                    behavior = BottomSheetBehavior.from(layout);
                    // Peek height is given in pixels, so the collapsed sheet is 600 px tall
                    // regardless of screen density.
                    behavior.setPeekHeight(600);
                    // On a first show there is no saved state and the behavior keeps its default
                    // state; after recreation, the saved flag picks expanded or collapsed.
                    if (savedInstanceState != null) {
                        behavior.setState(savedInstanceState.getBoolean(KEY_EXPANDED, false) ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });
        return bottomSheetDialog;
    }
}
