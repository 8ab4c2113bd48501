/*
 * Drives the DLNA watched-folder screens under Robolectric, which does not launch activities
 * started for a result. Each test keeps the started intent, builds the next activity from it by
 * hand, and passes the child's result code and intent back to the parent with receiveResult, along
 * main screen, folder list, then folder picker. await polls a condition, since lists fill in after
 * the click. The two later tests point the system property mediacase.upnp.media at a temporary
 * tree and clear it in finally.
 */
package com.zenretor.mediacase.dlna;

import static com.zenretor.mediacase.Host.await;
import static com.zenretor.mediacase.dlna.DlnaSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zenretor.mediacase.ActivityFolderBrowserDLNA;
import com.zenretor.mediacase.ActivityFoldersDLNA;
import com.zenretor.mediacase.ActivityMain;
import com.zenretor.mediacase.Host;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.fragments.FragmentTabbedMyMovies;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DlnaFoldersTest {
    @Test
    public void aWatchedServerFolderBringsItsMoviesIntoTheLibrary() throws Exception {
        Host.setUp();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.ivDLNAFoldersClicker).performClick();
        // Kept because receiveResult must get this same intent when the folder list's result is
        // handed back to the main screen.
        ShadowActivity.IntentForResult toFolders = shadowOf(main).getNextStartedActivityForResult();
        ActivityFoldersDLNA folders = Robolectric.buildActivity(ActivityFoldersDLNA.class, toFolders.intent).setup().get();
        await("the empty list", () -> folders.findViewById(R.id.rlNoDLNAFolders).getVisibility() == View.VISIBLE);
        folders.findViewById(R.id.ivAddDLNAFolders).performClick();
        Intent toBrowser = Host.next(folders, ActivityFolderBrowserDLNA.class);
        ActivityFolderBrowserDLNA browser = Robolectric.buildActivity(ActivityFolderBrowserDLNA.class, toBrowser).setup().get();
        ListView servers = browser.findViewById(R.id.lstContainers);
        // Opening the server row lists its folders; the add button on the Classics row then picks
        // that folder.
        tap(servers, "MediaCase Test Server", R.id.ivMediaServerClicker);
        tap(servers, "Classics", R.id.ivAddFolder);
        await("the pick", browser::isFinishing);
        // Delivers the picker's result to the folder list as onActivityResult would, which adds
        // Classics to the watched list.
        shadowOf(folders).receiveResult(toBrowser, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ListView watched = folders.findViewById(R.id.lstItems);
        await("Classics listed", () -> row(watched, "Classics") != null);
        folders.findViewById(R.id.ivAddDLNAFolders).performClick();
        // A second picker: the folder already watched must not offer the add button again, while
        // an unwatched one still does.
        ActivityFolderBrowserDLNA again = Host.follow(folders, ActivityFolderBrowserDLNA.class);
        ListView listed = again.findViewById(R.id.lstContainers);
        tap(listed, "MediaCase Test Server", R.id.ivMediaServerClicker);
        await("Family", () -> row(listed, "Family") != null);
        assertEquals(View.GONE, row(listed, "Classics").findViewById(R.id.ivAddFolder).getVisibility());
        assertEquals(View.VISIBLE, row(listed, "Family").findViewById(R.id.ivAddFolder).getVisibility());
        // Hands the folder list's result to the main screen, which must then fill the library with
        // the Classics movies.
        shadowOf(main).receiveResult(toFolders.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        View library = main.getSupportFragmentManager().findFragmentByTag(FragmentTabbedMyMovies.TAG).getView();
        // In the "title (year)" form that DlnaSteps.movies builds; both sides are sets, so order
        // does not matter.
        Set<String> classics = new TreeSet<>(Arrays.asList("Casablanca (1942)", "Jaws (1975)", "The Godfather (1972)"));
        await("the library", () -> movies(library).equals(classics));
        tap(watched, "Classics", R.id.ivRemoveFolder);
        await("the empty list", () -> folders.findViewById(R.id.rlNoDLNAFolders).getVisibility() == View.VISIBLE);
        assertEquals(0, DataAccess.getInstance().getDLNAWatchedFolders().size());
        // The same result intent goes to the main screen a second time; now the library must drop
        // the movies and show its no-media panel, which isShown reports only when the panel and
        // every ancestor are visible.
        shadowOf(main).receiveResult(toFolders.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        await("the library emptied", () -> movies(library).isEmpty() && library.findViewById(R.id.rlNoMedia).isShown());
    }

    @Test
    public void aFolderWhoseFirstPageHoldsNoVideoStillBringsItsMovie() throws Exception {
        // 100 pictures, Cover 001.jpg to Cover 100.jpg, and one video: in name order every Cover
        // name sorts before Inception, so if pages hold 100 entries the first page holds only
        // pictures.
        File media = Files.createTempDirectory("upnp").toFile(), movies = new File(media, "Movies");
        movies.mkdir();
        for (int i = 1; i <= 100; i++) new File(movies, String.format("Cover %03d.jpg", i)).createNewFile();
        new File(movies, "Inception.2010.720p.mp4").createNewFile();
        System.setProperty("mediacase.upnp.media", media.getPath());
        try {
            Host.setUp();
            ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            main.findViewById(R.id.ivDLNAFoldersClicker).performClick();
            ShadowActivity.IntentForResult toFolders = shadowOf(main).getNextStartedActivityForResult();
            ActivityFoldersDLNA folders = Robolectric.buildActivity(ActivityFoldersDLNA.class, toFolders.intent).setup().get();
            folders.findViewById(R.id.ivAddDLNAFolders).performClick();
            Intent toBrowser = Host.next(folders, ActivityFolderBrowserDLNA.class);
            ActivityFolderBrowserDLNA browser = Robolectric.buildActivity(ActivityFolderBrowserDLNA.class, toBrowser).setup().get();
            tap(browser.findViewById(R.id.lstContainers), "MediaCase Test Server", R.id.ivMediaServerClicker);
            tap(browser.findViewById(R.id.lstContainers), "Movies", R.id.ivAddFolder);
            await("the pick", browser::isFinishing);
            shadowOf(folders).receiveResult(toBrowser, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
            await("Movies listed", () -> row(folders.findViewById(R.id.lstItems), "Movies") != null);
            shadowOf(main).receiveResult(toFolders.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
            View library = main.getSupportFragmentManager().findFragmentByTag(FragmentTabbedMyMovies.TAG).getView();
            // Exactly the one video, with title and year taken from its file name, and none of the
            // pictures.
            await("the movie after a page of pictures", () -> movies(library).equals(Collections.singleton("Inception (2010)")));
        } finally {
            System.clearProperty("mediacase.upnp.media");
        }
    }

    @Test
    public void thePickerPagesAFolderAgainWhenBackInIt() throws Exception {
        File media = Files.createTempDirectory("upnp").toFile();
        for (int i = 1; i <= 130; i++) new File(media, String.format("Folder %03d", i)).mkdir();
        System.setProperty("mediacase.upnp.media", media.getPath());
        try {
            Host.setUp();
            ListView list = Robolectric.buildActivity(ActivityFolderBrowserDLNA.class).setup().get().findViewById(R.id.lstContainers);
            tap(list, "MediaCase Test Server", R.id.ivMediaServerClicker);
            for (int pass = 0; pass < 2; pass++) {
                // 101 rows are the first 100 folders plus one other row; each pass must start from
                // this count, so returning to the folder pages it again rather than keeping the
                // full list.
                await("the first page", () -> list.getCount() == 101);
                // Scrolling to index 100, the last row of the first page, loads the rest: 131 rows
                // are all 130 folders plus that other row.
                list.setSelection(100);
                await("the next page", () -> list.getCount() == 131);
                // Folder 100 is on the first page; the "..." row then goes back up to the folder
                // being paged.
                tap(list, "Folder 100", R.id.ivFolderClicker);
                tap(list, "...", R.id.ivFolderClicker);
            }
        } finally {
            System.clearProperty("mediacase.upnp.media");
        }
    }
}
