// Stand-in for a Cast receiver on the network (a Chromecast with the Default Media Receiver), living in this JVM.
// It keeps real state and answers its senders on its own thread after a network-like delay.
// Tests read its state through CastReceiver.DEVICE.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

public class CastReceiver
{
    public static final CastReceiver DEVICE = new CastReceiver("standin-cast-1", "Living Room", "Chromecast");
    static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    /**
     * A real receiver answers and buffers as fast as the network and stream allow; here every
     * reply comes after a fixed 50 ms and buffering always ends after 500 ms.
     */
    private static final long LATENCY_MS = 50, BUFFERING_MS = 500;
    private static final int INVALID_REQUEST = 2001, APPLICATION_NOT_RUNNING = 2005;

    public final String id, name, description;
    public final CastDevice device = new CastDevice(this);
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cast-receiver");
        t.setDaemon(true);
        return t;
    });
    private final Map<GoogleApiClient, Cast.Listener> senders = new LinkedHashMap<>();
    private final Map<GoogleApiClient, RemoteMediaPlayer> channels = new LinkedHashMap<>();
    private final Map<String, Long> durations = new HashMap<>();
    private String appId;
    private double volume = 0.5;
    private MediaInfo media;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private long position, since;
    private int generation;

    private CastReceiver(String id, String name, String description)
    {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public synchronized String getApplicationId()
    {
        return appId;
    }

    public synchronized double getVolume()
    {
        return volume;
    }

    /** The loaded media (content id, type, metadata, custom data), or null. */
    public synchronized MediaInfo getMediaInfo()
    {
        return media;
    }

    public synchronized int getPlayerState()
    {
        return state;
    }

    public synchronized long getPosition()
    {
        return media == null ? 0 : snapshot().position;
    }

    /** How long the media at contentId runs (unknown, 0, by default: it then plays on without end). */
    public synchronized void setDuration(String contentId, long ms)
    {
        durations.put(contentId, ms);
    }

    <R> PendingResult<R> request(Function<Status, R> failed, Supplier<R> work)
    {
        PendingResult<R> res = new PendingResult<>(failed);
        thread.schedule(() -> res.setResult(work.get()), LATENCY_MS, TimeUnit.MILLISECONDS);
        return res;
    }

    synchronized void connect(GoogleApiClient client, Cast.Listener listener)
    {
        senders.put(client, listener);
    }

    synchronized void disconnect(GoogleApiClient client)
    {
        senders.remove(client);
        channels.remove(client);
    }

    synchronized void attach(GoogleApiClient client, RemoteMediaPlayer player)
    {
        channels.put(client, player);
    }

    synchronized void detach(GoogleApiClient client)
    {
        channels.remove(client);
    }

    PendingResult<Cast.ApplicationConnectionResult> launch(final String applicationId, final boolean relaunch)
    {
        return request(s -> new Cast.ApplicationConnectionResult(s, false), () -> {
            boolean launched;
            synchronized (this) {
                launched = relaunch || !applicationId.equals(appId);
                if (launched) {
                    appId = applicationId;
                    media = null;
                    state = MediaStatus.PLAYER_STATE_IDLE;
                    generation++;
                }
            }
            return new Cast.ApplicationConnectionResult(new Status(CommonStatusCodes.SUCCESS), launched);
        });
    }

    PendingResult<Cast.ApplicationConnectionResult> join(final String applicationId)
    {
        return request(s -> new Cast.ApplicationConnectionResult(s, false), () -> new Cast.ApplicationConnectionResult(
                new Status(applicationId.equals(getApplicationId()) ? CommonStatusCodes.SUCCESS : APPLICATION_NOT_RUNNING), false));
    }

    void setVolume(final double level)
    {
        thread.schedule(() -> {
            List<Cast.Listener> listeners;
            synchronized (this) {
                volume = Math.max(0, Math.min(1, level));
                listeners = new ArrayList<>(senders.values());
            }
            for (Cast.Listener l : listeners) {
                l.onVolumeChanged();
            }
        }, LATENCY_MS, TimeUnit.MILLISECONDS);
    }

    /** The media status a sender gets; null when no media is loaded. */
    synchronized MediaStatus status()
    {
        return media == null ? null : snapshot();
    }

    private MediaStatus snapshot()
    {
        Long duration = durations.get(media.getContentId());
        MediaStatus s = new MediaStatus(state, media, position, duration == null ? 0 : duration, since);
        long now = System.currentTimeMillis();
        return new MediaStatus(state, media, s.position(now), s.duration, now);
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> load(final MediaInfo info, final boolean autoplay)
    {
        return control(() -> {
            String url = info == null ? null : info.getContentId();
            if (appId == null || url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                return false;
            }
            media = info;
            position = 0;
            state = autoplay ? MediaStatus.PLAYER_STATE_BUFFERING : MediaStatus.PLAYER_STATE_PAUSED;
            return true;
        });
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> play()
    {
        return control(() -> to(MediaStatus.PLAYER_STATE_PLAYING));
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> pause()
    {
        return control(() -> to(MediaStatus.PLAYER_STATE_PAUSED));
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> stop()
    {
        return control(() -> to(MediaStatus.PLAYER_STATE_IDLE));
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> seek(final long ms)
    {
        return control(() -> {
            if (media == null) {
                return false;
            }
            position = Math.max(0, ms);
            return true;
        });
    }

    private boolean to(int newState)
    {
        if (media == null) {
            return false;
        }
        state = newState;
        return true;
    }

    private PendingResult<RemoteMediaPlayer.MediaChannelResult> control(final BooleanSupplier change)
    {
        return request(RemoteMediaPlayer.MediaChannelResult::new, () -> new RemoteMediaPlayer.MediaChannelResult(
                new Status(changed(change) ? CommonStatusCodes.SUCCESS : INVALID_REQUEST)));
    }

    /** Applies a change to the media session and sends the new status to every media channel. */
    private boolean changed(BooleanSupplier change)
    {
        MediaStatus s;
        List<RemoteMediaPlayer> players;
        synchronized (this) {
            if (media != null) {
                MediaStatus now = snapshot();
                position = now.position;
                since = now.at;
            }
            if (!change.getAsBoolean()) {
                return false;
            }
            final int g = ++generation;
            s = snapshot();
            if (state == MediaStatus.PLAYER_STATE_IDLE) {
                media = null; // stopped or finished: this was the session's last status
            }
            else if (state == MediaStatus.PLAYER_STATE_BUFFERING) {
                thread.schedule(() -> changed(() -> g == generation && to(MediaStatus.PLAYER_STATE_PLAYING)),
                        BUFFERING_MS, TimeUnit.MILLISECONDS);
            }
            else if (state == MediaStatus.PLAYER_STATE_PLAYING && s.duration > 0) {
                thread.schedule(() -> changed(() -> g == generation && to(MediaStatus.PLAYER_STATE_IDLE)),
                        Math.max(0, s.duration - s.position), TimeUnit.MILLISECONDS);
            }
            players = new ArrayList<>(channels.values());
        }
        for (RemoteMediaPlayer p : players) {
            p.update(s);
        }
        return true;
    }
}
