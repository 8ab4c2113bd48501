package com.zenretor.mediacase.dlna;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenretor.mediacase.ActivityMain;
import com.zenretor.mediacase.Host;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.fragments.FragmentBrowserDLNA;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Steps shared by the DLNA tests: time that passes for the main looper too, and taps on list rows. */
final class DlnaSteps {
    private DlnaSteps() {
    }

    /** Like Host.settle, but the looper's clock moves with the wall clock, so delayed posts run too. */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    static void await(String what, long maxMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            run(50);
        }
    }

    /** Waits until a row of the list shows the text, and taps the view with id clicker in it. */
    static void tap(ListView list, String text, int clicker) {
        await(text + " in the list", 8000, () -> row(list, text) != null);
        row(list, text).findViewById(clicker).performClick();
        run(100);
    }

    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The movies that the lists under the view hold, as "title (year)", whether or not their rows are on screen. */
    static Set<String> movies(View view) {
        Set<String> out = new TreeSet<>();
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof SmartMovie) {
                    SmartMovie m = (SmartMovie) adapter.getItem(i);
                    out.add(m.getTitle() + " (" + m.getReleaseYear() + ")");
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(movies(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static ListView browserList(ActivityMain main) {
        return (ListView) main.getSupportFragmentManager().findFragmentByTag(FragmentBrowserDLNA.TAG).getView().findViewById(R.id.lstItems);
    }

    /** From the app's start: the drawer's DLNA browser. */
    static ActivityMain openBrowser() throws Exception {
        Host.setUp();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.ivBrowseDlnaClicker).performClick();
        run(100);
        return main;
    }

    /** The DLNA browser, the stand-in server, then the given folders. */
    static ActivityMain browse(String... folders) throws Exception {
        ActivityMain main = openBrowser();
        tap(browserList(main), "MediaCase Test Server", R.id.ivMediaServerClicker);
        for (String folder : folders) tap(browserList(main), folder, R.id.ivClicker);
        return main;
    }

    static Intent next(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) fail("expected " + screen.getSimpleName() + ", got " + intent);
        return intent;
    }
}
