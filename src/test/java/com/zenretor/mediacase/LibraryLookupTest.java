/*
 * Checks how media file names become a lookup name and year, and how a build over served files
 * splits them into matched movies and other videos. The first test calls DataAccess's private
 * getFileInfo by reflection and reads the private name and year fields of what it returns. The
 * other tests write empty files under a temporary folder and point the mediacase.upnp.media system
 * property at it. They then start the app through LibraryTest.start and wait on the tab lists or
 * on the store.
 */
package com.zenretor.mediacase;

import static com.zenretor.mediacase.Host.await;
import static com.zenretor.mediacase.LibraryTest.items;
import static com.zenretor.mediacase.LibraryTest.list;
import static com.zenretor.mediacase.LibraryTest.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.widget.AdapterView;

import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.fragments.FragmentMovies;
import com.zenretor.mediacase.fragments.FragmentVideoFiles;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The file-name rule and the web lookup of each found file, as the library build does them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryLookupTest {
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    @After
    public void servedFolderBack() {
        // Clearing the property set in serve keeps it from reaching later tests in the same JVM,
        // where it would name a temporary folder that JUnit has already removed.
        System.clearProperty("mediacase.upnp.media");
    }

    @Test
    public void fileNameGivesTheLookedUpNameAndYear() throws Exception {
        Method info = DataAccess.class.getDeclaredMethod("getFileInfo", String.class);
        info.setAccessible(true);
        List<String> got = new ArrayList<>();
        // Each file adds two entries, name then year, so the expected list pairs up in order.
        // "Toy_Story-720p-DVDRip.m4v" has no year and adds null. "Blade.Runner.2049.2017.MP4"
        // keeps 2049 in the name and takes 2017 as the year.
        for (String file : asList("The.Matrix.1999.1080p.BluRay.x264.mkv", "Casablanca (1942).avi", "Blade.Runner.2049.2017.MP4",
                "Toy_Story-720p-DVDRip.m4v", "Alien (Director's Cut) 1979.mkv", "2001 A Space Odyssey [1968].avi", "Heat.MKV")) {
            Object f = info.invoke(DataAccess.getInstance(), file);
            for (String field : asList("name", "year")) {
                Field v = f.getClass().getDeclaredField(field);
                v.setAccessible(true);
                got.add((String) v.get(f));
            }
        }
        assertEquals(asList("The Matrix", "1999", "Casablanca", "1942", "Blade Runner 2049", "2017", "Toy Story", null, "Alien", "1979",
                "2001 A Space Odyssey", "1968", "Heat", null), got);
    }

    ActivityMain serve(String folder, List<String> files) throws Exception {
        for (String f : files) {
            // Creating the parent folders first lets a path carry a subfolder, as "Jaws
            // (1975)/feature.mp4" does.
            new File(media.getRoot(), folder + "/" + f).getParentFile().mkdirs();
            new File(media.getRoot(), folder + "/" + f).createNewFile();
        }
        // The served root is the temporary folder, and the folder name passed to start is the
        // watched folder id within it.
        System.setProperty("mediacase.upnp.media", media.getRoot().getPath());
        return LibraryTest.start(folder);
    }

    @Test
    public void foundFilesAreLookedUpByNameYearAndFolder() throws Exception {
        ActivityMain main = serve("Films", asList("The.Matrix.1999.1080p.BluRay.x264.mkv", "Inception.2008.mp4", "Jaws (1975)/feature.mp4",
                "My Holiday Video 2015.mp4"));
        AdapterView<?> movies = list(main, FragmentMovies.class), others = list(main, FragmentVideoFiles.class);
        // The build runs off the main thread, so the test polls until three movies and one other
        // video are listed.
        await(() -> titles(movies).size() == 3 && titles(others).size() == 1);
        List<String> got = new ArrayList<>();
        // Each movie adds its title and then its friendly filename. Jaws gets both values although
        // its file is named feature.mp4, so they come from its folder.
        for (Object o : items(movies)) got.addAll(asList(((SmartMovie) o).getMovieTitle(), ((SmartMovie) o).getFriendlyFilename()));
        assertEquals(asList("Inception", "Inception", "Jaws", "Jaws", "The Matrix", "The Matrix"), got);
        SmartMovie other = (SmartMovie) items(others).get(0);
        // The holiday video keeps a cleaned name but has no TMDB id, and its disable flag reads 1,
        // so it stays among the other videos.
        assertEquals(asList("My Holiday Video", null, 1), asList(other.getMovieTitle(), other.getTmdbID(), other.isDisableTMDB()));
    }

    @Test
    public void unpaidLibraryKeepsTwentyVideosPerBuild() throws Exception {
        List<String> clips = new ArrayList<>();
        // i runs from 10 to 33, which gives 24 clips: 12 under A/ and 12 under B/, so the cap of
        // 20 can only be met across both subfolders.
        for (int i = 10; i < 34; i++) clips.add((i < 22 ? "A/" : "B/") + "Clip " + i + ".mp4");
        serve("Clips", clips);
        // The server key is the serial number followed by the title, and it is passed to
        // getMyMoviesOthers already quoted by sqlEscapeString.
        String server = DatabaseUtils.sqlEscapeString("MCTS-0001MediaCase Test Server");
        await(() -> DataAccess.getInstance().getMyMoviesOthers(server, 0, 50).size() >= 20);
        // The wait above would also pass if the build were still adding rows. Settling for 3 s
        // lets any further inserts land before the exact count of 20 is asserted.
        Host.settle(3000);
        assertEquals(20, DataAccess.getInstance().getMyMoviesOthers(server, 0, 50).size());
    }
}
