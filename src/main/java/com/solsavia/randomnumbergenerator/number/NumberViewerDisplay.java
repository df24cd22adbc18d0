/*
 * Shows a bottom sheet with two switches and a text-size spinner that edit number-viewer settings
 * in the "prefs" file. Each change is written first and then announced with a local broadcast on
 * BROADCAST_EVENT_ACTION. The broadcast's int extra says only which setting changed, so receivers
 * read the new value from the preferences themselves. onCreate fills the preference and broadcast
 * fields that the listeners built in onCreateDialog depend on. Whether the sheet was fully
 * expanded is saved in onSaveInstanceState and applied again once the recreated dialog is shown.
 */
package com.solsavia.randomnumbergenerator.number;

import android.annotation.SuppressLint;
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

public class NumberViewerDisplay extends BottomSheetDialogFragment {
	
	/**
	 * Local broadcast action used for every settings event; the int stored under
	 * BROADCAST_EVENT_EXTRA is one of the three codes below.
	 */
	public static final String BROADCAST_EVENT_ACTION =
			"com.solsavia.randomnumbergenerator.number.NumberViewerDisplay" +
					".BROADCAST_EVENT_ACTION";
	
	public static final String BROADCAST_EVENT_EXTRA = "event";
	
	public static final int BROADCAST_EVENT_VALUE_SHOW_PARAMS = 0;
	
	public static final int BROADCAST_EVENT_VALUE_SHOW_HISTORY = 1;
	
	public static final int BROADCAST_EVENT_VALUE_TEXT_SIZE = 2;
	
	public static String TAG = NumberViewerDisplay.class.getSimpleName();
	
	/**
	 * Bundle key holding whether the sheet was fully expanded when state was saved.
	 */
	public final String KEY_EXPANDED = "showing";
	
	/**
	 * Stays null until the dialog has been shown and its sheet view found, so saving state before
	 * then writes no key.
	 */
	private BottomSheetBehavior bottomSheetBehavior;
	
	private Activity activity;
	private SharedPreferences prefs;
	private SharedPreferences configPrefs;
	private MainApplication application;
	private Switch showParamsSwitch;
	private Switch showHistorySwitch;
	private LocalBroadcastManager broadcastManager;
	private AppCompatSpinner textSizeSpinner;
	
	public static NumberViewerDisplay newInstance() {
		// The argument bundle starts empty.
		NumberViewerDisplay fragment = new NumberViewerDisplay();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These fields are used later by the listeners created in onCreateDialog, which the
		// fragment lifecycle calls after onCreate.
		activity = getActivity();
		configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		application = (MainApplication) activity.getApplication();
		broadcastManager = LocalBroadcastManager.getInstance(activity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Skipped if the sheet was never shown; on recreation onShow then finds no key, reads the
		// default false and collapses the sheet.
		if (bottomSheetBehavior != null) {
			outState.putBoolean(KEY_EXPANDED,
					bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
		}
		super.onSaveInstanceState(outState);
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		@SuppressLint("InflateParams")
		View view = View.inflate(getContext(), R.layout.number_viewer_display, null);
		BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
		dialog.setContentView(view);
		showParamsSwitch = (Switch) view.findViewById(R.id.number_viewer_display_item_show_params);
		showHistorySwitch = (Switch) view
				.findViewById(R.id.number_viewer_display_item_show_history);
		textSizeSpinner = (AppCompatSpinner) view
				.findViewById(R.id.number_viewer_display_item_text_size);
		
		// The switch is set from the stored flag (default off) before its listener is attached, so
		// this setChecked call sends no event.
		showParamsSwitch.setChecked(prefs.getBoolean("pref_number_viewer_show_param", false));
		showParamsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Flips the stored flag rather than reading isChecked; because the switch started
				// from the same flag, each toggle moves both the same way.
				boolean showParams = !prefs.getBoolean("pref_number_viewer_show_param", false);
				prefs.edit().putBoolean("pref_number_viewer_show_param", showParams).apply();
				Intent showParamsIntent = new Intent(BROADCAST_EVENT_ACTION);
				showParamsIntent.putExtra(BROADCAST_EVENT_EXTRA,
						NumberViewerDisplay.BROADCAST_EVENT_VALUE_SHOW_PARAMS);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(showParamsIntent);
			}
		});
		
		// Show history defaults to on, unlike show params.
		showHistorySwitch.setChecked(prefs.getBoolean("pref_number_viewer_show_history", true));
		showHistorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean showHistory = !prefs.getBoolean("pref_number_viewer_show_history", true);
				prefs.edit().putBoolean("pref_number_viewer_show_history", showHistory).apply();
				Intent showHistoryIntent = new Intent(BROADCAST_EVENT_ACTION);
				showHistoryIntent.putExtra(BROADCAST_EVENT_EXTRA,
						NumberViewerDisplay.BROADCAST_EVENT_VALUE_SHOW_HISTORY);
				broadcastManager.sendBroadcast(showHistoryIntent);
			}
		});
		
		// The stored size is a spinner position kept as a decimal string, so a non-numeric value
		// makes parseInt throw; passing false skips the selection animation.
		textSizeSpinner.setSelection(
				Integer.parseInt(prefs.getString("pref_number_viewer_text_size", "0")), false);
		textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only store and broadcast when the selection differs from the stored size
				int textSize = Integer.parseInt(prefs.getString("pref_number_viewer_text_size", "0"));
				// For example, with "1" stored, a callback for position 1 does nothing, while
				// picking position 2 stores "2" and broadcasts BROADCAST_EVENT_VALUE_TEXT_SIZE.
				if (textSize != position) {
					prefs.edit().putString("pref_number_viewer_text_size", position + "")
							.apply();
					Intent showTextSizeIntent = new Intent(BROADCAST_EVENT_ACTION);
					showTextSizeIntent.putExtra(BROADCAST_EVENT_EXTRA,
							NumberViewerDisplay.BROADCAST_EVENT_VALUE_TEXT_SIZE);
					broadcastManager.sendBroadcast(showTextSizeIntent);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// design_bottom_sheet is the container BottomSheetDialog places the content in; if
				// it is not found the behavior stays null and no state is applied.
				BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
				FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog
						.findViewById(R.id.design_bottom_sheet);
				if (bottomSheet == null) {
					return;
				}
				bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
				// Peek height is in pixels and is set again on every show.
				bottomSheetBehavior.setPeekHeight(600);
				// Only a recreated fragment applies a saved state; a fresh one keeps the
				// behavior's default state.
				if (savedInstanceState != null) {
					bottomSheetBehavior
							.setState((savedInstanceState.getBoolean(KEY_EXPANDED, false)) ?
									BottomSheetBehavior.STATE_EXPANDED :
									BottomSheetBehavior.STATE_COLLAPSED);
				}
			}
		});
		return dialog;
	}
}
