/*
 * Shows a text-entry dialog whose title, summary, starting text, hint, numeric-only mode and
 * caller tag come from fragment arguments built by newInstance. The result is not returned
 * directly. Instead, OK, the negative button and cancellation each send a local broadcast on one
 * action, carrying an event code and the caller's tag. OK also carries the trimmed text. Receivers
 * use the tag to tell apart results for different fields.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;

public class EditDialog extends DialogFragment {

    //-------------------------------------------------------------------------------------
    //  VARIABLE / INSTANCE DECLARATION
    //-------------------------------------------------------------------------------------

    public static final String TAG = EditDialog.class.getSimpleName();

    private Activity activity;
    private MainApplication app;
    private SharedPreferences prefs;
    public SharedPreferences mConfig;

    private TextInputEditText input;
    private TextView summaryView;

    private LocalBroadcastManager broadcastManager;
    public static final String BROADCAST_EVENT_ACTION = "com.solsavia.randomnumbergenerator.extras.EditDialog.BROADCAST_ACTION_ERROR";
    public static final String BROADCAST_EVENT_EXTRA = "event";
    public static final String BROADCAST_EXTRA_VALUE = "value";
    /**
     * The tag passed to newInstance is echoed in every broadcast, so a receiver can match the
     * result to the field being edited.
     */
    public static final String BROADCAST_EXTRA_TAG = "tag";
    /**
     * Event codes: 0 when the dialog is cancelled, 1 for OK with the text in
     * BROADCAST_EXTRA_VALUE, and 2 for the negative button.
     */
    public static final int BROADCAST_EVENT_VALUE_CANCEL = 0;
    public static final int BROADCAST_EVENT_VALUE_OK = 1;
    public static final int BROADCAST_EVENT_VALUE_NEGATIVE = 2;

    private String title;
    private String summary;
    private String initialText;
    private String tag;
    private String hint;
    private boolean numOnly;

    //-------------------------------------------------------------------------------------
    //  PUBLIC METHODS
    //-------------------------------------------------------------------------------------

    public static EditDialog newInstance(String title, String summary, String initialText, String tag, String hint, boolean numOnly) {
        EditDialog fragment = new EditDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("summary", summary);
        // initialText is stored under "directory", and onCreate reads the same key; changing one
        // without the other loses the starting text.
        args.putString("directory", initialText);
        args.putString("tag", tag);
        args.putString("hint", hint);
        args.putBoolean("num_only", numOnly);
        fragment.setArguments(args);
        return fragment;
    }

    //-------------------------------------------------------------------------------------
    //  OVERRIDDEN METHODS
    //-------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        mConfig = activity.getSharedPreferences("config", activity.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", activity.MODE_PRIVATE);
        app = (MainApplication) activity.getApplication();

        broadcastManager = LocalBroadcastManager.getInstance(activity);

        Bundle extras = getArguments();
        // With no arguments the fragment dismisses itself, and every text field stays null.
        if (extras == null) {
            dismiss();
            return;
        }
        this.title = extras.getString("title");
        this.summary = extras.getString("summary");
        this.initialText = extras.getString("directory");
        this.tag = extras.getString("tag");
        this.hint = extras.getString("hint");
        // getBoolean defaults to false, so a missing num_only leaves free text input.
        this.numOnly = extras.getBoolean("num_only");
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.extra_dialog_edit, null);
        input = (TextInputEditText) dialogLayout.findViewById(R.id.extra_dialog_edit_edit_value);
        summaryView = (TextView) dialogLayout.findViewById(R.id.extra_dialog_edit_text_summary);
        summaryView.setText(summary);
        // initialText is shown as the starting text, so the user edits the current value instead of
        // typing from empty.
        input.setText(initialText);
        // A null hint is skipped, leaving whatever hint the layout defines.
        if (hint != null) {
            input.setHint(hint);
        }
        builder.setView(dialogLayout);
        builder.setTitle(title);

        // TYPE_CLASS_NUMBER with no extra flags accepts plain digits only, with no sign or decimal
        // point.
        if (numOnly)
            this.input.setInputType(InputType.TYPE_CLASS_NUMBER);

        builder.setPositiveButton(R.string.main_utils_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Whitespace is trimmed from both ends, so "  42 " is sent as "42" and an
                // all-space entry as an empty string.
                String textInputted = input.getText().toString().trim();
                Intent intent = new Intent(BROADCAST_EVENT_ACTION);
                intent.putExtra(BROADCAST_EXTRA_VALUE, textInputted);
                intent.putExtra(BROADCAST_EXTRA_TAG, tag);
                intent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_OK);
                broadcastManager.sendBroadcast(intent);
            }
        });

        builder.setNegativeButton(R.string.main_utils_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BROADCAST_EVENT_ACTION);
                intent.putExtra(BROADCAST_EXTRA_TAG, tag);
                intent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_NEGATIVE);
                broadcastManager.sendBroadcast(intent);
                // DialogFragment listens for its dialog being cancelled, so this also runs
                // onCancel. Receivers therefore get NEGATIVE and then CANCEL for the same tag.
                dialog.cancel();
            }
        });

        return builder.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs whenever the dialog is cancelled, for example by the back button or by the negative
        // button's cancel() above. The OK button dismisses rather than cancels, so OK sends no
        // cancel event.
        Intent intent = new Intent(BROADCAST_EVENT_ACTION);
        intent.putExtra(BROADCAST_EXTRA_TAG, tag);
        intent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_CANCEL);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        super.onCancel(dialog);
    }

}
