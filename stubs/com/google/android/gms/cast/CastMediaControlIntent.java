// Stand-in for Play services' CastMediaControlIntent: the MediaRouter control category of a Cast receiver app.
package com.google.android.gms.cast;

public class CastMediaControlIntent
{
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";
    static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    public static String categoryForCast(String applicationId)
    {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
