/*
 * Shows one video file, passed in as the "movie" extra, and searches TMDB for matching titles so
 * the user can link or relink the file. It also offers a slide-up "play to" panel listing a local
 * player plus renderers found by DLNA and Cast discovery. Search, linking and Drive lookups run on
 * plain threads, and their results update views only in runnables posted through handler. Choosing
 * a renderer closes the panel; when the close animation ends, the Drive share state is checked,
 * possibly asking for full Drive authorization, before the file plays locally or opens the
 * now-playing screen. The movie field and selectedRenderer carry state across the authorization
 * activity round trip.
 */
package com.zenretor.mediacase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.data.BaseRenderer;
import com.zenretor.mediacase.data.CastRenderer;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.LocalRenderer;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.adapters.AdapterMediaRenderer;
import com.zenretor.mediacase.data.providers.GoogleDriveProvider;
import com.zenretor.mediacase.data.providers.PreferenceProvider;
import com.zenretor.mediacase.lib.ExpandAnimationPlayTo;
import com.zenretor.mediacase.lib.Result;
import com.zenretor.mediacase.lib.Size;
import com.zenretor.mediacase.lib.Worker;

import java.util.ArrayList;

public class ActivityVideoFile extends ActionBarActivityBase {
    /**
     * Request code for the Google authorization recovery activity started from
     * authorizeChangeAndPlay; onActivityResult matches on it to resume playback.
     */
    public static final int ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE = 405;

    /**
     * Outcome of checkFileSharing. PLAY plays as is, CHANGEPLAY means full Drive access exists so
     * the file is shared and then played, AUTHORIZECHANGEPLAY means the user agreed to grant
     * access first, and NOPLAY means the user declined and nothing is played.
     */
    protected enum SHARETYPEACTION {PLAY, AUTHORIZECHANGEPLAY, CHANGEPLAY, NOPLAY}

    /**
     * Callback through which checkFileSharing and checkFullAuthorization report the chosen action;
     * share types that no branch handles produce no call.
     */
    protected interface iShareTypeListener {
        void onDone(ActivityVideoFile.SHARETYPEACTION action);
    }

    /**
     * Answer to the full-authorization dialog: onDoIt for the positive button, onNoThanks for the
     * negative one.
     */
    protected interface iFullAuthorizationAnswer {
        void onDoIt();
        void onNoThanks();
    }

    //region Class properties
    private Toolbar mToolbar = null;
    private View ivRefresh = null;
    private SearchView searchView = null;
    private SupportMenuItem searchItem = null;
    private View ivHolder = null;
    private ProgressBar pbLoading = null;
    private GridView gridItems = null;
    /**
     * The file shown on this screen, read from the intent's "movie" extra; when it is null, most
     * of the setup in onCreate is skipped.
     */
    private SmartMovie movie = null;
    private ListView lstRenderers = null;
    private View playTo = null;
    /**
     * Bottom margin, in pixels, of the play-to panel while it is closed; playToClick compares the
     * live margin against it and against 0 to decide whether to open or close.
     */
    private int playStartBottomMargin = 0;
    private AdapterMediaRenderer adapter = null;
    /**
     * Renderer remembered when an authorization activity is launched, so onActivityResult can
     * resume playback on it.
     */
    private BaseRenderer selectedRenderer = null;
    /**
     * True when the intent's "playtype" extra is "playfile" in any letter case; it skips the
     * search menu and changes the title.
     */
    private boolean isPlayFile = false;
    /**
     * Whether the play-to panel is open; while it is true, back presses close the panel instead of
     * leaving the screen.
     */
    private boolean playToOpen = false;
    //endregion

    //region override methods
    @Override
    protected void onDestroy() {
        // Unregisters this activity's renderer and movie-info listeners and stops the Cast
        // discovery started in onCreate and by the refresh button, before the base teardown.
        DataAccess.getInstance().removeMediaRendererListener(this);
        DataAccess.getInstance().removeMovieInfoFetcherListener(this);
        DataAccess.getInstance().discoverCastDevices(false);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the Google authorization activity resumes playback, by
        // retrying authorizeChangeAndPlay with the movie field and the renderer saved in
        // selectedRenderer; cancellations and other request codes are ignored.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE)
            {
                authorizeChangeAndPlay(this.movie, this.selectedRenderer);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;

        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The TMDB search box is only set up when choosing a TMDB match; in play-file mode the
        // menu keeps only what the base class adds.
        if (!isPlayFile) {
            getMenuInflater().inflate(R.menu.videofile, menu);

            searchItem = (SupportMenuItem) menu.findItem(R.id.search);
            SearchManager systemService = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            // Setting listener on searchView
            if (searchView != null) {
                // Submitting a query runs the free-text TMDB search; text changes do nothing, so a
                // search starts only on submit.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        onSearch(s);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        return false;
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // With the panel open, back closes it with no renderer, so nothing is played.
        if (playToOpen)
            playToClick(null);
        else
            super.onBackPressed();
    }
    //endregion

    //region Save/Restore state
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null)
            setSupportActionBar(mToolbar);

        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        gridItems = (GridView) findViewById(R.id.gridItems);
        ivHolder = findViewById(R.id.ivHolder);

        // Closed-panel offset of -202 dp converted to pixels for this screen's density, for
        // example -404 px at a density of 2.0. The panel is given this bottom margin below, which
        // pushes it down by that amount.
        playStartBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -202, getResources().getDisplayMetrics());

        lstRenderers = (ListView) findViewById(R.id.lstMediaRenderers);

        // The renderer list starts with only the local player; network renderers arrive later
        // through mediaRendererListener.
        ArrayList<BaseRenderer> items = new ArrayList<BaseRenderer>();
        BaseRenderer localPlayer = new LocalRenderer();
        items.add(localPlayer);

        adapter = new AdapterMediaRenderer(this, R.layout.listitem_mediarenderer, items, clickListenerRenderer);

        // A one-entry color list keyed on the enabled state, handed to the renderer adapter.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_enabled}, // enabled
        };

        int[] colors = new int[] {
            ContextCompat.getColor(this, R.drawable.color_lightgrey)
        };

        ColorStateList color = new ColorStateList(states, colors);
        adapter.setColorStateList(color);

        lstRenderers.setAdapter(adapter);

        // The listener is registered only after the adapter exists, because its posted runnables
        // add entries to and remove entries from adapter.
        DataAccess.getInstance().addMediaRendererListener(this, mediaRendererListener);
        DataAccess.getInstance().discoverDLNARenderers();
        // When refreshDLNADiscovery(null) returns true, the DLNA entries already in the adapter
        // are cleared.
        if(DataAccess.getInstance().refreshDLNADiscovery(null))
            adapter.clearDLNARenderers();

        // Cast discovery stays on until onDestroy turns it off.
        DataAccess.getInstance().discoverCastDevices(true);

        ivRefresh = findViewById(R.id.ivRefresh);
        // The refresh button stays hidden until the play-to panel has finished opening;
        // playToClick shows and hides it.
        ivRefresh.setVisibility(View.GONE);
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh clears the listed DLNA renderers and restarts DLNA and Cast discovery;
                // the result of refreshDLNADiscovery is not acted on here.
                if (adapter != null) {
                    adapter.clearDLNARenderers();
                    DataAccess.getInstance().discoverDLNARenderers();
                    if(DataAccess.getInstance().refreshDLNADiscovery(null))
                    {

                    }
                    DataAccess.getInstance().discoverCastDevices(true);
                }
            }
        });

        // Get data passed to the activity
        if (this.getIntent() != null) {
            Bundle b = this.getIntent().getExtras();
            if (b != null) {
                // Everything below depends on the "movie" extra; without it the panel and labels
                // keep their layout defaults.
                this.movie = (SmartMovie) b.getParcelable("movie");

                String pType = b.getString("playtype");
                // compareToIgnoreCase returns 0 only for a string equal apart from case, so
                // "PlayFile" also selects play-file mode.
                if (pType != null && pType.compareToIgnoreCase("playfile") == 0)
                    isPlayFile = true;

                if (this.movie != null) {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        if (isPlayFile)
                            actionBar.setTitle(R.string.generic_playfile);
                        else
                            actionBar.setTitle(R.string.movie_searchtmdb);
                    }

                    // The panel starts closed: its bottom margin is set to playStartBottomMargin,
                    // the value playToClick treats as closed.
                    playTo = findViewById(R.id.playTo);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playTo.getLayoutParams();

                    lp.bottomMargin = playStartBottomMargin;
                    playTo.setLayoutParams(lp);

                    View v = playTo.findViewById(R.id.ivPlayToClicker);
                    Configuration.setRippleEffectonClick(v, this);

                    // init listener to open playTo
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playToClick(null);
                        }
                    });

                    TextView txtFilename = (TextView)findViewById(R.id.txtFilename);
                    TextView txtFormat = (TextView)findViewById(R.id.txtFormat);
                    TextView txtFileSize = (TextView)findViewById(R.id.txtSize);

                    // Format and size are appended after the label text already in the layout,
                    // separated by a space.
                    txtFormat.setText(txtFormat.getText() + " " + this.movie.getContentFormat());
                    txtFileSize.setText(txtFileSize.getText() + " " + this.movie.getSizeStr());

                    // For a file already linked to TMDB, the stored query is rerun so the user can
                    // pick a different match. The play-to panel is hidden and the grid's bottom
                    // padding is set to 0, so no playback is offered from this screen.
                    if (this.movie.getTmdbID() != null) {
                        // A tmdbId is set, search with the query used for it
                        txtFilename.setText(this.movie.getFilenameForDisplay());
                        onSearch();

                        playTo.setVisibility(View.GONE);
                        gridItems.setPadding(gridItems.getPaddingLeft(),gridItems.getPaddingTop(),gridItems.getPaddingRight(),0);
                    }
                    else
                    {
                        // For an unlinked file, the format and size labels are made visible and
                        // the play-to panel stays available.
                        txtFilename.setText(this.movie.getFilenameForDisplay());
                        txtFormat.setVisibility(View.VISIBLE);
                        txtFileSize.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Each resume refreshes the Drive share type on a background thread, so a later play can
        // often skip the blocking lookup in checkFileSharing; nothing happens when the movie is
        // null or has no Drive ID.
        new Thread(new Runnable(){
            @Override
            public void run() {
                setShareType(movie);
            }}).start();

        // created is a base-class flag; DLNA discovery is refreshed here only while it is false.
        if (!this.created)
            DataAccess.getInstance().refreshDLNADiscovery(null);

        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }
    //endregion

    //region Common methods
    @Override
    protected int getContentView() {
        return R.layout.activity_videofile;
    }

    /**
     * Relinks an already linked file. It unlinks through the callback-based DataAccess call, and
     * only when that call reports back does it link to tmdbMovie on a new thread. The unlink
     * result is not inspected, so the link is tried either way. On success with a SmartMovie
     * returned, it opens the details screen for that returned movie, sets RESULT_OK and finishes;
     * a success without a SmartMovie shows err_generic, and a failed Result is shown as is.
     */
    private void changeMovieLink(final SmartMovie tmdbMovie)
    {
        // The dialog is dismissed in the posted result runnable on every path.
        final ProgressDialog pDialog = displayProgress(getString(R.string.generic_inprogress));

        DataAccess.getInstance().unlinkTMDBMovie(this.movie, new Worker.ICallBack() {
            @Override
            public void onWorkDone(Object retVal) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Result res = DataAccess.getInstance().linkTMDBMovie(movie, tmdbMovie);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pDialog.dismiss();

                                if (res.getCode() == Result.CODE.SUCCESS) {
                                    if (res.getRet() != null && res.getRet() instanceof SmartMovie) {
                                        Intent intent = new Intent(ActivityVideoFile.this, ActivityMovieDetails.class);
                                        Bundle b = new Bundle();
                                        SmartMovie movie = (SmartMovie) res.getRet();
                                        b.putParcelable("movie", movie);
                                        intent.putExtras(b);
                                        startActivity(intent);

                                        Intent i = new Intent();
                                        setResult(RESULT_OK, i);

                                        finish();
                                    } else
                                        displayErrorMessage(R.string.err_generic);
                                } else
                                    displayErrorMessage(res);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Links a movie that has no TMDB link yet. It behaves like changeMovieLink, failures
     * included.
     */
    private void linkMovie(final SmartMovie tmdbMovie)
    {
        final ProgressDialog pDialog = displayProgress(getString(R.string.generic_inprogress));

        // linkTMDBMovie returns its Result directly, so it runs on a new thread and the result
        // handling is posted back through handler.
        new Thread(new Runnable(){
            @Override
            public void run() {
                final Result res = DataAccess.getInstance().linkTMDBMovie(movie, tmdbMovie);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();

                        if (res.getCode() == Result.CODE.SUCCESS) {
                            if (res.getRet() != null && res.getRet() instanceof SmartMovie) {
                                Intent intent = new Intent(ActivityVideoFile.this, ActivityMovieDetails.class);
                                Bundle b = new Bundle();
                                SmartMovie movie = (SmartMovie)res.getRet();
                                b.putParcelable("movie", movie);
                                intent.putExtras(b);
                                startActivity(intent);

                                Intent i = new Intent();
                                setResult(RESULT_OK, i);

                                finish();
                            } else
                                displayErrorMessage(R.string.err_generic);
                        } else
                            displayErrorMessage(res);
                    }
                });
            }
        }).start();
    }

    /**
     * Toggles the play-to panel by its current bottom margin. A margin equal to
     * playStartBottomMargin opens it upward, exactly 0 closes it downward, and any other value,
     * such as one reached mid-animation, starts no animation. A non-null renderer is used only
     * when closing and is played once the close animation ends. Example: tapping a renderer row
     * with the panel open (margin 0) closes it, then runs the share check for that renderer.
     */
    private void playToClick(final BaseRenderer renderer) {
        ExpandAnimationPlayTo anim = null;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playTo.getLayoutParams();

        if (lp.bottomMargin == playStartBottomMargin) {
            // Open
            this.playToOpen = true;
            anim = new ExpandAnimationPlayTo(playTo, ExpandAnimationPlayTo.DIRECTION.UP, playStartBottomMargin);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Refresh becomes visible only once the panel is fully open.
                    ivRefresh.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else if (lp.bottomMargin == 0) {
            // Close
            this.playToOpen = false;
            anim = new ExpandAnimationPlayTo(playTo, ExpandAnimationPlayTo.DIRECTION.DOWN, playStartBottomMargin);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ivRefresh.setVisibility(View.GONE);
                    // Playback waits for the close animation to finish; a null renderer, from a
                    // back press or a tap on the panel header, only closes the panel.
                    if (renderer != null) {
                        // The local player is asked to play the movie directly, and every other
                        // renderer goes through the now-playing screen. Both paths run the same
                        // Drive share check first, and NOPLAY leads to no call.
                        if (renderer instanceof LocalRenderer)
                        {
                            checkFileSharing(movie, new iShareTypeListener() {
                                @Override
                                public void onDone(ActivityVideoFile.SHARETYPEACTION action) {
                                    if (action == SHARETYPEACTION.PLAY)
                                        renderer.requestPlay(ActivityVideoFile.this, movie, true, this, null);
                                    else if (action == SHARETYPEACTION.CHANGEPLAY)
                                        changeAndPlay(movie, renderer);
                                    else if (action == SHARETYPEACTION.AUTHORIZECHANGEPLAY)
                                        authorizeChangeAndPlay(movie, renderer);
                                }
                            });
                        }
                        else
                        {
                            checkFileSharing(movie, new iShareTypeListener() {
                                @Override
                                public void onDone(ActivityVideoFile.SHARETYPEACTION action) {
                                    if (action == SHARETYPEACTION.PLAY)
                                        openNowPlaying(movie, renderer);
                                    else if (action == SHARETYPEACTION.CHANGEPLAY)
                                        changeAndPlay(movie, renderer);
                                    else if (action == SHARETYPEACTION.AUTHORIZECHANGEPLAY)
                                        authorizeChangeAndPlay(movie, renderer);
                                }
                            });
                        }
                        // The renderer is saved as the last used one right after checkFileSharing
                        // is called, whatever action it reports, NOPLAY included.
                        DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.LASTUSEDRENDERER, renderer.getID());
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        if (anim != null) {
            // The animation runs for 300 ms with deceleration; the panel is focused, brought to
            // the front of its siblings and invalidated before it starts.
            anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            playTo.requestFocus();
            playTo.bringToFront();
            playTo.invalidate();
            playTo.startAnimation(anim);
        }
    }

    /**
     * Free-text TMDB search that passes the movie's display file name and the typed query together
     * to queryTMDB, off the main thread. The grid is emptied and the placeholder and spinner shown
     * first. In the posted result the spinner is hidden, and a success carrying an ArrayList fills
     * the grid with a new AdapterTMDBMovies. The placeholder is hidden only when at least one
     * movie came back, so an empty result keeps it visible.
     */
    private void onSearch(final String query){
        this.ivHolder.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.VISIBLE);

        this.gridItems.setAdapter(null);

        // Drops focus from the search box once a search starts.
        if(searchItem != null && searchItem.getActionView() != null)
            searchItem.getActionView().clearFocus();

        new Thread(new Runnable(){
            @Override
            public void run() {
                final Result res = DataAccess.getInstance().queryTMDB(movie.getFilenameForDisplay(), query);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.GONE);
                        if (res.getCode() == Result.CODE.SUCCESS) {
                            if (res.getRet() != null && res.getRet() instanceof ArrayList) {
                                // Only the ArrayList type is checked; its elements are used as
                                // SmartMovie.
                                ArrayList<SmartMovie> movies = (ArrayList<SmartMovie>) res.getRet();

                                if (movies.size() > 0)
                                    ivHolder.setVisibility(View.INVISIBLE);

                                ActivityVideoFile.AdapterTMDBMovies adapter =
                                        new AdapterTMDBMovies(ActivityVideoFile.this, R.layout.listitem_tmdbmovie, movies);

                                gridItems.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                            else
                                displayErrorMessage(R.string.err_generic);
                        }
                        else
                            displayErrorMessage(res);
                        }
                });
            }
        }).start();
    }

    /**
     * Same flow as the free-text search, but it reruns the query stored on the movie by
     * getTMDBQueryUsed; onCreate calls it for files already linked.
     */
    private void onSearch(){
        this.ivHolder.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.VISIBLE);

        this.gridItems.setAdapter(null);

        if(searchItem != null && searchItem.getActionView() != null)
            searchItem.getActionView().clearFocus();

        new Thread(new Runnable(){
            @Override
            public void run() {
                final Result res = DataAccess.getInstance().queryTMDB(movie.getTMDBQueryUsed());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.GONE);
                        if (res.getCode() == Result.CODE.SUCCESS) {
                            if (res.getRet() != null && res.getRet() instanceof ArrayList) {
                                ArrayList<SmartMovie> movies = (ArrayList<SmartMovie>) res.getRet();

                                if (movies.size() > 0)
                                    ivHolder.setVisibility(View.INVISIBLE);

                                ActivityVideoFile.AdapterTMDBMovies adapter =
                                        new AdapterTMDBMovies(ActivityVideoFile.this, R.layout.listitem_tmdbmovie, movies);

                                gridItems.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                            else
                                displayErrorMessage(R.string.err_generic);
                        }
                        else
                            displayErrorMessage(res);
                    }
                });
            }
        }).start();
    }

    /**
     * Looks up the movie's Drive share type and stores it on the movie; the lookup blocks, so
     * callers run this on a background thread. While the lookup runs, the type reads UNKNOWN, so
     * checkFileSharing called meanwhile does its own lookup. A null movie, or one without a Drive
     * ID, is left untouched.
     */
    protected void setShareType(SmartMovie movie)
    {
        if (movie != null && movie.getDriveID() != null) {
            movie.setShareType(SmartMovie.SHARETYPE.UNKNOWN);
            SmartMovie.SHARETYPE type = DataAccess.getInstance().getDriveFileShareType(movie.getDriveID());
            movie.setShareType(type);
        }
    }

    /**
     * Decides how a play request proceeds and reports it to listener. DLNA sources and PUBLIC or
     * ERROR share types play at once, and NOTSHARED goes to checkFullAuthorization. UNKNOWN first
     * runs the Drive lookup under a modal progress dialog, then plays for PUBLIC, UNKNOWN or ERROR
     * and goes to checkFullAuthorization for NOTSHARED. A share type matched by none of these
     * branches gets no callback, and movie must be non-null.
     */
    protected void checkFileSharing(final SmartMovie movie, final iShareTypeListener listener)
    {
        // First case, it's a dlna play, no drive stuff involved
        if (movie.getMovieSource() == SmartMovie.MOVIESOURCE.DLNA)
        {
            if (listener != null)
                listener.onDone(SHARETYPEACTION.PLAY);
        }
        else if (movie.getShareType() == SmartMovie.SHARETYPE.PUBLIC ||
                    movie.getShareType() == SmartMovie.SHARETYPE.ERROR) {
                if (listener != null)
                    listener.onDone(SHARETYPEACTION.PLAY);
        }
        else if (movie.getShareType() == SmartMovie.SHARETYPE.UNKNOWN) {
            final ProgressDialog pDialog = displayModalProgress(R.string.generic_inprogress);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    setShareType(movie);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pDialog.dismiss();

                            if (listener != null)
                            {
                                // After the lookup, a type still UNKNOWN is treated as playable
                                // rather than checked again.
                                if (movie.getShareType() == SmartMovie.SHARETYPE.PUBLIC ||
                                        movie.getShareType() == SmartMovie.SHARETYPE.UNKNOWN ||
                                        movie.getShareType() == SmartMovie.SHARETYPE.ERROR)
                                    listener.onDone(SHARETYPEACTION.PLAY);
                                else if (movie.getShareType() == SmartMovie.SHARETYPE.NOTSHARED)
                                    checkFullAuthorization(movie, listener);
                            }
                        }
                    });
                }
            }).start();
        }
        else if (movie.getShareType() == SmartMovie.SHARETYPE.NOTSHARED)
            checkFullAuthorization(movie, listener);
    }

    /**
     * Asks DataAccess whether full Drive authorization is held, and posts each answer through
     * handler, dismissing the modal dialog first. Authorized gives CHANGEPLAY. If a recovery
     * intent is offered, the user is asked: agreeing gives AUTHORIZECHANGEPLAY, while declining
     * marks the movie NOTSHARED and gives NOPLAY. The recovery intent itself is not used here,
     * because authorizeChangeAndPlay asks again. An error marks the movie ERROR and gives PLAY.
     */
    protected void checkFullAuthorization(final SmartMovie movie, final iShareTypeListener listener)
    {
        final ProgressDialog pDialog = displayModalProgress(R.string.generic_inprogress);

        DataAccess.getInstance().checkGoogleDriveFullAuthorization(new GoogleDriveProvider.IGoogleDriveAuthorization() {
            @Override
            public void onAuthorized() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        // We have a full authorization
                        if (listener != null)
                            listener.onDone(SHARETYPEACTION.CHANGEPLAY);
                    }
                });
            }

            @Override
            public void onResolve(final Intent recoveryIntent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();

                        displayAskFullAuthorizationDialog(new iFullAuthorizationAnswer() {
                            @Override
                            public void onDoIt() {
                                if (listener != null)
                                    listener.onDone(SHARETYPEACTION.AUTHORIZECHANGEPLAY);
                            }

                            @Override
                            public void onNoThanks() {
                                movie.setShareType(SmartMovie.SHARETYPE.NOTSHARED);
                                if (listener != null)
                                    listener.onDone(SHARETYPEACTION.NOPLAY);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        // With ERROR stored, the next checkFileSharing call plays straight away
                        // without touching Drive.
                        movie.setShareType(SmartMovie.SHARETYPE.ERROR);
                        if (listener != null)
                            listener.onDone(SHARETYPEACTION.PLAY);
                    }
                });
            }
        });
    }

    /**
     * Shows a yes / do-it-myself dialog about full Drive authorization. The negative button sets
     * the activity's own movie field to UNKNOWN before calling onNoThanks, and
     * checkFullAuthorization's onNoThanks then sets its movie to NOTSHARED; for the same object,
     * the final type is NOTSHARED. Closing the dialog any other way calls neither callback.
     */
    protected void displayAskFullAuthorizationDialog(final iFullAuthorizationAnswer listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setInverseBackgroundForced(true);
        builder.setMessage(R.string.drive_askfullauthorization);
        builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (listener != null)
                    listener.onDoIt();
            }
        });
        builder.setNegativeButton(R.string.generic_doitmyself, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                movie.setShareType(SmartMovie.SHARETYPE.UNKNOWN);
                if (listener != null)
                    listener.onNoThanks();
            }
        });
        builder.show();
    }

    /**
     * Rechecks full Drive authorization. If authorized, it calls changeAndPlay. If a recovery
     * intent comes back, it saves the renderer in selectedRenderer and launches the intent for a
     * result, and onActivityResult calls back here with the movie field on RESULT_OK. On error, it
     * plays without sharing and saves the renderer as last used.
     */
    protected void authorizeChangeAndPlay(final SmartMovie movie, final BaseRenderer renderer)
    {
        final ProgressDialog pDialog = displayModalProgress(R.string.generic_inprogress);

        DataAccess.getInstance().checkGoogleDriveFullAuthorization(new GoogleDriveProvider.IGoogleDriveAuthorization() {
            @Override
            public void onAuthorized() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        changeAndPlay(movie, renderer);
                    }
                });
            }

            @Override
            public void onResolve(final Intent recoveryIntent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        selectedRenderer = renderer;
                        startActivityForResult(recoveryIntent, ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE);
                    }
                });
            }

            @Override
            public void onError() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        // The local player is given the activity's movie field, not the movie
                        // argument.
                        if (renderer instanceof LocalRenderer)
                            renderer.requestPlay(ActivityVideoFile.this, ActivityVideoFile.this.movie, true, this, null);
                        else
                            openNowPlaying(movie, renderer);
                        // playToClick has already saved the renderer for requests that came
                        // through it; this error path saves it again.
                        DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.LASTUSEDRENDERER, renderer.getID());
                    }
                });
            }
        });
    }

    /**
     * Sets a shared link on the Drive file off the main thread, then plays locally or opens the now-playing screen.
     * Playback opens whatever setsharedLinkForDriveFile returns.
     */
    protected void changeAndPlay(final SmartMovie movie, final BaseRenderer renderer)
    {
        // The value returned by setsharedLinkForDriveFile is not used; playback below always gets
        // the same movie object, local renderers directly and others through openNowPlaying.
        final ProgressDialog pDialog = displayModalProgress(R.string.generic_inprogress);

        new Thread(new Runnable() {
            @Override
            public void run() {
                DataAccess.getInstance().setsharedLinkForDriveFile(movie.getDriveID());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        if (renderer instanceof LocalRenderer) {
                            renderer.requestPlay(ActivityVideoFile.this, movie, true, this, null);
                            return;
                        }
                        openNowPlaying(movie, renderer);
                    }
                });
            }
        }).start();
    }

    /**
     * Launches the now-playing screen with four extras: "movie"; "type", which is "cast" for a
     * CastRenderer and "dlna" for any other renderer; "action" set to "play"; and "id" with the
     * renderer's ID. renderer must be non-null, since getID is called on it.
     */
    protected void openNowPlaying(SmartMovie movie, BaseRenderer renderer)
    {
        Intent i = new Intent(ActivityVideoFile.this, ActivityNowPlaying.class);
        Bundle b = new Bundle();
        b.putParcelable("movie", movie);
        if (renderer instanceof CastRenderer)
            b.putString("type", "cast");
        else
            b.putString("type", "dlna");

        b.putString("action","play");
        b.putString("id",renderer.getID());

        i.putExtras(b);
        startActivity(i);
    }
    //endregion

    //region Internal IMediaRendererListener
    private DataAccess.IMediaRendererListener mediaRendererListener = new DataAccess.IMediaRendererListener() {
        // Discovery callbacks are posted through handler, so the adapter's list changes only
        // inside posted runnables, in the order the callbacks arrived.
        @Override
        public void onMediaRendererRemoved(final BaseRenderer renderer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeRenderer(renderer);
                }
            });
        }

        @Override
        public void onMediaRendererAdded(final BaseRenderer renderer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.addRenderer(renderer);
                }
            });
        }
    };
    //endregion

    //region Internal click listeners
    private View.OnClickListener clickListenerRenderer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The renderer comes from the row view's tag; a missing or inactive one shows err_play
            // and leaves the panel as it is.
            final BaseRenderer renderer = (BaseRenderer) v.getTag();
            if (renderer != null && renderer.isActive())
                playToClick(renderer);
            else
                displayErrorMessage(R.string.err_play);
        }
    };

    private View.OnClickListener clickListenerMovie = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping a TMDB result finishes the screen with no result set if the file is already
            // linked to that same TMDB ID. Otherwise a yes/no dialog names the file and the chosen
            // title, and yes relinks through changeMovieLink or links through linkMovie, depending
            // on whether the file already has a TMDB ID.
            final SmartMovie m = (SmartMovie) v.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVideoFile.this);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (movie.getTmdbID() != null)
                                changeMovieLink(m);
                            else
                                linkMovie(m);

                            // The confirmation dialog is dismissed right after the link work is
                            // started; that work shows its own progress dialog.
                            dialog.dismiss();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            if (movie.getTmdbID() != null && movie.getTmdbID().compareTo(m.getTmdbID()) == 0)
                finish();
            else {
                builder.setMessage(getString(R.string.tmdb_manuallinking, movie.getFilenameForDisplay(), m.getTitle()))
                        .setPositiveButton(getString(R.string.generic_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.generic_no), dialogClickListener).show();
            }
        }
    };
    //endregion

    //region Adapters
    public class AdapterTMDBMovies extends ArrayAdapter<SmartMovie> {
        /**
         * Created here from the application context, then replaced in the constructor by an
         * inflater from the adapter's context.
         */
        private LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * The constructor overwrites this with the layout ID passed in.
         */
        private int resource = -2;
        private ArrayList<SmartMovie> movies = null;
        /**
         * Target poster size: null until the first asynchronously fetched poster arrives, then set
         * once to that ImageView's measured size and reused for every later lookup in this
         * adapter; earlier requests pass null.
         */
        private Size imageSize = null;

        public AdapterTMDBMovies(Context context, int resource, ArrayList<SmartMovie> items) {
            super(context, resource, items);
            this.resource = resource;
            movies = items;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // position indexes the same list handed to the ArrayAdapter superclass.
            SmartMovie movie = movies.get(position);

            View v = convertView;

            // Recycled views are reused; tag, listener, title, poster and background are all set
            // again below, so nothing from a previous row is kept.
            if (v == null) {
                v = inflater.inflate(this.resource, null);
            }

            v.setTag(movie);
            v.setOnClickListener(clickListenerMovie);

            // Display movie title
            final TextView txtName = (TextView) v.findViewById(R.id.txtMovieName);
            txtName.setText(movie.getTitle());

            // Display movie poster (fetched if not in memory)
            final ImageView ivMovieImage = (ImageView) v.findViewById(R.id.ivMovie);
            // The poster path is kept as the ImageView's tag so the async callback can tell
            // whether the view still shows this movie. Example: a view recycled from movie A to
            // movie B gets tag B, and when A's poster arrives the tag no longer matches, so A's
            // bitmap is dropped.
            ivMovieImage.setTag(movie.getPosterPath());

            if (movie.getPosterPath() != null && movie.getPosterPath().length() > 0) {
                final String posterPath = movie.getPosterPath();

                Bitmap b = DataAccess.getInstance().getImageFromMemory(movie.getPosterPath(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL);

                // The bitmap is set even when the memory lookup returns null, which clears any
                // poster left in a recycled view until the fetch finishes.
                ivMovieImage.setImageBitmap(b);

                if (b == null) {
                    DataAccess.getInstance().getImage(movie.getPosterPath(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {
                        @Override
                        public void onBitmapReady(final Bitmap b) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The first delivered poster fixes imageSize from this view's
                                    // measured width and height.
                                    if (imageSize == null)
                                        imageSize = new Size(ivMovieImage.getMeasuredWidth(), ivMovieImage.getMeasuredHeight());

                                    String path = (String) ivMovieImage.getTag();
                                    if (path != null && path.compareTo(posterPath) == 0)
                                        ivMovieImage.setImageBitmap(b);
                                }
                            });
                        }
                    });
                }
            } else
                ivMovieImage.setImageBitmap(null);  // else, set icon to null

            // The background is reset on every call, and the cell matching the file's current TMDB
            // ID then gets the primary tint, so recycled views don't keep the highlight.
            txtName.setBackgroundColor(getResources().getColor(R.drawable.color_transparentblackmedium));

            if (ActivityVideoFile.this.movie.getTmdbID() != null &&
                    ActivityVideoFile.this.movie.getTmdbID().compareTo(movie.getTmdbID()) == 0) {
                txtName.setBackgroundColor(getResources().getColor(R.drawable.color_transparentprimary));
            }

            return v;
        }
    }
    //endregion
}
