/*
 * Each test drives a screen into a case where some job can go wrong, then checks what the user
 * sees or what is left behind. The cases are a poster that arrives late on a recycled list row, a
 * failing clear of web data, details that must follow a new TMDB match, renderer and server
 * listeners that must be released, a Drive file that must be shared before local play, and the
 * no-media text while lookups run. setUp loads the configuration on the main looper and resets the
 * update count kept by DataFaultsTest. Private fields are read through Host.field to look at
 * listener maps and caches.
 */
package com.zenretor.mediacase;

import static com.zenretor.mediacase.DataFaultsTest.scan;
import static com.zenretor.mediacase.Host.await;
import static com.zenretor.mediacase.Host.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.api.services.drive.model.File;
import com.zenretor.mediacase.data.BaseRenderer;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.adapters.AdapterSmartMovies;
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.data.dlna.DLNARenderer;
import com.zenretor.mediacase.data.providers.GoogleDriveProvider;
import com.zenretor.mediacase.data.providers.ImageCacheProvider;
import com.zenretor.mediacase.data.providers.PreferenceProvider;
import com.zenretor.mediacase.data.providers.SQLMoviesProvider;
import com.zenretor.mediacase.fragments.FragmentGenres;
import com.zenretor.mediacase.fragments.FragmentLatestMovies;
import com.zenretor.mediacase.fragments.FragmentTabbedMyMovies;
import com.zenretor.mediacase.fragments.FragmentYears;
import com.zenretor.mediacase.lib.FadeImageView;
import com.zenretor.mediacase.lib.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.DriveServer;
import standin.UpnpNetwork;
import standin.google.Accounts;

/** Faults of the screens, each through the job it breaks. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFaultsTest {
    /**
     * Identifier of the test DLNA server, passed together with its display name when the Classics
     * folder is watched.
     */
    private static final String SERVER = "MCTS-0001MediaCase Test Server";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // The configuration gets a handler on the main looper, so the callbacks it posts run when
        // the tests settle or await.
        Configuration.LoadConfig(app, new Handler(Looper.getMainLooper()), true);
        DataFaultsTest.countUpdates();
    }

    @Test
    public void genreListFillsWhileOpenAndReportsAFailedClear() throws Exception {
        // The category screen opens for Drama before any source is known, so its list has to fill
        // as discovery adds movies.
        ActivityMoviesByCategory screen = Robolectric.buildActivity(ActivityMoviesByCategory.class,
                new Intent(app, ActivityMoviesByCategory.class).putExtra("genre", "Drama")).setup().get();
        DataAccess.getInstance().addDLNAWatchedFolder(new DLNAFolder(SERVER, "MediaCase Test Server", "Classics", "Classics"));
        DataAccess.getInstance().startDLNADiscovery(null);
        ListView list = screen.findViewById(R.id.lstItems);
        // Two Drama movies are expected from the watched Classics folder.
        await("Drama movies listed", () -> list.getAdapter().getCount() == 2);
        String first = ((SmartMovie) list.getAdapter().getItem(0)).getPosterPath(), second = ((SmartMovie) list.getAdapter().getItem(1)).getPosterPath();
        // The adapter's own thumbnail size is used, so the requests below hit the same cache
        // entries the rows use.
        Size size = (Size) field(list.getAdapter(), AdapterSmartMovies.class, "imageSize");
        ((ImageCacheProvider) field(DataAccess.getInstance(), DataAccess.class, "imageProvider")).clearCache(); // posters leave memory
        AtomicReference<Bitmap> poster = new AtomicReference<>();
        // Only the second poster is put back in memory. Row 0 then has to fetch the first poster,
        // while the second movie finds its poster at once.
        DataAccess.getInstance().getImage(second, size, DataAccess.IMAGETYPE.THUMBNAIL, poster::set);
        await("second poster in memory", () -> poster.get() != null);
        View row = list.getAdapter().getView(0, null, list); // fetches the first poster
        list.getAdapter().getView(1, row, list); // the row scrolls to the second movie before that fetch ends
        Bitmap kept = ((FadeImageView) row.findViewById(R.id.ivMovieImage)).getImage(); // the second poster, from memory
        // Waiting for the first fetch to land and then settling gives a late callback the chance
        // to overwrite the recycled row. The assertion checks that it did not.
        await("first poster fetched", () -> DataAccess.getInstance().getImageFromMemory(first, size, DataAccess.IMAGETYPE.THUMBNAIL) != null);
        Host.settle(300);
        assertNotNull(kept);
        assertSame("a recycled row keeps the poster it has from memory", kept, ((FadeImageView) row.findViewById(R.id.ivMovieImage)).getImage());
        // the storage refuses new rows from now on (a full disk, say)
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mediacase.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The trigger aborts every insert into movies, so any insert the clear makes fails and the
        // clear must end in an error dialog.
        db.execSQL("CREATE TRIGGER full BEFORE INSERT ON movies BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        db.close();
        list.getAdapter().getView(0, null, list).findViewById(R.id.txtClearTMDB).performClick();
        // At this moment the latest dialog is the progress dialog; waiting for another one catches
        // the answer.
        Dialog progress = ShadowDialog.getLatestDialog();
        await("clear answered", () -> ShadowDialog.getLatestDialog() != progress);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // The answer must be an alert with the generic error text, not a second progress dialog.
        assertFalse(shown instanceof ProgressDialog);
        assertEquals(app.getString(R.string.err_generic), shadowOf(shown).getMessage().toString());
    }

    @Test
    public void openDetailsFollowAChangedMatch() {
        // scan adds one file under source A, and getMyMovies reads it back as the movie whose
        // details screen is opened.
        scan("A", "Casablanca (1942).avi");
        SmartMovie movie = DataAccess.getInstance().getMyMovies("'A'", 0, 50).get(0);
        ActivityMovieDetails details = Robolectric.buildActivity(ActivityMovieDetails.class,
                new Intent(app, ActivityMovieDetails.class).putExtra("movie", movie)).setup().get();
        @SuppressWarnings("unchecked")
        SmartMovie godfather = ((ArrayList<SmartMovie>) DataAccess.getInstance().queryTMDB(movie.getFilename(), "The Godfather").getRet()).get(0);
        DataAccess.getInstance().linkTMDBMovie(movie, godfather);
        // The click is repeated inside the wait because the screen may update only some time after
        // the link. Each click starts a fresh intent, and the condition holds only once the link
        // points to the new id.
        await("details follow the new match", () -> {
            details.findViewById(R.id.ivGoToTMDBClicker).performClick();
            Intent web = shadowOf(details).getNextStartedActivity();
            return web != null && web.getDataString().equals(app.getString(R.string.tmdb_url) + "238");
        });
    }

    @Test
    public void closedScreensLeaveNoListenersAndARendererFoundAgainPlaysOnce() throws Exception {
        // Main is set up first so DLNA discovery runs and finds the renderer UpnpNetwork provides.
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        String id = DLNARenderer.getID(UpnpNetwork.get().getRendererDevice());
        await("renderer found", () -> DataAccess.getInstance().getDLNARenderer(id) != null);
        // Selecting a drawer item and settling lets that screen register its listeners before the
        // baseline is taken.
        main.get().onNavigationDrawerItemSelected(50, true);
        Host.settle(700);
        Map<?, ?> rendererWatch = (Map<?, ?>) field(DataAccess.getInstance(), DataAccess.class, "listenersMediaRenderers");
        // Baseline number of renderer listeners; each screen opened and closed afterwards must
        // leave it unchanged.
        int watching = rendererWatch.size();
        SmartMovie movie = DataAccess.getInstance().createMovie(DataFaultsTest.video("Inception.2010.720p.mp4"));
        // A video screen run through its whole lifecycle must remove whatever renderer listener it
        // added.
        Robolectric.buildActivity(ActivityVideoFile.class, new Intent(app, ActivityVideoFile.class)
                .putExtra("movie", movie).putExtra("playtype", "playfile")).setup().pause().stop().destroy();
        assertEquals(watching, rendererWatch.size());
        ActivityController<ActivityNowPlaying> playing = Robolectric.buildActivity(ActivityNowPlaying.class, new Intent(app, ActivityNowPlaying.class)
                .putExtra("movie", movie).putExtra("type", "dlna").putExtra("action", "play").putExtra("id", id)).setup();
        // Pausing and resuming the now-playing screen makes it look for its renderer again.
        playing.pause().resume();
        Host.settle(2500); // back on screen it looks for its renderer again and plays on it once found
        Map<?, ?> control = (Map<?, ?>) field(DataAccess.getInstance().getDLNARenderer(id), BaseRenderer.class, "controlListeners");
        // control holds the listeners on that renderer. The extra settle and the check for exactly
        // one catch a second play started by finding the renderer twice.
        await("playing on the renderer found again", () -> control.size() > 0); // a loaded machine may find it later
        Host.settle(500);
        assertEquals(1, control.size());
        assertEquals(watching, rendererWatch.size());
        playing.pause().stop().destroy();
        // Destroying the playing screen must drop its control listener, and destroying main must
        // leave no media server listeners.
        assertEquals(0, control.size());
        main.pause().stop().destroy();
        assertEquals(0, ((Map<?, ?>) field(DataAccess.getInstance(), DataAccess.class, "listenersMediaServers")).size());
    }

    @Test
    public void localPlayOfADriveFileStartsThePlayerOnceShared() throws Exception {
        // The Drive id is the title's UTF-8 bytes in unpadded URL-safe Base64, which the Drive
        // server serves under /drive/.
        String title = "Inception.2010.720p.mp4", driveId = Base64.getUrlEncoder().withoutPadding().encodeToString(title.getBytes(StandardCharsets.UTF_8));
        Accounts.grant(Host.ACCOUNT, Accounts.FULL_DRIVE); // the user allowed full Drive access before
        // The finally block revokes the grant and removes the file's permission entry, so later
        // tests start with the file unshared.
        try {
            DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT, Host.ACCOUNT);
            AtomicBoolean connected = new AtomicBoolean();
            // The test waits on the callback, and only onAuthorized does anything, so a failure
            // shows up as a timeout of the wait.
            DataAccess.getInstance().authorizeGoogleDrive(Host.ACCOUNT, new GoogleDriveProvider.IGoogleDriveAuthorization() {
                public void onAuthorized() { connected.set(true); }
                public void onResolve(Intent recoveryIntent) { }
                public void onError() { }
            });
            await("Drive connected", connected::get);
            SmartMovie movie = DataAccess.getInstance().createMovie(new File().setId(driveId).setTitle(title)
                    .setMimeType("video/mp4").setWebContentLink("http://127.0.0.1/drive/" + driveId));
            ActivityVideoFile screen = Robolectric.buildActivity(ActivityVideoFile.class, new Intent(app, ActivityVideoFile.class)
                    .putExtra("movie", movie).putExtra("playtype", "playfile")).setup().get();
            Host.settle(500);
            screen.findViewById(R.id.ivPlayToClicker).performClick();
            Host.settle(500);
            ListView players = screen.findViewById(R.id.lstMediaRenderers);
            // The first entry in the renderer list is taken as the local player.
            players.getAdapter().getView(0, null, players).findViewById(R.id.ivMediaRendererClicker).performClick();
            await("played", () -> shadowOf(screen).peekNextStartedActivity() != null);
            assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
            // Local play must have made the file public, so the player started with ACTION_VIEW
            // can read it.
            assertEquals(SmartMovie.SHARETYPE.PUBLIC, DataAccess.getInstance().getDriveFileShareType(driveId));
        } finally {
            Accounts.revoke(Host.ACCOUNT);
            ((Map<?, ?>) field(null, DriveServer.class, "permissions")).remove(driveId);
        }
    }

    @Test
    public void noMediaTextStaysHiddenWhileMoviesAreStillLookedUp() throws Exception {
        DataAccess.getInstance().addDLNAWatchedFolder(new DLNAFolder("A", "Server A", "1", "Movies"));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Host.settle(300);
        // The movie is inserted straight into SQL under Movies and added to source A, so it is
        // known but still due a lookup when discovery ends.
        new SQLMoviesProvider(app).insertSmartMovie(new SmartMovie("Casablanca (1942).avi", "Casablanca"), "Movies");
        DataFaultsTest.add("A", "Casablanca (1942).avi"); // known from an earlier scan: looked up again after a second
        List<Fragment> tabs = new ArrayList<>();
        for (Fragment tab : main.getSupportFragmentManager().findFragmentByTag(FragmentTabbedMyMovies.TAG).getChildFragmentManager().getFragments()) {
            // Each of the three tab types is told at once that discovery ended. Any other child
            // fragment is skipped by continue and not collected.
            if (tab instanceof FragmentGenres) ((FragmentGenres) tab).onDiscoveryEnded(); // discovery ends now
            else if (tab instanceof FragmentYears) ((FragmentYears) tab).onDiscoveryEnded();
            else if (tab instanceof FragmentLatestMovies) ((FragmentLatestMovies) tab).onDiscoveryEnded();
            else continue;
            tabs.add(tab);
        }
        Host.settle(300);
        // All three tabs must be found, or the loop below would check fewer tabs than intended.
        assertEquals(3, tabs.size());
        for (Fragment tab : tabs) {
            // While the lookup is pending, none of the tabs may show the no-media text.
            assertNotEquals(tab.getClass().getSimpleName(), View.VISIBLE, tab.getView().findViewById(R.id.txtNoMedia).getVisibility());
        }
    }
}
