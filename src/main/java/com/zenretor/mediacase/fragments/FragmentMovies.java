/*
 * Shows a paged, pull-to-refresh list of movies from the DataAccess singleton, limited to the DLNA
 * servers that are online, and opens a details or file screen from each row. showMovies reads a
 * page on a background thread, then posts to the handler, where addMovie keeps allMovies (keyed by
 * filename) and the adapter in step. The scroll listener, the refresh path and the add/remove
 * methods share allMovies, offsetStart and loadingMore, and each change to allMovies runs inside
 * runOnUiThread. Reaching the end of the list adds a placeholder row keyed "null-progress" and
 * asks for the next page, and removeProgress drops that row when the page arrives.
 */
package com.zenretor.mediacase.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenretor.mediacase.ActivityMovieDetails;
import com.zenretor.mediacase.ActivityVideoFile;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.base.FragmentBase;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.adapters.AdapterSmartMovies;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.lib.Size;
import com.zenretor.mediacase.lib.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentMovies extends FragmentBase {

    private ListView lstMovies = null;
    private AdapterSmartMovies adapter = null;
    private View txtNoMedia = null;
    /**
     * Mirrors the adapter rows, including the "null-progress" placeholder while a page loads; its
     * size sets the next page offset and the size of a reload.
     */
    private HashMap<String, SmartMovie> allMovies = new HashMap<>();
    private SwipeRefreshLayout swipeMovies = null;

    /**
     * Poster size in pixels, computed from dp in onInitialize and handed to the adapter as a Size.
     */
    private int imageHeight = 0;
    private int imageWidth = 0;

    /**
     * Row offset of the next page; set by the scroll listener and reset to 0 by clearItems.
     */
    private int offsetStart = 0;
    private int limit = 50;
    /**
     * True from the start of showMovies until its result is posted back; while it is set the
     * scroll listener starts no further page.
     */
    private boolean loadingMore = false;

    /**
     * A row tap reads the TagObject from the view's tag and opens the details screen with its
     * movie; a view with no tag does nothing.
     */
    private View.OnClickListener clickListenerMovie = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AdapterSmartMovies.TagObject t = (AdapterSmartMovies.TagObject) v.getTag();
            if (t != null) {
                Intent intent = new Intent(getActivity(), ActivityMovieDetails.class);
                Bundle b = new Bundle();
                b.putParcelable("movie", t.movie);
                intent.putExtras(b);
                // From Lollipop on, the poster view is shared as "movieimage" in a scene
                // transition, and the navigation bar background joins it only when the activity
                // has one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View navigationBar = getActivity().findViewById(android.R.id.navigationBarBackground);
                    List<Pair<View, String>> pairs = new ArrayList<>();
                    if (navigationBar != null)
                        pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                    pairs.add(Pair.create(t.sharedView, "movieimage"));
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs.toArray(new Pair[pairs.size()]));
                    startActivity(intent, options.toBundle());
                } else {
                    getActivity().startActivity(intent);
                }
            }
        }
    };

    /**
     * The movie is read from the view's tag; the activity, not this fragment, starts the screen,
     * so the result with FragmentTabbedMyMovies' request code goes to the activity.
     */
    private View.OnClickListener clickListenerChangeTMDB = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), ActivityVideoFile.class);
            Bundle b = new Bundle();
            SmartMovie movie = (SmartMovie) v.getTag();
            b.putParcelable("movie", movie);
            intent.putExtras(b);
            getActivity().startActivityForResult(intent, FragmentTabbedMyMovies.ACTIVITYMOVIEINFOREQUESTCODE);
        }
    };

    /**
     * Unlinking runs through DataAccess with a callback; the dialog is dismissed through the
     * handler so it happens on the UI thread, and the list itself is not changed here.
     */
    private View.OnClickListener clickListenerClearTMDB = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SmartMovie movie = (SmartMovie) v.getTag();
            final ProgressDialog pDialog = displayProgress(getString(R.string.generic_inprogress));
            DataAccess.getInstance().unlinkTMDBMovie(movie, new Worker.ICallBack() {
                @Override
                public void onWorkDone(Object retVal) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pDialog.dismiss();
                        }
                    });

                }
            });
        }
    };

    public FragmentMovies() {
    }

    public static Fragment newInstance() {
        return new FragmentMovies();
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_movies;
    }

    @Override
    protected void onInitialize() {
        txtNoMedia = v.findViewById(R.id.txtNoMedia);
        txtNoMedia.setVisibility(View.GONE);

        // 106 by 73 dp turned into pixels for this screen; at a density of 2.0 this gives a 146 by
        // 212 pixel poster.
        imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 106, getResources().getDisplayMetrics());
        imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73, getResources().getDisplayMetrics());
        swipeMovies = (SwipeRefreshLayout) v.findViewById(R.id.swipeMovies);
        swipeMovies.setColorSchemeColors(getResources().getColor(R.drawable.color_primary), getResources().getColor(R.drawable.color_primarydark), getResources().getColor(R.drawable.color_primary));
        lstMovies = (ListView) v.findViewById(R.id.lstItems);

        Size imageSize = new Size(imageWidth, imageHeight);
        adapter = new AdapterSmartMovies(getContext(), imageSize, clickListenerMovie, clickListenerChangeTMDB, clickListenerClearTMDB, new ArrayList<SmartMovie>());
        lstMovies.setAdapter(adapter);

        // Pull-to-refresh hands the work to the parent fragment; any exception, such as a parent
        // that is not a FragmentTabbedMyMovies, is ignored, and then the no-media text keeps its
        // state.
        swipeMovies.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    ((FragmentTabbedMyMovies) FragmentMovies.this.getParentFragment()).refresh(false, false);
                    txtNoMedia.setVisibility(View.GONE);
                } catch (Exception ignore) {
                }
            }
        });

        lstMovies.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible position at which the last page load began, so repeated onScroll calls
            // at the same end position start only one load.
            private int priorFirst = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // load the next page once the end of the list is reached
                if (!loadingMore) {
                    // Paging only starts when the list is longer than the screen; a list that fits
                    // never asks for more.
                    if (visible < total) {
                        if (first + visible == total) {
                            if (first != priorFirst) {
                                addProgress();
                                priorFirst = first;
                                // runOnUiThread runs at once on the UI thread, so the placeholder
                                // is already counted; 50 movies plus the placeholder give 51
                                // entries and an offset of 50.
                                offsetStart = FragmentMovies.this.allMovies.size() - 1;
                                showMovies(false);
                            }
                        }
                        else // the end was left: reaching it again, even at the same position, loads the next page
                            priorFirst = -1;
                    }
                }
            }
        });
        // Shows the refresh spinner 50 ms later through the handler.
        displayProgress();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    /**
     * A new filename is added at the end of the list; a known filename is swapped in place only
     * when the new movie's position is not -1, else the call is ignored. Nothing happens once the
     * fragment is detached.
     */
    public void addMovie(final SmartMovie movie) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (allMovies.containsKey(movie.getFilename())) {
                        if (movie.getPosition() != -1) {
                            SmartMovie oldM = allMovies.get(movie.getFilename());
                            allMovies.remove(movie.getFilename());
                            FragmentMovies.this.allMovies.put(movie.getFilename(), movie);
                            if (FragmentMovies.this.lstMovies.getAdapter() != null)
                                ((AdapterSmartMovies) FragmentMovies.this.lstMovies.getAdapter()).replaceMovie(oldM, movie);
                        }
                    } else {
                        FragmentMovies.this.allMovies.put(movie.getFilename(), movie);
                        if (FragmentMovies.this.lstMovies.getAdapter() != null)
                            ((AdapterSmartMovies) FragmentMovies.this.lstMovies.getAdapter()).addMovie(movie);
                    }
                }
            });
        }
    }

    private void addProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The placeholder is added at most once, however often the end of the list is
                    // reached.
                    if (!allMovies.containsKey("null-progress")) {
                        SmartMovie movie = new SmartMovie("null-progress", null);
                        FragmentMovies.this.allMovies.put("null-progress", movie);
                        if (FragmentMovies.this.lstMovies.getAdapter() != null)
                            ((AdapterSmartMovies) FragmentMovies.this.lstMovies.getAdapter()).addMovie(movie);
                    }
                }
            });
        }
    }

    private void removeProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SmartMovie movie = allMovies.get("null-progress");
                    if (movie != null) {
                        FragmentMovies.this.allMovies.remove("null-progress");
                        if (FragmentMovies.this.lstMovies.getAdapter() != null)
                            ((AdapterSmartMovies) FragmentMovies.this.lstMovies.getAdapter()).removeMovie(movie);
                    }
                }
            });
        }
    }

    /**
     * The stored instance, not the argument, goes to the adapter, since that is the object in its
     * rows; an unknown filename is ignored.
     */
    public void removeMovie(final SmartMovie movie) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (allMovies.containsKey(movie.getFilename())) {
                        SmartMovie m = allMovies.get(movie.getFilename());
                        allMovies.remove(movie.getFilename());
                        if (FragmentMovies.this.lstMovies.getAdapter() != null)
                            ((AdapterSmartMovies) FragmentMovies.this.lstMovies.getAdapter()).removeMovie(m);
                    }
                }
            });
        }
    }

    /**
     * Acts only while the spinner is showing: it stops it, asks for the total movie count, and
     * shows the no-media text when the count is 0 and the fragment is still attached.
     */
    public void onDiscoveryEnded() {

        if (swipeMovies.isRefreshing()) {
            swipeMovies.setRefreshing(false);
            DataAccess.getInstance().getMoviesCount(new DataAccess.IMoviesCount() {
                @Override
                public void onFetchedMoviesCount(final int count) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && count == 0)
                                FragmentMovies.this.txtNoMedia.setVisibility(View.VISIBLE);
                        }
                    });

                }
            });
        }
    }

    /**
     * Resets the offset, the adapter rows and the map together, so the next page starts again from
     * row 0.
     */
    public void clearItems() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    offsetStart = 0;
                    if (FragmentMovies.this.lstMovies.getAdapter() != null)
                        ((AdapterSmartMovies) FragmentMovies.this.lstMovies.getAdapter()).clearItems();
                    allMovies.clear();
                }
            });
        }
    }

    /**
     * reload true refetches from row 0 and replaces the list; false appends the page that starts
     * at offsetStart.
     */
    public void showMovies(final boolean reload) {
        loadingMore = true;
        final int offset = reload ? 0 : offsetStart;
        // A reload fetches from row 0 as many rows as are listed, with at least one page. For
        // example, 100 listed movies and limit 50 fetch 100 rows, and an empty list fetches 50.
        final int localLimit = reload ? Math.max(allMovies.size(), limit) : limit;
        txtNoMedia.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Read on the worker thread and applied to the adapter only after the posted
                // result arrives.
                final boolean allowManualSearch = DataAccess.getInstance().isManualSearchAllowed();

                String serialList = "";

                // Builds a comma-separated list of quoted serials from the online servers, for
                // example '12','34'; with no server online it stays empty.
                ArrayList<DLNAServer> coll = DataAccess.getInstance().getOnlineDLNAServers();
                for (DLNAServer s : coll) {
                    if (serialList.length() > 0)
                        serialList += ",";
                    serialList += DatabaseUtils.sqlEscapeString(String.valueOf(s.getSerialNumber()));
                }
                // Page loads, but not reloads, wait half a second before querying.
                if (!reload) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                    }
                }

                final ArrayList<SmartMovie> myMovies = DataAccess.getInstance().getMyMovies(serialList, offset, localLimit);

                // The old rows stay visible during the query; on reload clearItems runs at once on
                // this UI thread, so the list is emptied just before the fresh rows are added
                // through addMovie.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        loadingMore = false;
                        removeProgress();
                        if (reload)
                            clearItems();
                        if (FragmentMovies.this.lstMovies.getAdapter() != null)
                            ((AdapterSmartMovies) FragmentMovies.this.lstMovies.getAdapter()).setAllowManualSearch(allowManualSearch);
                        FragmentMovies.this.swipeMovies.setRefreshing(false);
                        for (SmartMovie t : myMovies) {
                            FragmentMovies.this.addMovie(t);
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Shows the spinner and hides the no-media text after a 50 ms delay, posted through the
     * handler.
     */
    public void displayProgress() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentMovies.this.swipeMovies.setRefreshing(true);
                FragmentMovies.this.txtNoMedia.setVisibility(View.GONE);
            }
        }, 50);
    }
}
