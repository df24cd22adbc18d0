/*
 * Shows the release notes of one AppUpdate in a WebView inside an alert dialog, with a button that
 * opens this app's store page. newInstance puts the update into the arguments, and onCreate reads
 * it back and retains the instance. onCreateDialog then renders getHTML into the WebView.
 * onDestroyView keeps the retained dialog alive across rotation.
 */
package com.solsavia.aboutlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class AppCurrentUpdateFragmentDialog extends SherlockDialogFragment {
    
    private static final String TAG = AppCurrentUpdateFragmentDialog.class.getSimpleName();

    /**
     * CSS placed in the page head by getHTML; the class names match the date and summary spans
     * that getHTML writes.
     */
    private String mStyle = 
            "h1 { margin-left: 0px; font-size: 12pt; }" +
            "li { margin-left: 0px; font-size: 9pt; }" + 
            "ul { padding-left: 30px; }" + 
            ".summary { font-size: 9pt; color: #606060; display: block; clear: left; }" +
            ".date { font-size: 9pt; color: #606060;  display: block; }";
    private AppUpdate mUpdate;
    
    public static AppCurrentUpdateFragmentDialog newInstance(AppUpdate update) {
        AppCurrentUpdateFragmentDialog f = new AppCurrentUpdateFragmentDialog();
        Bundle args = new Bundle();
        args.putParcelable("update", update);
        f.setArguments(args);
        return f;
    }
 
    /**
     * Builds the page from mUpdate, so it needs onCreate to have run first. The order is the
     * version heading, the date, the optional summary, then the feature list.
     */
    public String getHTML(){
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>");
        
        sb.append(String.format("<style type=\"text/css\">%s</style>", mStyle));
        
        sb.append("<h1>");
        sb.append("Release: ");
        sb.append(mUpdate.getVersion());
        sb.append("</h1>");
        
        sb.append("<span class='date'>");
        sb.append(mUpdate.getDate());
        sb.append("</span>");
        
        // The summary block is added only when the summary has more than one character, so a null
        // or one-character summary is left out.
        if(mUpdate.getSummary() != null && mUpdate.getSummary().length() > 1){
            sb.append("</br>");
            sb.append("<span class='summary'>");
            sb.append(mUpdate.getSummary());
            sb.append("</span>");
        }
        
        sb.append("<ul>");
        // Adds one list item per feature, in stored order; an empty feature list gives an empty
        // ul.
        for(int i = 0; i < mUpdate.getFeatures().size(); i++){
            sb.append("<li>" + mUpdate.getFeatures().get(i) + "</li>");
        }
        
        
        sb.append("</ul>");
        sb.append("</body></html>");
        
        return sb.toString();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments set by newInstance; setRetainInstance keeps this field across
        // configuration changes instead of rebuilding the fragment.
        mUpdate = getArguments().getParcelable("update");
        setRetainInstance(true);
    }
    
    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        WebView wv = new WebView(getActivity());
        // With a null base URL and null history URL, the page is rendered from the HTML string
        // alone.
        wv.loadDataWithBaseURL(null, getHTML(), "text/html", "utf-8", null);
        builder.setView(wv);
        
        // Open Google Play Store page for the current app
        builder.setTitle(R.string.about_new_update_dialog_title).setNegativeButton(R.string.about_update_now, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                // The URL is built from the running app's own package name, so the button targets
                // whichever app contains this dialog.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "&hl=en"));
                startActivity(i);
            }
        }).setPositiveButton(R.string.about_maybe_later, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                // Ignored
            }
        }).create();
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its dialog on rotation. Without this, the dismissal of the
        // old dialog in super.onDestroyView would also remove the fragment, so no dialog came back.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
