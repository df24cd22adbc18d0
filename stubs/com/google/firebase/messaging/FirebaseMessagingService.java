// Stand-in for firebase-messaging's FirebaseMessagingService (the library is not served at the
// versions this app used). The push service is not rebuilt: whoever starts the service with an
// intent (as the push system does with com.google.firebase.MESSAGING_EVENT) hands its extras on
// to onMessageReceived as the message's data.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
