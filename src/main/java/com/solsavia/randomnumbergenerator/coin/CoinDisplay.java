/*
 * Shows a bottom sheet of coin settings: a switch that flips a stored show-history flag, and two
 * buttons that let the user pick a PNG or JPG file to use as the heads or tails image. Each change
 * is saved, either in the "prefs" store or as a copy under the app's files directory. It is then
 * announced through a local broadcast whose integer extra says which setting changed, so receivers
 * elsewhere can react. onCreate must run before the dialog is built, because it sets the activity,
 * preferences and broadcast manager that every listener uses. The sheet's expanded state is saved
 * and restored across recreation, and a permission receiver is registered for the fragment's
 * lifetime.
 */
package com.solsavia.randomnumbergenerator.coin;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.FileUtils;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

public class CoinDisplay extends BottomSheetDialogFragment{

    public static String TAG = "CoinDisplay";
    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    private Activity activity;
    private MainApplication application;

    private Button tailsFileButton;
    private Button headsFileButton;
    private Switch showHistorySwitch;

    private LocalBroadcastManager broadcastManager;
    private BottomSheetBehavior sheetBehavior;

    /**
     * Action of the change broadcasts; the int under BROADCAST_EVENT_EXTRA is one of the three
     * values below and tells which setting changed.
     */
    public static final String BROADCAST_EVENT_ACTION = "com.solsavia.randomnumbergenerator.coin.CoinDisplay.BROADCAST_EVENT_ACTION";
    public static final String BROADCAST_EVENT_EXTRA  = "event";
    public static final int BROADCAST_EVENT_VALUE_SHOW_HISTORY    = 0;
    public static final int BROADCAST_EVENT_VALUE_HEADS_IMAGE      = 1;
    public static final int BROADCAST_EVENT_VALUE_TAILS_IMAGE      = 2;

    /**
     * Action and extra of the permission broadcasts that permissionReceiver listens for, with one
     * value per image side.
     */
    public static final String BROADCAST_PERMISSION_ACTION = "com.solsavia.randomnumbergenerator.coin.CoinDisplay.BROADCAST_PERMISSION";
    public static final String BROADCAST_PERMISSION_EXTRA  = "permission";
    public static final int BROADCAST_PERMISSION_VALUE_TAILS_IMAGE = 0;
    public static final int BROADCAST_PERMISSION_VALUE_HEADS_IMAGE = 1;

    /**
     * Saved-state key holding true when the sheet was fully expanded at save time.
     */
    public final String KEY_EXPANDED = "showing";

    private BroadcastReceiver permissionReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle extras = intent.getExtras();
                    // Intents with no extras are dropped before the action or value is read.
                    if(extras == null) return;

                    if (BROADCAST_PERMISSION_ACTION.equals(intent.getAction())){
                        // Bundle.getInt returns 0 for a missing key, so an intent without the
                        // extra falls into the tails case.
                        switch (extras.getInt(BROADCAST_PERMISSION_EXTRA)){
                            case BROADCAST_PERMISSION_VALUE_TAILS_IMAGE:{
                            }
                            break;
                            case BROADCAST_PERMISSION_VALUE_HEADS_IMAGE:{
                            }
                            break;
                        }
                    }
                }
    };

    /**
     * Attaches an empty arguments bundle so the framework can recreate the fragment.
     */
    public static CoinDisplay newInstance() {
        CoinDisplay instance = new CoinDisplay();
        instance.setArguments(new Bundle());
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be non-null here, because the preferences, application and broadcast
        // manager all come from it and are used later by the dialog's listeners.
        this.activity               = getActivity();
        this.configPrefs            = activity.getSharedPreferences("config",   Context.MODE_PRIVATE);
        this.prefs                  = activity.getSharedPreferences("prefs",    Context.MODE_PRIVATE);
        this.application            = (MainApplication)activity.getApplication();

        this.broadcastManager =
                LocalBroadcastManager.getInstance(activity);
        IntentFilter permissionFilter = new IntentFilter();
        permissionFilter.addAction(BROADCAST_PERMISSION_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment.
        broadcastManager.registerReceiver(permissionReceiver, permissionFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // sheetBehavior is only set once the dialog has been shown, so before that no key is
        // written and a restore reads the default false.
        if (this.sheetBehavior != null){
            outState.putBoolean(KEY_EXPANDED,sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        }
        super.onSaveInstanceState(outState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedState) {

        // The layout is inflated with no parent and then becomes the whole dialog content.
        View contentView        = View.inflate(getContext(), R.layout.coin_display, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(contentView);

        showHistorySwitch       = (Switch)contentView.findViewById(R.id.coin_display_item_show_history);
        tailsFileButton         = (Button)contentView.findViewById(R.id.coin_display_item_tails_file);
        headsFileButton         = (Button)contentView.findViewById(R.id.coin_display_item_heads_file);
        // The switch starts checked when the flag has never been stored.
        showHistorySwitch.setChecked(prefs.getBoolean("pref_coin_show_history",true));
        showHistorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The new value is the negation of the stored flag, not the switch's argument b: a
                // stored true writes false, and then the SHOW_HISTORY event is broadcast.
                boolean showHistory = !prefs.getBoolean("pref_coin_show_history",true);
                prefs.edit().putBoolean("pref_coin_show_history",showHistory).apply();
                Intent intent = new Intent(BROADCAST_EVENT_ACTION);
                intent.putExtra(BROADCAST_EVENT_EXTRA,BROADCAST_EVENT_VALUE_SHOW_HISTORY);
                broadcastManager.sendBroadcast(intent);
            }
        });

        headsFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true selects the heads image; the tails listener below passes false.
                openCoinImageFilePickDialog(true);
            }
        });

        tailsFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCoinImageFilePickDialog(false);
            }
        });

        //listen to the dialog's onShow callback method so the behavior of the BottomSheet can be customized
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Finds the support library's sheet container inside the dialog; if it is missing,
                // the peek height and state are left as they are.
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(android.support.design.R.id.design_bottom_sheet);

                if (bottomSheet == null) {
                    return;
                }
                sheetBehavior =  BottomSheetBehavior.from(bottomSheet);
                // setPeekHeight takes pixels, so the collapsed sheet shows 600 px whatever the
                // screen density.
                sheetBehavior.setPeekHeight(600);
                // Only a recreated fragment has savedState: a saved true expands the sheet, while
                // false or a missing key collapses it. A first opening keeps the behavior's
                // default state.
                if (savedState != null){
                    sheetBehavior.setState(savedState.getBoolean(KEY_EXPANDED,false) ?
                            BottomSheetBehavior.STATE_EXPANDED:BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        return dialog;
    }



    /**
     * Builds a picker for exactly one file ending in .png or .jpg, starting under mnt. The
     * selection is copied into the app's Coin folder under a fixed name for the chosen side.
     */
    public void openCoinImageFilePickDialog(final boolean isHeads) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("mnt");
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = new String[]{".png",".jpg"};

        FilePickerDialog dialog = new FilePickerDialog(activity,properties);
        dialog.setTitle(R.string.coin_display_dialog_title_select_a_file);
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // Nothing is copied or broadcast when no path is returned.
                if (files.length == 0){
                    return;
                }

                File pickedImage    = new File(files[0]);
                String fileExtension = FileUtils.getFileExtension(pickedImage);
                // With heads and an extension of ".png", the target is
                // <filesDir>/Coin/coin_heads_image.png. Once copied, the file of the other
                // extension is deleted, since the coin screen would show a .png before a .jpg.
                File coinImage      = new File(activity.getFilesDir()+File.separator+"Coin"+File.separator+"coin_"+(isHeads ? "heads":"tails")+"_image"+fileExtension);
                // The other-extension copy is deleted only after a successful copy, so a failed
                // copy leaves any earlier image in place.
                if (FileUtils.copyFile(pickedImage, coinImage)){
                    new File(coinImage.getParent(), "coin_"+(isHeads ? "heads":"tails")+"_image"+(".png".equals(fileExtension) ? ".jpg" : ".png")).delete();
                }
                // The event is sent whether or not the copy succeeded, so receivers reload
                // whatever file is now present.
                Intent intent = new Intent(BROADCAST_EVENT_ACTION);
                intent.putExtra(BROADCAST_EVENT_EXTRA,isHeads ? BROADCAST_EVENT_VALUE_HEADS_IMAGE : BROADCAST_EVENT_VALUE_TAILS_IMAGE);
                broadcastManager.sendBroadcast(intent);
                Toast.makeText(activity, "called cuz file copied"+coinImage.length(), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate; it runs before super.onDestroy while
        // broadcastManager is still set.
        broadcastManager.unregisterReceiver(permissionReceiver);
        super.onDestroy();
    }
}
