/*
 * Holds the helpers the other Library tests use, plus tests of the built library. start connects
 * the app to served folders the way the DLNA folders screen stores them, then gives ActivityMain a
 * refresh result. tab, list, items, titles and movie read the adapters of the My Movies child
 * fragments, and built waits for the Classics and Family library. The tests cover stored movies,
 * genres and years, paging, category and search screens, and finding a watched folder again by its
 * path. State between steps is shared through the DataAccess singleton.
 */
package com.zenretor.mediacase;

import static com.zenretor.mediacase.Host.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.MovieGenre;
import com.zenretor.mediacase.data.MovieYear;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.data.providers.SQLMoviesProvider;
import com.zenretor.mediacase.fragments.FragmentGenres;
import com.zenretor.mediacase.fragments.FragmentLatestMovies;
import com.zenretor.mediacase.fragments.FragmentMovies;
import com.zenretor.mediacase.fragments.FragmentTabbedMyMovies;
import com.zenretor.mediacase.fragments.FragmentVideoFiles;
import com.zenretor.mediacase.fragments.FragmentYears;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Library build, tabs, movies of a genre or year, search; helpers for the other Library and details tests. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /** Starts the app, watches these folders (server ids; the name is the last part) of the stand-in server as the DLNA folders screen stores them, and returns to My Movies. */
    static ActivityMain start(String... folders) throws Exception {
        Host.setUp();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Server discovery runs in the background, and the folders below need the first online
        // server's serial number and title.
        await(() -> !DataAccess.getInstance().getOnlineDLNAServers().isEmpty());
        // This drawer selection starts an activity for result. Its intent is read next so that the
        // result below can answer it.
        main.onNavigationDrawerItemSelected(20, true);
        Intent foldersScreen = shadowOf(main).getNextStartedActivityForResult().intent;
        DLNAServer server = DataAccess.getInstance().getOnlineDLNAServers().get(0);
        for (String id : folders) {
            // The name is the text after the last slash: "Gone/Classics" gives "Classics", and
            // "Films" stays "Films" because lastIndexOf returns -1 and substring(0) keeps it
            // whole.
            String name = id.substring(id.lastIndexOf('/') + 1);
            DLNAFolder f = new DLNAFolder(server.getSerialNumber(), server.getTitle(), id, "ALL|" + name);
            f.setFolderName(name);
            f.setHasSubfolders(true);
            DataAccess.getInstance().addDLNAWatchedFolder(f);
        }
        // An OK result with the refresh extra makes ActivityMain rebuild the library from the
        // watched folders just stored.
        shadowOf(main).receiveResult(foldersScreen, Activity.RESULT_OK, new Intent().putExtra("refresh", true));
        return main;
    }

    static Fragment tab(ActivityMain main, Class<?> type) {
        Fragment my = main.getSupportFragmentManager().findFragmentByTag(FragmentTabbedMyMovies.TAG);
        // My Movies tabs are child fragments of the tabbed fragment. A missing tab fails the test
        // with its class name.
        for (Fragment f : my.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        throw new AssertionError(type.getSimpleName());
    }

    static AdapterView<?> list(ActivityMain main, Class<?> type) {
        // The genres tab uses a grid and Recently added uses lstMovies; every other tab uses
        // lstItems.
        return tab(main, type).getView().findViewById(type == FragmentGenres.class ? R.id.gridItems
                : type == FragmentLatestMovies.class ? R.id.lstMovies : R.id.lstItems);
    }

    static List<Object> items(AdapterView<?> list) {
        List<Object> out = new ArrayList<>();
        // A list with no adapter yet counts as empty, so waits can poll before a tab has loaded.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i));
        return out;
    }

    static List<String> titles(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (Object o : items(list)) {
            // Genres give their name and years give their year. Any other item is cast to
            // SmartMovie and gives its movie title.
            out.add(o instanceof MovieGenre ? ((MovieGenre) o).getName() : o instanceof MovieYear ? ((MovieYear) o).getYear()
                    : ((SmartMovie) o).getMovieTitle());
        }
        return out;
    }

    static SmartMovie movie(AdapterView<?> list, String title) {
        // A title that is not listed gives index -1, and get(-1) throws.
        return (SmartMovie) items(list).get(titles(list).indexOf(title));
    }

    /** Starts the app on Classics and Family and waits until the tabs show the built library. */
    static ActivityMain built() throws Exception {
        ActivityMain main = start("Classics", "Family");
        // The built library has 4 movies, 1 other video, 9 genres and 4 years, and waiting on all
        // four counts makes sure every tab has loaded.
        await(() -> titles(list(main, FragmentMovies.class)).size() == 4 && titles(list(main, FragmentVideoFiles.class)).size() == 1
                && titles(list(main, FragmentGenres.class)).size() == 9 && titles(list(main, FragmentYears.class)).size() == 4);
        return main;
    }

    @Test
    public void buildStoresFoundMoviesAndTabsShowThem() throws Exception {
        ActivityMain main = built();
        AdapterView<?> movies = list(main, FragmentMovies.class);
        assertEquals(asList("Casablanca", "Jaws", "The Godfather", "Toy Story"), titles(movies));
        SmartMovie jaws = movie(movies, "Jaws");
        assertEquals(asList("1975", "Horror, Thriller, Adventure", "/jaws-poster.png", "/jaws-backdrop.png"),
                asList(jaws.getReleaseYear(), jaws.getGenres(), jaws.getPosterPath(), jaws.getBackdropPath()));
        assertEquals(new HashSet<>(asList("Drama", "Romance", "Crime", "Horror", "Thriller", "Adventure", "Animation", "Family", "Comedy")),
                new HashSet<>(titles(list(main, FragmentGenres.class))));
        // Drama holds two movies, Casablanca and The Godfather, as genreAndYearOpenTheirMovies
        // also shows.
        assertEquals(2, DataAccess.getInstance().getMovieGenre("Drama").getMovieCount());
        assertEquals(new HashSet<>(asList("1942", "1972", "1975", "1995")), new HashSet<>(titles(list(main, FragmentYears.class))));
        // Compared as sets, so only which movies appear matters and not their order.
        assertEquals(new HashSet<>(titles(movies)), new HashSet<>(titles(list(main, FragmentLatestMovies.class))));
        assertEquals(asList("My Holiday Video"), titles(list(main, FragmentVideoFiles.class)));
    }

    @Test
    public void pagedTabsKeepTheirRowsWhenTheyReload() throws Exception {
        SQLMoviesProvider db = new SQLMoviesProvider(Host.setUp());
        // i runs from 10 to 94, which gives 85 rows: 10 to 69 are 60 Jaws copies and 70 to 94 are
        // 25 clips.
        for (int i = 10; i < 95; i++) { // from earlier builds: 60 copies of a movie and 25 other videos
            SmartMovie m = i < 70 ? new SmartMovie(new JSONObject().put("id", 578).put("title", "Jaws").put("release_date", "1975-06-20"), "Jaws (1975) " + i + ".mp4", "Jaws")
                    : new SmartMovie("Clip " + i + ".mp4", "Clip " + i);
            m.setURL("http://127.0.0.1:9/media/" + i);
            db.insertSmartMovie(m, "Old");
            // Each row is also recorded under the server key, so the My Movies tabs list it.
            db.insertMyMovie(m, "MCTS-0001MediaCase Test Server", "MediaCase Test Server", null);
        }
        DLNAFolder family = new DLNAFolder("MCTS-0001MediaCase Test Server", "MediaCase Test Server", "Family", "ALL|Family");
        family.setFolderName("Family");
        DataAccess.getInstance().addDLNAWatchedFolder(family);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        AdapterView<?> movies = list(main, FragmentMovies.class), others = list(main, FragmentVideoFiles.class);
        // The first pages hold 50 movies and 20 other videos, so the two tabs page at different
        // sizes.
        await(() -> titles(movies).size() == 50 && titles(others).size() == 20);
        ((ListView) movies).setSelection(49);
        ((ListView) others).setSelection(19);
        // Selecting the last loaded row fetches the next page, and 61 and 26 are more than either
        // first page.
        await(() -> titles(movies).size() == 61 && titles(others).size() == 26);
        others.getAdapter().getView(0, null, others).findViewById(R.id.ivClicker).performClick();
        LibraryMatchTest.link(main, "inception", "Inception"); // both tabs load again
        // At most 25 other videos shows that the reload after the link has happened.
        await(() -> titles(movies).contains("Inception") && titles(others).size() <= 25);
        Host.settle(1000);
        // The reloaded tabs keep the rows they had paged in instead of falling back to 50 and 20.
        // Others go from 26 to 25 because the matched file left them.
        assertEquals(asList(61, 25), asList(titles(movies).size(), titles(others).size()));
    }

    static List<String> category(ActivityMain main, Class<?> tab, String name, int clicker) {
        AdapterView<?> list = list(main, tab);
        // The clicker id differs per tab, and the click starts ActivityMoviesByCategory for
        // result.
        list.getAdapter().getView(titles(list).indexOf(name), null, list).findViewById(clicker).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityMoviesByCategory screen = Robolectric.buildActivity(ActivityMoviesByCategory.class, next).setup().get();
        AdapterView<?> found = screen.findViewById(R.id.lstItems);
        await(() -> !titles(found).isEmpty());
        // The short settle gives rows that arrive after the first ones time to show, so the exact
        // list is asserted.
        Host.settle(300);
        return titles(found);
    }

    @Test
    public void genreAndYearOpenTheirMovies() throws Exception {
        ActivityMain main = built();
        assertEquals(asList("Casablanca", "The Godfather"), category(main, FragmentGenres.class, "Drama", R.id.ivBoxClicker));
        assertEquals(asList("Toy Story"), category(main, FragmentGenres.class, "Family", R.id.ivBoxClicker));
        assertEquals(asList("Jaws"), category(main, FragmentYears.class, "1975", R.id.ivMoviesYearClicker));
    }

    @Test
    public void toolbarSearchFindsMoviesByTitle() throws Exception {
        ActivityMain main = built();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        // Submitting the query starts the category screen with the query as an extra.
        search.setQuery("godfather", true);
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("godfather", next.getStringExtra("query"));
        ActivityMoviesByCategory screen = Robolectric.buildActivity(ActivityMoviesByCategory.class, next).setup().get();
        AdapterView<?> found = screen.findViewById(R.id.lstItems);
        await(() -> !titles(found).isEmpty());
        Host.settle(300);
        assertEquals(asList("The Godfather"), titles(found));
    }

    @Test
    public void searchPagesAgainAfterTheLibraryIsReloaded() throws Exception {
        Application app = Host.setUp();
        // Making the provider creates the database and its tables, and the rows are then written
        // with raw SQL.
        new SQLMoviesProvider(app); // the library's storage, as the app makes it
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mediacase.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 10; i < 70; i++) db.execSQL("INSERT INTO movies(filename, title) VALUES(?, ?)", new Object[] {"Clip " + i + ".mp4", "Clip " + i});
        // Every movie row gets a matching mymovies row whose media URL is built from its id.
        db.execSQL("INSERT INTO mymovies(moviesid, mediaurl) SELECT id, 'http://127.0.0.1/' || id FROM movies");
        db.close();
        ActivityMoviesByCategory screen = Robolectric.buildActivity(ActivityMoviesByCategory.class,
                new Intent(app, ActivityMoviesByCategory.class).putExtra("query", "Clip")).setup().get();
        ListView found = screen.findViewById(R.id.lstItems);
        DataFaultsTest.countUpdates();
        // Each pass needs a first page of 50 rows and then all 60 after scrolling to row 49. The
        // write after the first pass reloads the list, so the second pass checks that paging
        // starts again from the first page.
        for (int pass = 0; pass < 2; pass++) {
            await("the first page", () -> found.getCount() == 50);
            found.setSelection(49);
            await("the second page", () -> found.getCount() == 60);
            if (pass == 0) DataFaultsTest.scan("A", "Casablanca (1942).avi"); // a library write reloads the list
        }
    }

    @Test
    public void watchedFolderWhoseIdChangedIsFoundAgainByItsPath() throws Exception {
        // The stored id "Gone/Classics" is not the server's current id for that folder, but its
        // name Classics matches, and the build still finds the folder's three movies.
        ActivityMain main = start("Gone/Classics");
        AdapterView<?> movies = list(main, FragmentMovies.class);
        await(() -> titles(movies).size() == 3);
        assertEquals(asList("Casablanca", "Jaws", "The Godfather"), titles(movies));
        // reset reads the watched folders again from storage. The only key ends in "|Classics",
        // not "Gone/Classics", so the stored folder now has the id that was found.
        DataAccess.getInstance().reset();
        assertEquals(asList("MCTS-0001MediaCase Test Server|Classics"), new ArrayList<>(DataAccess.getInstance().getDLNAWatchedFolders().keySet()));
    }
}
