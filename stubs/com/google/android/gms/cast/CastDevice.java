// Stand-in for Play services' CastDevice: the handle of a Cast receiver, carried in a MediaRouter route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice
{
    private static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    final CastReceiver receiver;

    CastDevice(CastReceiver receiver)
    {
        this.receiver = receiver;
    }

    public static CastDevice getFromBundle(Bundle extras)
    {
        String id = extras == null ? null : extras.getString(EXTRA);
        return CastReceiver.DEVICE.id.equals(id) ? CastReceiver.DEVICE.device : null;
    }

    public void putInBundle(Bundle extras)
    {
        extras.putString(EXTRA, receiver.id);
    }
}
