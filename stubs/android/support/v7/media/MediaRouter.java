// Stand-in for the support library's MediaRouter (mediarouter-v7 is not served). Its routes are this device's
// default route and, once discovery is asked for, the stand-in Cast receiver. Callbacks come on the main thread.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter
{
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
    private static MediaRouter instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<RouteInfo> routes = new ArrayList<>();
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<>();
    private RouteInfo selected;

    private MediaRouter()
    {
        selected = new RouteInfo("DEFAULT_ROUTE", "Phone", null, null, "android.media.intent.category.LIVE_AUDIO");
        routes.add(selected);
    }

    /**
     * The context is ignored and never checked; the support library throws
     * IllegalArgumentException for a null context.
     */
    public static synchronized MediaRouter getInstance(Context context)
    {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public synchronized List<RouteInfo> getRoutes()
    {
        return new ArrayList<>(routes);
    }

    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags)
    {
        callbacks.put(callback, selector);
        if ((flags & (CALLBACK_FLAG_PERFORM_ACTIVE_SCAN | CALLBACK_FLAG_REQUEST_DISCOVERY)) != 0) {
            // Discovery here only adds one fixed Cast route, once, from a main-looper post; the
            // support library scans its route providers instead.
            main.post(this::discover);
        }
    }

    public synchronized void removeCallback(Callback callback)
    {
        callbacks.remove(callback);
    }

    /**
     * Posted, so the selection and its callbacks happen later on the main looper; the support
     * library selects at once on the calling thread.
     */
    public void selectRoute(final RouteInfo route)
    {
        main.post(() -> {
            RouteInfo old;
            synchronized (this) {
                old = selected;
                selected = route;
            }
            for (Map.Entry<Callback, MediaRouteSelector> e : callbacks()) {
                if (old != route && old.matchesSelector(e.getValue())) {
                    e.getKey().onRouteUnselected(this, old);
                }
                if (route.matchesSelector(e.getValue())) {
                    e.getKey().onRouteSelected(this, route);
                }
            }
        });
    }

    private synchronized List<Map.Entry<Callback, MediaRouteSelector>> callbacks()
    {
        return new ArrayList<>(callbacks.entrySet());
    }

    private void discover()
    {
        CastReceiver r = CastReceiver.DEVICE;
        RouteInfo route;
        synchronized (this) {
            for (RouteInfo known : routes) {
                if (known.id.equals(r.id)) {
                    return;
                }
            }
            Bundle extras = new Bundle();
            r.device.putInBundle(extras);
            route = new RouteInfo(r.id, r.name, r.description, extras, "com.google.android.gms.cast.CATEGORY_CAST",
                    CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID),
                    "android.media.intent.category.REMOTE_PLAYBACK");
            routes.add(route);
        }
        for (Map.Entry<Callback, MediaRouteSelector> e : callbacks()) {
            if (route.matchesSelector(e.getValue())) {
                e.getKey().onRouteAdded(this, route);
            }
        }
    }

    public static class RouteInfo
    {
        private final String id, name, description;
        private final Bundle extras;
        private final List<String> categories;

        RouteInfo(String id, String name, String description, Bundle extras, String... categories)
        {
            this.id = id;
            this.name = name;
            this.description = description;
            this.extras = extras;
            this.categories = Arrays.asList(categories);
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getDescription()
        {
            return description;
        }

        public Bundle getExtras()
        {
            return extras;
        }

        public boolean matchesSelector(MediaRouteSelector selector)
        {
            for (String c : selector.categories) {
                if (categories.contains(c)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static abstract class Callback
    {
        public void onRouteAdded(MediaRouter router, RouteInfo route)
        {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route)
        {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route)
        {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route)
        {
        }
    }
}
