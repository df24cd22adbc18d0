package com.solsavia.randomnumbergenerator.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.solsavia.randomnumbergenerator.R;

import java.util.ArrayList;

public class ListUtils
{
    public static final String TAG = "ListUtils";

    /**
     * Returns an ArrayList with one item
     * @param item A ListGeneratedItem
     * @return ArrayList as ListGeneratedItem
     */
    public static ArrayList<ListGeneratedItem> getGeneratedItemAsArrayList(ListGeneratedItem item)
    {
        ArrayList<ListGeneratedItem> list = new ArrayList<>();
        list.add(item);

        return list;
    }

    /**
     * Returns an ArrayList with one item
     * @param item A ListEntryItem
     * @return ArrayList as ListEntryItem
     */
    public static ArrayList<ListEntryItem> getMasterItemAsArrayList(ListEntryItem item)
    {
        ArrayList<ListEntryItem> list = new ArrayList<>();
        list.add(item);

        return list;
    }

    /**
     * Returns an ArrayList with one item
     * @param item A ListParamItem
     * @return ArrayList as ListParamItem
     */
    public static ArrayList<ListParamItem> getParamItemAsArrayList(ListParamItem item)
    {
        ArrayList<ListParamItem> list = new ArrayList<>();
        list.add(item);

        return list;
    }

    /**
     * Creates a list of list items that can be placed into the list
     * @param entriesText List of List Items
     * @return ArrayList of List Items for adapter
     */
    public static ArrayList<ListEntryItem> getEntriesListFromString(String entriesText)
    {
        ArrayList<ListEntryItem> entries = new ArrayList<>();

        // Each record must end in '-'. Any text after the last '-' is never parsed.
        int indexDelimiter = entriesText.indexOf("-");
        while (indexDelimiter != -1)
        {
            String item = entriesText.substring(0, indexDelimiter);
            ListEntryItem listItem = null;

            int indexColon = item.indexOf(":");
            if (indexColon != -1)
            {
                listItem = new ListEntryItem();
            }

            while(indexColon != -1)
            {
                // Both searches start from the front of what remains. Once a pair is cut off, the
                // next "(" and ")" belong to the next pair.
                int indexStart = item.indexOf("(");
                int indexEnd = item.indexOf(")");
                String key = item.substring(indexStart + 1, indexColon);
                String value = item.substring(indexColon + 1, indexEnd);

                switch(key)
                {
                    case "id":
                        listItem.setId(value);
                        break;

                    case "selected":
                        // Anything other than "true" (case-insensitive) parses as false.
                        listItem.setSelected(Boolean.parseBoolean(value));
                        break;

                    case "entry":
                        // Stored before entries were escaped, so read as it stands.
                        listItem.setEntry(value);
                        break;

                    case "text":
                        listItem.setEntry(value.replace("%2D", "-").replace("%29", ")").replace("%25", "%"));
                        break;
                }

                // Drop the consumed "(key:value)" pair so the next ':' belongs to the next pair.
                item = item.substring(indexEnd + 1);
                indexColon = item.indexOf(":");
            }

            if (listItem != null)
                entries.add(listItem);

            entriesText = entriesText.substring(indexDelimiter + 1);
            indexDelimiter = entriesText.indexOf("-");
        }

        return entries;
    }

    /**
     * Starts an activity allowing to select a method for sending the data
     * @param context Context -> Should not be null
     * @param prefs SharedPreferences -> Should not be null
     * @param items ArrayList -> Should not be null
     * @param param ListParamItem -> Should not be null
     */
    public static void shareGeneratedItem(@NonNull Context context, @NonNull SharedPreferences prefs, @NonNull ArrayList<ListGeneratedItem> items, @NonNull ListParamItem param)
    {
        // Build the list to share
        String message = "";
        for (int i = 0; i < items.size(); i++)
        {
            ListGeneratedItem item = items.get(i);
            message += item.toString();

            // The blank-line separator goes only between items, never after the last one.
            if (i != items.size()-1)
                message += "\n\n";
        }

        // Add software tag if developer tag is set
        String softwareTag = "";
        // This defaults to true, so the tag is appended unless the user turned the setting off.
        if (prefs.getBoolean("pref_support_development", true))
        {
            // The format string takes the app name as its single argument.
            softwareTag = String.format(context.getString(R.string.settings_tag_support_development), context.getString(R.string.main_label_name));
            softwareTag += ":\n\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();
            message += "\n\n" + softwareTag;
        }

        // Start the activity that has developer option to allow for sharing
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.main_label_name));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.main_utils_share_via)));
    }
}
