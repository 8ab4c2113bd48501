// Stand-in for Play services' MediaMetadata.
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

public class MediaMetadata
{
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    private final int mediaType;
    private final Map<String, String> values = new HashMap<>();

    public MediaMetadata(int mediaType)
    {
        this.mediaType = mediaType;
    }

    /**
     * Any key is stored here, unlike Play services' MediaMetadata, which throws
     * IllegalArgumentException for an empty key or a predefined non-string key.
     */
    public void putString(String key, String value)
    {
        values.put(key, value);
    }

    public String getString(String key)
    {
        return values.get(key);
    }
}
