/*
 * Maps the integer navigation indices to launcher shortcut ids, drawable icons, localized titles
 * and new fragment instances. Indices 0–3 are the four generator screens and 4 is the settings
 * button. Every method is static and keeps no state. An unknown index gives an empty string, -1 or
 * null. createNavigationListItems builds the drawer list in index order, so each item's list
 * position equals its index, and NavigationFragment compares positions against the selected index
 * on that basis.
 */
package com.solsavia.randomnumbergenerator.main.navigation;

import android.app.Fragment;
import android.content.Context;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.coin.CoinFragment;
import com.solsavia.randomnumbergenerator.dice.DiceFragment;
import com.solsavia.randomnumbergenerator.list.ListParamFragment;
import com.solsavia.randomnumbergenerator.number.NumberParamFragment;

import java.util.ArrayList;

public class Navigation {

    public static final String TAG = Navigation.class.getSimpleName();

    /**
     * The four item indices double as drawer list positions, so they stay contiguous from 0 and in
     * the same order as createNavigationListItems adds them.
     */
    public static final int ITEM_NUMBER = 0;
    public static final int ITEM_LIST = 1;
    public static final int ITEM_DICE = 2;
    public static final int ITEM_COIN = 3;

    /**
     * Settings has a shortcut id but no icon, title or fragment: getIconForItem gives -1,
     * getNameForItem gives "" and getFragmentForItem gives null for it.
     */
    public static final int BUTTON_SETTINGS = 4;

    /**
     * StartActivity passes the result to ShortcutManager.reportShortcutUsed when launched from a
     * shortcut. Any index outside 0–4 yields an empty string.
     */
    public static String getShortcutForNavigationIndex(int index) {
        if (index == ITEM_NUMBER)
            return "main_shortcut_item_number";
        else if (index == ITEM_LIST)
            return "main_shortcut_item_list";
        else if (index == ITEM_DICE)
            return "main_shortcut_item_dice";
        else if (index == ITEM_COIN)
            return "main_shortcut_item_coin";
        else if (index == BUTTON_SETTINGS)
            return "main_shortcut_item_settings";
        else
            return "";
    }

    /**
     * -1 is not a drawable id, so a result for settings or an unknown index must not reach
     * setImageResource.
     */
    public static int getIconForItem(int index) {
        if (index == ITEM_NUMBER)
            return R.drawable.navigation_item_number;
        else if (index == ITEM_LIST)
            return R.drawable.navigation_item_list;
        else if (index == ITEM_DICE)
            return R.drawable.navigation_item_dice;
        else if (index == ITEM_COIN)
            return R.drawable.navigation_item_coin;
        else
            return -1;
    }

    /**
     * Builds a fresh list on each call, with titles resolved from the given context. Settings is
     * left out because the drawer layout shows it as a separate button.
     */
    public static ArrayList<NavigationItem> createNavigationListItems(Context context) {
        ArrayList<NavigationItem> items = new ArrayList<>();
        items.add(new NavigationItem(context.getString(R.string.navigation_item_number),
                R.drawable.navigation_item_number, Navigation.ITEM_NUMBER));
        items.add(new NavigationItem(context.getString(R.string.navigation_item_list),
                R.drawable.navigation_item_list, Navigation.ITEM_LIST));
        items.add(new NavigationItem(context.getString(R.string.navigation_item_dice),
                R.drawable.navigation_item_dice, Navigation.ITEM_DICE));
        items.add(new NavigationItem(context.getString(R.string.navigation_item_coin),
                R.drawable.navigation_item_coin, Navigation.ITEM_COIN));
        return items;
    }

    /**
     * Returns a new fragment on every call, or null for settings and any unknown index.
     */
    public static Fragment getFragmentForItem(int item) {
        switch (item) {
            case ITEM_NUMBER:
                return NumberParamFragment.newInstance();
            case ITEM_LIST:
                return ListParamFragment.newInstance();
            case ITEM_DICE:
                return DiceFragment.newInstance();
            case ITEM_COIN:
                return CoinFragment.newInstance();
            default:
                return null;
        }
    }

    public static String getNameForItem(Context context, int index) {
        switch (index) {
            case Navigation.ITEM_NUMBER:
                return context.getString(R.string.navigation_item_number);
            case Navigation.ITEM_LIST:
                return context.getString(R.string.navigation_item_list);
            case Navigation.ITEM_DICE:
                return context.getString(R.string.navigation_item_dice);
            case Navigation.ITEM_COIN:
                return context.getString(R.string.navigation_item_coin);
            default:
                return "";
        }
    }

}
