package com.solsavia.randomnumbergenerator.coin;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsavia.randomnumbergenerator.main.MainUtils;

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
        MainUtils.shareItems(context, preferences, flips);
    }
}
