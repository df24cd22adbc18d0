/*
 * Runs batch add, delete or update operations on list parameter items in the database on the
 * IntentService worker thread, and reports progress through local broadcasts. A caller supplies an
 * event code, an optional tag and a non-empty parcelable list of ListParamItem. The service
 * broadcasts START, applies the event, then broadcasts END with the items that succeeded and those
 * that failed. It broadcasts ERROR instead if the extras are missing or the database throws. Each
 * intent resets the per-request fields, so no state carries between intents.
 */
package com.solsavia.randomnumbergenerator.list;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solsavia.randomnumbergenerator.database.Database;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainLog;

import java.util.ArrayList;

public class ListTransaction extends IntentService
{
    /**
     * These are the action names for the three broadcasts; receivers must register through
     * LocalBroadcastManager, because sendBroadcast here delivers only within the app.
     */
    public static final String BROADCAST_ACTION_START = "com.solsavia.randomnumbergenerator.list.ListTransaction.BROADCAST_ACTION_START";
    public static final String BROADCAST_ACTION_ERROR = "com.solsavia.randomnumbergenerator.list.ListTransaction.BROADCAST_ACTION_ERROR";
    public static final String BROADCAST_ACTION_END = "com.solsavia.randomnumbergenerator.list.ListTransaction.BROADCAST_ACTION_END";
    public static final String BROADCAST_EVENT_EXTRA = "event";
    public static final String BROADCAST_EXTRA_TAG = "tag";
    public static final String BROADCAST_ERROR_EXTRA = "error";
    public static final String BROADCAST_EXTRA_ITEMS = "items";
    public static final String BROADCAST_EXTRA_FAILED_ITEMS = "failed_items";
    /**
     * Event codes come from the "event" extra; any other non-negative value matches no switch
     * case, so END is sent with every item unchanged and no failures.
     */
    public static final int BROADCAST_EVENT_VALUE_ADD = 0;
    public static final int BROADCAST_EVENT_VALUE_DELETE = 1;
    public static final int BROADCAST_EVENT_VALUE_UPDATE = 2;
    /**
     * Error codes travel in the "error" extra: NONE on END, DATABASE when the database work
     * throws, and EXTRAS when the request is missing or malformed.
     */
    public static final int BROADCAST_ERROR_VALUE_NONE = 0;
    public static final int BROADCAST_ERROR_VALUE_DATABASE = 1;
    public static final int BROADCAST_ERROR_VALUE_EXTRAS = 2;
    public static final String TAG;

    private MainApplication application;
    private Database database;
    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    private Bundle extras;

    private LocalBroadcastManager broadcastManager;
    /**
     * items starts as the request list and is trimmed in place, so by END it holds only the items
     * the database accepted; failedItems collects the removed ones.
     */
    private ArrayList<ListParamItem> items;
    private ArrayList<ListParamItem> failedItems;
    private int event;
    /**
     * The tag is echoed on every broadcast so a receiver can tell its own request from others; it
     * falls back to TAG when the caller gives none.
     */
    private String tag;
    private int error;

    static
    {
        TAG = "ListTransaction";
    }

    /**
     * Creates a new ListTransaction Object.
     * @param name Name of the worker thread
     */
    public ListTransaction(String name)
    {
        super(name);
    }

    /**
     * Creates a new ListTransaction Object.
     */
    public ListTransaction()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Get needed references and variables
        this.configPrefs = getSharedPreferences("config", MODE_PRIVATE);
        this.prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        this.application = (MainApplication) getApplication();
        this.database = application.getDatabase();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.failedItems = new ArrayList<>();

        // Get the intent extras
        extras = intent.getExtras();
        if (extras == null)
        {
            sendExtraError();
            return;
        }

        // -1 marks a missing event; this, or a null or empty list, rejects the request before
        // START is sent, so listeners get ERROR with no START.
        this.event = extras.getInt(BROADCAST_EVENT_EXTRA, -1);
        this.tag = extras.getString(BROADCAST_EXTRA_TAG, TAG);
        this.items = extras.getParcelableArrayList(BROADCAST_EXTRA_ITEMS);

        if (this.items == null || this.items.isEmpty() || event == -1)
        {
            sendExtraError();
            return;
        }
        this.error = BROADCAST_ERROR_VALUE_NONE;

        // Broadcast the start action
        Intent broadcast = new Intent(BROADCAST_ACTION_START);
        broadcast.putExtra(BROADCAST_EVENT_EXTRA, event);
        broadcast.putExtra(BROADCAST_EXTRA_TAG, tag);
        broadcast.putExtra(BROADCAST_EXTRA_ITEMS, items);
        broadcastManager.sendBroadcast(broadcast);

        try
        {
            // Open the database if it is not open
            if (!database.isOpen())
                database.open();

            // Apply the event to the items in the database
            switch(event)
            {
                case BROADCAST_EVENT_VALUE_ADD:

                    // When an add fails, the item is removed and i steps back so the item shifted
                    // into slot i is not skipped. For example, with [A, B, C] and B failing at i =
                    // 1, i drops to 0 and the loop resumes at 1 with C.
                    for(int i = 0; i < items.size(); i++)
                    {
                        ListParamItem item = items.get(i);
                        if (!database.addListParamItem(item))
                        {
                            item = items.remove(i);
                            failedItems.add(item);
                            i--;
                        }
                    }

                    break;

                case BROADCAST_EVENT_VALUE_DELETE:

                    // Deletes use the same remove-and-step-back pattern, keyed by the item id.
                    for(int i = 0; i < items.size(); i++)
                    {
                        ListParamItem item = items.get(i);
                        if (!database.deleteListParamItem(item.getId()))
                        {
                            item = items.remove(i);
                            failedItems.add(item);
                            i--;
                        }
                    }

                    break;

                case BROADCAST_EVENT_VALUE_UPDATE:

                    // Only the first item is updated
                    if (items.size() > 0)
                    {
                        ListParamItem item = items.get(0);
                        // A return of 0 counts as a failed update; any items after the first stay
                        // in items and go out on END as they came in.
                        if (database.updateListParamItem(item) == 0)
                        {
                            item = items.remove(0);
                            failedItems.add(item);
                        }
                    }

                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception aborts the rest of the batch, and rows already written stay written.
            // Only ERROR is sent, with no END and no failed list.
            MainLog.logException(this, TAG, e);
            error = BROADCAST_ERROR_VALUE_DATABASE;

            // Broadcast the error to anyone listening
            Intent errorIntent = new Intent(BROADCAST_ACTION_ERROR);
            errorIntent.putExtra(BROADCAST_ERROR_EXTRA, error);
            errorIntent.putExtra(BROADCAST_EXTRA_TAG, tag);
            broadcastManager.sendBroadcast(errorIntent);

            return;
        }

        // Broadcast the end action
        Intent endIntent = new Intent(BROADCAST_ACTION_END);
        endIntent.putExtra(BROADCAST_EVENT_EXTRA, event);
        endIntent.putExtra(BROADCAST_EXTRA_TAG, tag);
        endIntent.putExtra(BROADCAST_ERROR_EXTRA, error);
        endIntent.putExtra(BROADCAST_EXTRA_ITEMS, items);
        endIntent.putExtra(BROADCAST_EXTRA_FAILED_ITEMS, failedItems);
        broadcastManager.sendBroadcast(endIntent);
    }

    /**
     * Broadcasts ERROR with code EXTRAS; onHandleIntent returns right after calling it, so no
     * START or END follows.
     */
    public void sendExtraError()
    {
        this.error = BROADCAST_ERROR_VALUE_EXTRAS;

        // Broadcast the error to anyone listening
        Intent errorIntent = new Intent(BROADCAST_ACTION_ERROR);
        errorIntent.putExtra(BROADCAST_ERROR_EXTRA, error);
        errorIntent.putExtra(BROADCAST_EXTRA_TAG, tag);
        broadcastManager.sendBroadcast(errorIntent);

        return;
    }
}
