// Stand-in for Play services' Api: one API that a GoogleApiClient connects to with its options.
package com.google.android.gms.common.api;

public class Api<O>
{
    public void connect(GoogleApiClient client, O options)
    {
    }

    public void disconnect(GoogleApiClient client, O options)
    {
    }
}
