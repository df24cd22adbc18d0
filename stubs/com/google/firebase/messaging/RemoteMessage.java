// Stand-in for firebase-messaging's RemoteMessage (the library is not served at the versions
// this app used): a received message whose data are the string extras it was handed.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (bundle.get(key) instanceof String) {
                    data.put(key, bundle.getString(key));
                }
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
