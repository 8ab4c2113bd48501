// Stand-in for Play services' GooglePlayServicesAvailabilityException (never thrown here: the stand-in is always available).
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
    public GooglePlayServicesAvailabilityException(String message, Intent intent)
    {
        super(message, intent);
    }
}
