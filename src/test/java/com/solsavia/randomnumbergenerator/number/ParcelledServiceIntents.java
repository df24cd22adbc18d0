package com.solsavia.randomnumbergenerator.number;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test shadow: a started service gets a parcelled copy of the intent, taken when it is started,
 * as on a device, where the intent crosses to the system. Later changes to its extras' objects
 * then don't reach the service.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ParcelledServiceIntents extends ShadowContextImpl {

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        Parcel parcel = Parcel.obtain();
        service.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(NumberParamItem.class.getClassLoader());
        return super.startService(copy);
    }
}
