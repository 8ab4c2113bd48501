// Stand-in for Play services' MediaStatus: a receiver's media state as last reported.
package com.google.android.gms.cast;

public class MediaStatus
{
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    final int state;
    final MediaInfo media;
    final long position, duration, at;

    MediaStatus(int state, MediaInfo media, long position, long duration, long at)
    {
        this.state = state;
        this.media = media;
        this.position = position;
        this.duration = duration;
        this.at = at;
    }

    public int getPlayerState()
    {
        return state;
    }

    /** The position in ms at time now, advancing while playing, within a known duration. */
    long position(long now)
    {
        long p = state == PLAYER_STATE_PLAYING ? position + now - at : position;
        return duration > 0 ? Math.min(p, duration) : p;
    }
}
