/*
 * Exercises the parental control screen reached from the main drawer. open clicks the drawer row,
 * keeps the intent main started so the result can be fed back to main, and builds the activity
 * from that intent. One test saves rating and browse-section choices, then checks the stored
 * string and the drawer once main receives the result. The other takes a password through being
 * set, a failed and a successful change, a save that asks for it, and removal. answer and reply
 * share the asked field, so reply can wait for the dialog that follows the one just answered.
 */
package com.zenretor.mediacase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.providers.PreferenceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {
    private ActivityMain main;
    /**
     * Kept so receiveResult can match the result to the request main started.
     */
    private Intent toParental;
    /**
     * The dialog answered last; reply waits until a newer dialog replaces it.
     */
    private AlertDialog asked;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        main = MainTest.start();
    }

    private ActivityParentalControl open() {
        MainTest.click(main, R.id.rlParentalControl);
        toParental = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivityParentalControl.class, toParental).setup().get();
    }

    /**
     * The check images keep their on/off state in the view tag. A view without a Boolean tag would
     * throw here.
     */
    private static boolean ticked(Activity a, int id) {
        return (Boolean) a.findViewById(id).getTag();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The stored access preference, compared before and after a change to tell that the new
     * password was saved.
     */
    private static Object access() {
        return DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.PARENTALCONTROLACCESS);
    }

    /** Types into the shown fields of the latest dialog and presses OK. */
    private void answer(String... texts) {
        asked = ShadowAlertDialog.getLatestAlertDialog();
        // Only visible fields are filled, in the order edtOne, edtTwo, edtThree. The number of
        // texts must match what the dialog shows: two to set a password, three to change it, one
        // to confirm it.
        int i = 0;
        for (int id : new int[] {R.id.edtOne, R.id.edtTwo, R.id.edtThree}) {
            EditText field = asked.findViewById(id);
            if (field.getVisibility() == View.VISIBLE) {
                field.setText(texts[i++]);
            }
        }
        // Fails if the dialog showed fewer fields than texts given. If it showed more, texts[i++]
        // throws instead.
        assertEquals(texts.length, i);
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(50);
    }

    /** The message the app shows after the answer. */
    private String reply() {
        // Waiting for a different latest dialog avoids reading the message of the dialog just
        // answered.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void savedRatingsAndBrowseSectionReachTheDrawer() throws Exception {
        ActivityParentalControl parental = open();
        // Both options start ticked on a fresh setup; the two clicks below turn them off.
        assertTrue(ticked(parental, R.id.ivCheckBrowseSection) && ticked(parental, R.id.ivCheckShowR));
        MainTest.click(parental, R.id.rlBrowseSection);
        MainTest.click(parental, R.id.rlShowR);
        assertTrue(shadowOf(parental).clickMenuItem(R.id.action_save));
        Host.await(parental::isFinishing);
        // The saved list is codes wrapped in commas, with R left out because its tick was cleared.
        assertEquals(",NR,,G,,PG,,PG-13,,NC-17,,A,", DataAccess.getInstance().getParentalControl());
        long before = MainTest.mark();
        // Feeding the screen's result to main must refresh main, which is measured against mark().
        // It must also hide the DLNA and Drive browse rows, since the browse section was unticked.
        shadowOf(main).receiveResult(toParental, shadowOf(parental).getResultCode(), shadowOf(parental).getResultIntent());
        assertTrue(MainTest.refreshedAt(main) > before);
        assertEquals(View.GONE, main.findViewById(R.id.rlBrowseDlna).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rlBrowseDrive).getVisibility());

        // Reopening reads the saved state back: the two cleared options stay off and the others
        // stay on.
        parental = open();
        assertFalse(ticked(parental, R.id.ivCheckBrowseSection) || ticked(parental, R.id.ivCheckShowR));
        assertTrue(ticked(parental, R.id.ivCheckShowG) && ticked(parental, R.id.ivCheckShowNC17));
    }

    @Test
    public void passwordIsSetChangedAskedForAndRemoved() throws Exception {
        ActivityParentalControl first = open();
        MainTest.click(first, R.id.ivPasswordClicker);
        // Entries that don't match and a pair that is too short are rejected with different
        // messages before a valid pair is accepted.
        answer("secret", "other");
        assertEquals(first.getString(R.string.err_passwordsdontmatch), reply());
        MainTest.click(first, R.id.ivPasswordClicker);
        answer("ab", "ab");
        assertEquals(first.getString(R.string.err_password), reply());
        MainTest.click(first, R.id.ivPasswordClicker);
        answer("secret", "secret");
        // Once a password exists, the remove row appears and the label switches to change
        // password.
        Host.await(() -> first.findViewById(R.id.rlRemovePassword).getVisibility() == View.VISIBLE);
        assertEquals(first.getString(R.string.parentalcontrol_changepassword), text(first, R.id.txtPassword));

        MainTest.click(first, R.id.ivPasswordClicker);
        // Changing the password needs the current one first; a wrong one gets the generic error.
        answer("wrong", "newpw", "newpw");
        assertEquals(first.getString(R.string.err_generic), reply());
        Object old = access();
        MainTest.click(first, R.id.ivPasswordClicker);
        answer("secret", "newpw", "newpw");
        Host.await(() -> !old.equals(access()));

        // With a password set, saving asks for it. The old password fails and the screen stays
        // open; the new one lets the screen finish.
        shadowOf(first).clickMenuItem(R.id.action_save);
        answer("secret");
        assertEquals(first.getString(R.string.err_generic), reply());
        assertFalse(first.isFinishing());
        shadowOf(first).clickMenuItem(R.id.action_save);
        answer("newpw");
        Host.await(first::isFinishing);

        ActivityParentalControl second = open();
        assertEquals(first.getString(R.string.parentalcontrol_changepassword), text(second, R.id.txtPassword));
        // Removing the password also needs the current one. Afterwards the label returns to set
        // password and DataAccess reports no protection.
        MainTest.click(second, R.id.ivRemovePasswordClicker);
        answer("secret");
        assertEquals(first.getString(R.string.err_generic), reply());
        MainTest.click(second, R.id.ivRemovePasswordClicker);
        answer("newpw");
        Host.await(() -> second.findViewById(R.id.rlRemovePassword).getVisibility() == View.GONE);
        assertEquals(first.getString(R.string.parentalcontrol_setpassword), text(second, R.id.txtPassword));
        assertFalse(DataAccess.getInstance().isParentalProtected());
    }
}
