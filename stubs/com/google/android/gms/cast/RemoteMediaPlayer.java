// Stand-in for Play services' RemoteMediaPlayer: the media channel to a CastReceiver, keeping its last reported status.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback
{
    private MediaStatus status;
    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;

    public interface OnStatusUpdatedListener
    {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener
    {
        void onMetadataUpdated();
    }

    public static class MediaChannelResult
    {
        private final Status status;

        MediaChannelResult(Status status)
        {
            this.status = status;
        }

        public Status getStatus()
        {
            return status;
        }
    }

    public String getNamespace()
    {
        return CastReceiver.NAMESPACE;
    }

    public synchronized void setOnStatusUpdatedListener(OnStatusUpdatedListener listener)
    {
        statusListener = listener;
    }

    public synchronized void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener)
    {
        metadataListener = listener;
    }

    /** A status message from the receiver. */
    void update(MediaStatus s)
    {
        OnStatusUpdatedListener sl;
        OnMetadataUpdatedListener ml;
        boolean newMedia;
        synchronized (this) {
            newMedia = (status == null ? null : status.media) != (s == null ? null : s.media);
            status = s;
            sl = statusListener;
            ml = metadataListener;
        }
        if (newMedia && ml != null) {
            ml.onMetadataUpdated();
        }
        if (sl != null) {
            sl.onStatusUpdated();
        }
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client)
    {
        final CastReceiver receiver = Cast.receiver(client);
        return receiver.request(MediaChannelResult::new, () -> {
            update(receiver.status());
            return new MediaChannelResult(new Status(CommonStatusCodes.SUCCESS));
        });
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay)
    {
        return Cast.receiver(client).load(mediaInfo, autoplay);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client)
    {
        return Cast.receiver(client).play();
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client)
    {
        return Cast.receiver(client).pause();
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client)
    {
        return Cast.receiver(client).stop();
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position)
    {
        return Cast.receiver(client).seek(position);
    }

    public synchronized long getStreamDuration()
    {
        return status == null ? 0 : status.duration;
    }

    public synchronized long getApproximateStreamPosition()
    {
        return status == null ? 0 : status.position(System.currentTimeMillis());
    }

    public synchronized MediaStatus getMediaStatus()
    {
        return status;
    }

    public synchronized MediaInfo getMediaInfo()
    {
        return status == null ? null : status.media;
    }
}
