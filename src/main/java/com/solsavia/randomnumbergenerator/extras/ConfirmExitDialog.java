/*
 * Shows an exit confirmation dialog with a "show again" checkbox whose label also toggles it. The
 * button handlers are attached in onShow: OK finishes the given activity, and Cancel only
 * dismisses the dialog. With the box checked, either button first stores false under
 * pref_scary_terry in the given preferences.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;

public class ConfirmExitDialog {

    public static final String TAG = ConfirmExitDialog.class.getSimpleName();

    /**
     * Confirm exit AlertDialog
     *
     * @param activity the activity to finish when exit is confirmed
     * @param prefs the preferences where "don't show again" is stored
     */
    public static void showConfirmExit(final Activity activity, final SharedPreferences prefs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.extra_dialog_confirm_exit, null, false);
        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.extra_dialog_confirm_exit_check_show_again);
        TextView text = (TextView) dialogView.findViewById(R.id.extra_dialog_confirm_exit_text_show_again);
        // Tapping the label text flips the checkbox, so the label acts as part of the checkbox's
        // touch target.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        builder.setView(dialogView);

        // Null listeners here; the real handlers are set in onShow, because getButton returns the
        // buttons only after the dialog is shown.
        builder.setPositiveButton(R.string.extra_dialog_confirm_exit_button_positive, null);
        builder.setNegativeButton(R.string.extra_confirm_exit_button_negative, null);

        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button ok = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button cancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                // A listener set directly on the button replaces the dialog's automatic dismiss,
                // so each handler ends the dialog itself.
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preference is written only when the box is checked; leaving it
                        // unchecked never resets a stored value.
                        if (checkBox.isChecked()) {
                            prefs.edit().putBoolean("pref_scary_terry", false).apply();
                        }
                        activity.finish();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()) {
                            prefs.edit().putBoolean("pref_scary_terry", false).apply();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }
}
