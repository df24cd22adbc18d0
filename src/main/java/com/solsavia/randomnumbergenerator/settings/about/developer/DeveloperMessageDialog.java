/*
 * Shows one developer message in a dialog. The DeveloperMessageItem given to newInstance travels
 * in the fragment arguments, onCreate reads it back, and onCreateDialog renders it as HTML in a
 * WebView. The buttons open the app's store page for update messages, turn further messages off,
 * or just close. Building the dialog also clears the six message preferences that
 * DeveloperMessageService fills, so a stored message is consumed once it is shown.
 */
package com.solsavia.randomnumbergenerator.settings.about.developer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainLog;
import com.solsavia.randomnumbergenerator.main.MainUtils;

public class DeveloperMessageDialog extends DialogFragment {
    public static final String TAG = DeveloperMessageDialog.class.getSimpleName();
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    private Activity activity;
    private MainApplication application;
    private DeveloperMessageItem item;

    public static DeveloperMessageDialog newInstance(DeveloperMessageItem messageItem) {
        DeveloperMessageDialog f = new DeveloperMessageDialog();

        Bundle arg = new Bundle();
        // Stored under "message", the key onCreate reads back with getParcelable.
        arg.putParcelable("message", messageItem);
        f.setArguments(arg);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        application = ((MainApplication) activity.getApplication());


        // Without arguments there is no item to show, so the dialog is dismissed and item stays
        // null.
        if (getArguments() == null) {
            dismiss();
            return;
        }

        item = getArguments().getParcelable("message");
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        WebView wv = new WebView(getActivity());
        // Loads the page from buildHtml with no base URL and no history URL. The markup is built
        // entirely from item and getStyle.
        wv.loadDataWithBaseURL(null, buildHtml(), "text/html", "utf-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(wv);
        builder.setNegativeButton(R.string.settings_dialog_message_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only update messages act on this button; for any other payload it just closes
                // the dialog. If opening the market link throws, the fallback download address is
                // opened instead and the exception is logged.
                if (item.getPayload().equals(DeveloperMessageItem.PAYLOAD_UPDATE)) {
                    try {
                        String appLink = "market://details?id=" + getActivity().getPackageName();
                        MainUtils.openUrlInBrowser(getActivity(), prefs, appLink);
                    } catch (Exception ex) {
                        String appLink = "https://developer.example/android/apps/random_generator/release/release.apk";
                        MainUtils.openUrlInBrowser(getActivity(), prefs, appLink);
                        MainLog.logException(getActivity(), TAG, ex);
                    }
            }
        }
        });
        builder.setPositiveButton(R.string.settings_dialog_message_dont_show_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                // Stores "0" under pref_message_from_developer as the don't-show-again choice.
                // apply writes it asynchronously.
                editor.putString("pref_message_from_developer", "0");
                editor.apply();
            }
        });
        // No action, so the button only closes the dialog.
        builder.setNeutralButton(R.string.settings_dialog_message_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        //Reset prefs
        SharedPreferences.Editor editor = prefs.edit();
        // Runs on every build, before any button is pressed. It uses the exact keys
        // DeveloperMessageService writes, including the spelling of this first key, so both sides
        // must change together.
        editor.putString("pref_messege_from_developer_message", "");
        editor.putString("pref_message_from_developer_subtitle", "");
        editor.putString("pref_message_from_developer_title", "");
        editor.putString("pref_message_from_developer_payload", "");
        editor.putString("pref_message_from_developer_type", "");
        editor.putString("pref_message_from_developer_id", "");
        editor.apply();

        return builder.create();
    }


    /**
     * Each part is added only when it is longer than one character, so an empty or
     * single-character title, subtitle or message is left out. For example, a title "A" produces
     * no h1. The message is preceded by a line break.
     */
    private String buildHtml() {
        StringBuilder htmlString = new StringBuilder();
        htmlString.append("<html><head>");
        // Inlines getStyle so the h1, date and summary elements below get their sizes and colours.
        htmlString.append(String.format("<style type=\"text/css\">%s</style>", getStyle()));

        if (item.getTitle() != null && item.getTitle().length() > 1) {
            htmlString.append("<h1>");
            htmlString.append(item.getTitle());
            htmlString.append("</h1>");
        }

        if (item.getSubTitle() != null && item.getSubTitle().length() > 1) {
            htmlString.append("<span class='date'>");
            htmlString.append(item.getSubTitle());
            htmlString.append("</span>");
        }

        if (item.getMessage() != null && item.getMessage().length() > 1) {
            htmlString.append("</br>");
            htmlString.append("<span class='summary'>");
            htmlString.append(item.getMessage());
            htmlString.append("</span>");
        }

        htmlString.append("</body></html>");

        return htmlString.toString();
    }

    /**
     * The date and summary rules style the subtitle and message spans that buildHtml produces.
     */
    public String getStyle() {
        return "body { padding: 15px; }" +
                "h1 { margin-left: 0px; font-size: 18pt; }" +
                "li { margin-left: 0px; font-size: 15pt; }" +
                "ul { padding-left: 30px; }" +
                ".summary { font-size: 14pt; color: #606060; display: block; clear: left; }" +
                ".date { font-size: 12pt; color: #606060;  display: block; }";
    }
}
