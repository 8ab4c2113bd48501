// Stand-in for Play services' ConnectionResult: the outcome of GoogleApiClient.blockingConnect.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int TIMEOUT = 14;
    private final int code;

    public ConnectionResult(int code)
    {
        this.code = code;
    }

    public int getErrorCode()
    {
        return code;
    }

    public boolean isSuccess()
    {
        return code == SUCCESS;
    }

    /** No stand-in failure has a user resolution. */
    public boolean hasResolution()
    {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        // Play services starts the resolution activity when one exists; here this always throws.
        throw new IntentSender.SendIntentException("No resolution for error " + code);
    }
}
