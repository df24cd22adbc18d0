package com.solsavia.randomnumbergenerator.coin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solsavia.randomnumbergenerator.R;

import java.util.ArrayList;

/**
 * Utility methods of the coin tool: wrapping one flip in a list and sharing flips.
 */
public class CoinUtils {
    public static final String TAG = "CoinUtils";

    /**
     * Returns an ArrayList with one item
     * @param item A FlipItem
     * @return ArrayList as FlipItem
     */
    public static ArrayList<FlipItem> getItemAsArrayList(FlipItem item) {
        ArrayList<FlipItem> arrayList = new ArrayList<FlipItem>();
        arrayList.add(item);
        return arrayList;
    }

    /**
     * Shares the sides of the given flips ("Heads"/"Tails"), one per paragraph, through a chooser.
     */
    public static void shareFlipItem(Context context, SharedPreferences preferences, ArrayList<FlipItem> flips) {
        String extra = "";
        for (int a = 0; a < flips.size(); a++) {
            extra += flips.get(a).toString();
            if (a != flips.size() - 1) extra += "\n\n";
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
