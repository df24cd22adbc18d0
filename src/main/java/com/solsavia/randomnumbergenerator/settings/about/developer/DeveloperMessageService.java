package com.solsavia.randomnumbergenerator.settings.about.developer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * On every incoming message it writes fixed placeholder text and the update payload into
 * preferences. The content of the received message is not read.
 */
public class DeveloperMessageService extends FirebaseMessagingService {

    public static final String TAG = DeveloperMessageService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // This is the default preferences file, not the "prefs" file that the dialog opens.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("pref_messege_from_developer_message", "This is a message");
        editor.putString("pref_message_from_developer_subtitle", "This is a subtitle");
        editor.putString("pref_message_from_developer_title", "This is title");
        editor.putString("pref_message_from_developer_payload", DeveloperMessageItem.PAYLOAD_UPDATE);
        editor.putString("pref_message_from_developer_type", DeveloperMessageItem.PAYLOAD_UPDATE);
        // Stored as an int here.
        editor.putInt("pref_message_from_developer_id", 1);

        editor.apply();
    }

}
