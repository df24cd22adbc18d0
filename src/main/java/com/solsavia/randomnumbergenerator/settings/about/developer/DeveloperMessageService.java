package com.solsavia.randomnumbergenerator.settings.about.developer;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * On every incoming message it stores the message's title, subtitle, text, payload, type and id
 * from its data as strings in "prefs", where the main screen and the dialog read them.
 */
public class DeveloperMessageService extends FirebaseMessagingService {

    public static final String TAG = DeveloperMessageService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("pref_messege_from_developer_message", data.get("message"));
        editor.putString("pref_message_from_developer_subtitle", data.get("subtitle"));
        editor.putString("pref_message_from_developer_title", data.get("title"));
        editor.putString("pref_message_from_developer_payload", data.get("payload"));
        editor.putString("pref_message_from_developer_type", data.get("type"));
        editor.putString("pref_message_from_developer_id", data.get("id"));

        editor.apply();
    }

}
