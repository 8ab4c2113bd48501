/*
 * Opens the settings screen from main in setUp and keeps the intent main started, so results can
 * be returned to main as the running app would. One test clears stored web data and checks that
 * main refreshes only for a result that is not cancelled. The other checks that the Drive account
 * and parental control screens are started, and that their results reach main through the result
 * of settings itself.
 */
package com.zenretor.mediacase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.TextView;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.providers.SQLMoviesProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityMain main;
    private Intent toSettings;
    private ActivitySettings settings;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        main = MainTest.start();
        MainTest.click(main, R.id.ivSettingsClicker);
        toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(ActivitySettings.class, toSettings).setup().get();
    }

    @Test
    public void clearingWebDataReloadsMyMovies() throws Exception {
        // insertSmartMovie returns -1 on failure; the row ensures the clear has something to
        // remove.
        assertTrue(new SQLMoviesProvider(main).insertSmartMovie(new SmartMovie("Jaws.1975.mp4", "Jaws"), null) != -1);
        MainTest.click(settings, R.id.ivClearTMDBClicker);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ivPositiveClicker).performClick());
        Host.await(settings::isFinishing);
        // The movies table must be empty once settings finishes.
        assertEquals(0, DatabaseUtils.queryNumEntries(main.openOrCreateDatabase("mediacase.db", 0, null), "movies"));
        long before = MainTest.mark();
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(MainTest.refreshedAt(main) > before);
        before = MainTest.mark();
        // A cancelled result must leave the refresh time at or before the mark.
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
        assertTrue(MainTest.refreshedAt(main) <= before);
    }

    @Test
    public void opensChildScreensAndRelaysTheirResults() throws Exception {
        MainTest.click(settings, R.id.ivDriveAccountClicker);
        ShadowActivity.IntentForResult drive = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ActivityDriveAccount.class.getName(), drive.intent.getComponent().getClassName());
        MainTest.click(settings, R.id.ivParentalControlClicker);
        ShadowActivity.IntentForResult parental = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ActivityParentalControl.class.getName(), parental.intent.getComponent().getClassName());

        // The account is set in Configuration directly, since no Drive screen runs; main then
        // shows it in brackets.
        Configuration.googleDriveAccount = Host.ACCOUNT;
        // The two child results carry different extras: the Drive state asks for no refresh, while
        // the parental result asks for one. Settings must still return OK, and main must refresh.
        shadowOf(settings).receiveResult(drive.intent, Activity.RESULT_OK, new Intent().putExtra("state", "connected_norefresh"));
        shadowOf(settings).receiveResult(parental.intent, Activity.RESULT_OK, new Intent().putExtra("refresh", true));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        long before = MainTest.mark();
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals("(" + Host.ACCOUNT + ")", ((TextView) main.findViewById(R.id.txtGoogleDrive)).getText().toString());
        assertTrue(MainTest.refreshedAt(main) > before);
    }
}
