/*
 * Drives matching by hand. A row's clicker opens ActivityVideoFile for result, and link searches
 * there, picks a result, confirms the dialog and gives the screen's result back to ActivityMain.
 * The tests then wait for the movie, other-video, genre and year tabs to reload. pull calls the
 * swipe-refresh listener directly to force a rebuild. The last test points the web provider at a
 * local socket that cuts its answer short. The two matching tests start from the library that
 * LibraryTest.built makes, held in the DataAccess singleton.
 */
package com.zenretor.mediacase;

import static com.zenretor.mediacase.Host.await;
import static com.zenretor.mediacase.Host.follow;
import static com.zenretor.mediacase.LibraryTest.built;
import static com.zenretor.mediacase.LibraryTest.list;
import static com.zenretor.mediacase.LibraryTest.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.MovieYear;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.providers.WebProvider;
import com.zenretor.mediacase.fragments.FragmentGenres;
import com.zenretor.mediacase.fragments.FragmentYears;
import com.zenretor.mediacase.fragments.FragmentMovies;
import com.zenretor.mediacase.fragments.FragmentVideoFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** A file the catalogue doesn't hold is matched by hand; a movie row's match is changed and cleared. */
@RunWith(RobolectricTestRunner.class)
public class LibraryMatchTest {
    /** Searches the web API from the opened video-file screen (after its own search for a matched file), links the result with this title and hands its result back to My Movies. */
    static SmartMovie link(ActivityMain main, String query, String title) {
        // The intent ActivityMain started for result is built into a real screen here, because
        // Robolectric only records started activities.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityVideoFile screen = Robolectric.buildActivity(ActivityVideoFile.class, next).setup().get();
        AdapterView<?> found = screen.findViewById(R.id.gridItems);
        // For a file that is already matched, the screen runs its own search first, so the test
        // waits for that list to appear before typing a query.
        if (((SmartMovie) next.getParcelableExtra("movie")).getTmdbID() != null) await(() -> found.getAdapter() != null);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.search))).setQuery(query, true);
        // The list fills once the web answer comes back off the main thread, so the test waits for
        // both an adapter and the wanted title.
        await(() -> found.getAdapter() != null && titles(found).contains(title));
        // The click goes to the row view at the title's index, which opens a confirmation dialog;
        // its positive button makes the link.
        found.getAdapter().getView(titles(found).indexOf(title), null, found).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes itself once the link is made, and only then are its result and the
        // details screen it started read.
        await(screen::isFinishing);
        // The movie passed to the details screen holds the linked data that the caller checks.
        SmartMovie linked = follow(screen, ActivityMovieDetails.class).getIntent().getParcelableExtra("movie");
        // Delivers the screen's result code and intent to ActivityMain under the original request,
        // as the system does when a started screen closes.
        shadowOf(main).receiveResult(next, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return linked;
    }

    /** The pull gesture ends in the layout's refresh listener; its spinner animation does not run off screen here. */
    static void pull(View swipe) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener, and calling it
        // directly runs the refresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void unmatchedFileIsMatchedByHand() throws Exception {
        ActivityMain main = built();
        AdapterView<?> others = list(main, FragmentVideoFiles.class), movies = list(main, FragmentMovies.class);
        // The built library has one other video, the holiday video at row 0. Its ivClicker starts
        // the video-file screen for result.
        others.getAdapter().getView(0, null, others).findViewById(R.id.ivClicker).performClick();
        SmartMovie linked = link(main, "inception", "Inception");
        // Title and year come from the web match, while the filename keeps the watched folder and
        // a backslash before the file name.
        assertEquals(asList("Inception", "2010", "Family\\My Holiday Video 2015.mp4"),
                asList(linked.getTitle(), linked.getReleaseYear(), linked.getFilename()));
        await(() -> titles(others).isEmpty() && titles(movies).contains("Inception"));
        assertEquals(asList("Casablanca", "Inception", "Jaws", "The Godfather", "Toy Story"), titles(movies));
        assertTrue(titles(list(main, FragmentGenres.class)).contains("Science Fiction") && titles(list(main, FragmentYears.class)).contains("2010"));
        // Sleeps until 2001 ms after My Movies last refreshed. For example, if 500 ms have passed,
        // it settles 1501 ms, so the pull is not ignored.
        Host.settle(2001 - (System.currentTimeMillis() - MainTest.refreshedAt(main))); // a pull within 2 s of the last refresh is ignored
        pull(LibraryTest.tab(main, FragmentGenres.class).getView().findViewById(R.id.swipeGenres));
        // The pulled refresh first empties the movie list. Waiting for it to be empty proves a
        // rebuild started before the wait for five rows.
        await(() -> titles(movies).isEmpty());
        // There are 11 genres against the 9 of the built library, because the hand match brings
        // two more.
        await(() -> titles(movies).size() == 5 && titles(list(main, FragmentGenres.class)).size() == 11);
        assertEquals(asList("Casablanca", "Inception", "Jaws", "The Godfather", "Toy Story"), titles(movies));
        // The hand match survives the rebuild, and the file does not go back among the other
        // videos.
        assertTrue(titles(others).isEmpty());
    }

    @Test
    public void movieRowChangesAndClearsItsMatch() throws Exception {
        ActivityMain main = built();
        AdapterView<?> others = list(main, FragmentVideoFiles.class), movies = list(main, FragmentMovies.class);
        // txtChangeTMDB on Toy Story's row opens the same video-file screen, and linking it to
        // Jaws leaves two Jaws rows.
        movies.getAdapter().getView(titles(movies).indexOf("Toy Story"), null, movies).findViewById(R.id.txtChangeTMDB).performClick();
        link(main, "jaws", "Jaws");
        await(() -> titles(movies).equals(asList("Casablanca", "Jaws", "Jaws", "The Godfather")));
        AdapterView<?> genres = list(main, FragmentGenres.class), years = list(main, FragmentYears.class);
        // Toy Story was the only movie in Animation and in 1995, so both entries drop out and 1975
        // now counts two movies.
        await(() -> !titles(genres).contains("Animation") && !titles(years).contains("1995"));
        assertEquals(2, ((MovieYear) LibraryTest.items(years).get(titles(years).indexOf("1975"))).getMovieCount());
        // The two Jaws rows can sort either way. The one whose file lies under Family is the
        // changed Toy Story file, so the index is 1 or 2.
        int changed = ((SmartMovie) LibraryTest.items(movies).get(1)).getFilename().startsWith("Family") ? 1 : 2;
        // txtClearTMDB drops that row's match, and the file returns to the other videos.
        movies.getAdapter().getView(changed, null, movies).findViewById(R.id.txtClearTMDB).performClick();
        await(() -> titles(movies).equals(asList("Casablanca", "Jaws", "The Godfather")) && titles(others).size() == 2);
        // Both unmatched Family files are now other videos, identified by their stored filenames.
        assertEquals(asList("Family\\My Holiday Video 2015.mp4", "Family\\Toy Story (1995).mp4"), asList(
                ((SmartMovie) LibraryTest.items(others).get(0)).getFilename(), ((SmartMovie) LibraryTest.items(others).get(1)).getFilename()));
    }

    @Test
    public void searchWhoseAnswerIsCutOffShowsAnError() throws Exception {
        Host.setUp();
        // Port 0 takes any free loopback port, with a backlog of 5 waiting connections.
        ServerSocket web = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> { // each answer stops inside its body: the connection drops
            // The loop ends when accept throws after web.close(), which stops the thread.
            while (true) try (Socket s = web.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads the request headers up to the blank line. The reply then declares chunked
                // encoding, sends one chunk of hex c, which is 12 bytes ({"results":[), and never
                // ends the body.
                while (!in.readLine().isEmpty()) { }
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nc\r\n{\"results\":[".getBytes());
            } catch (Exception e) { return; }
        }).start();
        Field host = WebProvider.class.getDeclaredField("hostname");
        host.setAccessible(true);
        // Replaces the hostname of the web provider held inside DataAccess, so the screen's search
        // goes to the local socket.
        host.set(Host.field(DataAccess.getInstance(), DataAccess.class, "webProvider"), "http://127.0.0.1:" + web.getLocalPort() + "/");
        ActivityVideoFile screen = Robolectric.buildActivity(ActivityVideoFile.class, new Intent(RuntimeEnvironment.getApplication(), ActivityVideoFile.class)
                .putExtra("movie", new SmartMovie("Inception.mkv", "Inception"))).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.search))).setQuery("inception", true);
        AdapterView<?> found = screen.findViewById(R.id.gridItems);
        // Waits for either outcome, a result list or an alert dialog.
        await(() -> found.getAdapter() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        // Closing the socket makes accept throw, which ends the server thread.
        web.close();
        // No adapter may be set, so the cut-off answer must show as an error and not as an empty
        // result list.
        assertNull("an error, not an empty list", found.getAdapter());
    }
}
