package com.zenretor.mediacase.dlna;

import static com.zenretor.mediacase.Host.await;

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

import java.util.Set;
import java.util.TreeSet;

import org.robolectric.Robolectric;

/** Steps shared by the DLNA tests: taps on list rows, the browser. */
final class DlnaSteps {
    private DlnaSteps() {
    }

    /** Waits until a row of the list shows the text, and taps the view with id clicker in it. */
    static void tap(ListView list, String text, int clicker) {
        await(text + " in the list", () -> row(list, text) != null);
        row(list, text).findViewById(clicker).performClick();
        Host.settle(100);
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
        Host.settle(100);
        return main;
    }

    /** The DLNA browser, the stand-in server, then the given folders. */
    static ActivityMain browse(String... folders) throws Exception {
        ActivityMain main = openBrowser();
        tap(browserList(main), "MediaCase Test Server", R.id.ivMediaServerClicker);
        for (String folder : folders) tap(browserList(main), folder, R.id.ivClicker);
        return main;
    }
}
