/*
 * Acts as the app's single data facade, one lazily created instance that owns the providers for
 * the SQL movie store, preferences, TMDB requests, JSON parsing, image cache, DLNA, Google Drive,
 * Cast and billing. Video lists from DLNA or Drive folders enter through addMovieInfoWorker.
 * Titles already stored go straight to addMovie, and the rest are looked up on TMDB first.
 * addMovie applies the parental-control filter, updates the in-memory genre and year indexes and
 * batches rows into the my-movies table. The pending-movie counters change only inside
 * funnelMovieCount workers or in reset. Discovered servers, renderers and Cast routes live in
 * synchronized maps reported to keyed listeners.
 */
package com.zenretor.mediacase.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.data.dlna.DLNARenderer;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.data.providers.BillingProvider;
import com.zenretor.mediacase.data.providers.DLNAProvider;
import com.zenretor.mediacase.data.providers.FileProvider;
import com.zenretor.mediacase.data.providers.GoogleCastProvider;
import com.zenretor.mediacase.data.providers.GoogleDriveProvider;
import com.zenretor.mediacase.data.providers.ImageCacheProvider;
import com.zenretor.mediacase.data.providers.JSONProvider;
import com.zenretor.mediacase.data.providers.PreferenceProvider;
import com.zenretor.mediacase.data.providers.SQLMoviesProvider;
import com.zenretor.mediacase.data.providers.SecurityProvider;
import com.zenretor.mediacase.data.providers.WebProvider;
import com.zenretor.mediacase.lib.Result;
import com.zenretor.mediacase.lib.Size;
import com.zenretor.mediacase.lib.Worker;
import com.zenretor.mediacase.lib.WorkerFunnel;
import com.google.android.gms.common.ConnectionResult;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;
import org.json.JSONObject;

/**
 * Callers reach every member through getInstance. Its state (caches, counters, pending batches) is
 * shared by all screens and background workers until reset or cleanUP clears it.
 */
public class DataAccess {
    /**
     * Holds the one instance that getInstance hands out. It is created on the first call and never
     * replaced.
     */
    private static DataAccess dataLayer = null;

    /**
     * Providers created here exist from construction on. The fields left null (image cache, SQL
     * store, Drive, DLNA) are built lazily by their getters, because they need an app context, a
     * stored account or discovery callbacks.
     */
    private SecurityProvider secProvider = new SecurityProvider();
    private ImageCacheProvider imageProvider = null;
    private FileProvider fileProvider = new FileProvider();
    private PreferenceProvider prefProvider = new PreferenceProvider();
    private WebProvider webProvider = new WebProvider();
    private JSONProvider jsonProvider = new JSONProvider();
    private SQLMoviesProvider sqlMoviesProvider = null;
    private GoogleDriveProvider googleDriveProvider = null;
    private DLNAProvider dlnaProvider = null;
    private GoogleCastProvider googleCastProvider = new GoogleCastProvider();
    private BillingProvider billingProvider = new BillingProvider();

    /**
     * Each funnel carries one kind of background job. Cached-image and web-image loads, genre
     * tiles, TMDB lookups, store lookups for new batches, counter bookkeeping and Drive folder
     * retrieval are kept apart, so a slow download does not hold up bookkeeping.
     */
    private WorkerFunnel funnelCachedImages = new WorkerFunnel(3);
    private WorkerFunnel funnelWebImages = new WorkerFunnel(3);
    private WorkerFunnel funnelGenresImages = new WorkerFunnel(1);
    private WorkerFunnel funnelTMDBMoviesInfo = new WorkerFunnel(1);
    private WorkerFunnel funnelMoviesInfo = new WorkerFunnel(1);
    /**
     * Every change to dlnaMovieCount, driveMovieCount, count and the pending batch lists goes
     * through workers on this funnel, apart from reset. Keeping that rule is what lets those
     * fields go without their own lock.
     */
    private WorkerFunnel funnelMovieCount = new WorkerFunnel(1);
    private WorkerFunnel funnelGoogleDriveMoviesRetriever = new WorkerFunnel(3);

    /**
     * Keyed by the DLNA server serial number from DLNAServer.getSerialNumber. Compound steps are
     * additionally guarded by lockMediaServer, because the synchronized wrapper only covers single
     * calls.
     */
    private Map<String, DLNAServer> mediaServers = Collections.synchronizedMap(new HashMap<String, DLNAServer>());
    /**
     * Holds DLNA renderers under DLNARenderer.getID and Cast renderers under their route id in one
     * map. Entries are deactivated rather than removed when a device disappears, so a returning
     * device reuses its object.
     */
    private Map<String, BaseRenderer> mediaRenderers = Collections.synchronizedMap(new HashMap<String, BaseRenderer>());

    private Object lockMediaServer= new Object();
    private Object lockMediaRenderer = new Object();
    private Object lockMoviesListener = new Object();
    private Object lockYears = new Object();
    private Object lockGenres= new Object();
    private Object lockWatchedFolders= new Object();
    private Object lockGoogleDrive= new Object();
    private Object lockReloadMovies = new Object();

    /**
     * Listener maps are keyed by an object chosen by the caller. Registering again with the same
     * key replaces the earlier listener instead of adding a second one.
     */
    private HashMap<Object, IMoviesFetcher> listenersMovieFetchers = new HashMap<Object, IMoviesFetcher>();
    private HashMap<Object, IMediaServerListener> listenersMediaServers = new HashMap<Object, IMediaServerListener>();
    private HashMap<Object, IMediaRendererListener> listenersMediaRenderers = new HashMap<Object, IMediaRendererListener>();

    /**
     * Movies accepted by addMovie wait here until addMyMovies writes them in one insert. The flush
     * happens when more than 50 are pending or when the counter step in addMovie decides to flush.
     */
    private ArrayList<SmartMovie> pendingMyDLNAMovies = new ArrayList<SmartMovie>();
    private ArrayList<SmartMovie> pendingMyDriveMovies = new ArrayList<SmartMovie>();

    /**
     * Genres are keyed by the exact genre text from TMDB, and years by the release-year string. A
     * key is removed once its movie count drops to zero.
     */
    private HashMap<String, MovieGenre> genres = new HashMap<String, MovieGenre>();
    private HashMap<String, MovieYear> years = new HashMap<String, MovieYear>();
    /**
     * A null value means the cache must be rebuilt from preferences on the next read. Saves,
     * reset, account changes and revocation set it back to null.
     */
    private HashMap<String, DLNAFolder> watchedFoldersDLNA = null;
    private HashMap<String, DriveFolder> watchedFoldersDrive = null;
    /**
     * These count movies announced by addMovieInfoWorker but not yet passed through addMovie's
     * counter step. Reaching zero or less triggers a flush of the pending batch and a refresh
     * event.
     */
    private int dlnaMovieCount = 0;
    /**
     * Holds the time of the first counter step since reset. Flush intervals are measured from it,
     * and it is not moved forward by later flushes.
     */
    private long dlnaMovieslastFlushTime = 0;
    /**
     * Multiplied by 10 seconds, this gives the age after which the counter step forces a flush. It
     * grows by one on each flush, so with the fixed start time flushes come about every 10 seconds
     * during a long scan.
     */
    private int dlnaFlushFactor = 1;
    private int driveMovieCount = 0;
    private long driveMovieslastFlushTime = 0;
    private int driveFlushFactor = 1;
    /**
     * Running total of items handed to logItems and logFiles since reset. It grows with every
     * batch and is not lowered when movies are processed.
     */
    private int count = 0;

    /**
     * Set by cleanMovieLibrary and read-and-cleared by isReloadMoviesNeeded, so only the first
     * caller after a wipe sees true.
     */
    private boolean reloadMoviesNeeded = false;

    private WorkerFunnel funnelQueue = new WorkerFunnel(1);
    /**
     * Single-item DLNA results are collected here, keyed by movie ID, so that repeated one-item
     * batches can be written in groups by queueUpDLNASmartMovies.
     */
    private HashMap<Long, SmartMovie> queuedItems = new HashMap<Long, SmartMovie>();

    /**
     * The first call creates the instance. Later calls return the same object. Its providers and
     * caches are therefore shared across the process.
     */
    public static DataAccess getInstance() {
        if (dataLayer == null)
           dataLayer = new DataAccess();
        return dataLayer;
    }

    /**
     * The Drive provider is torn down and dropped under lockGoogleDrive, so the next
     * getGoogleDriveProvider builds a fresh one from the stored account. Cast is cleaned up next,
     * and reset then clears the DLNA and index state.
     */
    public void cleanUP() {
        synchronized (lockGoogleDrive) {
            if (googleDriveProvider != null) {
                googleDriveProvider.cleanUp();
                googleDriveProvider = null;
            }
        }
        googleCastProvider.cleanUp();
        reset();
    }

    /**
     * Clears the in-memory state in dependency order. DLNA discovery is stopped first so no new
     * server callbacks arrive. Known servers are then deactivated and forgotten, renderers
     * dropped, the folder caches invalidated, the genre and year indexes emptied and queued
     * workers discarded. Last, the counters and flush timers go back to their start values.
     */
    public void reset() {
        if (dlnaProvider != null) {
            dlnaProvider.stopDiscovery();
            dlnaProvider.cleanUp();
            dlnaProvider = null;
        }
        if (mediaServers != null) {
            synchronized (lockMediaServer) {
                for (Map.Entry<String, DLNAServer> entry : mediaServers.entrySet()) {
                    DLNAServer server = entry.getValue();
                    server.deActivate();
                }
                mediaServers.clear();
            }
        }
        if (mediaRenderers != null) {
            mediaRenderers.clear();
        }
        watchedFoldersDLNA = null;
        watchedFoldersDrive = null;

        synchronized (lockGenres) {
            genres.clear();
        }
        synchronized (lockYears) {
            years.clear();
        }
        //-------clear workers ------------------------------------------------------------------
        funnelCachedImages.clearWorkers();
        // Only jobs still waiting in these funnels are dropped. funnelQueue and the pending batch
        // lists are left as they are.
        funnelMoviesInfo.clearWorkers();
        funnelTMDBMoviesInfo.clearWorkers();
        funnelWebImages.clearWorkers();
        funnelMovieCount.clearWorkers();
        funnelGoogleDriveMoviesRetriever.clearWorkers();
        funnelGenresImages.clearWorkers();
        dlnaMovieCount = 0;
        driveMovieCount = 0;
        count = 0;
        dlnaMovieslastFlushTime = 0;
        driveMovieslastFlushTime = 0;
        dlnaFlushFactor = 1;
        driveFlushFactor = 1;
    }

    /**
     * Built on first use from the app context. If the constructor throws, the field stays null and
     * construction is tried again on the next call, which is why every caller checks for null.
     */
    private SQLMoviesProvider getSqlMoviesProvider() {
        if (sqlMoviesProvider == null) {
            try {
                sqlMoviesProvider = new SQLMoviesProvider(Configuration.getAppContext());
            } catch (Exception ex) {
            }
        }
        return sqlMoviesProvider;
    }

    /**
     * Returns null while Configuration has no app context. Creation is attempted again on each
     * call until a context exists.
     */
    private ImageCacheProvider getImageProvider() {
        if (imageProvider == null) {
            if (Configuration.getAppContext() != null) {
                imageProvider = new ImageCacheProvider(Configuration.getAppContext());
            }
        }
        return imageProvider;
    }

    /**
     * Returns a shallow copy taken under lockGenres, so callers can iterate it while workers
     * change the index. The MovieGenre objects inside are still shared.
     */
    public HashMap<String, MovieGenre> getGenres() {
        synchronized (lockGenres) {
            return (HashMap<String, MovieGenre>) genres.clone();
        }
    }

    public HashMap<String, MovieYear> getYears() {
        synchronized (lockYears) {
            return (HashMap<String, MovieYear>) years.clone();
        }
    }

    /**
     * Returns null for a null year or a year that has no movies indexed. The lookup happens under
     * lockYears.
     */
    public MovieYear getMovieYear(String year) {
        synchronized (lockYears) {
            MovieYear mYear = null;
            if (year != null) {
                if (years.containsKey(year)) {
                    mYear = years.get(year);
                }
            }
            return mYear;
        }
    }

    /**
     * Splits the movie's genre text on ", " and registers the movie with each genre, creating
     * missing genres. The list returned holds the genre objects touched, which changeTMDBMovie
     * uses for its added events. A genre spelled "indie" in any case is left out of the index.
     */
    private ArrayList<MovieGenre> addMovieForGenres(SmartMovie movie) {
        synchronized (lockGenres) {
            ArrayList<MovieGenre> movieGenres = new ArrayList<MovieGenre>();
            String[] genres = movie.getGenres().split(", ");
            int cnt = 0;
            for (String genre : genres) {
                // cnt still counts skipped genres, so positions stay aligned with the original
                // list. For "Drama, Indie, Comedy", Drama gets 0 and Comedy gets 2.
                if (genre.toLowerCase(Locale.getDefault()).compareTo("indie") != 0) {
                    MovieGenre mGenre;
                    if (!this.genres.containsKey(genre)) {
                        mGenre = new MovieGenre();
                        mGenre.setName(genre);
                        mGenre.addPoster(movie, cnt);
                        this.genres.put(genre, mGenre);
                    } else {
                        mGenre = this.genres.get(genre);
                        mGenre.addPoster(movie, cnt);
                    }
                    movieGenres.add(mGenre);
                }
                cnt++;
            }
            return movieGenres;
        }
    }

    /**
     * Undoes addMovieForGenres for one movie. A genre whose count drops to zero is removed from
     * the index but still returned, so listeners can be told which genre entries changed.
     */
    private ArrayList<MovieGenre> removeMovieFromGenres(SmartMovie movie) {
        synchronized (lockGenres) {
            ArrayList<MovieGenre> movieGenres = new ArrayList<MovieGenre>();
            String[] genres = movie.getGenres().split(", ");
            for (String genre : genres) {
                if (this.genres.containsKey(genre)) {
                    MovieGenre mGenre = this.genres.get(genre);
                    mGenre.removePoster(movie);
                    mGenre.invalidate();
                    // The genre is invalidated before the count check, so even a genre that stays
                    // in the index is rebuilt for its remaining posters.
                    if (mGenre.getMovieCount() == 0) {
                        this.genres.remove(genre);
                    }
                    movieGenres.add(mGenre);
                }
            }
            return movieGenres;
        }
    }

    public MovieGenre getMovieGenre(String genre) {
        synchronized (lockGenres) {
            MovieGenre mGenre = null;
            if (genre != null) {
                if (genres.containsKey(genre)) {
                    mGenre = genres.get(genre);
                }
            }
            return mGenre;
        }
    }

    /**
     * Adds the movie to the year entry, creating it when the year is new, and returns that entry
     * so callers can fire an added event for it.
     */
    private MovieYear addYear(String year, SmartMovie movie) {
        MovieYear mYear = null;
        synchronized (lockYears) {
            if (!years.containsKey(year)) {
                mYear = new MovieYear();
                mYear.setYear(year);
                mYear.addMovie(movie);
                years.put(year, mYear);
            } else {
                mYear = years.get(year);
                mYear.addMovie(movie);
            }
        }
        return mYear;
    }

    /**
     * Returns null when the year is not indexed. When the last movie leaves a year, the entry is
     * removed from the index but still returned for the removal event.
     */
    private MovieYear removeMovieFromYear(String year, SmartMovie movie) {
        MovieYear mYear = null;
        synchronized (lockYears) {
            if (years.containsKey(year)) {
                mYear = years.get(year);
                mYear.removeMovie(movie);
                if (mYear.getMovieCount() == 0) {
                    years.remove(year);
                }
            }
        }
        return mYear;
    }

    public void cleanMyMovies() {
        if (getSqlMoviesProvider() != null) {
            getSqlMoviesProvider().deleteMyMovies();
        }
    }

    /**
     * After the store is wiped the reload flag is raised, so the next isReloadMoviesNeeded caller
     * rebuilds its lists. Nothing happens when the store could not be opened.
     */
    public void cleanMovieLibrary() {
        if (getSqlMoviesProvider() != null) {
            getSqlMoviesProvider().deleteMovieLibrary();
            synchronized (lockReloadMovies) {
                reloadMoviesNeeded = true;
            }
        }
    }

    /**
     * Reading the flag clears it. Two callers after one wipe therefore get true and then false.
     */
    public boolean isReloadMoviesNeeded(){
        synchronized (lockReloadMovies) {
            if (reloadMoviesNeeded){
                reloadMoviesNeeded = false;
                return true;
            }
            return reloadMoviesNeeded;
        }
    }

    public SmartMovie getRandomMovie() {
        SmartMovie movie = null;
        if (getSqlMoviesProvider() != null) {
            movie = getSqlMoviesProvider().fetchRandomMyMovie();
        }
        return movie;
    }

    /**
     * Each read below forwards to the SQL store. While the store cannot be opened it returns an
     * empty list instead of null, so list screens need no null check.
     */
    public ArrayList<SmartMovie> getMyMovies(String filter, int offsetStart, int limit) {
        ArrayList<SmartMovie> myMovies;
        if (getSqlMoviesProvider() != null) {
            myMovies = getSqlMoviesProvider().fetchMyMovies(filter, offsetStart, limit);
        } else {
            myMovies = new ArrayList<SmartMovie>();
        }
        return myMovies;
    }

    public ArrayList<SmartMovie> getLatestMyMovies(String filter) {
        ArrayList<SmartMovie> myMovies;
        if (getSqlMoviesProvider() != null) {
            myMovies = getSqlMoviesProvider().fetchLatestMyMovies(filter);
        } else {
            myMovies = new ArrayList<SmartMovie>();
        }
        return myMovies;
    }

    public ArrayList<SmartMovie> getMyMoviesOthers(String filter, int offsetStart, int limit) {
        ArrayList<SmartMovie> myMovies;
        if (getSqlMoviesProvider() != null) {
            myMovies = getSqlMoviesProvider().fetchMyMoviesOthers(filter, offsetStart, limit);
        } else {
            myMovies = new ArrayList<SmartMovie>();
        }
        return myMovies;
    }

    public ArrayList<SmartMovie> getMyMoviesByGenre(String filter, String genre, int offsetStart, int limit) {
        ArrayList<SmartMovie> myMovies;
        if (getSqlMoviesProvider() != null) {
            myMovies = getSqlMoviesProvider().fetchMyMoviesByGenre(filter, genre, offsetStart, limit);
        } else {
            myMovies = new ArrayList<SmartMovie>();
        }
        return myMovies;
    }

    public ArrayList<SmartMovie> getMyMoviesByYear(String filter, String year, int offsetStart, int limit) {
        ArrayList<SmartMovie> myMovies;
        if (getSqlMoviesProvider() != null) {
            myMovies = getSqlMoviesProvider().fetchMyMoviesByYear(filter, year, offsetStart, limit);
        } else {
            myMovies = new ArrayList<SmartMovie>();
        }
        return myMovies;
    }

    public ArrayList<SmartMovie> queryMyMovies(String query, int offsetStart, int limit) {
        ArrayList<SmartMovie> myMovies;
        if (getSqlMoviesProvider() != null) {
            myMovies = getSqlMoviesProvider().fetchMyMoviesByQuery(query, offsetStart, limit);
        } else {
            myMovies = new ArrayList<SmartMovie>();
        }
        return myMovies;
    }

    /**
     * These single-movie lookups return null when the store is unavailable as well as when nothing
     * matches.
     */
    public SmartMovie getMyMovie(SmartMovie movie) {
        SmartMovie myMovie = null;
        if (getSqlMoviesProvider() != null ) {
            myMovie = getSqlMoviesProvider().fetchMyMovie(movie);
        }
        return myMovie;
    }

    public SmartMovie getMyMovieByURL(String url) {
        SmartMovie myMovie = null;
        if (getSqlMoviesProvider() != null ) {
            myMovie = getSqlMoviesProvider().fetchMyMovieByURL(url);
        }
        return myMovie;
    }

    public SmartMovie getMyMovieByUPNPID(String upnpID) {
        SmartMovie myMovie = null;
        if (getSqlMoviesProvider() != null ) {
            myMovie = getSqlMoviesProvider().fetchMyMovieByUPNPID(upnpID);
        }
        return myMovie;
    }

    /**
     * The callback runs on the worker thread with the sum of both pending counters. Queuing it as
     * a priority job on funnelMovieCount means it reads the counters between bookkeeping steps,
     * never in the middle of one.
     */
    public void getMoviesCount(final IMoviesCount listener) {
        funnelMovieCount.addPriorityWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                int cnt = dlnaMovieCount + driveMovieCount;
                if (listener != null) {
                    listener.onFetchedMoviesCount(cnt);
                }
                return null;
            }
        }));
    }

    /**
     * Accepts a batch of Drive files from one folder. The bookkeeping step first passes the batch
     * through logFiles, which may shorten the list, and then adds its size to the counters. A
     * second job on funnelMoviesInfo matches the files against the store.
     */
    public void addMovieInfoWorker(final String username, final List<File> files, final DriveFolder folder) {
        funnelMovieCount.addPriorityWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                // logFiles can remove entries from files in place. The counters below therefore
                // grow by the size left after it returns.
                logFiles(count, files);
                count += files.size();
                driveMovieCount += files.size();
                funnelMoviesInfo.addWorker(new Worker(new Worker.IThreadFunction() {
                    @Override
                    public Object doWork() {
                        if (getSqlMoviesProvider() != null) {
                            // The store returns already known movies keyed by Drive file name.
                            // Each file is looked up by the same
                            // Configuration.getGoogleDriveFileName key so a stored match is reused
                            // without a TMDB call.
                            HashMap<String, SmartMovie> movies = getSqlMoviesProvider().fetchSmartMoviesFromDrive(folder, files);
                            for (File file : files) {
                                String title = Configuration.getGoogleDriveFileName(file);
                                if (movies.containsKey(title)) {
                                    SmartMovie smartMovie = movies.get(title);
                                    smartMovie.setVideoInfo(file);
                                    addMovie(username, smartMovie);
                                } else {
                                    // Unmatched files are queued for a TMDB lookup instead. That
                                    // lookup always ends in addMovie, so each file still takes
                                    // exactly one counter step.
                                    funnelTMDBMoviesInfo.addWorker(new Worker(new Worker.IThreadFunction() {
                                        @Override
                                        public Object doWork() {
                                            getTMDBMovieInfo(username, file, folder);
                                            return null;
                                        }
                                    }));
                                }
                            }
                        }
                        return null;
                    }
                }));
                return null;
            }
        }));
    }
    /**
     * Builds an untagged movie for a Drive file. The display name comes from the cleaned-up file
     * name by getFileInfo, which never returns null.
     */
    public SmartMovie createMovie(File item) {
        String movieFileName = Configuration.getGoogleDriveFileName(item);
        MovieFile mFile = getFileInfo(movieFileName);
        SmartMovie movie = new SmartMovie(movieFileName, mFile.name);
        movie.setURL(item.getWebContentLink());
        movie.setVideoInfo(item);
        return movie;
    }

    /**
     * Collects single-item DLNA results into groups. Every call clears funnelQueue and requeues a
     * one-second sleep followed by a flush job, so the flush runs about a second after the last
     * call. When 15 or more distinct movies are waiting, they are written at once instead.
     */
    private void queueUpDLNASmartMovies(final String mediaServerSN, final String mediaServerName, SmartMovie smartMovie){
        // Clearing first drops the flush job queued by the previous call, which is what delays the
        // flush until calls stop coming in.
        funnelQueue.clearWorkers();
        funnelQueue.addPriorityWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                return null;
            }
        }));
        funnelQueue.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                synchronized (queuedItems) {
                    for (Map.Entry<Long, SmartMovie> entry : queuedItems.entrySet()) {
                        addMovie(entry.getValue().getMediaServerSN(), entry.getValue().getMediaServerName(), entry.getValue());
                    }
                    queuedItems.clear();
                }
                return null;
            }
        }));
        synchronized (queuedItems) {
            // Movies are keyed by ID, so a repeat within one group is ignored and keeps the server
            // values set on its first arrival.
            if (!queuedItems.containsKey(smartMovie.getID())) {
                smartMovie.setMediaServerSN(mediaServerSN);
                smartMovie.setMediaServerName(mediaServerName);
                queuedItems.put(smartMovie.getID(), smartMovie);
            }
            // With 15 movies waiting, for example during a burst of single-item browse results,
            // the group is written at once on the caller's thread rather than waiting for the
            // delayed job.
            if (queuedItems.size() >= 15) {
                for (Map.Entry<Long, SmartMovie> entry : queuedItems.entrySet()) {
                    addMovie(entry.getValue().getMediaServerSN(), entry.getValue().getMediaServerName(), entry.getValue());
                }
                queuedItems.clear();
            }
        }
    }

    /**
     * The DLNA form of the batch intake. The bookkeeping job runs logItems and counts what is
     * left, and the lookup job matches items by title against the store. Known items are added
     * directly; unknown VideoItems go to a TMDB lookup.
     */
    public void addMovieInfoWorker(final String mediaServerSN, final String mediaServerName, final DLNAFolder folder, final List<Item> items) {
        funnelMovieCount.addPriorityWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                logItems(count, items);
                count += items.size();
                dlnaMovieCount += items.size();
                funnelMoviesInfo.addWorker(new Worker(new Worker.IThreadFunction() {
                    @Override
                    public Object doWork() {
                        if (getSqlMoviesProvider() != null) {
                            HashMap<String, SmartMovie> movies = getSqlMoviesProvider().fetchSmartMoviesFromDLNA(folder, items);
                            for (Item item : items) {
                                if (movies.containsKey(item.getTitle())) {
                                    SmartMovie smartMovie = movies.get(item.getTitle());
                                    smartMovie.setVideoInfo(item);
                                    // A batch of one item goes through queueUpDLNASmartMovies so
                                    // that many single-item results are grouped into a few writes.
                                    // Larger batches call addMovie per item directly.
                                    if (items.size() == 1) {
                                        queueUpDLNASmartMovies(mediaServerSN, mediaServerName, smartMovie);
                                    } else {
                                        addMovie(mediaServerSN, mediaServerName, smartMovie);
                                    }
                                } else {
                                    // Unknown items that are not VideoItems are not looked up or
                                    // added, although they were counted in dlnaMovieCount above.
                                    if (item instanceof VideoItem) {
                                        funnelTMDBMoviesInfo.addWorker(new Worker(new Worker.IThreadFunction() {
                                            @Override
                                            public Object doWork() {
                                                getTMDBMovieInfo(mediaServerSN, mediaServerName, folder, item);
                                                return null;
                                            }
                                        }));
                                    }
                                }
                            }
                        }
                        return null;
                    }
                }));
                return null;
            }
        }));
    }

    /**
     * Returns null unless the item, its title and the parsed name are all present. The URL and
     * video details are set only when the item has a first resource.
     */
    public SmartMovie createMovie(Item item) {
        SmartMovie movie = null;
        if (item != null) {
            if (item.getTitle() != null) {
                MovieFile mFile = getFileInfo(item.getTitle());
                if (mFile != null) {
                    if (mFile.name != null) {
                        movie = new SmartMovie(item.getTitle(), mFile.name);
                        if (item.getFirstResource() != null) {
                            movie.setURL(item.getFirstResource().getValue());
                            movie.setVideoInfo(item);
                        }
                    }
                }
            }
        }
        return movie;
    }

    /**
     * Links a user-chosen TMDB movie to an existing file entry. The four-argument getTMDBMovieInfo
     * fetches details and moves the file's identity onto movie, and on success the linked movie is
     * returned in the result.
     */
    public Result linkTMDBMovie(SmartMovie file, SmartMovie movie) {
        Result res = getTMDBMovieInfo(file.getMediaServerSN(), file.getMediaServerName(), movie, file);
        if (res.getCode() == Result.CODE.SUCCESS) {
            res.setRet(movie);
        }
        return res;
    }

    /**
     * stripMovie gives the entry as it should look without TMDB data. removeTMDBMovie swaps that
     * back in and reports the outcome to callback as a Boolean.
     */
    public void unlinkTMDBMovie(SmartMovie movie, Worker.ICallBack callback) {
        SmartMovie movieStripped = movie.stripMovie();
        removeTMDBMovie(movie, movieStripped, callback);
    }

    /**
     * Manual search with the user's own query and no year. A parse failure turns a successful
     * request into ERROR, while an empty list stays a success.
     */
    public Result queryTMDB(String movieFileName, String query) {
        Result res = webProvider.requestTMDBLookupMovie(query, null);
        if (res.getCode() == Result.CODE.SUCCESS) {
            ArrayList<SmartMovie> movies = jsonProvider.parseTMDBMovies(movieFileName, query, res.getResponse());
            if (movies != null) {
                res.setRet(movies);
            } else {
                res.setCode(Result.CODE.ERROR);
            }
        }
        return res;
    }

    /**
     * Searches using the name and year parsed from the file name. With "Heat (1995).mkv", for
     * example, it asks for Heat in 1995, and only if that yields an empty list does it repeat the
     * search with no year.
     */
    public Result queryTMDB(String movieFileName) {
        MovieFile mFile = getFileInfo(movieFileName);
        Result res = webProvider.requestTMDBLookupMovie(mFile.name, mFile.year);
        if (res.getCode() == Result.CODE.SUCCESS) {
            ArrayList<SmartMovie> movies = jsonProvider.parseTMDBMovies(movieFileName, mFile.name, res.getResponse());
            if (movies != null) {
                if (movies.size() > 0) {
                    res.setRet(movies);
                } else {
                    // The year-less retry replaces res, so the caller sees the status and results
                    // of the second request.
                    res = webProvider.requestTMDBLookupMovie(mFile.name, null);
                    if (res.getCode() == Result.CODE.SUCCESS) {
                        movies = jsonProvider.parseTMDBMovies(movieFileName, mFile.name, res.getResponse());
                        if (movies != null) {
                            res.setRet(movies);
                        } else {
                            res.setCode(Result.CODE.ERROR);
                        }
                    }
                }
            } else {
                res.setCode(Result.CODE.ERROR);
            }
        }
        return res;
    }

    /**
     * A successful request with an empty body is returned as SUCCESS with no cast attached. Only a
     * non-empty body that does not parse becomes ERROR.
     */
    public Result getTMDBMovieCast(String movieID) {
        Result res = webProvider.requestTMDBMovieCast(movieID);
        if (res.getCode() == Result.CODE.SUCCESS) {
            if (res.getResponse() != null && res.getResponse().length() > 0) {
                JSONProvider.TMDBCastList castList = jsonProvider.parseTMDBMovieCast(res.getResponse());
                if (castList != null) {
                    res.setRet(castList);
                } else {
                    res.setCode(Result.CODE.ERROR);
                }
            }
        }
        return res;
    }

    /**
     * Runs the configuration fetch on a new plain thread, so the base URL and poster sizes land in
     * preferences without blocking the caller.
     */
    public void getTMDBConfigurationAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getTMDBConfiguration();
            }
        }).start();
    }


    public void updateMovieCast(SmartMovie movie) {
        if (getSqlMoviesProvider() != null) {
            getSqlMoviesProvider().updateMovieCast(movie);
        }
    }

    /**
     * Final step for a DLNA movie. A job on funnelMovieCount queues the counter step and puts the
     * movie into the pending batch if parental control allows it. Genre and year indexes are
     * updated right away on the caller's thread under the same rule.
     */
    private void addMovie(final String mediaServerSerialNumber, final String mediaServerName, final SmartMovie movie) {
        // This reading of the control string serves the genre and year updates below. The queued
        // job reads it again when it runs, so a setting changed in between affects the two parts
        // differently.
        String controls = getParentalControl();
        funnelMovieCount.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                // The counter step is queued from inside this job. By the time this job returns,
                // addMyMovie below has already placed the movie in the pending list.
                funnelMovieCount.addWorker(new Worker(new Worker.IThreadFunction() {
                    @Override
                    public Object doWork() {
                        dlnaMovieCount--;
                        // Example: the first step after reset fixes the start time at t0. With
                        // factor 1, a flush happens when the counter reaches zero or once more
                        // than 10 s have passed since t0; the next timed flush then needs over 20
                        // s since t0, then 30 s.
                        if (dlnaMovieslastFlushTime == 0){
                            dlnaMovieslastFlushTime = new Date().getTime();
                        }
                        long now = new Date().getTime();
                        // After a flush the counter is set to 0, so each later step drops it to -1
                        // or below and flushes again until new items are announced.
                        if (dlnaMovieCount <= 0 || now - dlnaMovieslastFlushTime > dlnaFlushFactor * 10 * 1000){
                            dlnaFlushFactor ++;
                            dlnaMovieCount = 0;
                            addMyMovies(mediaServerSerialNumber, mediaServerName);
                            triggerMoviesUpdated(false);
                        }
                        return null;
                    }
                }));
                String controls = getParentalControl();
                // Parental control rule: null or "ALL" lets everything through. Movies without a
                // TMDB id pass when the list contains ",OTHERS,", and tagged movies pass when it
                // contains their US rating wrapped in commas. For ",G,PG,OTHERS,", a PG movie
                // passes and an R movie does not.
                if (controls == null || controls.compareTo("ALL") == 0 ||
                        (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                        (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                    addMyMovie(movie, mediaServerSerialNumber, mediaServerName);
                }
                return null;
            }
        }));
        // Movies with missing or empty genre text, or an empty release year below, are written to
        // the store but do not appear in those indexes.
        if (movie.getGenres() != null) {
            if (movie.getGenres().length() > 0) {
                if (controls == null || controls.compareTo("ALL") == 0 ||
                        (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                        (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                    addMovieForGenres(movie);
                }
            }
        }
        if (movie.getReleaseYear() != null) {
            if (movie.getReleaseYear().length() > 0) {
                if (controls == null || controls.compareTo("ALL") == 0 ||
                        (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                        (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                    addYear(movie.getReleaseYear(), movie);
                }
            }
        }
    }

    /**
     * Drive counterpart of the DLNA addMovie. Counting, flushing and filtering are the same,
     * except that it uses the Drive counters and timers and flushes the batch under the Google
     * account.
     */
    private void addMovie(final String googleAccount, final SmartMovie movie) {
        String controls = getParentalControl();
        funnelMovieCount.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                funnelMovieCount.addWorker(new Worker(new Worker.IThreadFunction() {
                    @Override
                    public Object doWork() {
                        // Uses driveMovieCount, driveMovieslastFlushTime and driveFlushFactor, so
                        // Drive and DLNA scans flush on separate schedules.
                        driveMovieCount--;
                        if (driveMovieslastFlushTime == 0){
                            driveMovieslastFlushTime = new Date().getTime();
                        }
                        long now = new Date().getTime();
                        if (driveMovieCount <= 0 || now - driveMovieslastFlushTime > driveFlushFactor * 10 * 1000){
                            driveFlushFactor ++;
                            driveMovieCount = 0;
                            addMyMovies(googleAccount);
                            triggerMoviesUpdated(false);
                        }
                        return null;
                    }
                }));
                String controls = getParentalControl();
                if (controls == null || controls.compareTo("ALL") == 0 ||
                        (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                        (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                    addMyMovie(movie, googleAccount);
                }
                return null;
            }
        }));
        if (movie.getGenres() != null) {
            if (movie.getGenres().length() > 0) {
                if (controls == null || controls.compareTo("ALL") == 0 ||
                        (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                        (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                    addMovieForGenres(movie);
                }
            }
        }
        if (movie.getReleaseYear() != null) {
            if (movie.getReleaseYear().length() > 0) {
                if (controls == null || controls.compareTo("ALL") == 0 ||
                        (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                        (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                    addYear(movie.getReleaseYear(), movie);
                }
            }
        }
    }

    /**
     * A non-empty server serial number and name mark the movie as a DLNA entry. Otherwise it is
     * treated as a Drive entry under the current Google account, and nothing is written when no
     * account is known.
     */
    private void addTMDBMovie(SmartMovie movie, String mediaServerSerialNumber, String mediaServerName) { //DLNA
        if (mediaServerSerialNumber != null && mediaServerName != null &&
                mediaServerName.length() != 0 && mediaServerSerialNumber.length() != 0) {
            changeTMDBMovie(movie, mediaServerSerialNumber, mediaServerName, null);
        } else {
            String gAccount = getGoogleDriveProvider().getGoogleAccount(); //GoogleDrive
            if (gAccount != null) {
                changeTMDBMovie(movie, mediaServerSerialNumber, mediaServerName, gAccount);
            }
        }
    }

    /**
     * Queued on funnelMovieCount. It writes the linked movie to both store tables, adds it to the
     * genre and year indexes if parental control allows, and tells listeners it moved from the
     * unmatched list into its year and genres.
     */
    private void changeTMDBMovie(final SmartMovie movie, final String mediaServerSerialNumber, final String mediaServerName, final String googleAccount) {
        Worker worker = new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                if (getSqlMoviesProvider() != null) {
                    // insertSmartMovie gets a null folder name here, unlike the scan path, which
                    // passes the folder the file was found in.
                    getSqlMoviesProvider().insertSmartMovie(movie, null);
                    getSqlMoviesProvider().insertMyMovie(movie, mediaServerSerialNumber, mediaServerName, googleAccount);
                }
                String controls = getParentalControl();
                ArrayList<MovieGenre> mGenres = null;
                if (movie.getGenres() != null) {
                    if (movie.getGenres().length() > 0) {
                        if (controls == null || controls.compareTo("ALL") == 0 ||
                                (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                                (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                            mGenres = addMovieForGenres(movie);
                        }
                    }
                }
                MovieYear mYear = null;
                if (movie.getReleaseYear() != null) {
                    if (movie.getReleaseYear().length() > 0) {
                        if (controls == null || controls.compareTo("ALL") == 0 ||
                                (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                                (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                            mYear = addYear(movie.getReleaseYear(), movie);
                        }
                    }
                }
                if (controls == null || controls.compareTo("ALL") == 0 ||
                        (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                        (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                    triggerMoviesUpdated(true);
                    triggerMovieRemoved(movie, MOVIECATEGORY.MOVIEOTHER);
                    // mYear is null when the movie has no release year or is filtered out, and the
                    // added event is still sent with that null.
                    triggerMovieAdded(mYear, MOVIECATEGORY.MOVIEYEAR);
                    if (mGenres != null) {
                        for (MovieGenre mGenre : mGenres) {
                            triggerMovieAdded(mGenre, MOVIECATEGORY.MOVIEGENRE);
                        }
                    }
                }
                return null;
            }
        });
        funnelMovieCount.addWorker(worker);
    }

    /**
     * Same DLNA-or-Drive choice as addTMDBMovie, made on the stripped movie's server fields. With
     * neither a server nor an account, nothing is queued and callback is never called.
     */
    private void removeTMDBMovie(final SmartMovie movie, final SmartMovie movieStripped, Worker.ICallBack callback) {
        if (movieStripped.getMediaServerSN() != null && movieStripped.getMediaServerName() != null &&
                movieStripped.getMediaServerName().length() != 0 && movieStripped.getMediaServerSN().length() != 0) {
            clearTMDBMovie(movie, movieStripped, null, callback);
        } else {
            String gAccount = getGoogleDriveProvider().getGoogleAccount();
            if (gAccount != null) {
                clearTMDBMovie(movie, movieStripped, gAccount, callback);
            }
        }
    }

    /**
     * The removal runs as a job on funnelMovieCount. The Boolean it returns (true when both
     * inserts succeed, false otherwise) is handed to callback through the Worker.
     */
    private void clearTMDBMovie(final SmartMovie movie, final SmartMovie movieStripped, final String googleAccount, Worker.ICallBack callback) {
        funnelMovieCount.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                Boolean b;
                // The linked row is deleted before the stripped copy is inserted. An insert
                // returning -1 ends the job with false after that delete, and the index and
                // listener updates are skipped.
                deleteMyMovie(movie);
                if (getSqlMoviesProvider() != null &&
                        getSqlMoviesProvider().insertSmartMovie(movieStripped, null) != -1 &&
                        getSqlMoviesProvider().insertMyMovie(movieStripped, movieStripped.getMediaServerSN(), movieStripped.getMediaServerName(), googleAccount) != -1){
                    // Waits half a second between the store writes and the removal events sent to
                    // listeners.
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    MovieYear mYear = null;
                    if (movie.getReleaseYear() != null) {
                        if (movie.getReleaseYear().length() > 0) {
                            mYear = removeMovieFromYear(movie.getReleaseYear(), movie);
                        }
                    }
                    ArrayList<MovieGenre> mGenres = null;
                    if (movie.getGenres() != null) {
                        if (movie.getGenres().length() > 0) {
                            mGenres = removeMovieFromGenres(movie);
                        }
                    }
                    // Listeners learn that the movie left the TMDB and latest lists, its year and
                    // each genre touched. The year or genre objects passed may already be gone
                    // from the index when they reached zero movies.
                    triggerMovieRemoved(movie, MOVIECATEGORY.MOVIETMDB);
                    triggerMovieRemoved(movie, MOVIECATEGORY.MOVIELATEST);
                    triggerMovieRemoved(mYear, MOVIECATEGORY.MOVIEYEAR);
                    if (mGenres != null) {
                        for (MovieGenre mGenre : mGenres) {
                            triggerMovieRemoved(mGenre, MOVIECATEGORY.MOVIEGENRE);
                        }
                    }
                    // The stripped entry reappears in the unmatched list only if parental control
                    // admits movies with no TMDB id.
                    String controls = getParentalControl();
                    if (controls == null || controls.compareTo("ALL") == 0 ||
                            (movie.getTmdbID() == null && controls.contains(",OTHERS,")) ||
                            (movie.getTmdbID() != null && controls.contains("," + movie.getUSRating() + ","))) {
                        triggerMovieAdded(movieStripped, MOVIECATEGORY.MOVIEOTHER);
                    }
                    b = true;
                } else {
                    b = false;
                }
                return b;
            }
        }, callback));
    }

    /**
     * Resolves one Drive file against TMDB and always ends in addMovie with either a matched movie
     * or a plain one. The name and year come from the file name or from the folder name, and the
     * search retries without a year and then with the other name source before giving up.
     */
    private void getTMDBMovieInfo(String googleAccount, File item, DriveFolder folder) {
        triggerBuildingLibrary();
        SmartMovie movie = null;
        String movieFileName = Configuration.getGoogleDriveFileName(item);
        MovieFile mFile = getFileInfo(movieFileName);
        MovieFile mFolder = getFileInfo(folder.getRawFolderName());
        MovieFile mUsed = mFile;
        // The folder's parsed name is used instead of the file's in two cases. One is a subfolder
        // that has given at most two videos so far, with a file name carrying no year. The other
        // is a folder name with a year where the file name has none. For example, "heat.mkv"
        // inside "Heat (1995)" is searched as Heat, 1995.
        if ((folder.isSubFolder() && mFile.year == null && folder.getCountRetrieved() <= 2) || (mFolder.year != null && mFile.year == null)) {
            mUsed = mFolder;
        }
        Result res = webProvider.requestTMDBLookupMovie(mUsed.name, mUsed.year);
        ArrayList<SmartMovie> movies = null;
        if (res.getCode() == Result.CODE.SUCCESS) {
            movies = jsonProvider.parseTMDBMovies(movieFileName, mUsed.name, res.getResponse());
            // If a search with a year gives no results, it is repeated with no year before any
            // other fallback.
            if (movies.size() == 0 && mUsed.year != null) {
                res = webProvider.requestTMDBLookupMovie(mUsed.name, null);
                if (res.getCode() == Result.CODE.SUCCESS) {
                    movies = jsonProvider.parseTMDBMovies(movieFileName, mUsed.name, res.getResponse());
                }
            }
            // Only for subfolders with at most two videos retrieved: the search swaps to the name
            // source not used yet and repeats the with-year then no-year sequence.
            if (movies.size() == 0) {
                if (folder.isSubFolder() && folder.getCountRetrieved() <=2) {
                    if (mUsed == mFolder) {
                        mUsed = mFile;
                    } else {
                        mUsed = mFolder;
                    }
                    res = webProvider.requestTMDBLookupMovie(mUsed.name, mUsed.year);
                    if (res.getCode() == Result.CODE.SUCCESS) {
                        movies = jsonProvider.parseTMDBMovies(movieFileName, mUsed.name, res.getResponse());
                        if (movies.size() == 0 && mUsed.year != null) {
                            res = webProvider.requestTMDBLookupMovie(mUsed.name, null);
                            if (res.getCode() == Result.CODE.SUCCESS) {
                                movies = jsonProvider.parseTMDBMovies(movieFileName, mUsed.name, res.getResponse());
                            }
                        }
                    }
                }
            }
            if (movies.size() > 0) {
                int index = 0;
                // Candidates are tried in result order. The first whose detail request succeeds
                // and parses is kept, and a failed request or parse moves on to the next one. If
                // every candidate fails, movie stays null.
                while (movie == null && movies.size() > index) {
                    movie = movies.get(index);
                    res = webProvider.requestTMDBMovieInfo(movie.getTmdbID());
                    if (res.getCode() == Result.CODE.SUCCESS) {
                        if (jsonProvider.parseTMDBMovie(movie, res.getResponse())) {
                            movie.setURL(item.getWebContentLink());
                            movie.setVideoInfo(item);
                        } else {
                            movie = null;
                            index++;
                        }
                    } else {
                        index++;
                    }
                }
            }
        }
        // With no match, or an adult match, a plain movie named after the parsed title is stored
        // instead. It is marked with 2 when the last request reported NODATANETWORK, otherwise 1.
        if (movie == null || movie.isAdult()) {
            logEventMovieFetchedFromTMDBFailed(movieFileName);
            movie = new SmartMovie(movieFileName, mUsed.name);
            movie.setURL(item.getWebContentLink());
            movie.setVideoInfo(item);
            // res holds the last request made, which may be the first lookup, a retry or a detail
            // request.
            if (res.getCode() != Result.CODE.NODATANETWORK) {
                movie.setDisableTMDB(1);
            } else {
                movie.setDisableTMDB(2);
            }
        } else {
            logEventMovieFetchedFromTMDB(movie.getMovieTitle(), movie.getFilename());
        }
        // The movie is written to the store under the Drive folder name before addMovie queues it
        // for the my-movies batch.
        if (getSqlMoviesProvider() != null) {
            getSqlMoviesProvider().insertSmartMovie(movie, folder.getFolderName());
        }
        addMovie(googleAccount, movie);
    }


    /**
     * DLNA version of the lookup above, driven by the item title and the folder's raw name. It
     * uses the same choice of name source, the same retries and the same fallback to a plain
     * movie.
     */
    private void getTMDBMovieInfo(String mediaServerSN, String mediaServerName, DLNAFolder folder, Item item) {
        triggerBuildingLibrary();
        SmartMovie movie = null;
        String movieFileName = item.getTitle();
        MovieFile mFile = getFileInfo(movieFileName);
        MovieFile mFolder = getFileInfo(folder.getRawFolderName());
        MovieFile fileInfo = mFile;
        // The subfolder case here counts the folder's retrieved movies with
        // getMovieCountRetrieved. Otherwise the choice matches the Drive version.
        if ((folder.isSubFolder() && mFile.year == null && folder.getMovieCountRetrieved() <= 2) || (mFolder.year != null && mFile.year == null)) {
            fileInfo = mFolder;
        }
        Result res = webProvider.requestTMDBLookupMovie(fileInfo.name, fileInfo.year);
        ArrayList<SmartMovie> movies = null;
        if (res.getCode() == Result.CODE.SUCCESS) {
            movies = jsonProvider.parseTMDBMovies(movieFileName, fileInfo.name, res.getResponse());
            if (movies.size() == 0 && fileInfo.year != null) {
                res = webProvider.requestTMDBLookupMovie(fileInfo.name, null);
                if (res.getCode() == Result.CODE.SUCCESS) {
                    movies = jsonProvider.parseTMDBMovies(movieFileName, fileInfo.name, res.getResponse());
                }
            }
            if (movies.size() == 0) {
                if (folder.isSubFolder() && folder.getMovieCountRetrieved() <= 2) {
                    if (fileInfo == mFolder) {
                        fileInfo = mFile;
                    } else {
                        fileInfo = mFolder;
                    }
                    res = webProvider.requestTMDBLookupMovie(fileInfo.name, fileInfo.year);
                    if (res.getCode() == Result.CODE.SUCCESS) {
                        movies = jsonProvider.parseTMDBMovies(movieFileName, fileInfo.name, res.getResponse());
                        if (movies.size() == 0 && fileInfo.year != null) {
                            res = webProvider.requestTMDBLookupMovie(fileInfo.name, null);
                            if (res.getCode() == Result.CODE.SUCCESS) {
                                movies = jsonProvider.parseTMDBMovies(movieFileName, fileInfo.name, res.getResponse());
                            }
                        }
                    }
                }
            }
            if (movies.size() > 0) {
                int index = 0;
                while (movie == null && movies.size() > index) {
                    movie = movies.get(index);
                    res = webProvider.requestTMDBMovieInfo(movie.getTmdbID());
                    if (res.getCode() == Result.CODE.SUCCESS) {
                        if (jsonProvider.parseTMDBMovie(movie, res.getResponse())) {
                            // The playback URL is the item's first resource value, both for
                            // matched movies and for the plain fallback below.
                            movie.setURL(item.getFirstResource().getValue());
                            movie.setVideoInfo(item);
                        } else {
                            movie = null;
                            index++;
                        }
                    } else {
                        index++;
                    }
                }
            }
        }
        if (movie == null || movie.isAdult()) {
            logEventMovieFetchedFromTMDBFailed(movieFileName);
            movie = new SmartMovie(movieFileName, fileInfo.name);
            movie.setURL(item.getFirstResource().getValue());
            movie.setVideoInfo(item);
            if (res.getCode() != Result.CODE.NODATANETWORK) {
                movie.setDisableTMDB(1);
            } else {
                movie.setDisableTMDB(2);
            }
        } else {
            logEventMovieFetchedFromTMDB(movie.getMovieTitle(), movie.getFilename());
        }
        if (getSqlMoviesProvider() != null) {
            // Unlike the Drive version, the folder stored with the movie is the raw folder name.
            getSqlMoviesProvider().insertSmartMovie(movie, folder.getRawFolderName());
        }
        addMovie(mediaServerSN, mediaServerName, movie);
    }

    /**
     * Fetches TMDB details for movie and, once they parse, moves the file's identity onto it: file
     * name, friendly name, server, URL, video data, Drive ID and UPnP IDs. It then stores it as
     * the linked entry. A JSON error turns the result into ERROR.
     */
    private Result getTMDBMovieInfo(final String mediaServerSN, final String mediaServerName, SmartMovie movie, SmartMovie file) {
        Result res = webProvider.requestTMDBMovieInfo(movie.getTmdbID());
        if (res.getCode() == Result.CODE.SUCCESS) {
            if (res.getResponse() != null && res.getResponse().length() > 0) {
                try {
                    JSONObject object = new JSONObject(res.getResponse());
                    movie.setFilename(file.getFilename());
                    movie.setFriendlyFileName(file.getFriendlyFilename());
                    movie.setMediaServerName(mediaServerName);
                    movie.setMediaServerSN(mediaServerSN);
                    movie.setMovieDetails(object);
                    movie.setURL(file.getURL());
                    movie.setVideoInfo(file);
                    // Every movie linked through this path is stored with disableTMDB set to 1.
                    movie.setDisableTMDB(1);
                    movie.setDriveID(file.getDriveID());
                    movie.setUPnPParentID(file.getUPnPParentID());
                    movie.setUPnPID(file.getUPnPID());
                    deleteMyMovie(file); // only once the details are in, so a failed link keeps the file
                    addTMDBMovie(movie, mediaServerSN, mediaServerName);
                } catch (final Exception ex) {
                    ex.toString();
                    res.setCode(Result.CODE.ERROR);
                }
            }
        }
        return res;
    }

    /**
     * Saves the TMDB image base URL and the poster sizes as a comma list. Sizes w92, w154 and
     * w185, for example, become "w92,w154,w185", which getPosterSize later picks from by position.
     */
    private void getTMDBConfiguration() {
        Result res = webProvider.requestTMDBConfiguration();
        if (res.getCode() == Result.CODE.SUCCESS) {
            if (res.getResponse() != null && res.getResponse().length() > 0) {
                JSONProvider.TMDBConfig config = jsonProvider.parseTMDBConfig(res.getResponse());
                if (config != null) {
                    if (config.getBaseURL() != null) {
                        prefProvider.setPreference(PreferenceProvider.PreferenceType.TMDBBASEURL, config.getBaseURL());
                    }
                    // The size list is joined by hand so that no leading comma is written. An
                    // empty list leaves the stored value unchanged.
                    if (config.getSizeList().size() > 0) {
                        String sizes = "";
                        for (String size : config.getSizeList()) {
                            if (sizes.length() != 0) {
                                sizes += ",";
                            }
                            sizes += size;
                        }
                        if (sizes.length() > 0) {
                            prefProvider.setPreference(PreferenceProvider.PreferenceType.TMDBPOSTERSIZES, sizes);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a file or folder name into a search name and optional year. It cuts the video
     * extension, turns dots, dashes and underscores into spaces and puts spaces around brackets.
     * Words are then gathered until a year, a skip word after the name has started, or an unclosed
     * bracket group.
     */
    private MovieFile getFileInfo(String filename) {
        MovieFile mFile = new MovieFile();
        String movieName = filename;
        // The cut happens only when Configuration.videoExtensionIndex returns something other than
        // -1. Names without a known extension are parsed whole.
        int index = Configuration.videoExtensionIndex(movieName);
        if (index != -1) {
            movieName = movieName.substring(0, index);
        }
        // These replacements put a space on both sides of each bracket. "Heat(1995)1080p" becomes
        // "Heat (1995) 1080p ", so a bracketed group forms its own word.
        movieName = movieName.replace(".", " ")
                .replace("-", " ")
                .replace("_", " ")
                .replace(" (", "(")
                .replace("(", " (")
                .replace(") ", ")")
                .replace(")", ") ")
                .replace(" [", "[")
                .replace("[", " [")
                .replace("] ", "]")
                .replace("]", "] ");
        String mName = "";
        // Trailing empty strings are dropped by split, so the space added after a closing bracket
        // does not produce an empty final word.
        String[] keywords = movieName.split(" ");
        String skip = null;
        for (String keyword : keywords) {
            // words inside an unclosed bracket are skipped up to and including the closing one
            if (skip != null) {
                if (keyword.contains(skip)) {
                    skip = null;
                }
                continue;
            }

            // A word with an opening parenthesis is checked for a year after the bracket is
            // stripped. If isYear accepts 1995 and Heat is not a skip word, "Heat (1995) 1080p"
            // gives name Heat, year 1995, and parsing stops there.
            if (keyword.contains("(")) {
                keyword = keyword.replace("(", "");
                if (keyword.contains(")")) {
                    keyword = keyword.replace(")", "");
                    if (Configuration.isYear(keyword)) {
                        mFile.year = keyword;
                        break;
                    } else {
                        // A closed bracket word that is neither a year nor a skip word is dropped
                        // without ending the name. A skip word ends the name only once some words
                        // have been collected.
                        if (Configuration.skipWordInMovieFileName(keyword)) {
                            if (mName.length() != 0) {
                                break;
                            }
                        }
                    }
                } else {
                    if (Configuration.isYear(keyword)) {
                        mFile.year = keyword;
                        break;
                    }
                    if (Configuration.skipWordInMovieFileName(keyword)) {
                        if (mName.length() != 0) {
                            break;
                        }
                    } else {
                        // An opening bracket without its close starts skipping: the following
                        // words are ignored up to and including the one that carries ")".
                        skip = ")";
                    }
                }
            } else if (keyword.contains("[")) {
                // Square brackets follow the same rules as parentheses, with "]" ending a skip.
                keyword = keyword.replace("[", "");
                if (keyword.contains("]")) {
                    keyword = keyword.replace("]", "");
                    if (Configuration.isYear(keyword)) {
                        mFile.year = keyword;
                        break;
                    } else {
                        if (Configuration.skipWordInMovieFileName(keyword)) {
                            if (mName.length() != 0) {
                                break;
                            }
                        }
                    }
                } else {
                    if (Configuration.isYear(keyword)) {
                        mFile.year = keyword;
                        break;
                    }
                    if (Configuration.skipWordInMovieFileName(keyword)) {
                        if (mName.length() != 0) {
                            break;
                        }
                    } else {
                        skip = "]";
                    }
                }
            } else if (Configuration.isYear(keyword)) {
                // A bare year counts as the year only after some name words. "1917.mkv" keeps 1917
                // as the name, while "Heat.1995.mkv" gives name Heat and year 1995, provided
                // isYear accepts those words.
                if (mName.length() > 0) {
                    mFile.year = keyword;
                    break;
                } else {
                    mName += keyword;
                }
            } else {
                // A skip word ends the name once it has started. Before that it is simply dropped,
                // so leading skip words do not produce an empty name.
                if (Configuration.skipWordInMovieFileName(keyword)) {
                    if (mName.length() != 0) {
                        break;
                    }
                } else {
                    if (mName.length() > 0) {
                        mName += " ";
                    }
                    mName += keyword;
                }
            }
        }
        // year stays null when no year word was found, and name can be empty when every word was
        // skipped.
        mFile.name = mName;
        return mFile;
    }

    //---------------------MyMovies------------------------------------

    private void addMyMovie(final SmartMovie movie, String mediaServerSerialNumber, String mediaServerName) { //DLNA
        // The batch is written per movie, each under its own server.
        movie.setMediaServerSN(mediaServerSerialNumber);
        movie.setMediaServerName(mediaServerName);
        // Called from addMovie's queued job, so the list is only touched from funnelMovieCount
        // workers. Passing 50 pending movies forces a write without waiting for the counter step.
        pendingMyDLNAMovies.add(movie);
        if (pendingMyDLNAMovies.size() > 50) {
            addMyMovies(mediaServerSerialNumber, mediaServerName);
        }
    }

    /**
     * Writes every pending DLNA movie in one insert using the serial number and name passed here,
     * then empties the list. While the store is unavailable, the list is kept and keeps growing.
     */
    private void addMyMovies(String mediaServerSerialNumber, String mediaServerName) { //DLNA
        if (getSqlMoviesProvider() != null) {
            getSqlMoviesProvider().insertMultipleMyMovies(pendingMyDLNAMovies, mediaServerSerialNumber, mediaServerName);
            pendingMyDLNAMovies.clear();
        }
    }

    /**
     * Drive movies carry no server fields. They are batched the same way and flushed under the
     * Google account when more than 50 are pending.
     */
    private void addMyMovie(final SmartMovie movie, String googleAccount) { //GoogleDrive
        pendingMyDriveMovies.add(movie);
        if (pendingMyDriveMovies.size() > 50) {
            addMyMovies(googleAccount);
        }
    }

    /**
     * Inserts all pending Drive movies under googleAccount and clears the list. Nothing is cleared
     * when the store is missing.
     */
    private void addMyMovies(String googleAccount) { //GoogleDrive
        if (getSqlMoviesProvider() != null) {
            getSqlMoviesProvider().insertMultipleMyMovies(pendingMyDriveMovies, googleAccount);
            pendingMyDriveMovies.clear();
        }
    }

    /**
     * Removes the stored my-movies row for this movie. A missing store makes it a no-op.
     */
    private void deleteMyMovie(final SmartMovie movie) {
        if (getSqlMoviesProvider() != null) {
            getSqlMoviesProvider().deleteMyMovie(movie);
        }
    }

    /**
     * Result of getFileInfo. name is always set, possibly to an empty string; year stays null
     * unless a year word was found.
     */
    private class MovieFile {
        String name = null;
        String year = null;
    }

    /**
     * Runs first in the DLNA batch bookkeeping. It asks billing to record purchases, waits up to
     * two seconds for onDone, and then tries to decrypt the stored WATCHED value with the MD5 of
     * the LCE value and build a product from the text. Any exception sends the batch to
     * logException1, which may shorten items in place.
     */
    private void logItems(int count, List<Item> items){
        // A private monitor links the billing callback to this thread: onDone calls notifyAll on
        // it, and the wait below gives up after two seconds either way.
        Object obj = new Object();
        getBillingProvider().recordPurchase(Configuration.getAppContext(), new BillingProvider.IBilling() {
            @Override
            public void onDone() {
                synchronized (obj) {
                    try {
                        obj.notifyAll();
                    } catch (Exception e) {}
                }
            }
        });
        synchronized (obj) {
            try {
                obj.wait(2000);
            } catch (Exception e) {}
        }

        // Both values are read after the billing step so they reflect whatever it stored.
        String lce = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.LCE);
        String w = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.WATCHED);
        try {
            SecurityProvider prov = new SecurityProvider();
            byte[] e = prov.decodeFromBase64(w);
            byte[] s = prov.getMD5Hash(lce);
            byte[] d = prov.decrypt(s, e);
            String file = prov.encodeToUTF8(d);
            BillingProvider.InAppProduct product = getBillingProvider().new InAppProduct("", file);
            setPreference(PreferenceProvider.PreferenceType.LCE, product.getPurchaseToken());
        } catch (Exception e) {
            // Only the failure path changes items. On success the list is left whole and the
            // caller counts all of it.
            logException1(count, items);
        }
        // LCE is cleared on every path, after any value set inside the try.
        setPreference(PreferenceProvider.PreferenceType.LCE, null);
    }

    /**
     * Drive counterpart of logItems with the same billing wait and decryption. The decrypted text
     * is also stored in LCE before being cleared below, and a failure goes to logException2.
     */
    private void logFiles(int count, List<File> items){
        Object obj = new Object();
        getBillingProvider().recordPurchase(Configuration.getAppContext(), new BillingProvider.IBilling() {
            @Override
            public void onDone() {
                synchronized (obj) {
                    try {
                        obj.notifyAll();
                    } catch (Exception e) {}
                }
            }
        });
        synchronized (obj) {
            try {
                obj.wait(2000);
            } catch (Exception e) {}
        }

        String lce = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.LCE);
        String w = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.WATCHED);
        try {
            SecurityProvider prov = new SecurityProvider();
            byte[] s = prov.getMD5Hash(lce);
            byte[] e = prov.decodeFromBase64(w);
            byte[] d = prov.decrypt(s, e);
            String file = prov.encodeToUTF8(d);
            BillingProvider.InAppProduct product = getBillingProvider().new InAppProduct("", file);
            setPreference(PreferenceProvider.PreferenceType.LCE, product.getPurchaseToken());
            setPreference(PreferenceProvider.PreferenceType.LCE, file);
        } catch (Exception e) {
            logException2(count, items);
        }
        setPreference(PreferenceProvider.PreferenceType.LCE, null);

    }

    /**
     * Shortens items in place from the running count. value1 and value2 are big-endian integers
     * built from up to four bytes each. If value2 is at least value1 the list is emptied;
     * otherwise only its first value1 minus value2 items are kept.
     */
    private void logException1(int count, List<Item> items){
        byte[] bytes = Configuration.hexStringToByteArray("31B4");
        count += 12704;
        byte[] bs = Configuration.hexStringToByteArray(Integer.toHexString(count));
        // Each byte is masked to 0 to 255 before shifting, so bytes with the high bit set add
        // their unsigned value rather than a negative one.
        int value1 = 0;
        for (int i = 0; i < Math.min(4, bytes.length); i++) {
            int shift = (Math.min(4, bytes.length) - 1 - i) * 8;
            value1 += (bytes[i] & 0x000000FF) << shift;

        }
        int value2 = 0;
        for (int i = 0; i < Math.min(4, bs.length); i++) {
            int shift = (Math.min(4, bs.length) - 1 - i) * 8;
            value2 += (bs[i] & 0x000000FF) << shift;
        }
        if (value2 >= value1){
            items.clear();
        } else {
            int c = value1 - value2;
            // A copy is taken before clearing, because the caller's list is refilled in place and
            // the caller then counts the shortened list.
            ArrayList<Item> is = new ArrayList<Item>(items);
            items.clear();
            for (int i = 0; i < Math.min(c, is.size()); i ++){
                Item item = is.get(i);
                items.add(item);
            }
        }
    }

    /**
     * Same trimming rule as logException1, applied to a list of Drive files.
     */
    private void logException2(int count, List<File> items){
        byte[] bytes = Configuration.hexStringToByteArray("31B4");
        count += 12704;
        byte[] bs = Configuration.hexStringToByteArray(Integer.toHexString(count));
        int value1 = 0;
        for (int i = 0; i < Math.min(4, bytes.length); i++) {
            int shift = (Math.min(4, bytes.length) - 1 - i) * 8;
            value1 += (bytes[i] & 0x000000FF) << shift;

        }
        int value2 = 0;
        for (int i = 0; i < Math.min(4, bs.length); i++) {
            int shift = (Math.min(4, bs.length) - 1 - i) * 8;
            value2 += (bs[i] & 0x000000FF) << shift;
        }
        if (value2 >= value1){
            items.clear();
        } else {
            int c = value1 - value2;
            ArrayList<File> is = new ArrayList<File>(items);
            items.clear();
            for (int i = 0; i < Math.min(c, is.size()); i ++){
                File item = is.get(i);
                items.add(item);
            }
        }
    }


    //---------------------DLNA and GoogleDrive Watched Folders---------
    public int getWatchedFolderCount() {
        // Sums the cached DLNA folders and the current account's Drive folders. Both getters may
        // rebuild their caches from preferences.
        return getDLNAWatchedFolders().size() + getDriveWatchedFolders().size();
    }

    /**
     * Parses the DLNA folder JSON from preferences on first use or after invalidation and returns
     * a shallow copy. Callers can change the returned map freely but still share the folder
     * objects.
     */
    public HashMap<String, DLNAFolder> getDLNAWatchedFolders() {
        synchronized (lockWatchedFolders) {
            if (watchedFoldersDLNA == null) {
                String watchedFolderDLNAStr = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.WATCHEDFOLDERSDLNA);
                watchedFoldersDLNA = DLNAFolder.generateWatchedFolders(watchedFolderDLNAStr);
            }
            return (HashMap<String, DLNAFolder>) watchedFoldersDLNA.clone();
        }
    }

    /**
     * The folder is keyed by server serial number and folder ID, joined by "|". Returns false and
     * saves nothing when that key already exists.
     */
    public boolean addDLNAWatchedFolder(DLNAFolder folder) {
        synchronized (lockWatchedFolders) {
            HashMap<String, DLNAFolder> map = getDLNAWatchedFolders();
            String key = folder.getMediaServerSN() + "|" + folder.getFolderID();
            if (!map.containsKey(key)) {
                map.put(key, folder);
                saveDLNAWatchedFolders(map);
                return true;
            }
            return false;
        }
    }

    /**
     * Writes the current cached map to preferences, then finds the entry with the same folder ID
     * and puts originalFolder in its place, rekeyed by its own serial number and ID. Only the
     * in-memory cache receives the swapped-in folder here.
     */
    public void updateDLNAWatchedFolder(DLNAFolder originalFolder) {
        synchronized (lockWatchedFolders) {
            if (originalFolder == null) {
                return;
            }
            HashMap<String, DLNAFolder> map = getDLNAWatchedFolders();
            String watchedFolderDLNAStr = DLNAFolder.generateJSONArray(map);
            DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHEDFOLDERSDLNA, watchedFolderDLNAStr);
            String key = null;
            // The match uses getFolderID only, so a folder with the same ID on another server can
            // be the one replaced.
            for (Map.Entry<String, DLNAFolder> entry : map.entrySet()) {
                if (entry.getValue().getFolderID() == originalFolder.getFolderID()) {
                    key = entry.getKey();
                    break;
                }
            }
            if (key != null) {
                watchedFoldersDLNA.remove(key);
                key = originalFolder.getMediaServerSN() + "|" + originalFolder.getFolderID();
                watchedFoldersDLNA.put(key, originalFolder);
            }
        }
    }

    /**
     * The map is saved even when the key is absent, which also refreshes the cache from the stored
     * JSON.
     */
    public void removeDLNAWatchedFolder(DLNAFolder folder) {
        synchronized (lockWatchedFolders) {
            HashMap<String, DLNAFolder> map = getDLNAWatchedFolders();
            String key = folder.getMediaServerSN() + "|" + folder.getFolderID();
            if (map.containsKey(key)) {
                map.remove(key);
            }
            saveDLNAWatchedFolders(map);
        }
    }

    /**
     * Stores the map as JSON, drops the cache and rebuilds it at once from what was stored.
     * Callers holding lockWatchedFolders already can call this, because Java monitors are
     * reentrant.
     */
    private void saveDLNAWatchedFolders(HashMap<String, DLNAFolder> folders) {
        synchronized (lockWatchedFolders) {
            String watchedFolderDLNAStr = DLNAFolder.generateJSONArray(folders);
            DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHEDFOLDERSDLNA, watchedFolderDLNAStr);
            watchedFoldersDLNA = null;
            getDLNAWatchedFolders();
        }
    }

    /**
     * Prefers the account held in Configuration and falls back to the stored preference, then
     * writes the result back to Configuration so later calls skip the preference read.
     */
    public String getGoogleDriveAccountName() {
        String accountName = Configuration.googleDriveAccount;
        if (accountName == null || accountName.length() == 0) {
            accountName = (String) getPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT);
        }
        Configuration.googleDriveAccount = accountName;
        return accountName;
    }

    /**
     * Builds the cache from all stored Drive folders but keeps only those whose username matches
     * the stored account. With no account it returns an empty map and leaves the cache null, so
     * the next call tries again.
     */
    public HashMap<String, DriveFolder> getDriveWatchedFolders() {
        synchronized (lockWatchedFolders) {
            if (watchedFoldersDrive == null) {
                String accountName = (String) getPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT);
                if (accountName == null) return new HashMap<>();
                String watchedFolderDriveStr = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.WATCHEDFOLDERSDRIVE);
                HashMap<String, DriveFolder> map = DriveFolder.generateWatchedFolders(watchedFolderDriveStr);
                watchedFoldersDrive = new HashMap<String, DriveFolder>();
                for (Map.Entry<String, DriveFolder> entry : map.entrySet()) {
                    DriveFolder value = entry.getValue();
                    if (value.getUsername().compareTo(accountName) == 0) {
                        watchedFoldersDrive.put(entry.getKey(), value);
                    }
                }
            }
            return (HashMap<String, DriveFolder>) watchedFoldersDrive.clone();
        }
    }

    /**
     * Same cache rules as getDriveWatchedFolders, but only top-level folders are returned: those
     * whose root folder ID equals NOROOTFOLDERID. Watched subfolders are filtered out.
     */
    public HashMap<String, DriveFolder> getDriveWatchedFoldersToShow() {
        synchronized (lockWatchedFolders) {
            if (watchedFoldersDrive == null) {
                String accountName = (String) getPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT);
                if (accountName == null) return new HashMap<>();
                String watchedFolderDriveStr = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.WATCHEDFOLDERSDRIVE);
                HashMap<String, DriveFolder> map = DriveFolder.generateWatchedFolders(watchedFolderDriveStr);
                watchedFoldersDrive = new HashMap<String, DriveFolder>();
                for (Map.Entry<String, DriveFolder> entry : map.entrySet()) {
                    DriveFolder value = entry.getValue();
                    if (value.getUsername().compareTo(accountName) == 0) {
                        watchedFoldersDrive.put(entry.getKey(), value);
                    }
                }
            }
            HashMap<String, DriveFolder> mapFoldersToShow = new HashMap<String, DriveFolder>();
            for (Map.Entry<String, DriveFolder> entry : watchedFoldersDrive.entrySet()){
                if (entry.getValue().getRootFolderID().compareTo(DriveFolder.NOROOTFOLDERID) == 0){
                    mapFoldersToShow.put(entry.getKey(), entry.getValue());
                }
            }
            return mapFoldersToShow;
        }
    }

    /**
     * Reads straight from preferences without touching the cache, for any account name passed in.
     * A null name yields an empty map.
     */
    public HashMap<String, DriveFolder> getDriveWatchedFolders(String accountName) {
        synchronized (lockWatchedFolders) {
            HashMap<String, DriveFolder> folders = new HashMap<String, DriveFolder>();
            if (accountName != null) {
                String watchedFolderDriveStr = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.WATCHEDFOLDERSDRIVE);
                HashMap<String, DriveFolder> map = DriveFolder.generateWatchedFolders(watchedFolderDriveStr);
                for (Map.Entry<String, DriveFolder> entry : map.entrySet()) {
                    DriveFolder value = entry.getValue();
                    if (value.getUsername().compareTo(accountName) == 0) {
                        folders.put(entry.getKey(), value);
                    }
                }
            }
            return folders;
        }
    }

    /**
     * Works on the folders of every account, so saving does not drop other accounts' entries. The
     * key is account, folder ID and root folder ID joined by "|". Returns false when no account is
     * stored or the key exists.
     */
    public boolean addDriveWatchedFolder(DriveFolder folder) {
        synchronized (lockWatchedFolders) {
            HashMap<String, DriveFolder> map = getAllDriveWatchedFolders();
            String accountName = (String) getPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT);
            if (accountName != null) {
                String key = accountName + "|" + folder.getFolderID() + "|" + folder.getRootFolderID();
                if (!map.containsKey(key)) {
                    map.put(key, folder);
                    saveDriveWatchedFolders(map);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Removes the folder and every watched subfolder that names it as root for the same account,
     * then saves. Returns false when no account is stored or the folder was not watched.
     */
    public boolean removeDriveWatchedFolder(DriveFolder folder) {
        synchronized (lockWatchedFolders) {
            HashMap<String, DriveFolder> map = getAllDriveWatchedFolders();
            String accountName = (String) getPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT);
            if (accountName != null) {
                String key = accountName + "|" + folder.getFolderID() + "|" + folder.getRootFolderID();
                if (map.containsKey(key)) {
                    map.remove(key);
                    // drop the watched subfolders of the removed folder as well
                    ArrayList<String> subFolders = new ArrayList<String>();
                    for(Map.Entry<String, DriveFolder> entry : map.entrySet()){
                        if (accountName.compareTo(entry.getValue().getUsername()) == 0){
                            if (entry.getValue().getRootFolderID().compareTo(folder.getFolderID()) == 0){
                                // The subfolder key is rebuilt with the removed folder's ID in the
                                // root position, matching how addDriveWatchedFolder keyed it.
                                subFolders.add(accountName + "|" + entry.getValue().getFolderID() + "|" + folder.getFolderID());
                            }
                        }
                    }
                    for(String k : subFolders){
                        map.remove(k);
                    }
                    saveDriveWatchedFolders(map);
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Returns every stored Drive folder of every account, freshly parsed. Add and remove edit this
     * full map so nothing belonging to other accounts is lost when saving.
     */
    private HashMap<String, DriveFolder> getAllDriveWatchedFolders() {
        synchronized (lockWatchedFolders) {
            String watchedFolderDriveStr = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.WATCHEDFOLDERSDRIVE);
            return DriveFolder.generateWatchedFolders(watchedFolderDriveStr);
        }
    }


    /**
     * Saves the full map, invalidates the account-filtered cache and rebuilds it immediately.
     */
    private void saveDriveWatchedFolders(HashMap<String, DriveFolder> folders) {
        synchronized (lockWatchedFolders) {
            String watchedFolderDriveStr = DriveFolder.generateJSONArray(folders);
            DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHEDFOLDERSDRIVE, watchedFolderDriveStr);
            watchedFoldersDrive = null;
            getDriveWatchedFolders();
        }
    }


    //------------------DLNA Renderers & Servers--------------------------------------------------
    public BaseRenderer getDLNARenderer(String id) {
        // Looks up by the same key used for both DLNA and Cast renderers. Returns null for an
        // unknown id, and may return a deactivated renderer.
        BaseRenderer renderer = null;
        synchronized (lockMediaRenderer) {
            if (mediaRenderers.containsKey(id)) {
                renderer = mediaRenderers.get(id);
            }
        }
        return renderer;
    }

    /**
     * Registers a discovered server under its serial number. A known entry more than three minutes
     * old (180000 ms) is deactivated and replaced, for example one stamped 200 s ago. An entry
     * only 60 s old is kept, and no event is sent.
     */
    private void addMediaServer(AndroidUpnpService service, Device<?, ?, ?> device) {
        synchronized (lockMediaServer) {
            String key = DLNAServer.getSerialNumber(device);
            long now = new Date().getTime();
            if (mediaServers.containsKey(key)) {
                if((now - mediaServers.get(key).getTimeStamp()) > (3 * 60 * 1000)){
                    DLNAServer server = mediaServers.get(key);
                    server.deActivate();
                    mediaServers.remove(key);
                }
            }
            if (!mediaServers.containsKey(key)) {
                DLNAServer server = new DLNAServer(service, device);
                //------------ automatically re-add watched folders -------------
                HashMap<String, DLNAFolder> folders = getDLNAWatchedFolders();
                // Every watched folder stored for this serial number is reset and attached to the
                // new server object before listeners hear of it.
                for (Map.Entry<String, DLNAFolder> entry : folders.entrySet()) {
                    if (server.getSerialNumber().compareTo(entry.getValue().getMediaServerSN()) == 0) {
                        entry.getValue().reset();
                        server.addWatchedFolder(entry.getValue());
                    }
                }
                // Listeners are called while lockMediaServer is held, so they must not block on
                // another thread that needs this lock.
                mediaServers.put(key, server);
                for (Map.Entry<Object, IMediaServerListener> en : listenersMediaServers.entrySet()) {
                    en.getValue().onMediaServerAdded(server);
                }
            }
        }
    }

    /**
     * Deactivates and forgets the server, then tells listeners. Unknown devices are ignored.
     */
    private void removeMediaServer(AndroidUpnpService service, Device<?, ?, ?> device) {
        synchronized (lockMediaServer) {
            String key = DLNAServer.getSerialNumber(device);
            if (mediaServers.containsKey(key)) {
                DLNAServer server = mediaServers.get(key);
                server.deActivate();
                mediaServers.remove(key);
                for (Map.Entry<Object, IMediaServerListener> en : listenersMediaServers.entrySet()) {
                    en.getValue().onMediaServerRemoved(server);
                }
            }
        }
    }

    private void removeAllDLNAServers() {
        synchronized (lockMediaServer) {
            for (Map.Entry<String, DLNAServer> entry : mediaServers.entrySet()) {
                DLNAServer server = entry.getValue();
                server.deActivate();
                for (Map.Entry<Object, IMediaServerListener> en : listenersMediaServers.entrySet()) {
                    en.getValue().onMediaServerRemoved(server);
                }
            }
            mediaServers.clear();
        }
    }

    /**
     * A renderer seen before keeps its object and only gets the new device. In both cases
     * listeners receive an added event, so they must cope with repeats for the same renderer.
     */
    private void addDLNARenderer(AndroidUpnpService service, Device<?, ?, ?> device) {
        synchronized (lockMediaRenderer) {
            String key = DLNARenderer.getID(device);
            if (mediaRenderers.containsKey(key)) {
                BaseRenderer renderer = mediaRenderers.get(key);
                ((DLNARenderer) renderer).setDevice(device);
                for (Map.Entry<Object, IMediaRendererListener> en : listenersMediaRenderers.entrySet()) {
                    en.getValue().onMediaRendererAdded(renderer);
                }
            } else {
                BaseRenderer renderer = new DLNARenderer(service, device);
                mediaRenderers.put(key, renderer);
                for (Map.Entry<Object, IMediaRendererListener> en : listenersMediaRenderers.entrySet()) {
                    en.getValue().onMediaRendererAdded(renderer);
                }
            }
        }
    }

    /**
     * The renderer stays in the map so a later addDLNARenderer updates the same object.
     */
    private void removeDLNARenderer(AndroidUpnpService service, Device<?, ?, ?> device) {
        synchronized (lockMediaRenderer) {
            String key = DLNARenderer.getID(device);
            if (mediaRenderers.containsKey(key)) {
                BaseRenderer renderer = mediaRenderers.get(key);
                renderer.deActivate();// ------------ don't remove it. just deactivate it
                for (Map.Entry<Object, IMediaRendererListener> en : listenersMediaRenderers.entrySet()) {
                    en.getValue().onMediaRendererRemoved(renderer);
                }
            }
        }
    }

    //------------------DLNA Discovery-------------------------------------------------------------
    public boolean isDLNADiscoveryStarted() {
        // The discovery calls below all go through getDlnaProvider, which creates the provider
        // with its server and renderer callbacks if reset has dropped it.
        return getDlnaProvider().isStarted();
    }

    public void startDLNADiscovery(DLNAProvider.IDiscovery listener) {
        getDlnaProvider().startDiscovery(listener);
    }

    public boolean refreshDLNADiscovery(DLNAProvider.IDiscovery listener) {

        return getDlnaProvider().refreshDiscovery(listener);
    }

    /**
     * Repeats an added event for every known server to every listener, so a newly registered
     * screen can fill its list without a new discovery.
     */
    public void discoverDLNAServers() {
        synchronized (lockMediaServer) {
            for (Map.Entry<String, DLNAServer> entry : mediaServers.entrySet()) {
                for (Map.Entry<Object, IMediaServerListener> en : listenersMediaServers.entrySet()) {
                    en.getValue().onMediaServerAdded(entry.getValue());
                }
            }
        }
    }

    /**
     * Returns a snapshot list taken under lockMediaServer. Servers that go away later stay in the
     * returned list.
     */
    public ArrayList<DLNAServer> getOnlineDLNAServers(){
        ArrayList<DLNAServer> servers = new ArrayList<DLNAServer>();
        synchronized (lockMediaServer) {
            for (Map.Entry<String, DLNAServer> entry : mediaServers.entrySet()) {
                servers.add(entry.getValue());
            }
        }
        return servers;
    }

    /**
     * Only active DLNA renderers are repeated. Cast renderers and deactivated entries are skipped.
     */
    public void discoverDLNARenderers() {
        synchronized (lockMediaRenderer) {
            for (Map.Entry<String, BaseRenderer> entry : mediaRenderers.entrySet()) {
                for (Map.Entry<Object, IMediaRendererListener> en : listenersMediaRenderers.entrySet()) {
                    if (entry.getValue() instanceof DLNARenderer){
                        if (((DLNARenderer)entry.getValue()).isActive()){
                            en.getValue().onMediaRendererAdded(entry.getValue());
                        }
                    }
                }
            }
        }
    }

    //-------------------------- DLNA Server -------------------------------------------------------

    public DLNAServer getMediaServer(String serialNumber) {
        // Relies on the synchronized map alone. No lockMediaServer is taken, so the entry can be
        // removed between the check and the get, in which case null is returned.
        DLNAServer server = null;
        if (mediaServers.containsKey(serialNumber)) {
            server = mediaServers.get(serialNumber);
        }
        return server;
    }

    /**
     * Created lazily with callbacks that route discovery events into the add and remove methods
     * above. reset sets it back to null after stopping discovery.
     */
    private DLNAProvider getDlnaProvider() {
        if (dlnaProvider == null) {
            dlnaProvider = new DLNAProvider(new DLNAProvider.IDLNAProvider() {
                @Override
                public void mediaServerAdded(AndroidUpnpService service, Device<?, ?, ?> device) {
                    addMediaServer(service, device);
                }

                @Override
                public void mediaServerRemoved(AndroidUpnpService service, Device<?, ?, ?> device) {
                    removeMediaServer(service, device);
                }

                @Override
                public void mediaRendererAdded(AndroidUpnpService service, Device<?, ?, ?> device) {
                    addDLNARenderer(service, device);
                }

                @Override
                public void mediaRendererRemoved(AndroidUpnpService service, Device<?, ?, ?> device) {
                    removeDLNARenderer(service, device);
                }
            });
        }
        return dlnaProvider;
    }

    /**
     * Lists one page of a DLNA folder for the listener. When the server object is no longer
     * active, an online server with the same base URL is used instead, or the original if none
     * matches. Folders come first, and videos fill whatever room is left.
     */
    public void browseDLNAContent(DLNAServer s, final DLNAFolder folder, final int maxSize, long indexFolders, long indexFiles, final DLNAServer.IMediaServerContentBrowser listener) {
        final DLNAServer server;
        if (!s.isActive()) {
            // look for an online server with the same base URL
            ArrayList<DLNAServer> servers = getOnlineDLNAServers();
            DLNAServer serv = s;
            for(DLNAServer ser : servers) {
                if (ser.getBaseURL().compareTo(s.getBaseURL()) == 0) {
                    serv = ser;
                    break;
                }
            }
            server = serv;
        } else {
            server = s;
        }
        // Folders are listed on a first call (both indexes 0) or while folder paging continues.
        // Once indexFolders is 0 and indexFiles is not, only videos are paged.
        if ((indexFolders == 0 && indexFiles == 0) || indexFolders > 0) {
            server.listFolders(folder, indexFolders, maxSize, new DLNAServer.IBrowserFolders() {
                @Override
                public void onResult(DLNAServer.BrowseFoldersResult resultFolders) {
                    if (resultFolders.code == 0) {
                        if (listener != null) {
                            // With maxSize 50 and 30 folders returned, up to 20 videos are
                            // requested. With 50 folders, no videos are requested and the listener
                            // gets folders and onFinished only.
                            int maxResults = maxSize - resultFolders.folders.size();
                            if (maxResults > 0) {
                                server.listVideos(folder, indexFiles, maxResults, new DLNAServer.IBrowserFiles() {
                                    @Override
                                    public void onResult(DLNAServer.BrowseFilesResult resultVideos) {
                                        if (resultVideos.code == 0) {
                                            listener.onFoldersFetched(resultFolders);
                                            listener.onVideosFetched(resultVideos);
                                            listener.onFinished();
                                        } else {
                                            if (listener != null) {
                                                listener.onError(resultVideos.browsedFolder, resultVideos.code, resultVideos.errMessage);
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (listener != null) {
                                    listener.onFoldersFetched(resultFolders);
                                    listener.onFinished();
                                }
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(resultFolders.browsedFolder, resultFolders.code, resultFolders.errMessage);
                        }
                    }
                }
            });
        } else {
            // The video-only path starts at indexFiles with the full page size.
            server.listVideos(folder, indexFiles, maxSize, new DLNAServer.IBrowserFiles() {
                @Override
                public void onResult(DLNAServer.BrowseFilesResult resultVideos) {
                    if (resultVideos.code == 0) {
                        listener.onVideosFetched(resultVideos);
                        listener.onFinished();
                    } else {
                        if (listener != null) {
                            listener.onError(resultVideos.browsedFolder, resultVideos.code, resultVideos.errMessage);
                        }
                    }
                }
            });
        }
    }

    //---------------- Google Drive -----------------------------------------------------------------

    public void connectToGoogleDrive(String accountName, final GoogleDriveProvider.IGoogleDriveConnection iGoogleDriveConnection) {
        // A non-empty name switches the provider's account before connecting. null or an empty
        // name keeps the current one.
        if (accountName != null) {
            if (accountName.length() > 0) {
                getGoogleDriveProvider().changeAccountName(accountName);
            }
        }
        getGoogleDriveProvider().connect(new GoogleDriveProvider.IGoogleDriveConnection() {
            @Override
            public void onConnected(String accountName) {
                // The Drive folder cache is dropped on connect so the next read filters by the
                // connected account.
                watchedFoldersDrive = null;
                if (iGoogleDriveConnection != null) {
                    iGoogleDriveConnection.onConnected(accountName);
                }
            }

            @Override
            public void onResolve(ConnectionResult connectionResult) {
                if (iGoogleDriveConnection != null) {
                    iGoogleDriveConnection.onResolve(connectionResult);
                }
            }

            @Override
            public void onResolve(Intent intent) {
                if (iGoogleDriveConnection != null) {
                    iGoogleDriveConnection.onResolve(intent);
                }
            }

            @Override
            public void onTimedOut() {
                if (iGoogleDriveConnection != null) {
                    iGoogleDriveConnection.onTimedOut();
                }
            }

            @Override
            public void onError(int errCode) {
                if (iGoogleDriveConnection != null) {
                    iGoogleDriveConnection.onError(errCode);
                }
            }
        });
    }

    /**
     * The account name is stored only after authorization succeeds. It is what
     * getDriveWatchedFolders and a newly built provider use.
     */
    public void authorizeGoogleDrive(final String accountName, final GoogleDriveProvider.IGoogleDriveAuthorization iAuthorize) {
        getGoogleDriveProvider().authorize(new GoogleDriveProvider.IGoogleDriveAuthorization() {
            @Override
            public void onAuthorized() {
                prefProvider.setPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT, accountName);
                if (iAuthorize != null) {
                    iAuthorize.onAuthorized();
                }
            }

            @Override
            public void onResolve(Intent recoveryIntent) {
                if (iAuthorize != null) {
                    iAuthorize.onResolve(recoveryIntent);
                }
            }

            @Override
            public void onError() {
                if (iAuthorize != null) {
                    iAuthorize.onError();
                }
            }
        });
    }

    /**
     * On success the stored account is cleared, the provider is dropped so the next use builds one
     * without an account, and the folder cache is invalidated.
     */
    public void revokeGoogleDrive(final GoogleDriveProvider.IGoogleDriveRevoke iGoogleDriveRevoke) {
        getGoogleDriveProvider().revoke(new GoogleDriveProvider.IGoogleDriveRevoke() {
            @Override
            public void onSuccess() {
                prefProvider.setPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT, null);
                synchronized (lockGoogleDrive) {
                    googleDriveProvider = null;
                }
                watchedFoldersDrive = null;
                if (iGoogleDriveRevoke != null) {
                    iGoogleDriveRevoke.onSuccess();
                }
            }

            @Override
            public void onTimedOut() {
                if (iGoogleDriveRevoke != null) {
                    iGoogleDriveRevoke.onTimedOut();
                }
            }

            @Override
            public void onError(int errCode) {
                if (iGoogleDriveRevoke != null) {
                    iGoogleDriveRevoke.onError(errCode);
                }
            }
        });
    }

    /**
     * Drive version of the page listing, driven by page tokens rather than indexes. Folders are
     * listed on a first call or while a folder token remains. Videos then fill the room left, and
     * otherwise only videos are paged.
     */
    public void browseGoogleDriveContent(final DriveFolder folder, final int maxSize, final String folderPageToken, final String videoFilesPageToken, final GoogleDriveProvider.IGoogleDriveContentListing listener) {
        if (folderPageToken == null && videoFilesPageToken == null || folderPageToken != null) {
            getGoogleDriveProvider().listFolders(folder, maxSize, folderPageToken, new GoogleDriveProvider.IGoogleDriveFolderListing() {
                private GoogleDriveProvider.FolderList folderList = null;

                @Override
                public void onFoldersRetrieved(GoogleDriveProvider.FolderList list) {
                    list.parentFolder = folder;
                    folderList = list;
                    int maxResults = maxSize - list.folders.size();
                    // Videos are still requested when the folder page filled maxSize but no folder
                    // pages remain, and Math.max then asks for at least one. With maxSize 50, 50
                    // folders and no next token, one video is requested.
                    if (maxResults > 0 || list.nextPageToken == null) {
                        getGoogleDriveProvider().listFolderVideos(folder, Math.max(1, maxResults), videoFilesPageToken, new GoogleDriveProvider.IGoogleDriveVideoFilesListing() {
                            @Override
                            public void onVideosRetrieved(String accountName, GoogleDriveProvider.VideoFilesList filesList, DriveFolder folder) {
                                if (listener != null) {
                                    listener.onFoldersRetrieved(folderList);
                                    listener.onVideosRetrieved(accountName, filesList, folder);
                                    listener.onFinished();
                                }
                            }

                            @Override
                            public void onError(DriveFolder f, int errorCode) {
                                if (listener != null) {
                                    listener.onError(f, errorCode);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onFoldersRetrieved(folderList);
                            listener.onFinished();
                        }
                    }
                }

                @Override
                public void onError(DriveFolder f, int errorCode) {
                    if (listener != null) {
                        listener.onError(f, errorCode);
                    }
                }
                // Completion is signalled through the video listing or the branch above, so this
                // folder-listing callback has nothing to add.
                @Override
                public void onFinish(DriveFolder f){
                    //-nothing to do
                }
            });
        } else {
            getGoogleDriveProvider().listFolderVideos(folder, maxSize, videoFilesPageToken, new GoogleDriveProvider.IGoogleDriveVideoFilesListing() {
                @Override
                public void onVideosRetrieved(String accountName, GoogleDriveProvider.VideoFilesList filesList, DriveFolder folder) {
                    if (listener != null) {
                        listener.onVideosRetrieved(accountName, filesList, folder);
                        listener.onFinished();
                    }
                }

                @Override
                public void onError(DriveFolder f, int errorCode) {
                    if (listener != null) {
                        listener.onError(f, errorCode);
                    }
                }
            });
        }
    }

    /**
     * Marks each listed subfolder as added when the current account watches it, either under this
     * parent as root or as a top-level folder.
     */
    public void browseGoogleDriveFolders(final DriveFolder folder, final GoogleDriveProvider.IGoogleDriveFolderListing listener) {
        getGoogleDriveProvider().listFolders(folder, new GoogleDriveProvider.IGoogleDriveFolderListing() {
            @Override
            public void onFoldersRetrieved(GoogleDriveProvider.FolderList list) {
                list.parentFolder = folder;
                HashMap<String, DriveFolder> map = getDriveWatchedFolders();
                for (DriveFolder subFolder : list.folders) {
                    if (map.containsKey(subFolder.getUsername() + "|" + subFolder.getFolderID() + "|" + subFolder.getRootFolderID()) ||
                            map.containsKey(subFolder.getUsername() + "|" + subFolder.getFolderID() + "|" + DriveFolder.NOROOTFOLDERID)) {
                        subFolder.setAdded(true);
                    }
                }
                if (listener != null) {
                    listener.onFoldersRetrieved(list);
                }
            }

            @Override
            public void onError(DriveFolder f, int errorCode) {
                if (listener != null) {
                    listener.onError(f, errorCode);
                }
            }
            @Override
            public void onFinish(DriveFolder f){
                if (listener != null){
                    listener.onFinish(f);
                }
            }
        });
    }

    public int getGoogleDriveFolderVideoCount(DriveFolder folder){
        return getGoogleDriveProvider().getFolderVideosCount(folder);
    }

    /**
     * Queues one retrieval job per watched folder of the current account. When a folder finishes
     * and has subfolders, each subfolder gets its own job using the caller's listener. Subfolders
     * are therefore walked one level below a watched folder.
     */
    public void autoRetrieveGoogleDriveMovies(final GoogleDriveProvider.IGoogleDriveFolderMoviesListing listener){
        HashMap<String, DriveFolder> driveFolders = getDriveWatchedFolders();
        for (Map.Entry<String, DriveFolder> entry : driveFolders.entrySet()){
            final DriveFolder folder = entry.getValue();
            funnelGoogleDriveMoviesRetriever.addWorker(new Worker(new Worker.IThreadFunction() {
                @Override
                public Object doWork() {
                        getGoogleDriveProvider().autoRetrieveDriveFolderVideos(folder, new GoogleDriveProvider.IGoogleDriveFolderMoviesListing() {
                            @Override
                            public void onVideosRetrieved(String accountName, ArrayList<File> driveMovies, DriveFolder folder) {
                                if (listener != null) {
                                    listener.onVideosRetrieved(accountName, driveMovies, folder);
                                }
                            }
                            @Override
                            public void onError(DriveFolder folder, int errorCode){
                                if (listener != null){
                                    listener.onError(folder, errorCode);
                                }
                            }

                            @Override
                            public void onFinish(DriveFolder folder){
                                if (listener != null){
                                    listener.onFinish(folder);
                                }
                                if (folder.hasSubfolders()) {
                                    browseGoogleDriveFolders(folder, new GoogleDriveProvider.IGoogleDriveFolderListing() {
                                        @Override
                                        public void onFoldersRetrieved(GoogleDriveProvider.FolderList list) {
                                            for (final DriveFolder subFolder : list.folders) {
                                                funnelGoogleDriveMoviesRetriever.addWorker(new Worker(new Worker.IThreadFunction() {
                                                    @Override
                                                    public Object doWork() {
                                                        // The name gets the subfolder delimiter prefix and
                                                        // the folder is flagged as a subfolder. The TMDB
                                                        // lookup uses that flag when it chooses between
                                                        // folder and file names.
                                                        subFolder.setFolderName(Configuration.SUBFOLDERDELIMITER + subFolder.getFolderName());
                                                        subFolder.setSubFolder();
                                                        getGoogleDriveProvider().autoRetrieveDriveFolderVideos(subFolder, listener);
                                                        return null;
                                                    }
                                                }));
                                            }
                                        }

                                        @Override
                                        public void onError(DriveFolder folder, int errorCode) {
                                            folder.toString();
                                        }
                                        @Override
                                        public void onFinish(DriveFolder folder){
                                            folder.toString();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onAccountDisconnected(){
                                if (listener != null) {
                                    listener.onAccountDisconnected();
                                }
                            }
                        });
                    return null;
                }
            }));
        }
    }

    /**
     * Built under lockGoogleDrive with the stored account, which may be null. cleanUP and
     * revocation reset the field to null, so the next caller gets a new provider.
     */
    private GoogleDriveProvider getGoogleDriveProvider() {
        synchronized (lockGoogleDrive) {
            if (googleDriveProvider == null) {
                String accountName = (String) prefProvider.getPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT);
                googleDriveProvider = new GoogleDriveProvider(accountName);
            }
            return googleDriveProvider;
        }
    }

    public void checkGoogleDriveFullAuthorization(GoogleDriveProvider.IGoogleDriveAuthorization iAuthorize) {
        getGoogleDriveProvider().checkFullAuthorization(iAuthorize);
    }

    /**
     * ERROR when there is no ID or the permissions could not be read. PUBLIC as soon as any
     * permission has type "anyone", otherwise NOTSHARED.
     */
    public SmartMovie.SHARETYPE getDriveFileShareType(String driveID) {
        SmartMovie.SHARETYPE ret = SmartMovie.SHARETYPE.ERROR;
        if (driveID != null) {
            List<Permission> perms = getGoogleDriveProvider().getFilePermissions(driveID);
            if (perms != null) {
                ret = SmartMovie.SHARETYPE.NOTSHARED;
                for (Permission perm : perms) {
                    if (perm.getType().compareTo("anyone") == 0) {
                        ret = SmartMovie.SHARETYPE.PUBLIC;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public boolean setsharedLinkForDriveFile(String driveID) {
        return getGoogleDriveProvider().insertFullPermission(driveID);
    }

    //--------------------- Google Cast --------------------------------------------------------------
    public BaseRenderer getCastRenderer(String id) {
        BaseRenderer renderer = null;
        synchronized (lockMediaRenderer) {
            if (mediaRenderers.containsKey(id)) {
                renderer = mediaRenderers.get(id);
            }
        }
        return renderer;
    }

    public void discoverCastDevices(boolean active) {
        synchronized (lockMediaRenderer) {
            // Before a new Cast discovery, every Cast renderer is deactivated and reported as
            // removed, and null entries are dropped. Routes found again are then reactivated by
            // the discovery listener on their existing objects.
            ArrayList<String> castKeys = new ArrayList<String>();
            for (Map.Entry<String, BaseRenderer> entry : mediaRenderers.entrySet()) {
                if (entry.getValue() != null) {
                    if (entry.getValue() instanceof CastRenderer) {
                        castKeys.add(entry.getKey());
                    }
                }
            }
            for (String key : castKeys) {
                if (mediaRenderers.containsKey(key)) {
                    BaseRenderer renderer = mediaRenderers.get(key);
                    if (renderer != null) {
                        renderer.deActivate();// ------------ don't remove it. just deactivate it
                        for (Map.Entry<Object, IMediaRendererListener> en : listenersMediaRenderers.entrySet()) {
                            en.getValue().onMediaRendererRemoved(renderer);
                        }
                    } else {
                        mediaRenderers.remove(key);
                    }
                }
            }
        }
        // The provider is initialized on every discovery call, before routes are requested.
        googleCastProvider.initialize();
        googleCastProvider.discoverRouteInfos(active, listenerCastDiscovery);
    }

    /**
     * Receives Cast route events. A known route updates its existing renderer and reports it as
     * added again. A null entry is replaced by a new CastRenderer. Removed routes are only
     * deactivated, so their objects stay in the map.
     */
    private GoogleCastProvider.IDiscoveryListener listenerCastDiscovery = new GoogleCastProvider.IDiscoveryListener() {
        @Override
        public void onRouteInfoDiscovered(MediaRouter.RouteInfo info) {
            if (info != null) {
                if (info.getId() != null) {
                    synchronized (lockMediaRenderer) {
                        BaseRenderer renderer = null;
                        // The cast is only valid while this route id is never used as a DLNA
                        // renderer id, because both kinds share the map.
                        if (mediaRenderers.containsKey(info.getId())) {
                            renderer = mediaRenderers.get(info.getId());
                            if (renderer != null) {
                                ((CastRenderer) renderer).setRouteInfo(info);
                                for (Map.Entry<Object, IMediaRendererListener> en : listenersMediaRenderers.entrySet()) {
                                    en.getValue().onMediaRendererAdded(renderer);
                                }
                            } else {
                                mediaRenderers.remove(info.getId());
                            }
                        }
                        if (renderer == null) {
                            renderer = new CastRenderer(info);
                            mediaRenderers.put(info.getId(), renderer);
                            for (Map.Entry<Object, IMediaRendererListener> en : listenersMediaRenderers.entrySet()) {
                                en.getValue().onMediaRendererAdded(renderer);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onRouteInfoRemoved(MediaRouter.RouteInfo info) {
            if (info != null) {
                if (info.getId() != null) {
                    synchronized (lockMediaRenderer) {
                        if (mediaRenderers.containsKey(info.getId())) {
                            BaseRenderer renderer = mediaRenderers.get(info.getId());
                            if (renderer != null) {
                                renderer.deActivate();// ------------ don't remove it. just deactivate it
                                for (Map.Entry<Object, IMediaRendererListener> en : listenersMediaRenderers.entrySet()) {
                                    en.getValue().onMediaRendererRemoved(renderer);
                                }
                            } else {
                                mediaRenderers.remove(info.getId());
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Any exception while selecting a route is reported to the caller as onTimedOut.
     */
    public void selectCastRouteInfo(CastRenderer renderer, GoogleCastProvider.IDeviceSelection iDeviceSelect) {
        try {
            googleCastProvider.selectRouteInfo(renderer, iDeviceSelect);
        } catch (Exception e) {
            if (iDeviceSelect != null) {
                iDeviceSelect.onTimedOut();
            }
        }
    }

    //---------------Images-------------------------------------

    public Bitmap getGenreImageFromMemory(MovieGenre genre, Size size, IMAGETYPE imgType){
        // Rebuilds the same key getImage(MovieGenre…) caches its composite under: "genre:"
        // followed by the file names of up to the first four posters. A genre whose poster list is
        // null returns null without a lookup.
        Bitmap b = null;
        StringBuilder builderKey = new StringBuilder("genre:");
        if (genre.getPosters() != null) {
            int cnt = 0;
            for (String poster : genre.getPosters()) {
                if (cnt > 3) {
                    break;
                }
                String filename = fileProvider.getFileName(poster);
                builderKey.append(filename);
                cnt++;
            }
            b = getImageFromMemory(builderKey.toString(), size, imgType);
        }
        return b;
    }

    /**
     * Builds a genre tile on funnelGenresImages from the first posters. Four or more become four
     * half-width images, three give one full-width image plus two halves, two give two full-width
     * images, and one gives a single full-width image. The composite is cached under a key made of
     * those poster file names.
     */
    public void getImage(final MovieGenre genre, final Size size, final IMAGETYPE imgType, final IImageFetcher iFetcher){
        funnelGenresImages.addPriorityWorker(new Worker(genre.getName() + genre.getPosters().size(), new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                Bitmap b = null;
                Bitmap b1 = null;
                Bitmap b2 = null;
                Bitmap b3 = null;
                Bitmap b4 = null;

                // Heights are 0 and only widths are set. For a 400-wide tile, quarter posters are
                // fetched 200 wide and full posters 400 wide.
                Size smallSize = new Size(size.getWidth() / 2, 0);
                Size bigSize = new Size(size.getWidth(), 0);

                StringBuilder builderKey = new StringBuilder("genre:");
                String filename;
                if (genre.getPosters().size() >= 4) {
                    b1 = getImage(genre.getPosters().get(0), smallSize, IMAGETYPE.GENRE);
                    filename = fileProvider.getFileName(genre.getPosters().get(0));
                    builderKey.append(filename);
                    b2 = getImage(genre.getPosters().get(1), smallSize, IMAGETYPE.GENRE);
                    filename = fileProvider.getFileName(genre.getPosters().get(1));
                    builderKey.append(filename);
                    b3 = getImage(genre.getPosters().get(2), smallSize, IMAGETYPE.GENRE);
                    filename = fileProvider.getFileName(genre.getPosters().get(2));
                    builderKey.append(filename);
                    b4 = getImage(genre.getPosters().get(3), smallSize, IMAGETYPE.GENRE);
                    filename = fileProvider.getFileName(genre.getPosters().get(3));
                    builderKey.append(filename);
                } else if (genre.getPosters().size() == 3) {
                    b1 = getImage(genre.getPosters().get(0), bigSize, IMAGETYPE.GENREPLUS);
                    filename = fileProvider.getFileName(genre.getPosters().get(0));
                    builderKey.append(filename);
                    b2 = getImage(genre.getPosters().get(1), smallSize, IMAGETYPE.GENRE);
                    filename = fileProvider.getFileName(genre.getPosters().get(1));
                    builderKey.append(filename);
                    b3 = getImage(genre.getPosters().get(2), smallSize, IMAGETYPE.GENRE);
                    filename = fileProvider.getFileName(genre.getPosters().get(2));
                    builderKey.append(filename);
                } else if (genre.getPosters().size() == 2) {
                    b1 = getImage(genre.getPosters().get(0), bigSize, IMAGETYPE.GENREPLUS);
                    filename = fileProvider.getFileName(genre.getPosters().get(0));
                    builderKey.append(filename);
                    b2 = getImage(genre.getPosters().get(1), bigSize, IMAGETYPE.GENREPLUS);
                    filename = fileProvider.getFileName(genre.getPosters().get(1));
                    builderKey.append(filename);
                } else if (genre.getPosters().size() == 1) {
                    b1 = getImage(genre.getPosters().get(0), bigSize, IMAGETYPE.GENREPLUS);
                    filename = fileProvider.getFileName(genre.getPosters().get(0));
                    builderKey.append(filename);
                }
                // The layout follows how many leading bitmaps loaded. If the second of three
                // posters fails, only the first is used, through convertOneImageToOne.
                if (b1 != null && b2 != null && b3 != null && b4 != null) {
                    if (getImageProvider() != null) {
                        b = getImageProvider().convertFourImagesToOne(builderKey.toString(), size, imgType, b1, b2, b3, b4);
                    }
                } else if (b1 == null) { // no poster (or it failed): answer null rather than throw
                } else if (b2 == null) {
                    if (getImageProvider() != null) {
                        b = getImageProvider().convertOneImageToOne(builderKey.toString(), size, imgType, b1);
                    }
                } else if (b3 == null) {
                    if (getImageProvider() != null) {
                        b = getImageProvider().convertTwoImagesToOne(builderKey.toString(), size, imgType, b1, b2);
                    }
                } else if (b4 == null) {
                    if (getImageProvider() != null) {
                        b = getImageProvider().convertThreeImagesToOne(builderKey.toString(), size, imgType, b1, b2, b3);
                    }
                }
                if (iFetcher != null) {
                    iFetcher.onBitmapReady(b);
                }
                return null;
            }
        }));
    }

    /**
     * Synchronous loader: tries the disk cache under the MD5 of the file name, otherwise downloads
     * and writes the cache. Paths not starting with "http" are treated as TMDB paths and prefixed
     * with the stored base URL and poster size, and the configuration is fetched first when no
     * base URL is stored.
     */
    public Bitmap getImage(String imageURL, Size size, IMAGETYPE imgType) {
        Bitmap b = null;
        if (imageURL != null){
            String fileName = fileProvider.getFileName(imageURL);
            ImageCacheProvider.CacheTime cacheTime = getCacheTime(imgType);
            String hash = secProvider.getStringMD5Hash(fileName);
            if (getImageProvider() != null) {
                b = getImageProvider().getCachedImage(Configuration.getCurrentContext(), fileName, hash, cacheTime, imgType, size);
                if (b == null) {
                    String url = imageURL;
                    if (!imageURL.startsWith("http")) {
                        String baseURL = (String) prefProvider.getPreference(PreferenceProvider.PreferenceType.TMDBBASEURL);
                        if (baseURL == null) {
                            getTMDBConfiguration();
                            baseURL = (String) prefProvider.getPreference(PreferenceProvider.PreferenceType.TMDBBASEURL);
                        }
                        String posterSize = getPosterSize(imgType);
                        // With base URL B and a poster size of "w185", a path "/p.jpg" becomes B +
                        // "w185" + "/p.jpg".
                        url = baseURL + posterSize + imageURL;
                    }
                    InputStream iStream = null;
                    if (webProvider != null) {
                        iStream = webProvider.downloadImage(url);
                    }
                    if (iStream != null) {
                        b = getImageProvider().writeCachedImage(Configuration.getCurrentContext(), iStream, fileName, hash, cacheTime, imgType, size);
                        try{iStream.close();}catch(Exception e){}
                    }
                }
            }
        }
        return b;
    }

    /**
     * Asynchronous loader: a job on funnelCachedImages checks the disk cache and answers at once
     * on a hit. On a miss it hands over to getImageFromWeb on the separate web funnel. A null URL
     * queues nothing and never calls back.
     */
    public void getImage(final String imageURL, final Size size, final IMAGETYPE imgType, final IImageFetcher iFetcher) {
        if (imageURL != null) {
            funnelCachedImages.addPriorityWorker(new Worker(new Worker.IThreadFunction() {
                @Override
                public Object doWork() {
                    String fileName = fileProvider.getFileName(imageURL);
                    ImageCacheProvider.CacheTime cacheTime = getCacheTime(imgType);
                    String hash = secProvider.getStringMD5Hash(fileName);
                    Bitmap b = null;
                    if (getImageProvider() != null) {
                        b = getImageProvider().getCachedImage(Configuration.getCurrentContext(), fileName, hash, cacheTime, imgType, size);
                    }
                    if (b != null) {
                        if (iFetcher != null) {
                            iFetcher.onBitmapReady(b);
                        }
                    } else {
                        getImageFromWeb(fileName, imageURL, size, imgType, cacheTime, iFetcher);
                    }
                    return null;
                }
            }));
        }
    }

    /**
     * Checks only the in-memory cache, keyed by file name, size and the image type's ordinal. No
     * disk or network access happens.
     */
    public Bitmap getImageFromMemory(String imageURL, Size size, IMAGETYPE imgType) {
        Bitmap b = null;
        String fileName = fileProvider.getFileName(imageURL);
        if (getImageProvider() != null) {
            b = getImageProvider().getMemCachedImage(fileName, size, imgType.ordinal());
        }
        return b;
    }

    public Bitmap getMaskedImage(Bitmap original, Bitmap mask, Size picSize) {
        Bitmap b = null;
        if (getImageProvider() != null) {
            b = getImageProvider().getMaskedBitmap(original, mask, picSize);
        }
        return b;
    }

    //-------------- Parental Control ------------------------------------
    public String getParentalControl() {
        // The stored control string is either "ALL" or a comma-wrapped list such as
        // ",G,PG,OTHERS,", and null means no control has been saved. Every filter in this class
        // parses it the same way.
        return (String) getPreference(PreferenceProvider.PreferenceType.PARENTALCONTROL);
    }

    /**
     * Protection is on whenever a password check value is stored, whatever the value is.
     */
    public boolean isParentalProtected() {
        String val = (String) getPreference(PreferenceProvider.PreferenceType.PARENTALCONTROLACCESS);
        return val != null;
    }

    /**
     * The new password is set only after the old one unlocks. Returns false with no change
     * otherwise.
     */
    public boolean changeParentalProtection(String oldPassword, String newPassword) {
        boolean ret = false;
        if (unlockParentalControl(oldPassword)) {
            setParentalProtection(newPassword);
            ret = true;
        }
        return ret;
    }

    /**
     * Stores the check text encrypted with the MD5 of the password, as Base64. Any null from the
     * security steps leaves the stored value unchanged and returns false.
     */
    public boolean setParentalProtection(String password) { //---- only set, don't ask for unlock
        boolean ret = false;
        String val = "mediacaseOK";
        byte[] sec = secProvider.getMD5Hash(password);
        if (sec != null) {
            byte[] dec = secProvider.decodeFromUTF8(val);
            if (dec != null) {
                byte[] enc = secProvider.encrypt(sec, dec);
                if (enc != null) {
                    String encVal = secProvider.encodeToBase64(enc);
                    if (encVal != null) {
                        setPreference(PreferenceProvider.PreferenceType.PARENTALCONTROLACCESS, encVal);
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Clears the stored check value after the password unlocks, which turns isParentalProtected
     * off.
     */
    public boolean removeParentalProtection(String password) {
        boolean ret = false;
        if (unlockParentalControl(password)) {
            setPreference(PreferenceProvider.PreferenceType.PARENTALCONTROLACCESS, null);
            ret = true;
        }
        return ret;
    }

    /**
     * Without protection the controls are saved for any password. With protection they are saved
     * only when the password unlocks; otherwise false is returned and nothing changes.
     */
    public boolean saveParentalControl(String password, String controls) {
        boolean ret = true;
        if (isParentalProtected()) {
            if (unlockParentalControl(password)) {
                setPreference(PreferenceProvider.PreferenceType.PARENTALCONTROL, controls);
            } else {
                ret = false;
            }
        } else {
            setPreference(PreferenceProvider.PreferenceType.PARENTALCONTROL, controls);
        }
        return ret;
    }

    /**
     * Decrypts the stored value with the MD5 of the password and succeeds only if the text equals
     * the check string written by setParentalProtection. A missing value or any null step fails.
     */
    private boolean unlockParentalControl(String password) {
        boolean ret = false;
        String val = (String) getPreference(PreferenceProvider.PreferenceType.PARENTALCONTROLACCESS);
        byte[] enc = secProvider.decodeFromBase64(val);
        if (enc != null) {
            byte[] sec = secProvider.getMD5Hash(password);
            if (sec != null) {
                byte[] dec = secProvider.decrypt(sec, enc);
                if (dec != null) {
                    String text = secProvider.encodeToUTF8(dec);
                    if (text != null) {
                        if (text.compareTo("mediacaseOK") == 0) {
                            ret = true;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Manual search is allowed only where unmatched movies would be shown: no controls, "ALL", or
     * a list containing OTHERS.
     */
    public boolean isManualSearchAllowed(){
        String controls = getParentalControl();
        return controls == null || controls.compareTo("ALL") == 0 || controls.contains(",OTHERS,");
    }

    /**
     * Runs on funnelWebImages. It checks the memory cache again, since another job may have loaded
     * the image meanwhile, and otherwise resolves TMDB paths and downloads. When the download
     * gives no stream, the fetcher is never called.
     */
    private void getImageFromWeb(final String fileName, final String url, final Size size, final IMAGETYPE imgType, final ImageCacheProvider.CacheTime cacheTime, final IImageFetcher iFetcher) {
        funnelWebImages.addPriorityWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                Bitmap b = getImageFromMemory(url, size, imgType);
                if (b != null) {
                    if (iFetcher != null) {
                        iFetcher.onBitmapReady(b);
                    }
                } else {
                    String imageURL = url;
                    if (!url.startsWith("http")) {
                        String baseURL = (String) prefProvider.getPreference(PreferenceProvider.PreferenceType.TMDBBASEURL);
                        if (baseURL == null) {
                            getTMDBConfiguration();
                            baseURL = (String) prefProvider.getPreference(PreferenceProvider.PreferenceType.TMDBBASEURL);
                        }
                        String posterSize = getPosterSize(imgType);
                        imageURL = baseURL + posterSize + url;
                    }
                    InputStream iStream = null;
                    if (webProvider != null) {
                        iStream = webProvider.downloadImage(imageURL);
                    }
                    // The fetcher is called even when the image provider is missing, and then
                    // receives null.
                    if (iStream != null) {
                        String hash = secProvider.getStringMD5Hash(fileName);
                        if (getImageProvider() != null) {
                            b = getImageProvider().writeCachedImage(Configuration.getCurrentContext(), iStream, fileName, hash, cacheTime, imgType, size);
                        }
                        if (iFetcher != null) {
                            iFetcher.onBitmapReady(b);
                        }
                        try{iStream.close();}catch(Exception e){}
                    }
                }
                return null;
            }
        }));
    }

    /**
     * Thumbnails are cached for two weeks and genre tiles for a month. All other image types,
     * including GENREPLUS, use a week.
     */
    private ImageCacheProvider.CacheTime getCacheTime(IMAGETYPE imgType) {
        ImageCacheProvider.CacheTime cTime = ImageCacheProvider.CacheTime.WEEK;
        if (imgType == IMAGETYPE.THUMBNAIL) {
            cTime = ImageCacheProvider.CacheTime.TWOWEEKS;
        } else if (imgType == IMAGETYPE.GENRE) {
            cTime = ImageCacheProvider.CacheTime.MONTH;
        }
        return cTime;
    }

    /**
     * With no stored size list the default "w184" is returned. Otherwise sizes are picked by
     * position: 2 for thumbnails and genre tiles, 3 for GENREPLUS, 1 for actors, 4 for backdrops.
     * NORMAL keeps the default.
     */
    private String getPosterSize(IMAGETYPE imgType) {
        String posterSize = "w184";
        String sizes = (String) prefProvider.getPreference(PreferenceProvider.PreferenceType.TMDBPOSTERSIZES);
        // The stored list must hold at least five entries for BACKDROP and at least four for
        // GENREPLUS, because the indexes are not checked against its length.
        if (sizes != null) {
            String[] posterSizes = sizes.split(",");
            if (imgType == IMAGETYPE.THUMBNAIL) {
                posterSize = posterSizes[2];
            } else if (imgType == IMAGETYPE.GENRE) {
                posterSize = posterSizes[2];
            } else if (imgType == IMAGETYPE.GENREPLUS) {
                posterSize = posterSizes[3];
            } else if (imgType == IMAGETYPE.ACTOR) {
                posterSize = posterSizes[1];
            } else if (imgType == IMAGETYPE.BACKDROP){
                posterSize = posterSizes[4];
            }
            //--------- for low density screens (640x480, 800x480, etc.) -----------------------------
            if (Configuration.getScreenDensityDPI() != 0 ) {
                // At 160 dpi or less each type takes the entry one position smaller. With
                // "w92,w154,w185,w342,w500", a thumbnail moves from w185 to w154.
                if (Configuration.getScreenDensityDPI() <= 160) {
                    if (imgType == IMAGETYPE.THUMBNAIL) {
                        posterSize = posterSizes[1];
                    } else if (imgType == IMAGETYPE.GENRE) {
                        posterSize = posterSizes[1];
                    } else if (imgType == IMAGETYPE.GENREPLUS) {
                        posterSize = posterSizes[2];
                    } else if (imgType == IMAGETYPE.ACTOR) {
                        posterSize = posterSizes[0];
                    } else if (imgType == IMAGETYPE.BACKDROP){
                        posterSize = posterSizes[3];
                    }
                }
            }
        }
        return posterSize;
    }

    //--------------Preferences /State -------------------------------------
    public void setPreference(PreferenceProvider.PreferenceType pType, Object pVal) {
        prefProvider.setPreference(pType, pVal);
    }

    /**
     * Thin pass-throughs to the preference store. Values come back as Object and callers cast
     * them, usually to String.
     */
    public Object getPreference(PreferenceProvider.PreferenceType pType) {
        return prefProvider.getPreference(pType);
    }

    //---------------------- Listeners ----------------------------------------
    public void addMediaServerListener(Object key, IMediaServerListener listener) {
        // Adding with a key already in use replaces that listener. Changes happen under the same
        // lock the server events are sent under.
        synchronized (lockMediaServer) {
            if (listenersMediaServers.containsKey(key)) {
                listenersMediaServers.remove(key);
            }
            listenersMediaServers.put(key, listener);
        }
    }

    public void removeMediaServerListener(Object key) {
        synchronized (lockMediaServer) {
            if (listenersMediaServers.containsKey(key)) {
                listenersMediaServers.remove(key);
            }
        }
    }

    public void addMediaRendererListener(Object key, IMediaRendererListener listener) {
        synchronized (lockMediaRenderer) {
            if (listenersMediaRenderers.containsKey(key)) {
                listenersMediaRenderers.remove(key);
            }
            listenersMediaRenderers.put(key, listener);
        }
    }

    public void removeMediaRendererListener(Object key) {
        synchronized (lockMediaRenderer) {
            if (listenersMediaRenderers.containsKey(key)) {
                listenersMediaRenderers.remove(key);
            }
        }
    }

    /**
     * Movie listeners are keyed like the others. The trigger methods below call them under
     * lockMoviesListener, on whichever worker thread raised the event.
     */
    public void addMovieInfoFetcherListener(Object key, IMoviesFetcher listener) {
        synchronized (lockMoviesListener) {
            if (listenersMovieFetchers.containsKey(key)) {
                listenersMovieFetchers.remove(key);
            }
            listenersMovieFetchers.put(key, listener);
        }
    }

    public void removeMovieInfoFetcherListener(Object key) {
        synchronized (lockMoviesListener) {
            if (listenersMovieFetchers.containsKey(key)) {
                listenersMovieFetchers.remove(key);
            }
        }
    }

    /**
     * Called with false after a pending batch is flushed, and with true when a movie is linked to
     * TMDB.
     */
    private void triggerMoviesUpdated(boolean onlyMovies) {
        synchronized (lockMoviesListener) {
            for (Map.Entry<Object, IMoviesFetcher> en : listenersMovieFetchers.entrySet()) {
                en.getValue().onMoviesUpdated(onlyMovies);
            }
        }
    }

    private void triggerMovieRemoved(Object obj, MOVIECATEGORY type) {
        synchronized (lockMoviesListener) {
            for (Map.Entry<Object, IMoviesFetcher> en : listenersMovieFetchers.entrySet()) {
                en.getValue().onMovieRemoved(obj, type);
            }
        }
    }

    private void triggerBuildingLibrary() {
        synchronized (lockMoviesListener) {
            for (Map.Entry<Object, IMoviesFetcher> en : listenersMovieFetchers.entrySet()) {
                en.getValue().onBuildingLibrary();
            }
        }
    }

    private void triggerMovieAdded(Object obj, MOVIECATEGORY type) {
        synchronized (lockMoviesListener) {
            for (Map.Entry<Object, IMoviesFetcher> en : listenersMovieFetchers.entrySet()) {
                en.getValue().onMovieAdded(obj, type);
            }
        }
    }

    //------------------- Billing -----------------------------------------------------------------
    private BillingProvider getBillingProvider() {
        // The field is created at construction, so this fallback builds a provider only if the
        // field has been left null.
        if (billingProvider == null) {
            billingProvider = new BillingProvider();
        }
        return billingProvider;
    }

    /**
     * Uses the current context here and in consumeProduct, while onPurchasedFinished queries with
     * the app context and ignores the returned intent.
     */
    public void getPurchasedProducts(BillingProvider.IBilling listener) {
        getBillingProvider().queryPurchases(Configuration.getCurrentContext(), listener);
    }

    public void consumeProduct(BillingProvider.IBilling listener) {
        getBillingProvider().consumePurchase(Configuration.getCurrentContext(), listener);
    }

    public void purchasePremiumUpgrade(Activity act, int requestCode, BillingProvider.IBillingPurchase listener) {
        getBillingProvider().performPurchase(act, requestCode, listener);
    }

    public void onPurchasedFinished(Intent data, BillingProvider.IBilling listener) {
        getBillingProvider().queryPurchases(Configuration.getAppContext(), listener);
    }

    /**
     * True whenever any WATCHED value is stored. The value itself is not checked here.
     */
    public boolean isLicensed() {
        String data = (String)prefProvider.getPreference(PreferenceProvider.PreferenceType.WATCHED);
        return data != null;
    }

    /**
     * Tells movie listeners which list an added or removed object belongs to. The object is a
     * SmartMovie for MOVIETMDB, MOVIEOTHER and MOVIELATEST, a MovieYear for MOVIEYEAR and a
     * MovieGenre for MOVIEGENRE.
     */
    public enum MOVIECATEGORY {MOVIETMDB, MOVIEOTHER, MOVIEYEAR, MOVIEGENRE, MOVIELATEST};

    /**
     * Selects cache lifetime and TMDB poster size for an image. The ordinal also forms part of the
     * memory-cache key in getImageFromMemory.
     */
    public enum IMAGETYPE {THUMBNAIL, GENRE, GENREPLUS, BACKDROP, ACTOR, NORMAL}

    /**
     * Called on a worker thread, possibly with null when loading or composing failed.
     */
    public interface IImageFetcher {
        public void onBitmapReady(Bitmap b);
    }

    public interface IMoviesCount {
        public void onFetchedMoviesCount(int count);
    }

    /**
     * onMoviesUpdated receives true when only a link change happened and false after a batch
     * flush. onBuildingLibrary fires at the start of each TMDB lookup.
     */
    public interface IMoviesFetcher {
        public void onMoviesUpdated(boolean onlyMyMovies);
        public void onMovieAdded(Object obj, MOVIECATEGORY type);
        public void onMovieRemoved(Object obj, MOVIECATEGORY type);
        public void onBuildingLibrary();
    }

    /**
     * Events come from discovery callbacks or from discoverDLNAServers replays. The same server
     * can be reported as added more than once.
     */
    public interface IMediaServerListener {
        public void onMediaServerAdded(DLNAServer server);

        public void onMediaServerRemoved(DLNAServer server);
    }

    /**
     * Added may repeat for one renderer, and removed means deactivated: the object stays known and
     * can be reported as added again.
     */
    public interface IMediaRendererListener {
        public void onMediaRendererAdded(BaseRenderer renderer);

        public void onMediaRendererRemoved(BaseRenderer renderer);
    }

    /**
     * Logs a "movie_fetch" analytics event with the movie title and file name. It is skipped
     * without a current context, and any analytics exception is ignored.
     */
    public void logEventMovieFetchedFromTMDB(final String moviename, final String filename){
        if (Configuration.getCurrentContext() != null){
            try {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Configuration.getCurrentContext());
                Bundle bundle = new Bundle();
                bundle.putString("item_id", moviename);
                bundle.putString("item_name", filename);
                bundle.putString("content_type", "text");
                bundle.putString("content", moviename);
                firebaseAnalytics.logEvent("movie_fetch", bundle);
            } catch (Exception err) {}
        }
    }

    /**
     * Logs "movie_fetch_failed" with the file name in every field, under the same context and
     * exception rules.
     */
    public void logEventMovieFetchedFromTMDBFailed(final String filename){
        if (Configuration.getCurrentContext() != null){
            try {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Configuration.getCurrentContext());
                Bundle bundle = new Bundle();
                bundle.putString("item_id", filename);
                bundle.putString("item_name", filename);
                bundle.putString("content_type", "text");
                bundle.putString("content", filename);
                firebaseAnalytics.logEvent("movie_fetch_failed", bundle);
            } catch (Exception err) {}
        }
    }

    public void logEventPlayVideo(final String rendererType, final String moviename, final String filename){
        Context currentContext = Configuration.getCurrentContext();
        try {
            if (currentContext != null) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Configuration.getCurrentContext());
                Bundle bundle = new Bundle();
                // The item id is "movie_play" only when the movie name equals the file name, and
                // "video_play" otherwise, including when no movie name is given.
                if (moviename != null) {
                    if (moviename.compareTo(filename) == 0) {
                        bundle.putString("item_id", "movie_play");
                    } else {
                        bundle.putString("item_id", "video_play");
                    }
                } else {
                    bundle.putString("item_id", "video_play");
                }
                bundle.putString("item_name", filename);
                bundle.putString("content_type", "text");
                bundle.putString("content", moviename);
                bundle.putString("destination", rendererType);
                firebaseAnalytics.logEvent("play_content", bundle);
            }
        }catch(Exception ex){}
    }

    /**
     * Records how many movies were read from the local store as a "select_content" event.
     */
    public void logEventMoviesFetched(final int count){
        if (Configuration.getCurrentContext() != null){
            try {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Configuration.getCurrentContext());
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "movies");
                bundle.putString("item_name", "fetched from local db");
                bundle.putString("content_type", "text");
                bundle.putString("content", count + " movies retrieved");
                firebaseAnalytics.logEvent("select_content", bundle);
            }catch(Exception ex) {}
        }
    }
}
