package com.solsavia.randomnumbergenerator.dice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solsavia.randomnumbergenerator.R;

import java.util.ArrayList;

/**
 * Utility methods of the dice tool: wrapping one roll in a list and sharing rolls.
 */
public class DiceUtils {
    public static final String TAG = "DiceUtils";

    /**
     * Returns an ArrayList with one item
     * @param item A RollItem
     * @return ArrayList as RollItem
     */
    public static ArrayList<RollItem> getItemAsArrayList(RollItem item) {
        ArrayList<RollItem> arrayList = new ArrayList<RollItem>();
        arrayList.add(item);
        return arrayList;
    }

    /**
     * Shares the totals of the given rolls, one per paragraph, through a chooser.
     */
    public static void shareRollItem(Context context, SharedPreferences preferences, ArrayList<RollItem> rolls) {
        String extra = "";
        for (int a = 0; a < rolls.size(); a++) {
            extra += rolls.get(a).toString();
            if (a != rolls.size() - 1) extra += "\n\n";
        }

        if (preferences.getBoolean("pref_support_development", true)) {
            String stringPlaceholder = String.format(context.getString(R.string.settings_tag_support_development),
                    context.getString(R.string.main_label_name));
            extra += "\n\n" + stringPlaceholder + ":\n\n";
            extra += "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.main_label_name));
        intent.putExtra(Intent.EXTRA_TEXT, extra);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.main_utils_share_via)));
    }
}
