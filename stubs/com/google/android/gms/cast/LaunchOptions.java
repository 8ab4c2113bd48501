// Stand-in for Play services' LaunchOptions.
package com.google.android.gms.cast;

public class LaunchOptions
{
    boolean relaunchIfRunning;

    public void setRelaunchIfRunning(boolean relaunchIfRunning)
    {
        this.relaunchIfRunning = relaunchIfRunning;
    }
}
