/*
 * Runs the real launcher under Robolectric, clicks the drawer's buy and consume entries, and uses
 * Host to wait for the posted billing callbacks before it checks the error dialog, the licence
 * flag and the buy row.
 */
package com.zenretor.mediacase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.zenretor.mediacase.data.DataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Buying from the drawer ends unpaid with the app's message; consuming keeps it unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingBuyTest {
    @Test
    public void buyEndsUnpaidAndConsumeKeepsItUnpaid() throws Exception {
        Host.setUp();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Host.settle(200);
        main.findViewById(R.id.ivBuyClicker).performClick();
        // The error dialog comes from a runnable that onNotSupported posts, so the test waits for
        // it instead of checking at once.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.err_billingnotsupported), shadowOf(dialog).getMessage().toString());
        assertFalse(DataAccess.getInstance().isLicensed());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlBuy).getVisibility());

        main.findViewById(R.id.txtConsume).performClick();
        // Consuming reports through onDone, and its posted drawer update needs time to run before
        // the buy row is checked.
        Host.settle(300);
        assertFalse(DataAccess.getInstance().isLicensed());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlBuy).getVisibility());
    }
}
