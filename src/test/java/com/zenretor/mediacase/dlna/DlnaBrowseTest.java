/*
 * Browses the test UPnP server through the DlnaSteps helpers. The tests cover the root and
 * Classics folders with their up row, opening a video into ActivityVideoFile, paging through a
 * generated folder, and a server that leaves and returns. Lists are read with Host.texts, and rows
 * are found by name with row.
 */
package com.zenretor.mediacase.dlna;

import static com.zenretor.mediacase.Host.await;
import static com.zenretor.mediacase.dlna.DlnaSteps.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.mediacase.ActivityMain;
import com.zenretor.mediacase.ActivityVideoFile;
import com.zenretor.mediacase.Host;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.UpnpNetwork;

@RunWith(RobolectricTestRunner.class)
public class DlnaBrowseTest {
    @Test
    public void browsesTheServersFoldersAndOpensAVideo() throws Exception {
        ActivityMain main = browse();
        ListView list = browserList(main);
        // Five rows: the up entry, two folders and two videos, with folders listed before files.
        await("root folder", () -> list.getChildCount() == 5);
        assertEquals(Arrays.asList("...", "Classics", "Family", "Inception.2010.720p.mp4", "The.Matrix.1999.1080p.BluRay.x264.mkv"), Host.texts(list));
        tap(list, "Classics", R.id.ivClicker);
        await("Classics", () -> row(list, "Casablanca (1942).avi") != null);
        assertEquals(Arrays.asList("...", "Jaws (1975)", "Casablanca (1942).avi", "The Godfather (1972).mkv"), Host.texts(list));
        tap(list, "...", R.id.ivClicker);
        await("back at the root", () -> row(list, "Family") != null);
        // Tapping a video starts ActivityVideoFile with playfile and a DLNA movie, whose file name
        // shows on the built screen.
        tap(list, "Inception.2010.720p.mp4", R.id.ivClicker);
        Intent intent = Host.next(main, ActivityVideoFile.class);
        assertEquals("playfile", intent.getStringExtra("playtype"));
        assertEquals(SmartMovie.MOVIESOURCE.DLNA, ((SmartMovie) intent.getParcelableExtra("movie")).getMovieSource());
        ActivityVideoFile video = Robolectric.buildActivity(ActivityVideoFile.class, intent).setup().get();
        assertEquals("Inception.2010.720p.mp4", ((TextView) video.findViewById(R.id.txtFilename)).getText().toString());
    }

    @Test
    public void pagesThroughAFolderOfManyFoldersAndVideos() throws Exception {
        File media = Files.createTempDirectory("upnp").toFile();
        // 60 folders plus 130 clips make 190 entries. The names are zero-padded so they sort in
        // number order.
        for (int i = 1; i <= 130; i++) {
            new File(media, String.format("Clip %03d.mp4", i)).createNewFile();
            if (i <= 60) new File(media, String.format("Folder %03d", i)).mkdir();
        }
        // The system property points the server at this directory. It is cleared in finally so
        // other tests see the default media.
        System.setProperty("mediacase.upnp.media", media.getPath());
        try {
            ListView list = browserList(browse());
            await("the first page", () -> row(list, "Folder 001") != null);
            Host.settle(1000);
            // 121 rows are the up entry plus a first page of 120. Selecting the last row loads the
            // rest: 191 is the up entry plus all 190 entries. The final clip's row hides its
            // load-more view because nothing remains.
            assertEquals(121, list.getCount());
            list.setSelection(120);
            await("the next page", () -> list.getCount() == 191);
            list.setSelection(190);
            Host.settle(1000);
            View last = list.getChildAt(list.getChildCount() - 1);
            assertEquals("Clip 130.mp4", Host.texts(last).get(0));
            assertEquals(View.GONE, last.findViewById(R.id.rlLoadMore).getVisibility());
            assertEquals(191, list.getCount());
        } finally {
            System.clearProperty("mediacase.upnp.media");
        }
    }

    @Test
    public void aServerThatLeavesIsNoLongerOnlineAndIsListedAgainWhenItReturns() throws Exception {
        // openBrowser shows the list of servers rather than a folder.
        ListView list = browserList(openBrowser());
        await("the server", () -> row(list, "MediaCase Test Server") != null);
        RemoteDevice server = UpnpNetwork.get().getServerDevice();
        try {
            UpnpNetwork.get().remove(server);
            // Removing the device must empty both the list and the online servers. The finally
            // block adds it back so later tests keep their server even if these checks fail.
            await("the server to leave", () -> list.getCount() == 0);
            assertEquals(0, DataAccess.getInstance().getOnlineDLNAServers().size());
        } finally {
            UpnpNetwork.get().add(server);
        }
        // Once the server is added back, it must be listed again, with exactly one server online.
        await("the server back", () -> row(list, "MediaCase Test Server") != null);
        assertEquals(1, DataAccess.getInstance().getOnlineDLNAServers().size());
    }
}
