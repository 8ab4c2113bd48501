/*
 * Robolectric tests of the data layer: each feeds videos to DataAccess as a DLNA folder scan
 * would, or drives a screen, then checks what the library lists, links or answers. setUp takes a
 * fresh data layer from Host.setUp, reloads Configuration on the main looper and registers a
 * listener that counts onMoviesUpdated calls in the shared static counter updates. scan and the
 * first test judge a write by that counter rising, so countUpdates has to run after each new data
 * layer is made. Most waits go through Host.await, which runs the main looper until a condition
 * holds or fails the test.
 */
package com.zenretor.mediacase;

import static com.zenretor.mediacase.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.GridView;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.MovieGenre;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.lib.Result;
import com.zenretor.mediacase.lib.Size;

import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Faults of the data layer, each through the job it breaks. */
@RunWith(RobolectricTestRunner.class)
public class DataFaultsTest {
    /**
     * Count of onMoviesUpdated calls since the last countUpdates; static so the static helpers can
     * read it, and also handed to addMovieInfoFetcherListener as its first argument.
     */
    static final AtomicInteger updates = new AtomicInteger();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        Configuration.LoadConfig(app, new Handler(Looper.getMainLooper()), true);
        // Registered after Host.setUp has cleared DataAccess's static instance, so the listener
        // sits on the instance this test then uses.
        countUpdates();
    }

    /**
     * Resets the counter and adds a listener whose only effect is counting library writes; the
     * added, removed and building callbacks do nothing.
     */
    static void countUpdates() {
        updates.set(0);
        DataAccess.getInstance().addMovieInfoFetcherListener(updates, new DataAccess.IMoviesFetcher() {
            public void onMoviesUpdated(boolean onlyMyMovies) { updates.incrementAndGet(); }
            public void onMovieAdded(Object obj, DataAccess.MOVIECATEGORY type) { }
            public void onMovieRemoved(Object obj, DataAccess.MOVIECATEGORY type) { }
            public void onBuildingLibrary() { }
        });
    }

    /**
     * The resource URL is the title with spaces turned into underscores under a loopback media
     * path, e.g. "Jaws (1975).mp4" gives a URL ending in media/Jaws_(1975).mp4.
     */
    static Item video(String title) {
        String url = "http://127.0.0.1:9/media/" + title.replace(' ', '_');
        return new VideoItem(url, "f", title, Collections.singletonList(new Res(new ProtocolInfo("http-get:*:video/mp4:*"),
                1000L, "1:40:00.000", 800L, "1280x720", url)));
    }

    /** Videos of a watched folder "Movies" of server sn, handed to the library as the app does; waits for the write. */
    static void scan(String sn, String... titles) {
        // Read before adding, so only a write that comes after this call ends the wait; a write
        // counted earlier is already in before.
        int before = updates.get();
        add(sn, titles);
        await("library written", () -> updates.get() > before);
    }

    /**
     * Hands one batch for server sn to addMovieInfoWorker without waiting; the folder is always
     * "Movies" with id "1", and the server name is "Server " plus sn.
     */
    static void add(String sn, String... titles) {
        List<Item> items = new ArrayList<>();
        for (String t : titles) items.add(video(t));
        DataAccess.getInstance().addMovieInfoWorker(sn, "Server " + sn, new DLNAFolder(sn, "Server " + sn, "1", "Movies"), items);
    }

    /**
     * Keeps the library's order, so the assertions check order as well as content.
     */
    static List<String> titles(List<SmartMovie> movies) {
        List<String> out = new ArrayList<>();
        for (SmartMovie m : movies) out.add(m.getTitle());
        return out;
    }

    @Test
    public void eachServersMoviesAreListedOnlyWhileItIsOnline() {
        for (int pass = 0; pass < 2; pass++) { // the second pass: known single files go through the delayed queue
            // A's add does not wait and B's scan does, so the count rising by exactly one shows
            // both servers' items went out in one update, on both passes.
            int before = updates.get();
            add("A", "Casablanca (1942).avi");
            scan("B", "Jaws (1975).mp4");
            assertEquals("one batch for both servers", before + 1, updates.get());
            // getMyMovies filters by quoted server serials: each server lists only its own film,
            // and an empty filter naming no server lists nothing.
            assertEquals(Arrays.asList("Casablanca"), titles(DataAccess.getInstance().getMyMovies("'A'", 0, 50)));
            assertEquals(Arrays.asList("Jaws"), titles(DataAccess.getInstance().getMyMovies("'B'", 0, 50)));
            assertEquals(Collections.emptyList(), titles(DataAccess.getInstance().getMyMovies("", 0, 50)));
        }
    }

    @Test
    public void clearingTheMatchOfASecondCopyKeepsTheFirst() throws Exception {
        scan("A", "Casablanca (1942).avi");
        // The second scan of A holds both copies of the same film, so one match has two files.
        scan("A", "Casablanca (1942).avi", "Casablanca.1942.720p.mkv");
        SmartMovie copy = null;
        // The last listed row whose file name ends in 720p.mkv becomes copy.
        for (SmartMovie m : DataAccess.getInstance().getMyMovies("'A'", 0, 50)) if (m.getFilename().endsWith("720p.mkv")) copy = m;
        AtomicReference<Object> cleared = new AtomicReference<>();
        // unlinkTMDBMovie answers through the callback, which stores its argument; the wait ends
        // on any non-null answer, and the next line requires Boolean.TRUE.
        DataAccess.getInstance().unlinkTMDBMovie(copy, cleared::set);
        await("match cleared", () -> cleared.get() != null);
        assertEquals(Boolean.TRUE, cleared.get());
        assertEquals(Arrays.asList("Casablanca"), titles(DataAccess.getInstance().getMyMovies("'A'", 0, 50)));
        MovieGenre drama = DataAccess.getInstance().getMovieGenre("Drama");
        assertNotNull("Drama still holds the first copy", drama);
        AtomicInteger tiles = new AtomicInteger();
        // The genre has no poster, yet the tile request must call back exactly once; tiles counts
        // callbacks.
        DataAccess.getInstance().getImage(drama, new Size(300, 300), DataAccess.IMAGETYPE.GENRE, b -> tiles.incrementAndGet());
        await("poster-less genre tile answered", () -> tiles.get() == 1);
    }

    @Test
    public void adultMatchIsListedWhenNC17IsAllowed() throws Exception {
        // Opening parental control and saving it as shown stores the controls; the test goes on
        // only once the screen is finishing.
        ActivityParentalControl pc = Robolectric.buildActivity(ActivityParentalControl.class).setup().get();
        shadowOf(pc).clickMenuItem(R.id.action_save);
        await("controls saved", pc::isFinishing);
        // createMovie turns the Cling item into a library file, then the server serial and name
        // are set as a scan sets them.
        SmartMovie file = DataAccess.getInstance().createMovie(video("Matrix.mkv"));
        file.setMediaServerSN("A");
        file.setMediaServerName("Server A");
        // A match built from JSON with adult true and a 1999 release date; the test passes once
        // linking it makes year 1999 appear in the library.
        SmartMovie adult = new SmartMovie(new JSONObject().put("id", 603).put("title", "The Matrix").put("release_date", "1999-03-30").put("adult", true),
                file.getFilename(), "Matrix");
        DataAccess.getInstance().linkTMDBMovie(file, adult);
        await("adult match listed under its year", () -> DataAccess.getInstance().getMovieYear("1999") != null);
    }

    @Test
    public void failedLinkKeepsTheFile() throws Exception {
        scan("A", "Casablanca (1942).avi");
        // The one file from the scan; get(0) fails if the scan listed nothing.
        SmartMovie file = DataAccess.getInstance().getMyMovies("'A'", 0, 50).get(0);
        SmartMovie gone = new SmartMovie(new JSONObject().put("id", 999999).put("title", "Gone"), file.getFilename(), "Gone"); // the web API lacks it
        // Linking to an id the web API cannot resolve must return a code other than SUCCESS, and
        // the file must stay listed under its old title.
        assertNotEquals(Result.CODE.SUCCESS, DataAccess.getInstance().linkTMDBMovie(file, gone).getCode());
        assertEquals(Arrays.asList("Casablanca"), titles(DataAccess.getInstance().getMyMovies("'A'", 0, 50)));
    }

    @Test
    public void changeMatchSearchesTheFileNameWithoutItsFolder() {
        // The file name carries a folder before a backslash, and setTmdbID below gives the file an
        // existing match.
        SmartMovie linked = new SmartMovie("Classics\\FRENCH.Casablanca.1942.avi", "Casablanca");
        linked.setTmdbID("289");
        ActivityVideoFile screen = Robolectric.buildActivity(ActivityVideoFile.class,
                new Intent(app, ActivityVideoFile.class).putExtra("movie", linked)).setup().get();
        GridView grid = screen.findViewById(R.id.gridItems);
        // The grid gets an adapter only once the search answers; it must then hold exactly one
        // result, titled Casablanca.
        await("search answered", () -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Casablanca", ((SmartMovie) grid.getAdapter().getItem(0)).getTitle());
    }
}
