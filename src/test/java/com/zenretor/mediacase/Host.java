package com.zenretor.mediacase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.dlna.DLNADiscoveryService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DriveServer;
import standin.MovieWebServer;
import standin.google.BillingService;

/**
 * Does for the start and the tests what Android and the outside world would do: the stand-in
 * servers on loopback with the settings that point the app at them, a Google account on the
 * device, and the binds of the UPnP and billing services.
 */
public final class Host {
    public static final String ACCOUNT = "viewer@example.com";

    private Host() {
    }

    public static Application setUp() throws Exception {
        // Robolectric keeps static state between the tests of one class: each test starts with a
        // new data layer, as a new process would.
        Field dataLayer = DataAccess.class.getDeclaredField("dataLayer");
        dataLayer.setAccessible(true);
        dataLayer.set(null, null);
        Configuration.googleDriveAccount = null;
        MovieWebServer.start();
        DriveServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Configuration.LoadConfig(app, new Handler(Looper.getMainLooper()), true);
        ShadowApplication shadow = shadowOf(app);
        Intent upnp = new Intent(app, DLNADiscoveryService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(upnp, upnp.getComponent(),
                Robolectric.setupService(DLNADiscoveryService.class).onBind(upnp));
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadow.setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", BillingService.class.getName()),
                Robolectric.setupService(BillingService.class).onBind(billing));
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        return app;
    }

    /** Runs the main looper for a while, as the app's worker threads post back to it. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The paused main looper's clock moves only when told, so delayed posts come due too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until done holds, for 1200 rounds (a minute and more), and fails if it never does. */
    public static void await(BooleanSupplier done) {
        await(null, done);
    }

    public static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            settle(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The next activity that from started (plainly or for a result), which must be screen. */
    public static Intent next(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** That next activity, built and set up. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    /** The next activity that from starts for a result, once it does, built and set up. */
    public static <T extends Activity> T followForResult(Activity from, Class<T> screen) {
        await(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static Object field(Object owner, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The texts that a view tree shows, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
