/*
 * A bottom-sheet settings panel with two switches and a text-size spinner, each bound to a key in
 * the "prefs" SharedPreferences file. Every change writes the new value and then sends a local
 * broadcast whose "event" extra names which setting changed, so other screens can react without a
 * reference to this fragment. onCreate must run before onCreateDialog, because it supplies the
 * preference handles and broadcast manager that onCreateDialog uses to seed and wire the controls.
 * The sheet's expanded state survives recreation: onSaveInstanceState records it once the sheet
 * has been shown, and the dialog's show listener restores it.
 */
package com.solsavia.randomnumbergenerator.list;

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
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;

public class ListViewerDisplay extends BottomSheetDialogFragment{
    public static String TAG = "ListViewerDisplay";
    /**
     * Receivers match this action and read BROADCAST_EVENT_EXTRA, one of the three codes below, to
     * learn which setting changed; the new value is not in the intent and must be read back from
     * the preferences.
     */
    public static final String BROADCAST_EVENT_ACTION = "com.solsavia.randomnumbergenerator.list.ListViewerDisplay.BROADCAST_EVENT_ACTION";
    public static final String BROADCAST_EVENT_EXTRA = "event";
    public static final int BROADCAST_EVENT_SHOW_PARAMS = 0;
    public static final int BROADCAST_EVENT_SHOW_HISTORY = 1;
    public static final int BROADCAST_EVENT_VALUE_TEXT_SIZE = 2;

    /**
     * Must equal the literal key written in onSaveInstanceState, because the show listener reads
     * the saved flag through this name.
     */
    public final String KEY_EXPANDED = "showing";
    private AppCompatSpinner textSizeSpinner;
    private Switch showParamsSwitch, showHistorySwitch;
    private Activity activity;
    private MainApplication application;
    private SharedPreferences preferences, configPreferences;
    private LocalBroadcastManager broadcastManager;
    private BottomSheetBehavior sheetBehavior;

    public static ListViewerDisplay newInstance(){
        ListViewerDisplay i = new ListViewerDisplay();
        Bundle args = new Bundle();
        i.setArguments(args);
        return i;
    }

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        activity = getActivity();
        configPreferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication)(activity.getApplication());
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle b){
        // sheetBehavior is set only when the show listener runs, so before the first show nothing
        // is saved and a recreated sheet falls back to collapsed.
        if(sheetBehavior != null){
            b.putBoolean("showing", sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        }
        super.onSaveInstanceState(b);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle b){
        View contentView = View.inflate(getContext(), R.layout.list_viewer_display, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(contentView);

        showParamsSwitch = contentView.findViewById(R.id.list_viewer_display_item_show_params);
        showHistorySwitch = contentView.findViewById(R.id.list_viewer_display_item_show_history);
        textSizeSpinner = contentView.findViewById(R.id.list_viewer_display_item_text_size);

        // The switch is seeded before its listener is attached, so this setChecked fires no write
        // or broadcast; params default to hidden.
        showParamsSwitch.setChecked(preferences.getBoolean("pref_list_viewer_show_param", false));
        showParamsSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked){
                // Stores the negation of the saved value instead of isChecked, so the switch and
                // the preference stay matched only because setChecked ran before this
                // listener was attached.
                boolean newVal = !preferences.getBoolean("pref_list_viewer_show_param", false);
                preferences.edit().putBoolean("pref_list_viewer_show_param", newVal).apply();
                Intent broadcastIntent = new Intent(BROADCAST_EVENT_ACTION);
                broadcastIntent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_SHOW_PARAMS);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
            }
        });
        // Same pattern as the params switch, except that history defaults to shown; the listener's
        // negation of the stored value depends on this seeding.
        showHistorySwitch.setChecked(preferences.getBoolean("pref_list_viewer_show_history", true));
        showHistorySwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked){
                boolean newVal = !preferences.getBoolean("pref_list_viewer_show_history", true);
                preferences.edit().putBoolean("pref_list_viewer_show_history", newVal).apply();
                Intent broadcastIntent = new Intent(BROADCAST_EVENT_ACTION);
                broadcastIntent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_SHOW_HISTORY);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        });
        // The size is stored as the string form of the spinner position, default "0", and false
        // skips the selection animation. A stored value that is not a number makes parseInt throw
        // here.
        textSizeSpinner.setSelection(Integer.parseInt(preferences.getString("pref_list_viwer_text_size", "0")), false);
        textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l){
                // If the spinner reports the position already stored, for example stored 1 and
                // reported 1, nothing is written or broadcast, so only a real change notifies
                // receivers.
                int current = Integer.parseInt(preferences.getString("pref_list_viwer_text_size", "0"));
                if(current != i){
                    preferences.edit().putString("pref_list_viwer_text_size", "" + i).apply();
                    Intent broadcastIntent = new Intent(BROADCAST_EVENT_ACTION);
                    broadcastIntent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_TEXT_SIZE);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){

            }
        });


        // The sheet container exists only once the dialog is showing, which is why the behavior
        // lookup and state restore wait for onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialogInterface){
                BottomSheetDialog sheetDialog = (BottomSheetDialog)dialogInterface;
                FrameLayout sheetLayout = sheetDialog.findViewById(R.id.design_bottom_sheet);
                if(sheetLayout != null){
                    sheetBehavior = BottomSheetBehavior.from(sheetLayout);
                    // setPeekHeight takes pixels, so the collapsed sheet is 600 pixels tall
                    // whatever the screen density.
                    sheetBehavior.setPeekHeight(600);
                    // b is the saved state passed to onCreateDialog; it is null on first creation,
                    // leaving the sheet in the behavior's default state.
                    if(b != null){
                        sheetBehavior.setState(b.getBoolean(KEY_EXPANDED, false) ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        return dialog;
    }
}
