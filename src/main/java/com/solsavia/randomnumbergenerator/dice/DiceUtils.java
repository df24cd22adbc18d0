package com.solsavia.randomnumbergenerator.dice;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsavia.randomnumbergenerator.main.MainUtils;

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
        MainUtils.shareItems(context, preferences, rolls);
    }
}
