/*
 * Static helpers that wrap a single item in a one-element ArrayList, for places that need a list
 * such as the items extra NumberTransaction reads. They also parse the stored ignore-list string
 * back into NumberIgnoreItem objects. They share generated numbers as plain text through the
 * system share chooser.
 */
package com.solsavia.randomnumbergenerator.number;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.solsavia.randomnumbergenerator.R;

import java.util.ArrayList;

/**
 * Class with utility methods to share generated numbers, translate strings
 * to arraylists, or to make lists of items to ease up saving values in the database.
 */
public class NumberUtils {
    public static final String TAG = "NumberUtils";

    public static ArrayList<NumberIgnoreItem> getIgnoreItemAsArrayList(NumberIgnoreItem item) {
        ArrayList<NumberIgnoreItem> arrayList = new ArrayList<NumberIgnoreItem>();
        arrayList.add(item);
        return arrayList;
    }
    public static ArrayList<NumberParamItem> getParamItemAsArrayList(NumberParamItem item) {
        ArrayList<NumberParamItem> arrayList = new ArrayList<NumberParamItem>();
        arrayList.add(item);
        return arrayList;
    }
    public static ArrayList<NumberGeneratedItem> getGeneratedItemAsArrayList(NumberGeneratedItem item) {
        ArrayList<NumberGeneratedItem> arrayList = new ArrayList<NumberGeneratedItem>();
        arrayList.add(item);
        return arrayList;
    }

    /**
     * Splits the input at each dash, then reads the (key:value) groups in each piece from left to
     * right, in the form NumberIgnoreItem.toString writes. For example,
     * "{(num:3),(selected:true),(id:x)}-" yields one item with number 3, selected true and id x.
     */
    public static ArrayList<NumberIgnoreItem> getIgnoreListFromString(String input){
        String workingString = input;
        ArrayList<NumberIgnoreItem> returnList = new ArrayList<NumberIgnoreItem>();
        while (true){
            int dashIndex = workingString.indexOf("-");
            // Text after the last dash is never parsed, which is why getContentValues appends a
            // trailing dash.
            if (dashIndex==-1) break;
            String ignoredItemString = workingString.substring(0,dashIndex);

            NumberIgnoreItem ignoredItem = null;

            int colonIndex = ignoredItemString.indexOf(":");
            // An item is created only when the piece holds a colon, so empty pieces add nothing.
            if (colonIndex!=-1){ ignoredItem = new NumberIgnoreItem(); }
            while (colonIndex!=-1){
                // Each pass uses the first "(" and ")" left in the piece, then cuts past the ")".
                // Groups are therefore read in order, and the "{" and commas between them are
                // skipped.
                int openIndex = ignoredItemString.indexOf("(");

                int closeIndex = ignoredItemString.indexOf(")");
                String keyString = ignoredItemString.substring(openIndex+1, colonIndex);
                String valueString = ignoredItemString.substring(colonIndex+1, closeIndex);

                // Unknown keys are skipped. A num value that isn't an int throws
                // NumberFormatException, and parseBoolean reads anything but "true" (any case) as
                // false.
                switch (keyString){
                    case "num":
                        ignoredItem.setNumber(Integer.parseInt(valueString));
                        break;
                    case "id":
                        ignoredItem.setId(valueString);
                        break;
                    case "selected":
                        ignoredItem.setSelected(Boolean.parseBoolean(valueString));
                        break;
                }
                ignoredItemString = ignoredItemString.substring(closeIndex+1);
                colonIndex = ignoredItemString.indexOf(":");
            }
            if (ignoredItem != null) returnList.add(ignoredItem);
            workingString =workingString.substring(dashIndex+1);
        }
        // Logs each parsed number at debug level.
        for (NumberIgnoreItem item : returnList){
            Log.d(TAG, "lol" +item.getNumber());
        }
        return returnList;
    }

    /**
     * This method is used to share a list of generated numbers with other applications.
     * It creates a send intent and puts the numbers, one per paragraph,
     * into its text extra.
     */
    public static void shareGeneratedItem(Context context, SharedPreferences preferences,
                                          ArrayList<NumberGeneratedItem> generatedList, NumberParamItem param){
        // Joins the items' text with a blank line between them and none after the last.
        String extra = "";
        for (int a=0;a<generatedList.size();a++){
            NumberGeneratedItem generatedItem = generatedList.get(a);
            extra += generatedItem.toString();
            if (a != generatedList.size()-1) extra += "\n\n";
        }

        // Appends a store link by default, when the preference has never been set.
        if (preferences.getBoolean("pref_support_development", true)){
            String stringPlaceholder = context.getString(R.string.settings_tag_support_development);
            // The format string receives the app name as its one argument.
            stringPlaceholder = String.format(stringPlaceholder,
                    context.getString(R.string.main_label_name));
            extra += "\n\n";
            extra += stringPlaceholder+":\n\n";
            extra += "https://play.google.com/store/apps/details?id="+context.getPackageName();
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.main_label_name));
        intent.putExtra(Intent.EXTRA_TEXT, extra);
        // Always shows the chooser rather than opening a default app. Since no new-task flag is
        // set, the context is expected to be an Activity.
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.main_utils_share_via));
        context.startActivity(chooser);
    }
}
