/*
 * Robolectric tests of the Google Drive browser in the main screen. drive writes a temporary
 * folder tree and points the system property mediacase.drive.folder at it; start signs the device
 * account in, stores it as connected and builds ActivityMain. Each test writes its tree before
 * calling start. browser opens the browser from the drawer and waits on the list's row count, rows
 * and end page through it, and row finds a shown row by its text. The tests cover paging, leaving
 * the browser by back presses, and opening a Drive video, whose link must be shared through a
 * consent screen before the local player gets it.
 */
package com.zenretor.mediacase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.fragments.FragmentBrowserDrive;
import com.zenretor.mediacase.fragments.FragmentTabbedMyMovies;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.google.Accounts;
import standin.google.ConsentActivity;

@RunWith(RobolectricTestRunner.class)
public class DriveBrowserTest {

    /** The Drive stand-in serves a new folder with these files (a name ending in / is a folder). */
    static void drive(String... paths) throws Exception {
        // Each call makes a new temporary root, so the property points only at this call's tree.
        File root = Files.createTempDirectory("drive").toFile();
        for (String p : paths) {
            File f = new File(root, p);
            // mkdirs makes every parent first, so a nested path such as Hundred/Jaws.1975.mp4
            // needs no separate folder entry; other files are created empty.
            f.getParentFile().mkdirs();
            if (p.endsWith("/")) f.mkdirs(); else f.createNewFile();
        }
        System.setProperty("mediacase.drive.folder", root.getPath());
    }

    private static void sampleDrive() throws Exception {
        // The root holds three folders, one video and a text file; Movies stays empty, Big gets
        // 105 clips and Hundred 100 subfolders beside its one video.
        List<String> paths = new ArrayList<>(List.of("Inception.2010.720p.mp4", "notes.txt", "Movies/", "Hundred/Jaws.1975.mp4"));
        // %03d pads the number to three digits, e.g. 7 gives Big/Clip 007.mp4.
        for (int i = 1; i <= 105; i++) paths.add(String.format("Big/Clip %03d.mp4", i));
        for (int i = 1; i <= 100; i++) paths.add(String.format("Hundred/Sub %03d/", i));
        drive(paths.toArray(new String[0]));
    }

    /** Signed in, the account stored as the app stores it once connected, then the app's start. */
    static ActivityMain start() throws Exception {
        // Configuration still holds the previous test's context (and its preferences), as a new process would not.
        Configuration.LoadConfig(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), true);
        Application app = Host.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Accounts.signIn(Host.ACCOUNT);
        // The account goes into the same preference file and key the app stores it under, and into
        // the static field too, so the app starts already connected.
        app.getSharedPreferences("smartmediacontrol", 0).edit().putString("GOOGLEDRIVEACCOUNT", Host.ACCOUNT).commit();
        Configuration.googleDriveAccount = Host.ACCOUNT;
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Gives the start-up's worker posts time to land before the drawer is used.
        Host.settle(300);
        return main;
    }

    /** Drawer 51, then the Drive browser's list once it shows n rows. */
    private static ListView browser(ActivityMain main, int n) {
        // The drawer button opens the Drive browser fragment, whose list is then found through the
        // fragment's tag.
        main.findViewById(R.id.ivBrowseDriveClicker).performClick();
        Host.settle(100);
        ListView list = main.getSupportFragmentManager().findFragmentByTag(FragmentBrowserDrive.TAG).getView().findViewById(R.id.lstItems);
        return rows(list, n);
    }

    private static ListView rows(ListView list, int n) {
        // Passes on at least n rows, so a caller waits for the next page by raising n.
        Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n);
        return list;
    }

    /** Scrolls to the last row, as the user does, and returns the rows then shown. */
    private static List<String> end(ListView list) {
        // Selecting the last row brings it into view, which lets the list ask for more rows; the
        // settle gives that load time.
        list.setSelection(list.getAdapter().getCount() - 1);
        Host.settle(100);
        return Host.texts(list);
    }

    /**
     * Searches only the list's current child views, so a row out of view is not found and the test
     * fails with the texts shown.
     */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not shown in " + Host.texts(list));
    }

    @Test
    public void browsesFoldersAndVideosPageByPage() throws Exception {
        sampleDrive();
        ActivityMain main = start();
        ListView list = browser(main, 4);
        // Folders come first and notes.txt is not listed; Movies appears though empty.
        assertEquals(List.of("Big", "Hundred", "Movies", "Inception.2010.720p.mp4"), Host.texts(list));
        row(list, "Big").findViewById(R.id.ivClicker).performClick();
        // The first page of Big is 101 rows: the "..." row for going up plus 100 clips.
        rows(list, 101);
        assertEquals("...", Host.texts(list).get(0));
        // The first end asks for the next page; the second, once 106 rows exist, returns the rows
        // then shown.
        end(list);
        List<String> last = end(rows(list, 106));
        // 106 rows: the up row plus all 105 clips, with Clip 105.mp4 last.
        assertEquals(106, list.getAdapter().getCount());
        assertEquals("Clip 105.mp4", last.get(last.size() - 1));
        row(list, "Clip 105.mp4").findViewById(R.id.ivClicker).performClick();
        Activity video = Host.follow(main, ActivityVideoFile.class);
        assertEquals("Clip 105.mp4", ((TextView) video.findViewById(R.id.txtFilename)).getText().toString());
    }

    @Test
    public void folderWhoseFoldersFillAWholePageStillListsItsVideos() throws Exception {
        sampleDrive();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("navigation_drawer_learned", true).commit();
        ActivityMain main = start();
        ListView list = browser(main, 4);
        // Hundred's first page is the up row plus its 100 subfolders; its one video must still
        // come on the next page, making 102 rows.
        row(list, "Hundred").findViewById(R.id.ivClicker).performClick();
        end(rows(list, 101));
        List<String> last = end(rows(list, 102));
        assertEquals("Jaws.1975.mp4", last.get(last.size() - 1));
        main.onBackPressed(); // twice at once: up to the root, then out of the browser
        main.onBackPressed();
        Host.settle(300);
        // After both back presses the library tabs fragment must be the one shown.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(FragmentTabbedMyMovies.TAG).isVisible());
    }

    @Test
    public void playingADriveFileSharesItFirst() throws Exception {
        sampleDrive();
        ActivityMain main = start();
        row(browser(main, 4), "Inception.2010.720p.mp4").findViewById(R.id.ivClicker).performClick();
        // The file screen's start is taken off the started-for-result queue and built by hand
        // below, so its intent and link can be checked first.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        String link = ((SmartMovie) open.getParcelableExtra("movie")).getURL();
        // Before sharing the link answers 403; the test ends by checking the same link answers 200
        // after consent.
        assertEquals(403, status(link));
        ActivityVideoFile video = Robolectric.buildActivity(ActivityVideoFile.class, open).setup().get();
        Host.settle(300);
        video.findViewById(R.id.ivPlayToClicker).performClick();
        Host.settle(500);
        // Picks the local player among the renderers, then confirms the dialog that follows.
        row((ListView) video.findViewById(R.id.lstMediaRenderers), video.getString(R.string.movie_localplayer))
                .findViewById(R.id.ivMediaRendererClicker).performClick();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(video).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(video).getNextStartedActivityForResult();
        // The consent screen is built from its intent and its Allow row clicked; its result code
        // goes back to the video screen under the request code it was started with.
        Activity ask = Robolectric.buildActivity(ConsentActivity.class, consent.intent).setup().get();
        row((ViewGroup) ((ViewGroup) ask.findViewById(android.R.id.content)).getChildAt(0), "Allow").performClick();
        shadowOf(video).callOnActivityResult(consent.requestCode, shadowOf(ask).getResultCode(), null);
        Host.await(() -> shadowOf(video).peekNextStartedActivityForResult() != null);
        // After consent the video screen starts a VIEW intent on the same link.
        Intent play = shadowOf(video).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(link, play.getDataString());
        assertEquals(200, status(link));
    }

    /**
     * Returns the HTTP status without reading a body, and disconnects in every case.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try { return c.getResponseCode(); } finally { c.disconnect(); }
    }
}
