/*
 * Dialog that shows one ChangelogItem as styled HTML in a WebView, with one button that opens this
 * app's store page and one that only closes. The item travels in the fragment arguments, so it can
 * be read back from the Bundle when the dialog is recreated. onCreate reads it, and onCreateDialog
 * renders the markup that buildHtml assembles with the CSS from getStyle.
 */
package com.solsavia.randomnumbergenerator.settings.about.changelog;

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
import com.solsavia.randomnumbergenerator.main.MainUtils;

public class UpdateDialog extends DialogFragment {
    public static final String TAG = "UpdateDialog";
    private ChangelogItem item;
    private SharedPreferences prefs, configPrefs;
    private MainApplication application;
    private Activity activity;

    /**
     * The item is parceled into the arguments under main_argument_item, the key that onCreate
     * reads back.
     */
    public static UpdateDialog newInstance(ChangelogItem item) {
        UpdateDialog frag = new UpdateDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("main_argument_item", item);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // Without arguments the dialog dismisses itself and skips the rest of setup, leaving item,
        // prefs and activity null.
        if (bundle == null) {
            dismiss();
            return;
        } else {
            this.item = bundle.getParcelable("main_argument_item");
        }

        activity = getActivity();

        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);

        application = (MainApplication) activity.getApplication();
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        WebView web = new WebView(getActivity());
        // Because the base URL and history URL are null, the built string is loaded directly as
        // UTF-8 HTML.
        web.loadDataWithBaseURL(null, buildHtml(), "text/html", "utf-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(web);
        // The negative slot holds the update now button, which opens the store page for this app's
        // package name.
        builder.setNegativeButton(R.string.about_dialog_button_update_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainUtils.openUrlInBrowser(getActivity(), prefs, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            }
        });
        // The positive slot holds maybe later; its empty handler relies on AlertDialog closing
        // itself after any button click.
        builder.setPositiveButton(R.string.about_dialog_button_maybe_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }

    private String buildHtml() {
        StringBuilder sb = new StringBuilder();

        sb.append("<html><head>");
        sb.append(String.format("<style type=\"text/css\">%s</style>", getStyle()));
        sb.append("<h1>");
        sb.append(getString(R.string.main_utils_version)).append(": ");
        sb.append(item.getVersion());
        sb.append("</h1>");
        sb.append("<span class='date'>");
        sb.append(item.getDate());
        sb.append("</span>");

        // A summary is shown only when it is longer than one character, so a single-character
        // summary is left out.
        if (item.getSummary() != null && item.getSummary().length() > 1) {
            sb.append("</br>");
            sb.append("<span class='summary'>");
            sb.append(item.getSummary());
            sb.append("</span>");
        }

        // Empty change lines are skipped; every other line gets its own span after a line break.
        for (String line : item.getChanges()) {
            if (line.isEmpty()) {
                continue;
            }

            sb.append("</br>");
            sb.append("<span class='changes'>");
            sb.append(line);
            sb.append("</span>");
        }

        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * Style rules for the h1 heading and the date and summary classes built in buildHtml, plus
     * rules for list tags.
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
