/*
 * Tests ActivityMain's navigation: the drawer, the four section fragments, the screens the drawer
 * starts, results coming back from them, leaving while a drawer picture loads, and recreation.
 * Each test calls Host.setUp and builds a fresh activity. Helpers read My Movies' private refresh
 * time, so a test can tell whether a screen result caused a refresh. Another helper checks that
 * exactly one section fragment is visible. Short settles follow actions so that posted work can
 * run before the checks.
 */
package com.zenretor.mediacase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.mediacase.base.TabbedFragmentBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.fragments.FragmentBrowserDLNA;
import com.zenretor.mediacase.fragments.FragmentBrowserDrive;
import com.zenretor.mediacase.fragments.FragmentMoviesNowPlaying;
import com.zenretor.mediacase.fragments.FragmentNavigationDrawer;
import com.zenretor.mediacase.fragments.FragmentTabbedMyMovies;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * These are the tags of the four sections that the drawer switches between; assertShown checks
     * all of them.
     */
    private static final String[] SECTIONS = {FragmentTabbedMyMovies.TAG, FragmentMoviesNowPlaying.TAG, FragmentBrowserDLNA.TAG, FragmentBrowserDrive.TAG};

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    static ActivityMain start() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Host.settle(300);
        return main;
    }

    static FragmentTabbedMyMovies myMovies(ActivityMain main) {
        return (FragmentTabbedMyMovies) main.getSupportFragmentManager().findFragmentByTag(FragmentTabbedMyMovies.TAG);
    }

    /** When My Movies last refreshed (its throttle clock). */
    static long refreshedAt(ActivityMain main) throws Exception {
        // Reads the private lastRefreshTime of TabbedFragmentBase from the My Movies fragment.
        return (Long) Host.field(myMovies(main), TabbedFragmentBase.class, "lastRefreshTime");
    }

    /** A moment before anything that follows it. */
    static long mark() throws InterruptedException {
        long t = System.currentTimeMillis();
        // Sleeping 2 ms means any refresh after mark returns is stamped strictly later than the
        // returned time. For example, a mark of t gives a refresh time above t, which makes the >
        // and <= checks meaningful.
        Thread.sleep(2);
        return t;
    }

    static void click(Activity a, int id) {
        // performClick returns false when no click listener ran, so a view that is not wired fails
        // the test.
        assertTrue(a.findViewById(id).performClick());
        Host.settle(100);
    }

    /** The one section fragment that is shown. */
    private static void assertShown(ActivityMain main, String tag) {
        for (String t : SECTIONS) {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(t);
            // Each section must be visible exactly when it is the expected tag, and a fragment
            // that is not found counts as hidden. The message names the tag that failed.
            assertEquals(t, t.equals(tag), f != null && f.isVisible());
        }
    }

    /** Waits until the DLNA browser lists its servers, where Back leaves it. */
    private static void awaitServerList(ActivityMain main) {
        Fragment browser = main.getSupportFragmentManager().findFragmentByTag(FragmentBrowserDLNA.TAG);
        // The adapter type separates the server list from a folder listing inside the browser.
        Host.await(() -> ((ListView) browser.getView().findViewById(R.id.lstItems)).getAdapter() instanceof FragmentBrowserDLNA.AdapterMediaServers);
    }

    private static View navButton(ActivityMain main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child of the toolbar is taken as its navigation button.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void startShowsDrawerAndMyMovies() {
        ActivityMain main = start();
        FragmentNavigationDrawer drawer = (FragmentNavigationDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        assertTrue(drawer.isDrawerOpen());
        assertShown(main, FragmentTabbedMyMovies.TAG);
        PagerAdapter tabs = ((ViewPager) myMovies(main).getView().findViewById(R.id.viewPager)).getAdapter();
        // My Movies has five tabs, and FRAGMENTLATEST is titled Recently added.
        assertEquals(5, tabs.getCount());
        assertEquals("Recently added", tabs.getPageTitle(FragmentTabbedMyMovies.FRAGMENTLATEST));
        // With no library built yet, the no-media layout is shown.
        assertEquals(View.VISIBLE, myMovies(main).getView().findViewById(R.id.rlNoMedia).getVisibility());
        assertEquals(main.getString(R.string.generic_drivenotconnected), ((TextView) main.findViewById(R.id.txtGoogleDrive)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlBrowseDlna).getVisibility());
    }

    @Test
    public void drawerOpensEachSectionAndScreen() {
        // A returning user: the drawer stays closed, as Robolectric never ends its closing slide.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("navigation_drawer_learned", true).commit();
        ActivityMain main = start();
        ShadowActivity shadow = shadowOf(main);
        Object[][] sections = {{R.id.ivNowPlayingClicker, FragmentMoviesNowPlaying.TAG}, {R.id.ivBrowseDlnaClicker, FragmentBrowserDLNA.TAG}, {R.id.ivBrowseDriveClicker, FragmentBrowserDrive.TAG}};
        for (int i = 0; i < sections.length; i++) {
            click(main, (Integer) sections[i][0]);
            assertShown(main, (String) sections[i][1]);
            // Each section is left a different way: Now Playing through the drawer's movies
            // clicker, the DLNA browser through the toolbar button once its server list shows, and
            // Drive through Back.
            if (i == 0) {
                click(main, R.id.ivMoviesClicker);
            } else if (i == 1) {
                awaitServerList(main);
                navButton(main).performClick();
            } else {
                main.onBackPressed();
            }
            Host.settle(100);
            assertShown(main, FragmentTabbedMyMovies.TAG);
        }
        Object[][] screens = {{R.id.rlGoogleDrive, ActivityDriveAccount.class}, {R.id.ivDLNAFoldersClicker, ActivityFoldersDLNA.class},
                {R.id.ivGoogleDriveFoldersClicker, ActivityFoldersDrive.class}, {R.id.rlParentalControl, ActivityParentalControl.class},
                {R.id.ivSettingsClicker, ActivitySettings.class}};
        for (Object[] s : screens) {
            click(main, (Integer) s[0]);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(((Class<?>) s[1]).getName(), started.intent.getComponent().getClassName());
            // A request code of 0 or more shows the screen was started for a result, because
            // startActivityForResult with a negative code returns none.
            assertTrue(started.requestCode >= 0);
        }
        click(main, R.id.ivAboutClicker);
        // About and help are started without a result. Help is a view intent for the url_help
        // string.
        assertEquals(ActivityAbout.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.txtHelp);
        Intent help = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.url_help), help.getDataString());

        SmartMovie movie = new SmartMovie("The.Matrix.1999.mkv", "The Matrix");
        movie.setTitle("The Matrix");
        movie.setBackdropPath("/matrix.png");
        main.setNavigationDrawerMovie(movie);
        View watchNow = main.findViewById(R.id.ivMovieClicker);
        // The watch-now view becomes visible only some time after the movie is set, so the test
        // waits for it.
        Host.await(() -> watchNow.getVisibility() == View.VISIBLE);
        assertTrue(watchNow.performClick());
        Intent details = shadow.getNextStartedActivity();
        assertEquals(ActivityMovieDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("The Matrix", ((SmartMovie) details.getParcelableExtra("movie")).getTitle());
    }

    @Test
    public void screenResultsUpdateDriveLineAndRefresh() throws Exception {
        ActivityMain main = start();
        TextView driveLine = main.findViewById(R.id.txtGoogleDrive);
        click(main, R.id.ivSettingsClicker);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // The account is set before the result arrives, so the drive line can show it in brackets.
        Configuration.googleDriveAccount = Host.ACCOUNT;
        long before = mark();
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("state", "connected_norefresh"));
        assertEquals("(" + Host.ACCOUNT + ")", driveLine.getText().toString());
        // connected_norefresh updates the drive line but leaves the refresh time at or before the
        // mark.
        assertTrue(refreshedAt(main) <= before);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("state", "disconnected_refresh"));
        assertEquals(main.getString(R.string.generic_drivenotconnected), driveLine.getText().toString());
        // disconnected_refresh clears the drive line and refreshes.
        assertTrue(refreshedAt(main) > before);
        before = mark();
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("refresh", true));
        // A bare refresh extra also moves the refresh time past the new mark.
        assertTrue(refreshedAt(main) > before);
    }

    @Test
    public void leavingWhileTheDrawerPictureLoads() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        Host.settle(300);
        SmartMovie movie = new SmartMovie("Jaws.1975.mp4", "Jaws");
        movie.setBackdropPath("/jaws-backdrop.png");
        controller.get().setNavigationDrawerMovie(movie);
        // Polls for up to 1000 × 10 ms, 10 s, until the main looper has queued work, which is
        // posted once the picture is in.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10); // the picture is in
        // Destroys the activity while that work is still pending. The test fails only if the
        // teardown or the pending work throws.
        controller.pause().stop().destroy();
        Host.settle(300);
    }

    @Test
    public void recreateKeepsSectionAndTabs() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        Host.settle(300);
        click(controller.get(), R.id.ivBrowseDlnaClicker);
        // recreate destroys and rebuilds the activity, and the shown section must survive it.
        ActivityMain main = controller.recreate().get();
        Host.settle(300);
        assertShown(main, FragmentBrowserDLNA.TAG);
        awaitServerList(main);
        main.onBackPressed();
        Host.settle(300);
        assertShown(main, FragmentTabbedMyMovies.TAG);
        // Calls the private adapter's getFragment by reflection for each of the FRAGMENTSSIZE
        // tabs. Every tab must exist and be added after recreation and the return from the DLNA
        // browser.
        Object adapter = Host.field(myMovies(main), FragmentTabbedMyMovies.class, "adapter");
        for (int i = 0; i < FragmentTabbedMyMovies.FRAGMENTSSIZE; i++) {
            Fragment tab = (Fragment) adapter.getClass().getMethod("getFragment", int.class).invoke(adapter, i);
            assertNotNull("tab " + i, tab);
            assertTrue("tab " + i, tab.isAdded());
        }
    }
}
