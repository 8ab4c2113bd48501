/*
 * Shows the details of one movie and lets the user play it on the local player or on a DLNA or
 * cast renderer. onCreate reads the parcelled movie from the intent, wires the views, registers
 * renderer and library listeners with the DataAccess singleton and starts discovery; onDestroy
 * removes those registrations. Image loading, cast lookups, palette extraction and Drive sharing
 * queries run on worker threads or async callbacks, and their view changes are posted back through
 * the inherited handler. Playing a Drive file passes through checkFileSharing, which may lead to
 * checkFullAuthorization, authorizeChangeAndPlay and changeAndPlay before playback. A renderer
 * picked from the panel, or reached through a sharing change, is stored as the quick-play default.
 */
package com.zenretor.mediacase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.graphics.Palette;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenretor.mediacase.base.ActivityBase;
import com.zenretor.mediacase.data.BaseRenderer;
import com.zenretor.mediacase.data.CastRenderer;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.LocalRenderer;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.TMDBCrew;
import com.zenretor.mediacase.data.adapters.AdapterMediaRenderer;
import com.zenretor.mediacase.data.providers.GoogleDriveProvider;
import com.zenretor.mediacase.data.providers.JSONProvider;
import com.zenretor.mediacase.data.providers.PreferenceProvider;
import com.zenretor.mediacase.lib.ExpandAnimationPlayTo;
import com.zenretor.mediacase.lib.FadeImageView;
import com.zenretor.mediacase.lib.Result;

import java.util.ArrayList;
import java.util.List;

public class ActivityMovieDetails extends ActivityBase
{
    /**
     * The movie read from the intent extra "movie". onReloadMovie replaces it with the library
     * copy when one is found. Every click, share check and play path reads it, and all view setup
     * in onCreate depends on it being non-null.
     */
    private SmartMovie                  movie                           = null;

    private FadeImageView               ivMovieBackDrop                 = null;
    private FadeImageView               ivMoviePoster                   = null;
    private TextView                    txtMovieTitle                   = null;
    private TextView                    txtMovieReleaseYear             = null;
    private TextView                    txtMovieRuntime                 = null;
    private TextView                    txtMovieGenres                  = null;
    private TextView                    txtMovieDirector                = null;
    private TextView                    txtMovieWriter                  = null;

    private View                        llUSRating                      = null;
    private TextView                    txtUSRating                     = null;
    private ImageView                   ivSource                        = null;
    private TextView                    txtMovieSynopsis                = null;

    /**
     * Five fixed actor slots, each holding its own ivActor image and txtActorName label. They
     * start GONE, and showMovieCredits reveals one slot per actor in list order, up to five.
     */
    private View                        actor1                          = null;
    private View                        actor2                          = null;
    private View                        actor3                          = null;
    private View                        actor4                          = null;
    private View                        actor5                          = null;
    private ImageView                   ivMovieActor1Pic                = null;
    private ImageView                   ivMovieActor2Pic                = null;
    private ImageView                   ivMovieActor3Pic                = null;
    private ImageView                   ivMovieActor4Pic                = null;
    private ImageView                   ivMovieActor5Pic                = null;

    private TextView                    txtMovieActor1Name              = null;
    private TextView                    txtMovieActor2Name              = null;
    private TextView                    txtMovieActor3Name              = null;
    private TextView                    txtMovieActor4Name              = null;
    private TextView                    txtMovieActor5Name              = null;
    /**
     * Hidden until showMovieCredits runs with a delay of zero or more and back has not been
     * pressed.
     */
    private View                        llGoToTMDB                      = null;
    /**
     * Credit spinner: displayMovieInfo makes it visible once the text fields are filled, and
     * showMovieCredits always sets it to GONE.
     */
    private ProgressBar                 pbMovieActorLoading             = null;
    private HorizontalScrollView        hsvMovieActors                  = null;

    /**
     * Refresh button for renderer discovery; it is visible only while the play-to panel is
     * expanded.
     */
    private View                        ivRefresh                       = null;
    private View                        goToTMDB                        = null;

    private ListView                    lstRenderers                    = null;

    /**
     * Expandable play-to panel. Its bottom margin encodes its state: playStartBottomMargin while
     * collapsed and 0 while expanded, which is how playToClick decides which way to animate.
     */
    private View                        playTo                          = null;
    /**
     * Collapsed bottom margin in pixels, converted from -202dp in onCreate; for example, at a
     * display density of 3.0 it is -606.
     */
    private int                         playStartBottomMargin           = 0;
    /**
     * Quick-play button. Its view tag carries the default renderer, which enablePlayToDefault sets
     * and disablePlayToDefault clears.
     */
    private View                        ivPlayDefaultClicker            = null;
    private View                        rlPlayDefault                   = null;
    /**
     * Id of the last used renderer. It is loaded from preferences in onCreate and rewritten
     * whenever playback goes through the panel or a sharing change. Discovery callbacks compare
     * against it to re-enable or disable the quick-play row.
     */
    private String                      lastUsedRendererID              = null;

    /**
     * Header color chosen from the poster palette; it stays -1 until setThemeColor finishes and is
     * passed to the now-playing screen as "color".
     */
    private int                         themeColor                      = -1;
    /**
     * Set on back press; showMovieCredits checks it so that a late credits result does not reveal
     * the actor strip while the screen is closing.
     */
    private boolean                     backPressed                     = false;

    private AdapterMediaRenderer adapter                         = null;
    /**
     * Renderer remembered just before the Google recovery intent is launched, so onActivityResult
     * can retry with the same target.
     */
    private BaseRenderer selectedRenderer                = null;

    /**
     * True from the moment an expand animation starts until a collapse starts; onBackPressed uses
     * it to collapse the panel instead of leaving.
     */
    private boolean                     playToOpen                      = false;

    /**
     * Request code for the Google Drive recovery intent started in authorizeChangeAndPlay;
     * onActivityResult matches on it.
     */
    public static final int ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE = 405;

    @Override
    public void onBackPressed()
    {
        // While the panel is open, back only collapses it. The null renderer means nothing is
        // played and the activity stays.
        if(playToOpen)
        {
            playToClick(null);
        }
        else
        {
            // hide actors
            Animation anim = hsvMovieActors.getAnimation();
            // Stops a running fade on the actor strip and hides it, so the strip does not appear
            // in the middle of the exit.
            if(anim != null)
            {
                anim.cancel();
                anim.reset();
                hsvMovieActors.setVisibility(View.GONE);
            }

            // Set before leaving so any credits callback still in flight leaves the actor strip
            // hidden.
            backPressed = true;

            // A restored instance finishes directly; otherwise the default back handling runs.
            if(isRestored())
            {
                finish();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful return of the recovery intent (request code 405) is acted on. It
        // re-runs the authorization with the current movie and the renderer stored in
        // selectedRenderer. A cancelled authorization does nothing, so the user stays on this
        // screen.
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE)
            {
                authorizeChangeAndPlay(movie, selectedRenderer);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the two listener registrations made in onCreate and switches cast discovery off.
        DataAccess.getInstance().removeMediaRendererListener(this);
        DataAccess.getInstance().removeMovieInfoFetcherListener(this);
        DataAccess.getInstance().discoverCastDevices(false);

        super.onDestroy();
    }

    @Override
    protected void onCreate()
    {
        // On KitKat and later the status bar is made translucent so the backdrop can extend under
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Converts the collapsed offset from dp to pixels for this display; playToClick compares
        // the live margin against this exact value.
        playStartBottomMargin = (int) TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP, -202, getResources().getDisplayMetrics()) ;

        // set Renderers listView content
        lstRenderers = (ListView) this.findViewById(R.id.lstMediaRenderers);
        // The list starts with only the local player. DLNA and cast entries are added later
        // through mediaRendererListener.onMediaRendererAdded as discovery finds them.
        ArrayList<BaseRenderer> items = new ArrayList<>();

        localPlayer = new LocalRenderer();
        items.add(localPlayer);

        // Stored renderer id, cast to String; it is null when nothing has been saved yet, and
        // every comparison on it checks for null first.
        lastUsedRendererID = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.LASTUSEDRENDERER);

        // Taps on list entries go to clickListenerRenderer, which reads the renderer from the
        // tapped view's tag.
        adapter = new AdapterMediaRenderer(this, R.layout.listitem_mediarenderer, items, clickListenerRenderer);

        // Set check theme color
        int[][] states = new int[][]
        {
            new int[]{android.R.attr.state_enabled}, // enabled
        };

        // A single-state ColorStateList: only the enabled state is listed and it maps to light
        // grey.
        int[] colors = new int[]
        {
            ContextCompat.getColor(this, R.drawable.color_lightgrey)
        };

        ColorStateList color = new ColorStateList(states, colors);

        adapter.setColorStateList(color);

        lstRenderers.setAdapter(adapter);

        // Both listeners are registered under this activity, and onDestroy removes them under the
        // same key.
        DataAccess.getInstance().addMediaRendererListener(this, mediaRendererListener);
        DataAccess.getInstance().addMovieInfoFetcherListener(this, movieFetcherListener);

        // Discovery starts here: a DLNA search, then a discovery refresh request, then cast
        // discovery switched on.
        DataAccess.getInstance().discoverDLNARenderers();

		// ask router to refresh dlna devices
		if(DataAccess.getInstance().refreshDLNADiscovery(null));

        DataAccess.getInstance().discoverCastDevices(true);

        Intent i = getIntent();
        // All view setup below happens only when the intent carries a non-null "movie" parcel;
        // without it the view fields stay null.
        if (i != null)
        {
            Bundle b = i.getExtras();
            if (b != null)
            {
                movie = b.getParcelable("movie");

                if (movie != null)
                {
                    // Init movie elements
                    ivMovieBackDrop = (FadeImageView) this.findViewById(R.id.ivMovieBackdrop);
                    ivMovieBackDrop.setNoPlaceHolderImage();

                    ivMoviePoster = (FadeImageView) this.findViewById(R.id.ivMovieImage);

                    // On Lollipop and later, the shared-element enter transition is held back
                    // until the poster is about to draw for the first time, so the transition runs
                    // on a laid-out image.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        postponeEnterTransition();

                        // The listener removes itself on the first call, so
                        // startPostponedEnterTransition runs once; returning true lets that frame
                        // draw.
                        ivMoviePoster.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw()
                            {
                                // Remove so we don't get called again
                                ivMoviePoster.getViewTreeObserver().removeOnPreDrawListener(this);

                                // Start shared transitions
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    startPostponedEnterTransition();
                                }

                                return true;
                            }

                        });
                    }

                    txtMovieTitle = (TextView) this.findViewById(R.id.txtMovieTitle);
                    txtMovieReleaseYear = (TextView) this.findViewById(R.id.txtMovieReleaseYear);
                    txtMovieRuntime = (TextView) this.findViewById(R.id.txtMovieRuntime);
                    txtMovieGenres = (TextView) this.findViewById(R.id.txtMovieGenres);
                    txtMovieDirector = (TextView) this.findViewById(R.id.txtMovieDirector);
                    txtMovieWriter = (TextView) this.findViewById(R.id.txtMovieWriter);
                    llGoToTMDB = this.findViewById(R.id.llGoToTMDB);

                    llUSRating = findViewById(R.id.llUSRating);
                    txtUSRating = (TextView) this.findViewById(R.id.txtUSRating);
                    ivSource = (ImageView) this.findViewById(R.id.ivSource);

                    Configuration.setRippleEffectonClick(ivSource, this);

                    ivSource.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Builds an HTML summary with bold labels for source, file name, size
                            // and content format, one per line; displayInfoDialog renders it
                            // through Configuration.fromHtml.
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("<b>");
                            buffer.append(getString(R.string.movie_source));
                            buffer.append("</b> ");
                            buffer.append(movie.getMovieSource().toString());
                            buffer.append("<br/>");

                            buffer.append("<b>");
                            buffer.append(getString(R.string.generic_filename));
                            buffer.append("</b> ");
                            buffer.append(movie.getFilenameForDisplay());
                            buffer.append("<br/>");

                            buffer.append("<b>");
                            buffer.append(getString(R.string.generic_filesize));
                            buffer.append("</b> ");
                            buffer.append(movie.getSizeStr());
                            buffer.append("<br/>");

                            buffer.append("<b>");
                            buffer.append(getString(R.string.generic_contentformat));
                            buffer.append("</b> ");
                            buffer.append(movie.getContentFormat());

                            displayInfoDialog(R.string.generic_videofile, buffer.toString(), null);
                        }
                    });

                    Configuration.setRippleEffectonClick(llUSRating, this);

                    llUSRating.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Lists the seven rating labels in order and wraps the label matching
                            // the movie's rating in bold red. Each check is a whole-string
                            // compareToIgnoreCase equal to 0, so a rating of "PG-13" highlights
                            // only the pg-13 line and not the pg line. A rating outside the seven
                            // leaves every line plain.
                            StringBuffer buffer = new StringBuffer();
                            if (movie.getUSRating().compareToIgnoreCase("NR") == 0)
                            {
                                buffer.append("<b><font color='#EE0000'>");
                            }

                            buffer.append(getString(R.string.movie_nr));

                            if (movie.getUSRating().compareToIgnoreCase("NR") == 0)
                            {
                                buffer.append("</b></font>");
                            }

                            buffer.append("<br/>");

                            if (movie.getUSRating().compareToIgnoreCase("G") == 0)
                            {
                                buffer.append("<b><font color='#EE0000'>");
                            }

                            buffer.append(getString(R.string.movie_g));

                            if (movie.getUSRating().compareToIgnoreCase("G") == 0)
                            {
                                buffer.append("</b></font>");
                            }

                            buffer.append("<br/>");

                            if (movie.getUSRating().compareToIgnoreCase("pg-13") == 0)
                            {
                                buffer.append("<b><font color='#EE0000'>");
                            }

                            buffer.append(getString(R.string.movie_pg13));

                            if (movie.getUSRating().compareToIgnoreCase("pg-13") == 0)
                            {
                                buffer.append("</b></font>");
                            }

                            buffer.append("<br/>");

                            if (movie.getUSRating().compareToIgnoreCase("pg") == 0)
                            {
                                buffer.append("<b><font color='#EE0000'>");
                            }

                            buffer.append(getString(R.string.movie_pg));

                            if (movie.getUSRating().compareToIgnoreCase("pg") == 0)
                            {
                                buffer.append("</b></font>");
                            }

                            buffer.append("<br/>");

                            if (movie.getUSRating().compareToIgnoreCase("R") == 0)
                            {
                                buffer.append("<b><font color='#EE0000'>");
                            }

                            buffer.append(getString(R.string.movie_r));

                            if (movie.getUSRating().compareToIgnoreCase("R") == 0)
                            {
                                buffer.append("</b></font>");
                            }

                            buffer.append("<br/>");

                            if (movie.getUSRating().compareToIgnoreCase("nc-17") == 0)
                            {
                                buffer.append("<b><font color='#EE0000'>");
                            }

                            buffer.append(getString(R.string.movie_nc17));

                            if (movie.getUSRating().compareToIgnoreCase("nc-17") == 0)
                            {
                                buffer.append("</b></font>");
                            }

                            buffer.append("<br/>");

                            if (movie.getUSRating().compareToIgnoreCase("a") == 0)
                            {
                                buffer.append("<b><font color='#EE0000'>");
                            }

                            buffer.append(getString(R.string.movie_a));

                            if (movie.getUSRating().compareToIgnoreCase("a") == 0)
                            {
                                buffer.append("</b></font>");
                            }

                            displayInfoDialog(R.string.movie_ratings, buffer.toString(), null);
                        }
                    });

                    txtMovieSynopsis = (TextView) this.findViewById(R.id.txtMovieSynopsis);

                    pbMovieActorLoading = (ProgressBar) this.findViewById(R.id.pbActorLoading);
                    hsvMovieActors = (HorizontalScrollView) this.findViewById(R.id.hsvMovieActors);

                    // Each slot is an included layout, so the image and name views are looked up
                    // inside that slot's view rather than in the whole activity.
                    actor1 = this.findViewById(R.id.movieActor1);
                    ivMovieActor1Pic = (ImageView) actor1.findViewById(R.id.ivActor);
                    txtMovieActor1Name = (TextView) actor1.findViewById(R.id.txtActorName);
                    actor1.setVisibility(View.GONE);

                    actor2 = this.findViewById(R.id.movieActor2);
                    ivMovieActor2Pic = (ImageView) actor2.findViewById(R.id.ivActor);
                    txtMovieActor2Name = (TextView) actor2.findViewById(R.id.txtActorName);
                    actor2.setVisibility(View.GONE);

                    actor3 = this.findViewById(R.id.movieActor3);
                    ivMovieActor3Pic = (ImageView) actor3.findViewById(R.id.ivActor);
                    txtMovieActor3Name = (TextView) actor3.findViewById(R.id.txtActorName);
                    actor3.setVisibility(View.GONE);

                    actor4 = this.findViewById(R.id.movieActor4);
                    ivMovieActor4Pic = (ImageView) actor4.findViewById(R.id.ivActor);
                    txtMovieActor4Name = (TextView) actor4.findViewById(R.id.txtActorName);
                    actor4.setVisibility(View.GONE);

                    actor5 = this.findViewById(R.id.movieActor5);
                    ivMovieActor5Pic = (ImageView) actor5.findViewById(R.id.ivActor);
                    txtMovieActor5Name = (TextView) actor5.findViewById(R.id.txtActorName);
                    actor5.setVisibility(View.GONE);

                    goToTMDB = this.findViewById(R.id.ivGoToTMDBClicker);
                    Configuration.setRippleEffectonClick(goToTMDB, this);
                    goToTMDB.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Opens the movie's page in a browser when it has a TMDB id.
                            goToTMDB(movie);
                        }
                    });

                    // Init play to Element (expandable list)
                    playTo = this.findViewById(R.id.playTo);

                    // Tapping the panel header toggles the panel with no renderer, so it only
                    // opens or closes.
                    View v = playTo.findViewById(R.id.ivPlayToClicker);
                    Configuration.setRippleEffectonClick(v, this);
                    v.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            playToClick(null);
                        }
                    });

                    rlPlayDefault = this.findViewById(R.id.rlPlayDefault);

                    ivPlayDefaultClicker = this.findViewById(R.id.ivPlayDefaultClicker);
                    Configuration.setRippleEffectonClick(ivPlayDefaultClicker, this);
                    ivPlayDefaultClicker.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Acts only when the tag holds a renderer; after disablePlayToDefault
                            // the tag is null and the tap does nothing.
                            if (v.getTag() != null && v.getTag() instanceof BaseRenderer)
                            {
                                BaseRenderer renderer = (BaseRenderer) v.getTag();
                                playToDefault(renderer);
                            }
                        }
                    });

                    // The poster goes first because its bitmap also drives setThemeColor; the text
                    // fields then fill in after a short delay.
                    displayMoviePoster(movie);
                    displayMovieInfo(movie);

                    // fade in the play to button
                    // hack to force the layout to be updated
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playTo.getLayoutParams();
                    // Puts the panel at the collapsed margin before it is shown, so the first
                    // playToClick sees playStartBottomMargin and expands.
                    lp.bottomMargin = playStartBottomMargin;
                    playTo.setLayoutParams(lp);

                    // The panel fades in over 300 ms and only becomes VISIBLE when the fade ends.
                    fadeinView(playTo, 300);

                    // Setup refresh button action
                    ivRefresh = this.findViewById(R.id.ivRefresh);
                    // Hidden while the panel is collapsed; playToClick shows it at the end of the
                    // expand animation and hides it again at the end of the collapse.
                    ivRefresh.setVisibility(View.GONE);
                    ivRefresh.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Removes DLNA entries from the list, restarts DLNA discovery, asks
                            // for a discovery refresh and switches cast discovery on, so found
                            // devices come back through onMediaRendererAdded.
                            if (adapter != null)
                            {
                                adapter.clearDLNARenderers();
                                DataAccess.getInstance().discoverDLNARenderers();
                                // ask router to refresh dlna devices
                                if(DataAccess.getInstance().refreshDLNADiscovery(null));

                                DataAccess.getInstance().discoverCastDevices(true);
                            }
                        }
                    });

                    // When the inherited moviesFilled flag is false, the content is hidden behind
                    // a loading spinner until onMoviesUpdated leads to onReloadMovie, which shows
                    // it again.
                    if(!moviesFilled)
                    {
                        hideMovieInfo();
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        // refresh share type
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                setShareType(movie);
            }
        })).start();


        // The discovery refresh is requested only while the inherited created flag is false.
        if(!created)
        {
            // ask router to refresh dlna devices
            if(DataAccess.getInstance().refreshDLNADiscovery(null));
        }

        // When the stored id equals this literal, the local player is offered in the quick-play
        // row right away. Other renderers are offered only once discovery reports them.
        if(lastUsedRendererID != null && lastUsedRendererID.compareTo("mediaspacelocalrenderer") == 0)
        {
            enablePlayToDefault(localPlayer);
        }

        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_moviedetails;
    }

    public void fadeinView(final View view, long timeMS)
    {
        // The fast fade animation is loaded and its duration overridden by the caller. The view is
        // set INVISIBLE first and turns VISIBLE only in onAnimationEnd, so visibility checks
        // during the fade see INVISIBLE.
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_fadeinfast);
        anim.setDuration(timeMS);
        view.setVisibility(View.INVISIBLE);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.setAnimation(anim);
        view.startAnimation(anim);
    }

    private void hideMovieInfo()
    {
        // Hides the scroll content and the play-to panel behind the loading spinner; onReloadMovie
        // reverses all three changes.
        final View scrollView = findViewById(R.id.svMovie);
        scrollView.setVisibility(View.INVISIBLE);
        playTo.setVisibility(View.INVISIBLE);
        findViewById(R.id.pbLoadingMovie).setVisibility(View.VISIBLE);
    }

    private void onReloadMovie()
    {
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The library lookup runs on a worker thread. If it returns null, the current
                // movie is kept, and the views are shown again either way.
                SmartMovie m = DataAccess.getInstance().getMyMovie(movie);
                if(m != null)
                {
                    movie = m;
                }

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final View scrollView = findViewById(R.id.svMovie);
                        scrollView.setVisibility(View.VISIBLE);
                        playTo.setVisibility(View.VISIBLE);
                        findViewById(R.id.pbLoadingMovie).setVisibility(View.INVISIBLE);
                    }
                });
            }
        })).start();
    }

    private void displayMoviePoster(final SmartMovie movie)
    {
        // Without a poster path nothing is loaded and no palette is taken, so themeColor stays -1.
        if(movie.getPosterPath() != null)
        {
            // The in-memory cache is tried first. On a hit the image and theme color are applied
            // at once; on a miss a grayscale placeholder shows while the image is fetched.
            Bitmap b = DataAccess.getInstance().getImageFromMemory(movie.getPosterPath(), null, DataAccess.IMAGETYPE.THUMBNAIL);
            ivMoviePoster.setImage(b);

            if(b == null)
            {
                ivMoviePoster.setPlaceHolderImage(R.drawable.logograyscale);

                DataAccess.getInstance().getImage(movie.getPosterPath(), null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher()
                {
                    @Override
                    public void onBitmapReady(final Bitmap b)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // change Theme color
                                if(b != null && !b.isRecycled())
                                {
                                    setThemeColor(b);
                                }

                                ivMoviePoster.changeImage(b);
                            }
                        });
                    }
                });
            }
            else
            {
                setThemeColor(b);
            }
        }
    }

    private void displayMovieInfo(final SmartMovie movie)
    {
        // Drive movies get the Drive source icon; every other source gets the DLNA icon.
        if(movie.getMovieSource() == SmartMovie.MOVIESOURCE.DRIVE)
        {
            ivSource.setImageResource(R.drawable.drive);
        }
        else
        {
            ivSource.setImageResource(R.drawable.dlna);
        }

        txtUSRating.setText(movie.getUSRating());

        // Hide Movie Credits at first load
        hsvMovieActors.setVisibility(View.INVISIBLE);
        // The spinner stays invisible until the text fields are filled, so it does not appear
        // before there is anything under it.
        pbMovieActorLoading.setVisibility(View.INVISIBLE);

        // load backdrop pic
        ivMovieBackDrop.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // The backdrop is fetched only for a non-empty path; otherwise the view keeps whatever it
        // showed, since setNoPlaceHolderImage was called in onCreate.
        if(movie.getBackdropPath() != null && movie.getBackdropPath().length()> 0)
        {
            DataAccess.getInstance().getImage(movie.getBackdropPath(), null, DataAccess.IMAGETYPE.BACKDROP, new DataAccess.IImageFetcher() {
                @Override
                public void onBitmapReady(final Bitmap b)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ivMovieBackDrop.changeImage(b);
                        }
                    });
                }
            });
        }

        // display gradually with a slight delay
        // Load basic information
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // sleep for small time
                try
                {
                    // A 500 ms pause on a worker thread before the text is posted to the UI; an
                    // interrupt only shortens the pause.
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                    // do nothing
                }

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Movie Title
                        txtMovieTitle.setText(movie.getTitle());

                        // Movie ReleaseYear
                        if (movie.getReleaseYear() != null && movie.getReleaseYear().length() > 0)
                        {
                            txtMovieReleaseYear.setText("(" + movie.getReleaseYear() + ")");
                        }
                        else
                        {
                            txtMovieReleaseYear.setVisibility(View.GONE);
                        }

                        // Movie Runtime
                        if (movie.getRuntime() != -1)
                        {
                            txtMovieRuntime.setText(getRuntimeDisplay(String.valueOf(movie.getRuntime())));
                        }
                        else
                        {
                            txtMovieRuntime.setVisibility(View.GONE);
                        }

                        // Movie Genre
                        if (movie.getGenres() != null && movie.getGenres().length() > 0)
                        {
                            txtMovieGenres.setText(movie.getGenres());
                        }
                        else
                        {
                            txtMovieGenres.setVisibility(View.GONE);
                        }

                        // Director
                        txtMovieDirector.setVisibility(View.GONE);
                        txtMovieWriter.setVisibility(View.GONE);

                        // Movie USRating
                        txtUSRating.setText(movie.getUSRating());

                        // Movie Overview
                        if (movie.getDescription() != null && movie.getDescription().length() > 0)
                        {
                            txtMovieSynopsis.setText(movie.getDescription());
                        }
                        else
                        {
                            txtMovieSynopsis.setVisibility(View.GONE);
                        }

                        // The spinner shows while credits load. displayMovieCredits either shows
                        // the credits at once or fetches them off the UI thread.
                        pbMovieActorLoading.setVisibility(View.VISIBLE);
                         // Credits
                        displayMovieCredits(movie);
                    }
                });
            }
        })).start();
    }

    private void setThemeColor(final Bitmap b)
    {
        // create theme color
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The palette is extracted on a worker thread, and its colors are applied to views
                // only inside the posted runnable.
                Palette palette = Palette.from(b).generate();

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // get a rand color
                        int colorDefault = palette.getDominantColor(ContextCompat.getColor(ActivityMovieDetails.this, R.drawable.color_primary));
                        int colorMuted = palette.getMutedColor(colorDefault);
                        int colorVibrant = palette.getVibrantColor(colorDefault);

                        int color = colorVibrant;

                        // pick the color vibrant or muted at random
                        int rest = ((int)(Math.random() * 1000) % 2);

                        if(rest != 0)
                        {
                            color = colorMuted;
                        }

                        // Stored so openNowPlaying can pass the same color to the next screen.
                        themeColor = color;

                        // text color
                        if (isColorDark(color))
                        {
                            txtMovieTitle.setTextColor(ContextCompat.getColor(ActivityMovieDetails.this, R.drawable.color_white));
                            txtMovieDirector.setTextColor(ContextCompat.getColor(ActivityMovieDetails.this, R.drawable.color_white));
                            txtMovieGenres.setTextColor(ContextCompat.getColor(ActivityMovieDetails.this, R.drawable.color_white));
                            txtMovieReleaseYear.setTextColor(ContextCompat.getColor(ActivityMovieDetails.this, R.drawable.color_white));
                            txtMovieRuntime.setTextColor(ContextCompat.getColor(ActivityMovieDetails.this, R.drawable.color_white));
                        }
                        else
                        {
                            ((ImageView)findViewById(R.id.ivPlayPause)).setImageResource(R.drawable.playtodark);
                            ((ImageView)findViewById(R.id.ivRefresh)).setImageResource(R.drawable.refreshdark);
                            ((TextView)findViewById(R.id.txtPlayTo)).setTextColor(ContextCompat.getColor(ActivityMovieDetails.this, R.drawable.font_darkgrey_color));
                        }

                        // The header takes the color directly, while llColor gets the same color
                        // and fades in over 300 ms.
                        findViewById(R.id.llHeader).setBackgroundColor(color);

                        // for dimension usage
                        findViewById(R.id.llColor).setBackgroundColor(color);
                        fadeinView(findViewById(R.id.llColor), 300);
                    }
                });
            }
        })).start();
    }

    private boolean isColorDark(int color)
    {
        // Uses the weights 0.299, 0.587 and 0.114 for red, green and blue, which sum to 1, so
        // darkness runs from 0 for white to 1 for black. Colors with darkness below 0.25 count as
        // light. Grey 200 gives 1 - 200/255 ≈ 0.22, so it is light; pure red gives 1 - 0.299 ≈
        // 0.70, so it is dark.
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.25)
        {
            return false; // It's a light color
        }
        else
        {
            return true; // It's a dark color
        }
    }

    private void showMovieCredits(TMDBCrew director, ArrayList<TMDBCrew> actors, long delay)
    {
        // A null director leaves the director line hidden; otherwise it reads the movie_director
        // label, a space, then the name.
        if(director != null)
        {
            txtMovieDirector.setVisibility(View.VISIBLE);
            txtMovieDirector.setText(getResources().getString(R.string.movie_director) + " " + director.getName());
        }

        // The spinner goes away whatever was found, including when both arguments are null.
        pbMovieActorLoading.setVisibility(View.GONE);

        // Fills at most five slots in list order. With seven actors the last two are dropped; with
        // two actors, slots three to five stay GONE.
        if(actors != null && actors.size() > 0)
        {
            int count = 0;
            for(TMDBCrew actor : actors)
            {
                if(count == 0)
                {
                    actor1.setVisibility(View.VISIBLE);
                    setActor(txtMovieActor1Name, ivMovieActor1Pic, actor.getName(), actor.getPicUrl());
                }
                else if(count == 1)
                {
                    actor2.setVisibility(View.VISIBLE);
                    setActor(txtMovieActor2Name, ivMovieActor2Pic, actor.getName(), actor.getPicUrl());
                }
                else if(count == 2)
                {
                    actor3.setVisibility(View.VISIBLE);
                    setActor(txtMovieActor3Name, ivMovieActor3Pic, actor.getName(), actor.getPicUrl());
                }
                else if(count == 3)
                {
                    actor4.setVisibility(View.VISIBLE);
                    setActor(txtMovieActor4Name, ivMovieActor4Pic, actor.getName(), actor.getPicUrl());
                }
                else if(count == 4)
                {
                    actor5.setVisibility(View.VISIBLE);
                    setActor(txtMovieActor5Name, ivMovieActor5Pic, actor.getName(), actor.getPicUrl());
                }

                count++;
            }
        }

        // A positive delay fades the strip in over that many milliseconds and a delay of 0 shows
        // it at once; a negative delay does neither. Once back was pressed, neither branch runs.
        // Every call in this activity passes 300.
        if(delay > 0 && !backPressed )
        {
            fadeinView(hsvMovieActors, delay);
            llGoToTMDB.setVisibility(View.VISIBLE);
        }
        else if(delay == 0 && !backPressed)
        {
            hsvMovieActors.setVisibility(View.VISIBLE);
            llGoToTMDB.setVisibility(View.VISIBLE);
        }
    }

    private void displayMovieCredits(final SmartMovie movie)
    {
        // Get Cast from TMDB
        if(movie.getTmdbDirectorStr() != null && movie.getTmdbDirectorStr().length() > 0 && movie.getTmdbActorsStr() != null && movie.getTmdbActorsStr().length() > 0)
        {
            // set Director
            showMovieCredits(movie.getTmdbDirector(), movie.getTmdbActors(), 300);
        }
        else
        {
            // query TMDB || Credits
            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Try to get Cast information from the DB first
                    SmartMovie movieUpdated = DataAccess.getInstance().getMyMovieByURL(movie.getURL());
                    // The stored copy is used only when it has both the director and the actor
                    // strings; a partial record falls through to the TMDB query.
                    if(movieUpdated != null && movieUpdated.getTmdbDirectorStr() != null && movieUpdated.getTmdbDirectorStr().length() > 0
                            && movieUpdated.getTmdbActorsStr() != null && movieUpdated.getTmdbActorsStr().length() > 0)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showMovieCredits(movieUpdated.getTmdbDirector(), movieUpdated.getTmdbActors(), 300);
                            }
                        });
                    }
                    else
                    {
                        //query TMDB
                        Result res = DataAccess.getInstance().getTMDBMovieCast(movie.getTmdbID());
                        // A successful query stores the cast on the movie and persists it with
                        // updateMovieCast from this worker thread, so a later visit finds it
                        // through the first or second source.
                        if(res.getCode() == Result.CODE.SUCCESS && res.getRet() != null)
                        {
                            final JSONProvider.TMDBCastList cast = (JSONProvider.TMDBCastList) res.getRet();
                            if(cast != null)
                            {
                                // store cast information
                                movie.setTmdbDirector(cast.getDirector());
                                movie.setTmdbActors(cast.getActors());

                                DataAccess.getInstance().updateMovieCast(movie);

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showMovieCredits(cast.getDirector(), cast.getActors(), 300);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // A failed query still calls showMovieCredits, so the TMDB link and
                            // the empty actor strip appear after the spinner is removed.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showMovieCredits(null, null, 300); // no cast: the spinner goes
                                }
                            });
                        }
                    }
                }
            })).start();
        }
    }

    private void setActor(TextView txtName, final ImageView ivPic, String name, String pic)
    {
        // A null picture URL leaves the slot's image as it was; otherwise the memory cache is
        // tried before an async ACTOR fetch, whose result is posted to the UI thread.
        txtName.setText(name);

        if(pic != null)
        {
            Bitmap b = DataAccess.getInstance().getImageFromMemory(pic, null, DataAccess.IMAGETYPE.ACTOR);
            if (b == null)
            {
                DataAccess.getInstance().getImage(pic, null, DataAccess.IMAGETYPE.ACTOR, new DataAccess.IImageFetcher()
                {
                    @Override
                    public void onBitmapReady(final Bitmap b)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ivPic.setImageBitmap(b);
                            }
                        });
                    }
                });
            }
            else
            {
                ivPic.setImageBitmap(b);
            }
        }
    }

    private String getRuntimeDisplay(String runtime)
    {
        String display = runtime;
        try
        {
            // Strips the movie_min suffix before parsing whole minutes, then splits them into
            // hours and remainder. For example, 135 gives 2 hours, shown as "2 " plus the hrs
            // string plus a space, and 15 remaining, giving "2 hrs 15 mins"-style text. 61 gives 1
            // followed directly by the hr string, then "1" with the singular min string. 45 gives
            // no hour part. An input that does not parse is returned unchanged.
            int runt = Integer.parseInt(runtime.replace(getResources().getString(R.string.movie_min), ""));

            int h = runt / 60;
            String hrs = "";

            if (h > 0)
            {
                if (h > 1)
                {
                    hrs = h + " " + getResources().getString(R.string.movie_hrs) + " ";
                }
                else
                {
                    hrs = h + getResources().getString(R.string.movie_hr) + " ";
                }
            }

            runt = runt % 60;
            String mins = getResources().getString(R.string.movie_mins);

            if (runt == 1)
            {
                mins = getResources().getString(R.string.movie_min);
            }

            hrs = hrs + runt + " " + mins;

            display = hrs;
        }
        catch (Exception e)
        {
            // keep the raw runtime
        }
        return display;
    }

    private void playToDefault(final BaseRenderer renderer)
    {
        if(renderer != null)
        {
            // The local player is started directly on PLAY, while other renderers open the
            // now-playing screen. NOPLAY does nothing. Unlike the panel path, a direct PLAY here
            // does not rewrite the stored default.
            if(renderer instanceof LocalRenderer)
            {
                checkFileSharing(movie, new iShareTypeListener()
                {
                    @Override
                    public void onDone(SHARETYPEACTION action)
                    {
                        if(action == SHARETYPEACTION.PLAY)
                        {
                            renderer.requestPlay(ActivityMovieDetails.this, movie, true, this, null);
                        }
                        else if(action == SHARETYPEACTION.CHANGEPLAY)
                        {
                            changeAndPlay(movie, renderer);
                        }
                        else if(action == SHARETYPEACTION.AUTHORIZECHANGEPLAY)
                        {
                            authorizeChangeAndPlay(movie, renderer);
                        }
                    }
                });
            }
            else
            {
                checkFileSharing(movie, new iShareTypeListener()
                {
                    @Override
                    public void onDone(SHARETYPEACTION action)
                    {
                        if(action == SHARETYPEACTION.PLAY)
                        {
                            openNowPlaying(movie, renderer);
                        }
                        else if(action == SHARETYPEACTION.CHANGEPLAY)
                        {
                            changeAndPlay(movie, renderer);
                        }
                        else if(action == SHARETYPEACTION.AUTHORIZECHANGEPLAY)
                        {
                            authorizeChangeAndPlay(movie, renderer);
                        }
                    }
                });
            }
        }
    }

    private void playToClick(final BaseRenderer renderer)
    {
        ExpandAnimationPlayTo anim = null;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playTo.getLayoutParams();

        // Collapsed (margin equals playStartBottomMargin) expands and marks the panel open at
        // once; expanded (margin 0) collapses. At any other margin both branches are skipped, anim
        // stays null and the tap is ignored.
        if(lp.bottomMargin == playStartBottomMargin)
        {
            anim = new ExpandAnimationPlayTo(playTo, ExpandAnimationPlayTo.DIRECTION.UP, playStartBottomMargin);
            playToOpen = true;

            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The refresh button appears only once the panel has finished expanding.
                    ivRefresh.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        else if (lp.bottomMargin == 0)
        {
            // Collapse
            playToOpen = false;
            anim = new ExpandAnimationPlayTo(playTo, ExpandAnimationPlayTo.DIRECTION.DOWN, playStartBottomMargin);

            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    ivRefresh.setVisibility(View.GONE);

                    // Only a renderer tapped in the list reaches this point. A null renderer, from
                    // back or a header tap, just collapses the panel. The stored default is
                    // written as soon as the share check is started, whatever that check later
                    // decides.
                    if (renderer != null)
                    {
                        if(renderer instanceof LocalRenderer)
                        {
                            checkFileSharing(movie, new iShareTypeListener()
                            {
                                @Override
                                public void onDone(SHARETYPEACTION action)
                                {
                                    if(action == SHARETYPEACTION.PLAY)
                                    {
                                        renderer.requestPlay(ActivityMovieDetails.this, movie, true, this, null);
                                    }
                                    else if(action == SHARETYPEACTION.CHANGEPLAY)
                                    {
                                        changeAndPlay(movie, renderer);
                                    }
                                    else if(action == SHARETYPEACTION.AUTHORIZECHANGEPLAY)
                                    {
                                        authorizeChangeAndPlay(movie, renderer);
                                    }
                                }
                            });

                        }
                        else
                        {
                            checkFileSharing(movie, new iShareTypeListener()
                            {
                                @Override
                                public void onDone(SHARETYPEACTION action)
                                {
                                    if(action == SHARETYPEACTION.PLAY)
                                    {
                                        openNowPlaying(movie, renderer);
                                    }
                                    else if(action == SHARETYPEACTION.CHANGEPLAY)
                                    {
                                        changeAndPlay(movie, renderer);
                                    }
                                    else if(action == SHARETYPEACTION.AUTHORIZECHANGEPLAY)
                                    {
                                        authorizeChangeAndPlay(movie, renderer);
                                    }
                                }
                            });
                        }

                        // Save renderer as prefered one
                        DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.LASTUSEDRENDERER, renderer.getID());
                        lastUsedRendererID = renderer.getID();

                        enablePlayToDefault(renderer);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        if(anim != null)
        {
            // Both directions share a 250 ms decelerating animation. bringToFront keeps the panel
            // drawn above its sibling views while it moves.
            anim.setDuration(250);
            anim.setInterpolator(new DecelerateInterpolator());

            playTo.requestFocus();
            playTo.bringToFront();
            playTo.invalidate();
            playTo.startAnimation(anim);
        }
    }

    private void enablePlayToDefault(BaseRenderer renderer)
    {
        // The renderer goes in the clicker's tag, where the quick-play click handler reads it, and
        // its name fills the row label.
        ivPlayDefaultClicker.setTag(renderer);
        rlPlayDefault.setVisibility(View.VISIBLE);

        ((TextView)findViewById(R.id.txtPlayDefault)).setText(renderer.getName());
    }

    private void disablePlayToDefault()
    {
        // Clearing the tag makes later quick-play taps do nothing, since the click handler needs a
        // BaseRenderer tag.
        ivPlayDefaultClicker.setTag(null);
        rlPlayDefault.setVisibility(View.GONE);
        ((TextView)findViewById(R.id.txtPlayDefault)).setText("");
    }

    private void goToTMDB(SmartMovie movie)
    {
        if(movie.getTmdbID() != null)
        {
            // The link is the tmdb_url string with the TMDB id appended; a movie without an id
            // opens nothing.
            final String url = getResources().getString(R.string.tmdb_url) + movie.getTmdbID();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Holds the info dialog currently shown. The close button, the OK button and cancellation each
     * reset it to null, and a new displayInfoDialog call replaces it.
     */
    private AlertDialog dialogOneButton = null;

    /**
     * Called by the info dialog's button before the dialog is dismissed.
     */
    public interface IOneButtonDialogListener
    {
        void onOk();
    }

    private void displayInfoDialog(int titleResID, String message, final IOneButtonDialogListener listener)
    {
        // Inflates the custom info layout without a parent, sets the title from a resource, and
        // renders the message as HTML through Configuration.fromHtml. The dialog can be cancelled
        // by back or by a touch outside it.
        View view = getLayoutInflater().inflate(R.layout.dialog_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder = builder.setView(view).setCancelable(true);

        final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        final View ivClose = view.findViewById(R.id.ivClose);
        final TextView txtMessage = (TextView)view.findViewById(R.id.txtMessage);

        final View ivButtonClicker = view.findViewById(R.id.ivButtonClicker);

        txtTitle.setText(titleResID);
        txtMessage.setText(Configuration.fromHtml(message));

        Configuration.setRippleEffectonClick(ivClose, this);
        ivClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(dialogOneButton != null)
                {
                    dialogOneButton.dismiss();
                }

                dialogOneButton = null;
            }
        });

        Configuration.setRippleEffectonClick(ivButtonClicker, this);
        ivButtonClicker.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener, when given, runs before the dismiss; both callers in this activity
                // pass null.
                if(listener != null)
                {
                    listener.onOk();
                }

                if (dialogOneButton != null)
                {
                    dialogOneButton.dismiss();
                }
                dialogOneButton = null;
            }
        });

        dialogOneButton = builder.create();
        dialogOneButton.setCancelable(true);

        dialogOneButton.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogOneButton = null;
            }
        });

        dialogOneButton.setCanceledOnTouchOutside(true);

        try
        {
            dialogOneButton.show();
        }
        catch (Exception e)
        {
            // do nothing in case the activity is terminated
        }
    }

    // Sharing management Code
    protected enum SHARETYPEACTION
    {
        /**
         * The file can be played as it is.
         */
        PLAY,
        /**
         * The user agreed to grant full Drive access, so authorization must run before sharing is
         * changed and the file played.
         */
        AUTHORIZECHANGEPLAY,
        /**
         * Full access is already granted, so link sharing is switched on and then the file is
         * played.
         */
        CHANGEPLAY,
        /**
         * The user declined; the listeners in this activity take no action for it.
         */
        NOPLAY
    }

    /**
     * Receives the outcome of checkFileSharing. It is called at most once per check: synchronously
     * for the direct cases and through the handler after background work.
     */
    protected interface iShareTypeListener
    {
        void onDone(SHARETYPEACTION action);
    }

    protected void setShareType(final SmartMovie movie)
    {
        if(movie != null)
        {
            // Only Drive movies are queried. The type is set to UNKNOWN before the blocking query,
            // so a checkFileSharing running at the same time treats the file as unknown rather
            // than acting on a stale value. This method runs on worker threads.
            if (movie.getDriveID() != null)
            {
                movie.setShareType(SmartMovie.SHARETYPE.UNKNOWN);

                SmartMovie.SHARETYPE type = DataAccess.getInstance().getDriveFileShareType(movie.getDriveID());

                // update movie object
                movie.setShareType(type);
            }
        }
    }

    protected void checkFileSharing(final SmartMovie movie, final iShareTypeListener listener)
    {
        // DLNA movies need no sharing change and play at once. For Drive movies, PUBLIC and ERROR
        // play, NOTSHARED asks for full authorization, and UNKNOWN is refreshed first behind a
        // modal progress dialog. A share type outside these four leaves the listener uncalled.
        if(movie.getMovieSource() == SmartMovie.MOVIESOURCE.DLNA)
        {
            if(listener != null)
            {
                listener.onDone(SHARETYPEACTION.PLAY);
            }

            return;
        }

        if(movie.getShareType() == SmartMovie.SHARETYPE.PUBLIC || movie.getShareType() == SmartMovie.SHARETYPE.ERROR)
        {
            if(listener != null)
            {
                listener.onDone(SHARETYPEACTION.PLAY);
            }
        }
        else if(movie.getShareType() == SmartMovie.SHARETYPE.UNKNOWN)
        {
            // display loading progress dialog
            final ProgressDialog pDialog = displayModalProgress(R.string.generic_inprogress);

            (new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // refresh file share mode (maybe it is already share?)
                    setShareType(movie);

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // close progress bar dialog
                            pDialog.dismiss();

                            if(listener != null)
                            {
                                // After the refresh, UNKNOWN and ERROR also lead to PLAY, so a
                                // lookup that did not settle the type still lets playback go
                                // ahead; only NOTSHARED leads to the authorization prompt.
                                if(movie.getShareType() == SmartMovie.SHARETYPE.PUBLIC || movie.getShareType() == SmartMovie.SHARETYPE.UNKNOWN || movie.getShareType() == SmartMovie.SHARETYPE.ERROR)
                                {
                                    listener.onDone(SHARETYPEACTION.PLAY);
                                }
                                else if(movie.getShareType() == SmartMovie.SHARETYPE.NOTSHARED)
                                {

                                    // ask user to authorize full control
                                    checkFullAuthorization(movie, listener);
                                }
                            }
                            }
                     });
                }
            })).start();
        }
        else if(movie.getShareType() == SmartMovie.SHARETYPE.NOTSHARED)
        {
            checkFullAuthorization(movie, listener);
        }
    }

    protected void checkFullAuthorization(final SmartMovie movie, final iShareTypeListener listener)
    {
        // display loading progress dialog
        final ProgressDialog pDialog = displayModalProgress(R.string.generic_inprogress);

        // Asks whether full Drive access is already granted. Each callback dismisses the progress
        // dialog on the UI thread and maps the answer: granted gives CHANGEPLAY, needs consent
        // asks the user, and error marks the movie ERROR and plays it.
        DataAccess.getInstance().checkGoogleDriveFullAuthorization(new GoogleDriveProvider.IGoogleDriveAuthorization()
        {
            @Override
            public void onAuthorized()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // close progress dialog
                        pDialog.dismiss();
                        if(listener != null)
                        {
                            // Change file sharing mode
                            listener.onDone(SHARETYPEACTION.CHANGEPLAY);
                        }
                    }
                });
            }

            @Override
            public void onResolve(Intent recoveryIntent)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // close progress dialog
                        pDialog.dismiss();

                        // Ask user to authorize Full Access to Google drive
                        displayAskFullAuthorizationDialog(new iFullAuthorizationAnswer()
                        {
                            @Override
                            public void onDoIt()
                            {
                                if(listener != null)
                                {
                                    // Change file sharing mode
                                    listener.onDone(SHARETYPEACTION.AUTHORIZECHANGEPLAY);
                                }
                            }

                            @Override
                            public void onNoThanks()
                            {
                                // Set movie share type to NOTSHARED
                                movie.setShareType(SmartMovie.SHARETYPE.NOTSHARED);
                                if(listener != null)
                                {
                                   listener.onDone(SHARETYPEACTION.NOPLAY);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // close progress dialog
                        pDialog.dismiss();

                        movie.setShareType(SmartMovie.SHARETYPE.ERROR);

                        // Play video
                        if(listener != null)
                        {
                            listener.onDone(SHARETYPEACTION.PLAY);
                        }
                    }
                });
            }
        });
    }

    protected interface iFullAuthorizationAnswer
    {
        void onDoIt();
        void onNoThanks();
    }

    protected void displayAskFullAuthorizationDialog(final iFullAuthorizationAnswer listener)
    {
        // PopUp To ask user to authorize the app to access full google drive account
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setInverseBackgroundForced(true);
        builder.setMessage(R.string.drive_askfullauthorization);

        builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
                if(listener != null)
                {
                    listener.onDoIt();
                }
            }
        });

        builder.setNegativeButton(R.string.generic_doitmyself, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // set movie with unknown file Sharing mode
                // it will be changed again at next movie selection
                dialogInterface.dismiss();
                // This sets the activity's movie field; checkFullAuthorization's onNoThanks then
                // sets the movie it was given to NOTSHARED. When both are the same object,
                // NOTSHARED is what remains.
                movie.setShareType(SmartMovie.SHARETYPE.UNKNOWN);

                if(listener != null)
                {
                    listener.onNoThanks();
                }
            }
        });

        builder.show();
    }

    protected void authorizeChangeAndPlay(final SmartMovie movie, final BaseRenderer renderer)
    {
        // display loading progress dialog
        final ProgressDialog pDialog = displayModalProgress(R.string.generic_inprogress);

        // Checks Drive access again. Granted leads to changeAndPlay. A needed consent launches the
        // recovery intent, and onActivityResult calls this method again after the user approves.
        // An error plays the file unchanged and saves the renderer as the default.
        DataAccess.getInstance().checkGoogleDriveFullAuthorization(new GoogleDriveProvider.IGoogleDriveAuthorization()
        {
            @Override
            public void onAuthorized()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // close progress dialog
                        pDialog.dismiss();

                        // change share type to Anyone with the link has read access
                        changeAndPlay(movie, renderer);
                    }
                });
            }

            @Override
            public void onResolve(Intent recoveryIntent)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // close progress dialog
                        pDialog.dismiss();

                        // ask user to perform authorization to access drive full
                        selectedRenderer = renderer;
                        startActivityForResult(recoveryIntent, ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE);
                    }
                });
            }

            @Override
            public void onError()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // close progress dialog
                        pDialog.dismiss();

                        // On error, playback is still attempted without changing sharing, and the
                        // renderer still becomes the quick-play default.
                        if (renderer instanceof LocalRenderer)
                        {
                            renderer.requestPlay(ActivityMovieDetails.this, ActivityMovieDetails.this.movie, true, this, null);
                        }
                        else
                        {
                            openNowPlaying(movie, renderer);
                        }

                        // Save renderer as prefered one
                        DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.LASTUSEDRENDERER, renderer.getID());
                        lastUsedRendererID = renderer.getID();

                        enablePlayToDefault(renderer);
                    }
                });
            }
        });
    }

    protected void changeAndPlay(final SmartMovie movie, final BaseRenderer renderer)
    {
        // display loading progress dialog
        final ProgressDialog pDialog = displayModalProgress(R.string.generic_inprogress);

        (new Thread(new Runnable() {
            @Override
            public void run()
            {
                // change share type to Anyone with the link has read access
                DataAccess.getInstance().setsharedLinkForDriveFile(movie.getDriveID());

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // close progress dialog
                        pDialog.dismiss();

                        // Play video
                        if (renderer instanceof LocalRenderer)
                        {
                            renderer.requestPlay(ActivityMovieDetails.this, ActivityMovieDetails.this.movie, true, this, null);
                        }
                        else
                        {
                            openNowPlaying(movie, renderer);
                        }

                        // Save renderer as prefered one
                        DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.LASTUSEDRENDERER, renderer.getID());
                        lastUsedRendererID = renderer.getID();

                        enablePlayToDefault(renderer);
                    }
                });
            }
        })).start();
    }

    // Listener
    private View.OnClickListener clickListenerRenderer = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The renderer is read from the tapped view's tag. A missing or inactive renderer
            // shows the play error and leaves the panel open. An active one collapses the panel,
            // which starts playback when the collapse animation ends.
            BaseRenderer mr = (BaseRenderer) v.getTag();
            if(mr != null && mr.isActive())
            {
                // Collapse playto
                playToClick(mr);
            }
            else
            {
                // Error Case
                displayErrorMessage(R.string.err_play);
            }
        }
    };

    /**
     * Media Renderer Listener (found/lost)
     */
    private DataAccess.IMediaRendererListener mediaRendererListener = new DataAccess.IMediaRendererListener()
    {
        @Override
        public void onMediaRendererRemoved(final BaseRenderer renderer)
        {
            // Runs on the UI thread. The renderer is dropped from the list, and when it is the
            // last used one the quick-play row is hidden as well.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (adapter != null)
                    {
                        adapter.removeRenderer(renderer);
                    }

                    if (lastUsedRendererID != null && renderer.isSameRenderer(lastUsedRendererID))
                    {
                        disablePlayToDefault();
                    }
                }
            });
        }

        @Override
        public void onMediaRendererAdded(final BaseRenderer renderer)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (adapter != null)
                    {
                        adapter.addRenderer(renderer);
                    }

                    // When the last used renderer reappears, the quick-play row is enabled 1000 ms
                    // after the renderer is added to the list.
                    if (lastUsedRendererID != null && renderer.isSameRenderer(lastUsedRendererID))
                    {

                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                enablePlayToDefault(renderer);
                            }
                        }, 1000);

                    }
                }
            });
        }
    };

    private DataAccess.IMoviesFetcher movieFetcherListener = new DataAccess.IMoviesFetcher()
    {
        @Override
        public void onBuildingLibrary() {

        }

        @Override
        public void onMoviesUpdated(boolean resume)
        {
            // Only library updates are handled: they reload the movie, which posts to the handler
            // and then starts its own worker thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onReloadMovie();
                }
            });
        }

        // Removal and addition of individual movies are ignored by this screen.
        @Override
        public void onMovieRemoved(Object fileIdentifier, DataAccess.MOVIECATEGORY oldCategory) {

        }

        @Override
        public void onMovieAdded(Object movie, DataAccess.MOVIECATEGORY newCategory) {

        }
    };

    /**
     * The local renderer created in onCreate; it is the first list entry and onResume may offer it
     * as the quick-play default.
     */
    private BaseRenderer localPlayer = null;

    protected void openNowPlaying(SmartMovie movie, BaseRenderer renderer)
    {
        // Passes the theme color, the movie, the renderer type, the action "play" and the renderer
        // id. CastRenderer instances are sent as "cast" and every other renderer as "dlna".
        Intent intent = new Intent(this, ActivityNowPlaying.class);
        Bundle b = new Bundle();
        b.putInt("color", themeColor);
        b.putParcelable("movie", movie);
        if (renderer instanceof CastRenderer)
        {
            b.putString("type", "cast");
        }
        else
        {
            b.putString("type", "dlna");
        }
        b.putString("action", "play");
        b.putString("id", renderer.getID());
        intent.putExtras(b);

        // On Lollipop and later, the poster is shared with the next screen, along with the
        // navigation bar background when the window has one. Older versions start the screen
        // without a transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Note that we need the android.support.v4.util.Pair class
            // in order to use this Pair.create overloaded method.
            // Get nav bar
            View navigationBar = findViewById(android.R.id.navigationBarBackground);

            List<Pair<View, String>> pairs = new ArrayList<>();
            if(navigationBar != null)
            {
                pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
            }

            pairs.add(Pair.create(ivMoviePoster, ivMoviePoster.getTransitionName()));

            ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.toArray(new Pair[pairs.size()]));

            // Now we can start the Activity, providing the activity options as a bundle
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                startActivity(intent, transitionActivityOptions.toBundle());
            }
        }
        else
        {
            startActivity(intent);
        }
    }
}
