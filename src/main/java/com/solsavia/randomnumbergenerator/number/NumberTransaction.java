/*
 * Runs add, delete or update requests for lists of NumberParamItem on the IntentService worker
 * thread and reports each stage through local broadcasts. A caller sends an event code, an
 * optional tag and the items. A START broadcast goes out first, then each item is applied through
 * the application's Database, and items the database rejects move from items to failedItems. An
 * END broadcast then carries the event, tag, error code, the remaining items and the failed ones.
 * An exception sends ERROR with the database code instead, and missing or empty extras send ERROR
 * with the extras code.
 */
package com.solsavia.randomnumbergenerator.number;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solsavia.randomnumbergenerator.database.Database;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainLog;

import java.util.ArrayList;

/**
 * Class for adding, updating or deleting number parameter items from the database.
 */
public class NumberTransaction extends IntentService {
    public static final String TAG = "NumberTransaction";

    public static final int BROADCAST_EVENT_VALUE_ADD = 0;
    public static final int BROADCAST_EVENT_VALUE_DELETE = 1;
    public static final int BROADCAST_EVENT_VALUE_UPDATE = 2;
    public static final int BROADCAST_ERROR_VALUE_NONE = 0;
    public static final int BROADCAST_ERROR_VALUE_DATABASE = 1;
    public static final int BROADCAST_ERROR_VALUE_EXTRAS = 2;

    public static final String BROADCAST_EVENT_EXTRA = "event";
    public static final String BROADCAST_ERROR_EXTRA = "error";
    public static final String BROADCAST_EXTRA_TAG = "tag";
    public static final String BROADCAST_EXTRA_ITEMS = "items";
    public static final String BROADCAST_EXTRA_FAILED_ITEMS = "failed_items";

    /**
     * Receivers must register for these exact action strings.
     */
    public static final String BROADCAST_ACTION_START =
            "com.solsavia.randomnumbergenerator.app.AppTransaction.BROADCAST_ACTION_START";
    public static final String BROADCAST_ACTION_ERROR =
            "com.solsavia.randomnumbergenerator.app.AppTransaction.BROADCAST_ACTION_ERROR";
    public static final String BROADCAST_ACTION_END =
            "com.solsavia.randomnumbergenerator.app.AppTransaction.BROADCAST_ACTION_END";

    private MainApplication application;
    private Database database;
    private SharedPreferences configPreferences;
    private SharedPreferences preferences;

    private Bundle extras;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shrinks as failures are moved out, so the END broadcast lists only the items that went
     * through.
     */
    private ArrayList<NumberParamItem> items;
    private ArrayList<NumberParamItem> failedItems;
    private String tag;
    private int event;

    /**
     * Holds one of the BROADCAST_ERROR_VALUE codes for the broadcast being sent.
     */
    private int error;


    public NumberTransaction() { super(TAG); }
    public NumberTransaction(String name) { super(name); }

    @Override
    protected void onHandleIntent(Intent intent) {
        configPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) getApplication();
        database = application.getDatabase();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A fresh list for each intent, so failures from an earlier request are not reported
        // again.
        failedItems = new ArrayList<NumberParamItem>();

        extras = intent.getExtras();
        if (extras != null){
            // A value of -1 marks a missing event code.
            event = extras.getInt(BROADCAST_EVENT_EXTRA, -1);
            // Falls back to TAG, and the tag is echoed in every broadcast so receivers can match
            // replies to their requests.
            tag = extras.getString(BROADCAST_EXTRA_TAG, TAG);
            items = extras.getParcelableArrayList(BROADCAST_EXTRA_ITEMS);

            // No START broadcast is sent in this case.
            if (items==null || items.isEmpty() || event ==-1){
                sendExtraError();
                return;
            }else{
                error = BROADCAST_ERROR_VALUE_NONE;
            }
        }else{
            sendExtraError();
            return;
        }

        Intent broadcast = new Intent(BROADCAST_ACTION_START);
        broadcast.putExtra(BROADCAST_EVENT_EXTRA, event);
        broadcast.putExtra(BROADCAST_EXTRA_TAG, tag);
        broadcast.putExtra(BROADCAST_EXTRA_ITEMS, items);
        broadcastManager.sendBroadcast(broadcast);
        try{
            // Opens the database only when it isn't already open, before any item is written.
            if(!database.isOpen()) database.open();
            switch (event){
                case BROADCAST_EVENT_VALUE_ADD:
                    // Removing a failed item shifts later items left, so a-- retries the same
                    // index. With three items where the first fails, index 0 is next checked with
                    // what was the second item.
                    for (int a = 0; a< items.size(); a++){
                        boolean result = database.addNumberParamItem(items.get(a));
                        if (!result){
                            failedItems.add(items.remove(a));
                            a--;
                        }
                    }
                    break;
                case BROADCAST_EVENT_VALUE_DELETE:
                    for (int a = 0; a< items.size(); a++){
                        // Deletes by id alone, so other fields of the passed item don't matter.
                        boolean result = database.deleteNumberParamItem(items.get(a).getId());
                        if (!result){
                            failedItems.add(items.remove(a));
                            a--;
                        }
                    }
                    break;
                case BROADCAST_EVENT_VALUE_UPDATE:
                    // Only the first item is applied, and a non-zero returned count counts as
                    // success. Any further items stay in items untouched.
                    if (items.size()>0){
                        boolean result = database.updateNumberParamItem(items.get(0))!=0;
                        if (!result){
                            failedItems.add(items.remove(0));
                        }
                    }
                    break;
            }
        } catch (Exception exception) {
            MainLog.logException(this, TAG, exception);
            error = BROADCAST_ERROR_VALUE_DATABASE;
            Intent broadcastError = new Intent(BROADCAST_ACTION_ERROR);
            broadcastError.putExtra(BROADCAST_ERROR_EXTRA, error);
            broadcastError.putExtra(BROADCAST_EXTRA_TAG, tag);
            broadcastManager.sendBroadcast(broadcastError);
            return;
        }

        Intent broadcastEnd = new Intent(BROADCAST_ACTION_END);
        broadcastEnd.putExtra(BROADCAST_EVENT_EXTRA, event);
        broadcastEnd.putExtra(BROADCAST_EXTRA_TAG, tag);
        // At this point error is always NONE, because both paths that set another code return
        // early.
        broadcastEnd.putExtra(BROADCAST_ERROR_EXTRA, error);
        broadcastEnd.putExtra(BROADCAST_EXTRA_ITEMS, items);
        broadcastEnd.putExtra(BROADCAST_EXTRA_FAILED_ITEMS, failedItems);
        broadcastManager.sendBroadcast(broadcastEnd);
    }

    /**
     * Marks the request as having bad or missing extras and broadcasts ERROR with the current tag.
     */
    public void sendExtraError(){
        error = BROADCAST_ERROR_VALUE_EXTRAS;
        Intent broadcastError = new Intent(BROADCAST_ACTION_ERROR);
        broadcastError.putExtra(BROADCAST_ERROR_EXTRA, error);
        broadcastError.putExtra(BROADCAST_EXTRA_TAG, tag);
        broadcastManager.sendBroadcast(broadcastError);
    }
}
