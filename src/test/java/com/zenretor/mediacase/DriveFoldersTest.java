/*
 * Robolectric tests of Drive watched folders: adding and removing one through the folder screens,
 * and scanning watched folders into the library. Trees come from DriveBrowserTest.drive, the app
 * from its start, and row finds shown rows. watched builds a top-level DriveFolder; a test either
 * stores it in preferences before start, under the WATCHEDFOLDERSDRIVE key, or adds it through
 * DataAccess after start. The last test counts listing pages per folder through an
 * IGoogleDriveFolderMoviesListing callback.
 */
package com.zenretor.mediacase;

import static com.zenretor.mediacase.DriveBrowserTest.drive;
import static com.zenretor.mediacase.DriveBrowserTest.row;
import static com.zenretor.mediacase.DriveBrowserTest.start;
import static com.zenretor.mediacase.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.google.api.services.drive.model.File;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.DriveFolder;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.providers.GoogleDriveProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DriveFoldersTest {

    /** A top-level watched folder with subfolders, as ActivityFolderBrowserDrive adds it; the stand-in's ids are Base64 paths. */
    private static DriveFolder watched(String name) {
        // URL-safe Base64 without padding of the name's bytes, used as both id arguments of the
        // constructor.
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes());
        DriveFolder f = new DriveFolder(Host.ACCOUNT, name, id, id);
        // NOROOTFOLDERID marks the folder as top level; hasSubfolders is set because the trees
        // used with it nest folders inside.
        f.setRootFolderID(DriveFolder.NOROOTFOLDERID);
        f.setHasSubfolders(true);
        return f;
    }

    @Test
    public void addsAndRemovesAWatchedFolder() throws Exception {
        drive("Classics/Casablanca (1942).avi", "Classics/Jaws (1975)/Jaws.1975.mp4", "Family/Toy Story (1995).mp4");
        ActivityMain main = start();
        main.findViewById(R.id.ivGoogleDriveFoldersClicker).performClick();
        Activity folders = Host.followForResult(main, ActivityFoldersDrive.class);
        // With no watched folders yet, the screen shows its empty view.
        await(() -> folders.findViewById(R.id.rlNoDriveFolders).getVisibility() == View.VISIBLE);
        folders.findViewById(R.id.ivAddDriveFolders).performClick();
        // Add starts the folder browser for a result; it is built by hand from that intent.
        await(() -> shadowOf(folders).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(folders).getNextStartedActivityForResult();
        Activity browser = Robolectric.buildActivity(ActivityFolderBrowserDrive.class, pick.intent).setup().get();
        ListView list = browser.findViewById(R.id.lstItems);
        // Two child rows, one per top-level folder, each showing the folder name and an Add label.
        await(() -> list.getChildCount() == 2);
        assertEquals(List.of("Classics", "Add", "Family", "Add"), Host.texts(list));
        row(list, "Classics").findViewById(R.id.ivAddFolder).performClick();
        await(browser::isFinishing);
        // The browser's result reaches the folders screen under the original request code, as the
        // platform delivers it on return.
        shadowOf(folders).callOnActivityResult(pick.requestCode, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ListView mine = folders.findViewById(R.id.lstItems);
        await(() -> Host.texts(mine).contains("Classics"));
        // The one stored folder keeps its name and its subfolders flag.
        DriveFolder stored = DataAccess.getInstance().getDriveWatchedFolders().values().iterator().next();
        assertEquals("Classics", stored.getFolderName());
        assertTrue(stored.hasSubfolders());
        row(mine, "Classics").findViewById(R.id.ivRemoveFolder).performClick();
        // Removing the row empties the list, brings back the empty view, clears the stored folders
        // and sets refresh in the screen's result.
        await(() -> mine.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, folders.findViewById(R.id.rlNoDriveFolders).getVisibility());
        assertTrue(DataAccess.getInstance().getDriveWatchedFolders().isEmpty());
        assertTrue(shadowOf(folders).getResultIntent().getBooleanExtra("refresh", false));
    }

    @Test
    public void moviesInTheSubfoldersOfAWatchedFolderReachTheLibrary() throws Exception {
        drive("Movies/Jaws/Casablanca.avi", "Movies/Jaws/Inception.mp4", "Movies/Jaws/The Godfather.mkv", "Movies/Toy Story (1995)/movie.mp4");
        // Stored before start, so the start-up scan finds the folder without going through the
        // screens.
        RuntimeEnvironment.getApplication().getSharedPreferences("smartmediacontrol", 0).edit()
                .putString("WATCHEDFOLDERSDRIVE", new JSONArray().put(watched("Movies").toJSONObject()).toString()).commit();
        start();
        // Waits for four films; Jaws here is only a folder, and movie.mp4 must take its title from
        // its folder, Toy Story (1995), with titles in this order.
        await(() -> DataAccess.getInstance().getMyMovies("", 0, 50).size() >= 4);
        List<String> titles = DataAccess.getInstance().getMyMovies("", 0, 50).stream().map(SmartMovie::getMovieTitle).collect(Collectors.toList());
        assertEquals(List.of("Casablanca", "Inception", "The Godfather", "Toy Story"), titles);
    }

    @Test
    public void aFolderOfSeveralPagesHasItsSubfoldersScannedOnce() throws Exception {
        List<String> paths = new ArrayList<>(List.of("Many/Sub/Jaws.1975.mp4"));
        // 101 clips make Many's listing two pages, as the expected count below records, while Sub
        // holds one video.
        for (int i = 1; i <= 101; i++) paths.add(String.format("Many/Clip %03d.mp4", i));
        drive(paths.toArray(new String[0]));
        start();
        DataAccess.getInstance().addDriveWatchedFolder(watched("Many"));
        Map<String, Integer> pages = new ConcurrentHashMap<>();
        Map<String, Boolean> finished = new ConcurrentHashMap<>();
        // onVideosRetrieved counts each page by folder name, and onFinish marks a folder done.
        DataAccess.getInstance().autoRetrieveGoogleDriveMovies(new GoogleDriveProvider.IGoogleDriveFolderMoviesListing() {
            public void onAccountDisconnected() { }
            public void onVideosRetrieved(String user, ArrayList<File> videos, DriveFolder f) { pages.merge(f.getRawFolderName(), 1, Integer::sum); }
            public void onError(DriveFolder f, int code) { }
            public void onFinish(DriveFolder f) { finished.put(f.getRawFolderName(), true); }
        });
        // Waits for Sub to finish, then settles a second more so that a repeated scan of Sub would
        // have time to add a page.
        await(() -> finished.containsKey("Sub"));
        Host.settle(1000);
        // Many in two pages and Sub in one; a second listing of Sub would make its count 2.
        assertEquals(Map.of("Many", 2, "Sub", 1), pages);
    }
}
