/*
 * Plays server videos on a UPnP renderer under Robolectric and checks that the now-playing screen
 * and the renderer agree. The renderer comes from UpnpNetwork, so its transport state, volume, URI
 * and position are read directly rather than through the app. remote acts as a second control
 * point, sending AVTransport actions to the renderer so it changes without the app asking; load
 * uses it to start a file with its metadata. controls and text read the screen's views.
 */
package com.zenretor.mediacase.dlna;

import static com.zenretor.mediacase.Host.await;
import static com.zenretor.mediacase.dlna.DlnaSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretor.mediacase.ActivityMain;
import com.zenretor.mediacase.ActivityNowPlaying;
import com.zenretor.mediacase.ActivityVideoFile;
import com.zenretor.mediacase.Host;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.fragments.FragmentMoviesNowPlaying;

import java.util.Arrays;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.model.TransportState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.UpnpMediaRenderer;
import standin.UpnpNetwork;

@RunWith(RobolectricTestRunner.class)
public class DlnaPlayTest {
    private final UpnpMediaRenderer renderer = UpnpNetwork.get().mediaRenderer;

    @Test
    public void playsAServerVideoOnTheRendererAndControlsIt() throws Exception {
        // Opens the server's Classics folder in the drawer's DLNA browser.
        ActivityMain main = browse("Classics");
        tap(browserList(main), "Casablanca (1942).avi", R.id.ivClicker);
        ActivityVideoFile video = Host.follow(main, ActivityVideoFile.class);
        video.findViewById(R.id.ivPlayToClicker).performClick();
        await("the play-to panel", () -> video.findViewById(R.id.ivRefresh).getVisibility() == View.VISIBLE);
        tap(video.findViewById(R.id.lstMediaRenderers), "MediaCase Test Renderer", R.id.ivMediaRendererClicker);
        // The play screen may start after the tap returns, so it is awaited.
        await("the play screen", () -> shadowOf(video).peekNextStartedActivity() != null);
        Intent intent = Host.next(video, ActivityNowPlaying.class);
        assertEquals("dlna", intent.getStringExtra("type"));
        ActivityNowPlaying playing = Robolectric.buildActivity(ActivityNowPlaying.class, intent).setup().get();
        // Both sides must agree: the renderer plays, and the screen shows its controls, the
        // 1:40:00 runtime and the pause button.
        await("playing", () -> renderer.getTransportState() == TransportState.PLAYING && controls(playing, "1:40:00", true));
        // The path arrives percent-encoded: the spaces become %20 while the parentheses stay as
        // they are.
        assertTrue(renderer.getCurrentURI().endsWith("/media/Classics/Casablanca%20(1942).avi"));
        // Read first so the check is relative: from 20, both the renderer and the volume text must
        // reach 21.
        int volume = renderer.getVolume();
        playing.findViewById(R.id.ivVolumeUp).performClick();
        await("volume up", () -> renderer.getVolume() == volume + 1 && text(playing, R.id.txtVolume).equals("" + (volume + 1)));
        playing.findViewById(R.id.ivPlayPause).performClick();
        await("paused", () -> renderer.getTransportState() == TransportState.PAUSED_PLAYBACK);
        SeekBar seek = playing.findViewById(R.id.seekTimeLine);
        // Acts out a user drag to progress 3000 and its release; the renderer then landing on 3000
        // shows the bar counts seconds, so this seeks to 0:50:00.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        await("the seek", () -> renderer.getPositionSeconds() == 3000);
        // The renderer seeks itself to 1:00:00; the screen must follow and still show the play
        // button, since playback stays paused.
        remote("Seek", "Unit", "REL_TIME", "Target", "1:00:00");
        await("the renderer's own seek", () -> text(playing, R.id.txtCurrentTime).equals("1:00:00") && controls(playing, "1:40:00", false));
        playing.findViewById(R.id.ivPlayPause).performClick();
        await("resumed", () -> renderer.getTransportState() == TransportState.PLAYING && controls(playing, "1:40:00", true));
        // Stopping resets the shown time to 0:00:00 and brings back the play button.
        playing.findViewById(R.id.ivStop).performClick();
        await("stopped", () -> renderer.getTransportState() == TransportState.STOPPED && controls(playing, "1:40:00", false)
                && text(playing, R.id.txtCurrentTime).equals("0:00:00"));
        playing.findViewById(R.id.ivPlayPause).performClick();
        await("played again after the stop", () -> renderer.getTransportState() == TransportState.PLAYING && controls(playing, "1:40:00", true));
    }

    @Test
    public void nowPlayingShowsWhatTheRendererPlays() throws Exception {
        // The renderer already plays Toy Story, sought to 0:30:00 (1800 s), before the app starts,
        // so the app has to find that playback rather than start it.
        load("Family/Toy%20Story%20(1995).mp4", "Toy Story (1995).mp4");
        remote("Seek", "Unit", "REL_TIME", "Target", "0:30:00");
        try {
            Host.setUp();
            ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            main.findViewById(R.id.ivNowPlayingClicker).performClick();
            Host.settle(100);
            ListView list = main.getSupportFragmentManager().findFragmentByTag(FragmentMoviesNowPlaying.TAG).getView().findViewById(R.id.lstItems);
            tap(list, "Toy Story (1995).mp4", R.id.llClicker);
            assertEquals(Arrays.asList("Toy Story (1995).mp4", "Playing on", "MediaCase Test Renderer"), Host.texts(list.getChildAt(0)));
            Intent intent = Host.next(main, ActivityNowPlaying.class);
            assertEquals("none", intent.getStringExtra("action"));
            ActivityNowPlaying playing = Robolectric.buildActivity(ActivityNowPlaying.class, intent).setup().get();
            // 1:21:00 is the duration load puts in the metadata; the shown time may trail the
            // renderer by up to 2 s, so 0:30:05 shown against 1806 s passes.
            await("the renderer's state and position", () -> controls(playing, "1:21:00", true)
                    && Math.abs(ModelUtil.fromTimeString(text(playing, R.id.txtCurrentTime)) - renderer.getPositionSeconds()) <= 2);
            // At least 1800 s shows the earlier seek to 0:30:00 took hold.
            assertTrue(renderer.getPositionSeconds() >= 1800);
            load("Inception.2010.720p.mp4", "Inception.2010.720p.mp4"); // the renderer moves on; the user comes back to the list
            // Leaving the tab and coming back must refresh the list, awaited until its first row
            // names the new file.
            main.findViewById(R.id.ivMoviesClicker).performClick();
            main.findViewById(R.id.ivNowPlayingClicker).performClick();
            await("the new movie", () -> Host.texts(list.getChildAt(0)).contains("Inception.2010.720p.mp4"));
        } finally {
            // Stops the renderer whatever the outcome, so it is not left playing after this test.
            remote("Stop");
        }
    }

    /** The play controls shown (not the progress panel), with the runtime, and the pause button while playing. */
    private static boolean controls(Activity a, String runtime, boolean pauseButton) {
        // A tag on the play/pause view marks the pause button; no tag counts as the play button.
        return a.findViewById(R.id.rlControl).getVisibility() == View.VISIBLE && a.findViewById(R.id.rlProgress).getVisibility() == View.GONE
                && text(a, R.id.txtRuntime).equals(runtime) && (a.findViewById(R.id.ivPlayPause).getTag() != null) == pauseButton;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The renderer's own remote control plays this file of the stand-in server. */
    private static void load(String path, String title) throws Exception {
        // The server's port from its descriptor URL on the loopback address, so the renderer
        // fetches the file from the server's /media/ tree.
        String url = "http://127.0.0.1:" + UpnpNetwork.get().getServerDevice().getIdentity().getDescriptorURL().getPort() + "/media/" + path;
        // The DIDL-Lite item carries the title and the 1:21:00 duration the now-playing screen is
        // expected to show; its res holds the same URL as CurrentURI.
        remote("SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"t\" parentID=\"f\">"
                + "<dc:title>" + title + "</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\" duration=\"1:21:00\">" + url + "</res></item></DIDL-Lite>");
        remote("Play", "Speed", "1");
    }

    /** The renderer's own remote control (another control point) sends an AVTransport action. */
    private static void remote(String action, String... inputs) throws Exception {
        ActionInvocation invocation = new ActionInvocation(UpnpNetwork.get().getRendererDevice().findService(new UDAServiceType("AVTransport")), action);
        invocation.setInput("InstanceID", "0");
        // Inputs come as name, value pairs after InstanceID 0: remote("Seek", "Unit", "REL_TIME",
        // "Target", "1:00:00") sets Unit and Target; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < inputs.length; i += 2) invocation.setInput(inputs[i], inputs[i + 1]);
        UpnpNetwork.get().invoke(invocation);
    }
}
