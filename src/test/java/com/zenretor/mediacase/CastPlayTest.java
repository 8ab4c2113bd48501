/*
 * Plays one movie on a Cast receiver through the real screens: it starts the launcher, opens the
 * details for a movie built from a DLNA item, picks a renderer by title and follows the started
 * now playing screen. Each control click is then checked twice, on the receiver's state and on
 * what the screen shows, and await polls until both agree, since updates arrive after posted work.
 */
package com.zenretor.mediacase;

import static com.zenretor.mediacase.Host.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.CastReceiver;
import com.google.android.gms.cast.MediaStatus;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;

import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.Item;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/** A movie cast from its details plays on the Cast device and is paused, sought, resumed, turned down and stopped from now playing. */
@RunWith(RobolectricTestRunner.class)
public class CastPlayTest {
    /**
     * One receiver object whose player state, position, volume and media the assertions read.
     */
    private static final CastReceiver DEVICE = CastReceiver.DEVICE;

    @Test
    public void castFromDetailsThenControlFromNowPlaying() throws Exception {
        Host.setUp();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String url = "http://127.0.0.1:8200/media/The.Matrix.1999.1080p.BluRay.x264.mkv";
        // The item has a single http-get resource with size 100, a runtime of "1:40:00.000" and
        // the stream URL.
        SmartMovie movie = DataAccess.getInstance().createMovie(new Item("m1", "0", "The.Matrix.1999.1080p.BluRay.x264.mkv",
                Collections.singletonList(new Res(new ProtocolInfo("http-get:*:video/x-matroska:*"), 100L, "1:40:00.000", null, null, url))));
        // 6000000 ms is 100 minutes, matching the item's runtime of 1:40:00.
        DEVICE.setDuration(url, 6000000);
        ActivityMovieDetails details = Robolectric.buildActivity(ActivityMovieDetails.class,
                new Intent(main, ActivityMovieDetails.class).putExtra("movie", movie)).setup().get();

        details.findViewById(R.id.ivPlayToClicker).performClick();
        animate();
        // The renderer row may appear only after discovery, so row polls for it.
        View cast = row(details.findViewById(R.id.lstMediaRenderers), "Living Room (Chromecast)");
        cast.findViewById(R.id.ivMediaRendererClicker).performClick();
        animate();
        ActivityNowPlaying now = Host.follow(details, ActivityNowPlaying.class);
        ImageView playPause = now.findViewById(R.id.ivPlayPause);
        // Waits for the device to report playing and for the button to switch to the pause icon.
        await(() -> DEVICE.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING && icon(playPause) == R.drawable.controlpause);
        assertEquals(url, DEVICE.getMediaInfo().getContentId());
        // The runtime is shown without its milliseconds.
        assertEquals("1:40:00", text(now, R.id.txtRuntime));

        playPause.performClick();
        await(() -> DEVICE.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED && icon(playPause) == R.drawable.controlplay);

        SeekBar seek = now.findViewById(R.id.seekTimeLine);
        SeekBar.OnSeekBarChangeListener user = shadowOf(seek).getOnSeekBarChangeListener(); // a drag to 1:30, as the seek bar reports it
        user.onStartTrackingTouch(seek);
        seek.setProgress(90);
        user.onStopTrackingTouch(seek);
        // Progress 90 gives a position of 90000 ms, so the bar counts seconds; the screen shows it
        // as "0:01:30".
        await(() -> DEVICE.getPosition() == 90000 && "0:01:30".equals(text(now, R.id.txtCurrentTime)));
        playPause.performClick();
        await(() -> DEVICE.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING && icon(playPause) == R.drawable.controlpause);

        double before = DEVICE.getVolume();
        now.findViewById(R.id.ivVolumeDown).performClick();
        // For example, a volume of 0.5 gives round(5) - 1 = 4, shown as "4" and sent as 0.4; the
        // result never goes below 0.
        int expected = Math.max((int) Math.round(before * 10) - 1, 0);
        await(() -> String.valueOf(expected).equals(text(now, R.id.txtVolume)));
        assertEquals(expected / 10.0, DEVICE.getVolume(), 1e-9);

        now.findViewById(R.id.ivStop).performClick();
        // Stop must leave the device idle, reset the time to zero and bring back the play icon.
        await(() -> DEVICE.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && "0:00:00".equals(text(now, R.id.txtCurrentTime)));
        assertEquals(R.drawable.controlplay, icon(playPause));
    }

    /**
     * Ten idle steps of 50 ms advance the main looper by 500 ms, letting view animations and
     * posted work finish.
     */
    private static void animate() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static View row(ViewGroup list, String title) {
        // Checks the list up to 100 times, settling 50 ms between passes; if the title never
        // appears, the error lists the texts the list shows.
        for (int n = 0; n < 100; n++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.txtContainerTitle)).getText().toString())) {
                    return list.getChildAt(i);
                }
            }
            Host.settle(50);
        }
        throw new AssertionError(title + " not offered: " + Host.texts(list));
    }

    private static int icon(ImageView v) {
        // Gives the resource id the drawable was created from, or 0 when the view has no drawable.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
