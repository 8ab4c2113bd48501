/*
 * Robolectric tests of the Drive account screen, opened from the main drawer or started alone.
 * Each test builds the app with Host.setUp, and all but the last revoke any earlier sign-in of the
 * device account; answerAccountsPermission then answers the screen's permission request by hand.
 * Results travel as in the app: the screen sets a result intent, the test finishes it, and
 * returnTo delivers that result to the main activity so its drawer line updates. The action view's
 * tag, "connect" or "disconnect", tells the tests which state the screen has reached.
 */
package com.zenretor.mediacase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenretor.mediacase.data.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.google.Accounts;

/** The drawer's Drive account screen connects the device account and disconnects it. */
@RunWith(RobolectricTestRunner.class)
public class DriveAccountTest {
    @Test
    public void connectShowsTheAccountInTheDrawerAndDisconnectClearsIt() throws Exception {
        Host.setUp();
        Accounts.revoke(Host.ACCOUNT); // Play services' state outlives a test
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Lets the main activity's start-up posts run before the drawer line is read.
        Host.settle(200);
        TextView driveLine = main.findViewById(R.id.txtGoogleDrive);

        main.findViewById(R.id.rlGoogleDrive).performClick();
        // The drawer row starts the account screen for a result; followForResult waits for that
        // start and builds the screen from its intent.
        ActivityDriveAccount account = Host.followForResult(main, ActivityDriveAccount.class);
        // The screen has asked for the accounts permission by now; granting it lets the connect
        // click go ahead.
        answerAccountsPermission(account, true);
        account.findViewById(R.id.ivActionClicker).performClick();
        // Connecting ends when the screen sets a result intent; only then is the status text
        // checked.
        Host.await(() -> shadowOf(account).getResultIntent() != null);
        assertEquals(account.getString(R.string.generic_driveconnected), ((TextView) account.findViewById(R.id.txtConnectionStatus)).getText().toString());
        account.finish();
        returnTo(main, account);
        // Once the result reaches the main activity, its drawer line shows the account in
        // parentheses.
        assertEquals("(" + Host.ACCOUNT + ")", driveLine.getText().toString());

        main.findViewById(R.id.rlGoogleDrive).performClick();
        ActivityDriveAccount again = Host.followForResult(main, ActivityDriveAccount.class);
        // A second opening finds the stored connection, so the tag turns to disconnect;
        // disconnecting then needs the dialog's positive button.
        Host.await(() -> "disconnect".equals(again.findViewById(R.id.txtAction).getTag()));
        again.findViewById(R.id.ivActionClicker).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(again).getResultIntent() != null);
        again.finish();
        returnTo(main, again);
        // After disconnecting, the drawer line shows the not-connected text again.
        assertEquals(main.getString(R.string.generic_drivenotconnected), driveLine.getText().toString());
    }

    @Test
    public void deniedPermissionClosesTheScreen() throws Exception {
        Host.setUp();
        Accounts.revoke(Host.ACCOUNT);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.rlGoogleDrive).performClick();
        ActivityDriveAccount denied = Host.followForResult(main, ActivityDriveAccount.class);
        // Denying must leave the screen finishing at once, with no settle in between.
        answerAccountsPermission(denied, false);
        assertTrue(denied.isFinishing());
    }

    @Test
    public void connectGoesToTheAccountShownAfterPickingAnotherAndBack() throws Exception {
        // Host.setUp runs first and adds its account, then this line adds another, so the spinner
        // has two accounts to pick from.
        shadowOf(AccountManager.get(Host.setUp())).addAccount(new Account("other@example.com", "com.google"));
        Accounts.revoke(Host.ACCOUNT);
        ActivityDriveAccount account = Robolectric.buildActivity(ActivityDriveAccount.class).setup().get();
        answerAccountsPermission(account, true);
        TextView action = account.findViewById(R.id.txtAction);
        account.findViewById(R.id.ivActionClicker).performClick();
        Host.await(() -> "disconnect".equals(action.getTag()));
        Spinner spinner = account.findViewById(R.id.spinner);
        // Picking the other account and going back to the first; the disconnect and reconnect that
        // follow must act on the account then shown, and the reconnect must store Host.ACCOUNT.
        spinner.setSelection(1);
        Host.settle(100);
        spinner.setSelection(0);
        Host.settle(100);
        account.findViewById(R.id.ivActionClicker).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> "connect".equals(action.getTag()));
        account.findViewById(R.id.ivActionClicker).performClick();
        Host.await(() -> "disconnect".equals(action.getTag()));
        assertEquals(Host.ACCOUNT, Configuration.googleDriveAccount);
    }

    @Test
    public void aStoredAccountNoLongerOnTheDeviceIsNotSelected() throws Exception {
        Host.setUp();
        // A stored account the device lacks; the screen must select the device's own account
        // instead.
        Configuration.googleDriveAccount = "gone@example.com";
        ActivityDriveAccount account = Robolectric.buildActivity(ActivityDriveAccount.class).setup().get();
        answerAccountsPermission(account, true);
        Host.settle(300);
        assertEquals(Host.ACCOUNT, ((Spinner) account.findViewById(R.id.spinner)).getSelectedItem());
    }

    /**
     * Removes the next started-for-result activity from the queue, so later waits see only starts
     * that follow the answer; grants the permissions only when allowed, and always reports one
     * result for the request.
     */
    private static void answerAccountsPermission(Activity screen, boolean allow) {
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen).getNextStartedActivityForResult();
        if (allow) {
            shadowOf(screen.getApplication()).grantPermissions(ask.requestedPermissions);
        }
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * Hands the screen's result code and intent to caller as if the screen had returned, then
     * settles so the caller's handler runs.
     */
    private static void returnTo(Activity caller, Activity screen) {
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.settle(50);
    }
}
