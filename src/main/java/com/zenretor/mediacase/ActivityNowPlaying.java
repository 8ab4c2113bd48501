/*
 * Shows a movie playing on a remote Cast or DLNA renderer and lets the user play, pause, stop,
 * seek and change the volume. onCreate reads the movie, renderer id, type, action and an optional
 * theme color from the intent extras, looks up the renderer and fills in the poster, backdrop and
 * details. onResume then asks the renderer to play and, for cast and DLNA, starts discovery so
 * that a newly found renderer with the same id can take over. Renderer callbacks arrive in
 * controlListener, which posts view updates through handler and records the playback state; while
 * that state is PLAYING a background thread advances a local hours/minutes/seconds clock once per
 * second. Two locks keep the state and the clock consistent between that thread and the posted UI
 * work, and onPause and onDestroy remove the listeners again.
 */
package com.zenretor.mediacase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.data.BaseRenderer;
import com.zenretor.mediacase.data.CastRenderer;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.dlna.DLNARenderer;
import com.zenretor.mediacase.lib.FadeImageView;

public class ActivityNowPlaying extends ActionBarActivityBase {

    /**
     * The movie to show and play, read from the "movie" parcelable extra; the activity calls
     * finish when it is missing.
     */
    private SmartMovie movie = null;
    /**
     * Renderer id from the "id" extra; renderers reported by discovery are compared against it
     * case-insensitively.
     */
    private String rendererID = null;
    /**
     * Expected to be "cast" or "dlna"; any other value, including null, makes onCreate call
     * finish.
     */
    private String type = null;
    /**
     * The renderer that receives every command; onMediaRendererAdded may replace it with a newly
     * discovered instance that has the same id, so the command wrappers always reach the latest
     * one.
     */
    private BaseRenderer renderer = null;

    private Toolbar toolbar = null;
    private FadeImageView ivBackdrop = null;
    private TextView txtTitle = null;
    private TextView txtProgressState = null;
    private TextView txtReleaseYear = null;
    private TextView txtGenres = null;
    private TextView txtSynopsis = null;
    private TextView txtCurrentTime = null;
    private TextView txtFullTime = null;
    private TextView txtVolume = null;
    private SeekBar seekTimeLine = null;
    private ImageView ivImage = null;
    private ImageView ivPlayPause = null;
    private ImageView ivStop = null;
    private ImageView ivVolumeUp = null;
    private ImageView ivVolumeDown = null;

    /**
     * rlProgress and rlControl are swapped by state: the progress panel shows while loading or
     * buffering, and the control panel shows once a state is known.
     */
    private View rlProgress = null;
    private View rlControl = null;

    /**
     * Clock thread started by setPlayBackState; a new one is created only when none is alive, so
     * at most one of them ticks at a time.
     */
    private Thread thPlayBack = null;
    /**
     * Last known playback state. It is read and written only under lockPlayBackState, because the
     * clock thread polls it while posted callbacks change it.
     */
    private BaseRenderer.PLAYBACKSTATE playBackState = BaseRenderer.PLAYBACKSTATE.NA;
    private Object lockPlayBackState = new Object();
    /**
     * Guards seconds, minutes and hours, which the clock thread increments while seek and status
     * callbacks overwrite them.
     */
    private Object lockCurrentTime = new Object();
    /**
     * Local playback position split into parts; getCurrentTimeS recombines them, so 1 h 2 min 5 s
     * gives 3725.
     */
    private int seconds = 0;
    private int minutes = 0;
    private int hours = 0;
    private int volume = 0;
    /**
     * Value of the "action" extra, made non-null in onCreate. When it is "play" and created is
     * set, onResume requests play with the flag true.
     */
    private String action = null;
    /**
     * Theme color from the "color" extra. Color.WHITE is the default and marks that no color was
     * given, in which case the poster's palette picks the toolbar color.
     */
    private int color = Color.WHITE;


    /**
     * Removes the control listener from the renderer and calls cleanup on a CastRenderer. It also
     * removes the media renderer listener from DataAccess, so discovery no longer calls into this
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (renderer != null) {
            renderer.removeControlListener(this);
        }

        if (renderer != null && renderer instanceof CastRenderer) {
            CastRenderer castRenderer = (CastRenderer)renderer;
            castRenderer.cleanup();
        }

        DataAccess.getInstance().removeMediaRendererListener(this);

        super.onDestroy();
    }


    /**
     * After a state restore, created is cleared, so onResume takes a type branch with the flag
     * false instead of the "play" action branch.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        created = false;
    }


    /**
     * A restored activity finishes directly; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (isRestored()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Finds the views, postpones the enter transition and resolves the renderer from the extras.
     * initialize runs before the display methods, so the backdrop scale type and the seek bar max
     * of 0 are set first.
     */
    @Override
    protected void onCreate() {

        ActionBar actionBar = null;

        // The toolbar may be absent from the layout; then actionBar stays null and the titles set
        // below are skipped.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        
        this.ivBackdrop = (FadeImageView)findViewById(R.id.ivMovieBackdrop);
        this.ivBackdrop.setPlaceHolderImage(null);
        this.ivImage = (ImageView)findViewById(R.id.ivMovieImage);
        this.txtGenres = (TextView)findViewById(R.id.txtMovieGenres);
        this.txtReleaseYear = (TextView)findViewById(R.id.txtMovieReleaseYear);
        this.txtSynopsis = (TextView)findViewById(R.id.txtMovieSynopsis);
        this.txtCurrentTime = (TextView)findViewById(R.id.txtCurrentTime);
        this.txtProgressState = (TextView)findViewById(R.id.txtProgressState);
        this.txtFullTime = (TextView)findViewById(R.id.txtRuntime);
        this.txtVolume = (TextView)findViewById(R.id.txtVolume);
        this.txtTitle = (TextView)findViewById(R.id.txtTitle);
        this.seekTimeLine = (SeekBar)findViewById(R.id.seekTimeLine);
        this.ivPlayPause = (ImageView)findViewById(R.id.ivPlayPause);
        this.ivStop = (ImageView)findViewById(R.id.ivStop);
        this.ivVolumeDown = (ImageView)findViewById(R.id.ivVolumeDown);
        this.ivVolumeUp = (ImageView)findViewById(R.id.ivVolumeUp);
        this.rlControl = findViewById(R.id.rlControl);
        this.rlProgress = findViewById(R.id.rlProgress);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Hold the enter transition until the poster is about to be drawn
            postponeEnterTransition();

            // The listener removes itself on the first pre-draw, so the postponed transition
            // starts exactly once, when the poster view is about to be drawn.
            ivImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ivImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startPostponedEnterTransition();
                    }
                    return true;
                }
            });
        }

        initialize();


        // Get the movie and renderer
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // A missing color yields Color.WHITE, the marker for deriving the color from the
            // poster.
            this.color = extras.getInt("color", Color.WHITE);
            movie = (SmartMovie) extras.getParcelable("movie");
            rendererID = extras.getString("id");
            action = extras.getString("action");
            // Normalised to the empty string so the later compareTo calls on action never receive
            // null.
            if (action == null) {
                action = "";
            }
            type = extras.getString("type");
            // The type decides which registry the id is looked up in and which title prefix is
            // shown, followed by a space and the renderer's name.
            if (type != null && type.compareTo("cast") == 0) {
                renderer = DataAccess.getInstance().getCastRenderer(rendererID);
                if (renderer != null && actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.movie_castingon) + " " + renderer.getName());
                }
            } else if (type != null && type.compareTo("dlna") == 0) {
                renderer = DataAccess.getInstance().getDLNARenderer(rendererID);
                if (renderer != null && actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.movie_playingon) + " " + renderer.getName());
                }
            } else {
                finish();
            }
            // Either lookup may return null for an unknown id, and a null movie is possible too;
            // both cases call finish.
            if (renderer == null || movie == null) {
                finish();
            }

            displayBackDrop();
            displayPoster();
            displayMovieDetails();
        }
    }


    /**
     * Stops listening to the renderer, asks it to detach and forces the local state to STOPPED.
     * That ends the clock thread's loop, and updatePlayControls resets the shown time to 0:00:00
     * and shows the play icon.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (renderer != null) {
            renderer.removeControlListener(this);
            renderer.requestDetach();
        }

        setPlayBackState(BaseRenderer.PLAYBACKSTATE.STOPPED);
        updatePlayControls();

        // Discovery callbacks are dropped while paused; onResume registers again for cast and
        // DLNA.
        DataAccess.getInstance().removeMediaRendererListener(this);
    }


    /**
     * The loading panel is shown and the controls hidden until the first status update, when
     * updatePlayControls reveals the controls again.
     */
    @Override
    protected void onResume() {

        this.rlControl.setVisibility(View.GONE);
        this.rlProgress.setVisibility(View.VISIBLE);
        this.txtProgressState.setText(R.string.movie_loading);

        if (renderer != null) {
            // created comes from the base class. With the "play" action, play is requested with
            // the flag true; otherwise cast and DLNA request it with false and also start
            // discovery.
            if (created && action.compareTo("play") == 0) {
                renderer.requestPlay(this, movie, true, this, controlListener);
            } else if (type != null && type.compareTo("cast") == 0) {
                renderer.requestPlay(this, movie, false, this, controlListener);
                // The listener is registered before discovery starts, 2000 ms later, so a renderer
                // added with a matching rendererID is caught.
                DataAccess.getInstance().addMediaRendererListener(this, mediaRendererListener);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DataAccess.getInstance().discoverCastDevices(true);
                    }
                }, 2000);
            } else if (type != null && type.compareTo("dlna") == 0) {
                renderer.requestPlay(this, movie, false, this, controlListener);
                DataAccess.getInstance().addMediaRendererListener(this, mediaRendererListener);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DataAccess.getInstance().discoverDLNARenderers();
                        if (DataAccess.getInstance().refreshDLNADiscovery(null)) {
                        }
                    }
                }, 2000);
            }
        }

        super.onResume();
    }


    @Override
    protected void onSaveState(Bundle outState) {
    }


    @Override
    protected int getContentView() {
        return R.layout.activity_nowplaying;
    }

    // Backbutton on toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up button: Lollipop and later use finishAfterTransition so the exit transition can play,
        // and older versions finish plainly. Other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }



    /**
     * Receives renderer callbacks. Every view change is posted through handler rather than run on
     * the caller's thread, and every state change goes through setPlayBackState.
     */
    private BaseRenderer.IMediaRendererControlListener controlListener = new BaseRenderer.IMediaRendererControlListener() {
        @Override
        public void onError(int errorCode) {
            // A failed seek only refreshes the controls from the stored state. Any other error is
            // handled as a stop at position 0, which also resets the clock.
            if (errorCode == BaseRenderer.ERRORSEEK) {
                updatePlayControls();
            }
            else {
                onStatusUpdated(BaseRenderer.PLAYBACKSTATE.STOPPED, 0);
            }
        }
        @Override
        public void onTimedOut() {

        }

        @Override
        public void onVolumeChanged(final int volume) {
            // Shows the renderer's reported volume as a plain number; the volume buttons change it
            // only through this callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    txtVolume.setText(String.valueOf(volume));
                }
            });
        }

        @Override
        public void onMovieRuntimeUpdated(final long timeMS) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The seek bar range is in whole seconds, so 5,430,000 ms gives a max of 5430,
                    // matching the second-based progress set everywhere else.
                    seekTimeLine.setMax((int) (timeMS / 1000));
                    updateFullMovieTime(timeMS);
                }
            });
        }

        @Override
        public void onStatusUpdated(final BaseRenderer.PLAYBACKSTATE state, final long pos) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A negative position means a state-only update, and the clock and seek bar
                    // are left as they are.
                    if (pos >= 0) {
                        setCurrentTime(pos);
                        seekTimeLine.setProgress((int)(pos / 1000));
                        txtCurrentTime.setText(getCurrentTime());
                    }
                    // Only these four states are stored; any other value, such as NA, is ignored
                    // and leaves the previous state in place.
                    if (state == BaseRenderer.PLAYBACKSTATE.PLAYING) {
                        setPlayBackState(BaseRenderer.PLAYBACKSTATE.PLAYING);
                        updatePlayControls();
                    } else if (state == BaseRenderer.PLAYBACKSTATE.STOPPED) {
                        setPlayBackState(BaseRenderer.PLAYBACKSTATE.STOPPED);
                        updatePlayControls();
                    } else if (state == BaseRenderer.PLAYBACKSTATE.PAUSED) {
                        setPlayBackState(BaseRenderer.PLAYBACKSTATE.PAUSED);
                        updatePlayControls();
                    } else if (state == BaseRenderer.PLAYBACKSTATE.BUFFERING) {
                        setPlayBackState(BaseRenderer.PLAYBACKSTATE.BUFFERING);
                        updatePlayControls();
                    }
                }
            });
        }

        @Override
        public void onMetaDataUpdated(final long streamPosition) {
            // Moves the clock, seek bar and time text to the stream position without changing the
            // state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setCurrentTime(streamPosition);
                    seekTimeLine.setProgress((int)(streamPosition / 1000));
                    txtCurrentTime.setText(getCurrentTime());
                }
            });
        }
    };


    /**
     * Registered in onResume for cast and DLNA. Removal events post a runnable that does nothing.
     */
    private DataAccess.IMediaRendererListener mediaRendererListener = new DataAccess.IMediaRendererListener() {
        @Override
        public void onMediaRendererRemoved(final BaseRenderer renderer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onMediaRendererAdded(final BaseRenderer renderer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A renderer of the same kind and id replaces the stored one and gets a play
                    // request with the flag false. The listener then unregisters itself, so later
                    // discoveries of the same id do not start playback again.
                    if (renderer instanceof CastRenderer) {
                        if (renderer.getID().compareToIgnoreCase(rendererID) == 0) {
                            ActivityNowPlaying.this.renderer = renderer;
                            renderer.requestPlay(ActivityNowPlaying.this, movie, false, ActivityNowPlaying.this, controlListener);
                            DataAccess.getInstance().removeMediaRendererListener(ActivityNowPlaying.this);
                        }
                    } else if (renderer instanceof DLNARenderer) {
                        if (renderer.getID().compareToIgnoreCase(rendererID) == 0) {
                            ActivityNowPlaying.this.renderer = renderer;
                            renderer.requestPlay(ActivityNowPlaying.this, movie, false, ActivityNowPlaying.this, controlListener);
                            DataAccess.getInstance().removeMediaRendererListener(ActivityNowPlaying.this);
                        }
                    }
                }
            });
        }
    };



    private void initialize() {

        // A max of 0 keeps the seek bar empty until onMovieRuntimeUpdated sets the runtime in
        // seconds.
        this.seekTimeLine.setMax(0);

        this.ivBackdrop.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

        Configuration.setRippleEffectonClick(this.ivPlayPause, this);
        // The button's tag records what a click does: null means the next click plays or resumes,
        // and non-null means it pauses. updatePlayControls later sets the tag from the renderer's
        // reported state, which replaces the changes made here.
        this.ivPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() == null) {
                    // From STOPPED a new play request is needed, sent with the flag true and shown
                    // with the loading panel; from any other state only a resume is sent.
                    if (getPlayBackState() == BaseRenderer.PLAYBACKSTATE.STOPPED) {
                        if (renderer != null) {
                            rlControl.setVisibility(View.GONE);
                            rlProgress.setVisibility(View.VISIBLE);
                            txtProgressState.setText(R.string.movie_loading);
                            renderer.requestPlay(ActivityNowPlaying.this, movie, true, ActivityNowPlaying.this, controlListener);
                            view.setTag(new Object());
                            ivPlayPause.setImageResource(R.drawable.controlpause);
                        }
                    } else {
                        resumePlaying();
                        view.setTag(new Object());
                        ivPlayPause.setImageResource(R.drawable.controlpause);
                    }
                } else {
                    pausePlaying();
                    view.setTag(null);
                    ivPlayPause.setImageResource(R.drawable.controlplay);
                }
            }
        });

        Configuration.setRippleEffectonClick(this.ivStop, this);
        this.ivStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlaying();
            }
        });

        Configuration.setRippleEffectonClick(this.ivVolumeDown, this);
        this.ivVolumeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from the volume request is caught and ignored; the shown number
                // changes only when onVolumeChanged reports back.
                try {
                    renderer.requestDecrementVolume();
                } catch (Exception e) {
                }
            }
        });

        Configuration.setRippleEffectonClick(this.ivVolumeUp, this);
        this.ivVolumeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    renderer.requestIncrementVolume();
                } catch (Exception e) {
                }
            }
        });
    }



    /**
     * Looks in the memory cache first and puts the result into the view at once, even when it is
     * null. Only on a miss is the image fetched asynchronously; the callback sleeps 200 ms on its
     * own thread, then posts changeImage.
     */
    private void displayBackDrop() {
        
        if (movie != null && movie.getBackdropPath() != null && movie.getBackdropPath().length() > 0) {

            Bitmap backDrop = DataAccess.getInstance().getImageFromMemory(movie.getBackdropPath(), null, DataAccess.IMAGETYPE.BACKDROP);
            this.ivBackdrop.setImage(backDrop);

            if (backDrop == null) {
                DataAccess.getInstance().getImage(movie.getBackdropPath(), null, DataAccess.IMAGETYPE.BACKDROP, new DataAccess.IImageFetcher() {
                    @Override
                    public void onBitmapReady(final Bitmap b) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ivBackdrop.changeImage(b);
                            }
                        });
                    }
                });
            }
        }
    }



    /**
     * A color from the extras is applied at once. Otherwise the toolbar color comes from the
     * poster bitmap, taken from memory or fetched. Without a poster path the grayscale logo is
     * centered; without a movie it is pinned to the top with the videoposter top margin.
     */
    private void displayPoster() {
        
        if (movie != null) {
            if (movie.getPosterPath() != null && movie.getPosterPath().length() > 0) {
                if(color != Color.WHITE) {
                    setThemeColor(null);
                }
                Bitmap image = DataAccess.getInstance().getImageFromMemory(movie.getPosterPath(), null, DataAccess.IMAGETYPE.THUMBNAIL);
                if (image == null) {
                    DataAccess.getInstance().getImage(movie.getPosterPath(), null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {
                        @Override
                        public void onBitmapReady(final Bitmap b) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ivImage.setImageBitmap(b);
                                    if(color == Color.WHITE) {
                                        setThemeColor(b);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    ivImage.setImageBitmap(image);
                    if(color == Color.WHITE) {
                        setThemeColor(image);
                    }
                }
            } else {
                this.ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                this.ivImage.setImageResource(R.drawable.logograyscalesmall);
            }
        } else {
            int marginTop = (int)getResources().getDimension(R.dimen.videoposter_margin_top);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivImage.getLayoutParams();
            params.setMargins(params.leftMargin, marginTop, params.rightMargin, params.bottomMargin);
            this.ivImage.setScaleType(ImageView.ScaleType.FIT_START);
            this.ivImage.setImageResource(R.drawable.logograyscalesmall);
        }
    }



    /**
     * Fills in title, synopsis, year, genres and format, sizes the poster and connects the seek
     * bar to the local clock.
     */
    private void displayMovieDetails()
    {
        if (movie != null) {
            // An empty or missing title falls back to the friendly filename.
            if (movie.getTitle() != null && movie.getTitle().length() > 0) {
                this.txtTitle.setText(movie.getTitle());
            } else {
                this.txtTitle.setText(movie.getFriendlyFilename());
            }

            this.txtSynopsis.setText(movie.getDescription());

            ViewTreeObserver vto = this.ivImage.getViewTreeObserver();
            // After layout the poster width is set to two thirds of its height, so a view 300 px
            // high becomes 200 px wide.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int requiredWidth = (int)(ivImage.getHeight() / 1.5);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivImage.getLayoutParams();
                    params.width = requiredWidth;
                    ivImage.setLayoutParams(params);

                    txtSynopsis.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            // The year is shown in parentheses, such as "(1999)"; without a year the content
            // format is shown instead.
            if (movie.getReleaseYear() != null && movie.getReleaseYear().length() > 0) {
                this.txtReleaseYear.setText("(" + movie.getReleaseYear() + ")");
            } else {
                this.txtReleaseYear.setText(movie.getContentFormat());
            }

            // Without genres the file size string is shown in their place.
            if (movie.getGenres() != null && movie.getGenres().length() > 0) {
                this.txtGenres.setText(movie.getGenres());
            } else {
                this.txtGenres.setText(movie.getSizeStr());
            }

            // The content format line is appended, on a new line only when text is already
            // present, so "Drama" with "MKV" gives "Drama", a line break, then the label, a space
            // and "MKV".
            if (movie.getContentFormat() != null && movie.getContentFormat().length() > 0) {
                if (this.txtGenres.getText().length() > 0) {
                    this.txtGenres.setText(this.txtGenres.getText() + "\n");
                }
                this.txtGenres.setText(this.txtGenres.getText() + getString(R.string.generic_contentformat) + " " + movie.getContentFormat());
            }

            // The runtime text stays "0:00:00" until onMovieRuntimeUpdated reports the length.
            this.txtFullTime.setText("0:00:00");

            this.seekTimeLine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Only user drags move the clock, because progress set from code arrives with
                    // the flag false. Dragging to 125 calls setCurrentTime(125000), which shows
                    // 0:02:05.
                    if (b) {
                        seekBar.setProgress(i);
                        setCurrentTime(i * 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek is sent once, on release, with the position in whole seconds.
                    setCurrentTime(seekBar.getProgress() * 1000);
                    goToTime();
                }
            });
        }
    }



    /**
     * These wrappers forward to the current renderer, which discovery may have replaced.
     */
    private void resumePlaying() {
        renderer.requestResume();
    }


    private void stopPlaying() {
        renderer.requestStop();
    }

    private void pausePlaying() {
        renderer.requestPause();
    }

    /**
     * Takes the clock value in seconds, which the seek bar set just before.
     */
    private void goToTime() {
        renderer.requestSeek(getCurrentTimeS());
    }


    /**
     * Posted through handler, so callbacks on any thread can call it. The state is read when the
     * runnable runs, not when it is posted.
     */
    private void updatePlayControls() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseRenderer.PLAYBACKSTATE state = getPlayBackState();

                if (state == BaseRenderer.PLAYBACKSTATE.PLAYING) {
                    rlProgress.setVisibility(View.GONE);
                    rlControl.setVisibility(View.VISIBLE);
                    ivPlayPause.setImageResource(R.drawable.controlpause);
                    ivPlayPause.setClickable(true);
                    ivPlayPause.setTag(new Object());
                } else if (state == BaseRenderer.PLAYBACKSTATE.PAUSED) {
                    rlProgress.setVisibility(View.GONE);
                    rlControl.setVisibility(View.VISIBLE);
                    ivPlayPause.setImageResource(R.drawable.controlplay);
                    ivPlayPause.setClickable(true);
                    ivPlayPause.setTag(null);
                } else if (state == BaseRenderer.PLAYBACKSTATE.STOPPED) {
                    rlProgress.setVisibility(View.GONE);
                    rlControl.setVisibility(View.VISIBLE);
                    ivPlayPause.setClickable(true);
                    ivPlayPause.setImageResource(R.drawable.controlplay);
                    ivPlayPause.setTag(null);
                    setCurrentTime(0);
                    txtCurrentTime.setText("0:00:00");
                    seekTimeLine.setProgress(0);
                } else if (state == BaseRenderer.PLAYBACKSTATE.BUFFERING) {
                    rlControl.setVisibility(View.VISIBLE);
                    rlProgress.setVisibility(View.VISIBLE);
                    txtProgressState.setText(R.string.movie_buffering);
                    ivPlayPause.setImageBitmap(null);
                    ivPlayPause.setClickable(false);
                }
            }
        });
    }


    /**
     * Stores the state. Entering PLAYING with no live clock thread starts a new one, and the check
     * and start happen under the lock, so two calls cannot each start one.
     */
    private void setPlayBackState(BaseRenderer.PLAYBACKSTATE state) {
        synchronized (lockPlayBackState) {
            this.playBackState = state;
            if (this.playBackState == BaseRenderer.PLAYBACKSTATE.PLAYING && (this.thPlayBack == null || !this.thPlayBack.isAlive()) ) {
                // Advance the local clock once per second while playing
                this.thPlayBack = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop continues while paused, polling every 75 ms, so pausing and
                        // resuming keep the same thread; any other state ends it, and the next
                        // PLAYING starts a new one.
                        while (getPlayBackState() == BaseRenderer.PLAYBACKSTATE.PLAYING || getPlayBackState() == BaseRenderer.PLAYBACKSTATE.PAUSED) {
                            if (getPlayBackState() == BaseRenderer.PLAYBACKSTATE.PLAYING) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                                // The state is checked again after the sleep, so a pause or stop
                                // during that second adds no tick.
                                if (getPlayBackState() == BaseRenderer.PLAYBACKSTATE.PLAYING) {
                                    addSecond();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The seek bar's progress and max are both in seconds,
                                            // so the second count feeds it directly.
                                            seekTimeLine.setProgress(getCurrentTimeS());
                                            txtCurrentTime.setText(getCurrentTime());
                                        }
                                    });
                                }
                            }
                            else {
                                try {
                                    Thread.sleep(75);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                });
                this.thPlayBack.start();
            }
        }
    }


    private BaseRenderer.PLAYBACKSTATE getPlayBackState() {
        synchronized (lockPlayBackState) {
            return this.playBackState;
        }
    }


    /**
     * Carries into minutes and hours, so 0:59:59 becomes 1:00:00; hours have no upper limit.
     */
    private void addSecond() {
        synchronized (this.lockCurrentTime) {
            seconds++;
            if (seconds >= 60) {
                seconds = 0;
                minutes++;
                if (minutes >= 60) {
                    minutes = 0;
                    hours++;
                }
            }
        }
    }


    /**
     * Local variables shadow the clock fields, so the clock is not touched. 5,430,000 ms gives
     * 5430 s, which is 1 h with 1830 s left, then 30 min and 30 s, shown as "1:30:30"; hours are
     * not padded, while minutes and seconds get two digits.
     */
    private void updateFullMovieTime(long timeMS) {
        long timeS = timeMS / 1000;
        int hours = (int)(timeS / 3600);
        int rest = (int)(timeS % 3600);
        int minutes = rest / 60;
        rest = rest % 60;
        int seconds = rest;

        String secs;
        String mins;
        String hrs;

        if (seconds < 10) {
            secs = "0" + seconds;
        } else {
            secs = String.valueOf(seconds);
        }

        if (minutes < 10) {
            mins = "0" + minutes;
        } else {
            mins = String.valueOf(minutes);
        }

        hrs = String.valueOf(hours);
        String time = hrs + ":" + mins + ":" + secs;

        this.txtFullTime.setText(time);
    }


    /**
     * Reads all three parts under the lock so the text never mixes old and new values; 0 h 2 min 5
     * s gives "0:02:05".
     */
    private String getCurrentTime()
    {
        synchronized (this.lockCurrentTime) {
            String secs;
            String mins;
            String hrs;

            if (seconds < 10) {
                secs = "0" + seconds;
            } else {
                secs = String.valueOf(seconds);
            }

            if (minutes < 10) {
                mins = "0" + minutes;
            } else {
                mins = String.valueOf(minutes);
            }

            hrs = String.valueOf(hours);

            return hrs + ":" + mins + ":" + secs;
        }
    }


    private int getCurrentTimeS()
    {
        synchronized (this.lockCurrentTime) {
            return hours * 3600 + minutes * 60 + seconds;
        }
    }


    /**
     * Milliseconds below a whole second are dropped, so 3,725,999 ms gives 1 h 2 min 5 s.
     */
    private void setCurrentTime(long timeMS) {
        synchronized (this.lockCurrentTime) {
            long timeS = timeMS / 1000;
            this.hours = (int)(timeS / 3600);
            int rest = (int)(timeS % 3600);
            this.minutes = rest / 60;
            rest = rest % 60;
            this.seconds = rest;
        }
    }


    /**
     * With a color from the extras it is applied at once, on Lollipop and later only. Otherwise
     * the poster bitmap's palette decides, and the toolbar is colored on every version.
     */
    private void setThemeColor(final Bitmap b)
    {
        if (color != Color.WHITE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The status bar gets the same color at 80 percent brightness.
                int colorDarker= manipulateColor(color, 0.8f);
                window.setStatusBarColor(colorDarker);
                toolbar.setBackgroundColor(color);
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The palette is generated on a new thread and applied through handler. The
                    // dominant color falls back to color_primary, and the vibrant color falls back
                    // to the dominant one.
                    final Palette palette = Palette.from(b).generate();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int colorDefault = palette.getDominantColor(ContextCompat.getColor(ActivityNowPlaying.this, R.drawable.color_primary));
                            int colorVibrant = palette.getVibrantColor(colorDefault);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Window window = getWindow();
                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                int colorDarker = manipulateColor(colorVibrant, 0.8f);
                                window.setStatusBarColor(colorDarker);
                            }

                            toolbar.setBackgroundColor(colorVibrant);
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Scales the red, green and blue channels and keeps alpha: (255, 200, 100, 50) with 0.8 gives
     * (255, 160, 80, 40). Math.min caps results at 255 when a factor above 1 is used.
     */
    public int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }
}
