/*
 * Reads and writes a local SQLite movie library held in two tables. The movies table holds one row
 * of user and TMDB metadata per file, looked up by a folder-qualified filename. The mymovies table
 * holds the playback details for each source and links to a movies row through moviesid =
 * movies.id. The constructor opens one writable connection that every method shares until close()
 * is called. A movie is usually written with insertSmartMovie first, which sets its id, and then
 * with insertMyMovie or insertMultipleMyMovies, which store that id as moviesid. The fetch methods
 * join the two tables and build SmartMovie objects from the cursor. Most errors are swallowed, so
 * callers see -1, null, or empty or partial results instead of exceptions.
 */
package com.zenretor.mediacase.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DriveFolder;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.google.api.services.drive.model.File;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.fourthline.cling.support.model.item.Item;

public class SQLMoviesProvider {

    /**
     * Writable handle opened in the constructor and used by every query and write; it is not reset
     * by close(), so calls after close() go to a closed connection.
     */
    private SQLiteDatabase database;
    /**
     * Helper that owns the database connection; close() closes it through this helper rather than
     * through the handle.
     */
    private SQLLiteProvider sqlLiteProvider;

    /**
     * Opens the database at once, so a SQLException from getWritableDatabase propagates out of the
     * constructor and no instance is created.
     */
    public SQLMoviesProvider(Context context) {

        sqlLiteProvider = new SQLLiteProvider(context);

        openDatabase();
    }

    private void openDatabase() throws SQLException {
        database = sqlLiteProvider.getWritableDatabase();
    }

    /**
     * Closes only when a handle was obtained; the database field keeps its reference afterwards.
     */
    public void close() {
        if (null != database) {
            sqlLiteProvider.close();
        }
    }

    /**
     * Looks up stored metadata for a batch of Drive files with one IN query, fills in each match's
     * web content link, and returns the movies keyed by bare filename. The files list must hold at
     * least one entry, because files.get(0) throws on an empty list before any query runs.
     */
    public HashMap<String,SmartMovie> fetchSmartMoviesFromDrive(DriveFolder rFolder, List<File> files)
    {

        HashMap<String,SmartMovie> fetchData = new HashMap<String, SmartMovie>();
        HashMap<String,File> filesHashMap = new HashMap<String, File>();

        StringBuffer resultBuffer = new StringBuffer();
        resultBuffer.append("(");

        // The first name is appended outside the loop so that the separating comma can go before
        // every later entry without a trailing comma.
        String fileName = Configuration.getGoogleDriveFileName(files.get(0));

        // Stored filenames take the form folder + a single backslash + name; sqlEscapeString wraps
        // the value in single quotes and doubles any embedded quote.
        resultBuffer.append(DatabaseUtils.sqlEscapeString(rFolder.getFolderName() + "\\" + fileName));

        int i = 0;
        for (File f: files)
        {
            fileName = Configuration.getGoogleDriveFileName(f);

            // Every file, including the first, goes into the lookup map under the same
            // folder-qualified key that the query matches on.
            filesHashMap.put(rFolder.getFolderName() + "\\" + fileName,f);

            // Skips only the first file, which was already written to the IN list; i stays at 1
            // afterwards, so every later file gets a comma and its own quoted entry.
            if (i==0)
            {
                i++;
                continue;
            }

            resultBuffer.append(",");
            resultBuffer.append(DatabaseUtils.sqlEscapeString(rFolder.getFolderName() + "\\" + fileName));
        }
        resultBuffer.append(")");

        Cursor cursor = null;
        try
        {
            // Rows with disabletmdb of 2 or more are left out of the result. Example: folder
            // "Movies" and files a.mkv and b.mkv give IN ('Movies\a.mkv','Movies\b.mkv').
            cursor = database.rawQuery("SELECT * FROM movies WHERE filename in " + resultBuffer.toString() + " and disabletmdb < 2;",null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                SmartMovie movie = null;

                try
                {
                    // A row that SmartMovie cannot build from is skipped; the cursor must be
                    // advanced before continue, or the loop would retry the same row forever.
                    movie = new SmartMovie(-1,cursor);
                } catch (Exception l)
                {
                    cursor.moveToNext();
                    continue;
                }

                try
                {
                    // The stored filename is the full folder-qualified key, so it indexes
                    // filesHashMap directly; a movie with no matching file keeps whatever URL the
                    // row gave it.
                    File file = filesHashMap.get(movie.getFilename());
                    if (file!=null)
                    {
                        movie.setURL(file.getWebContentLink());
                    }
                    // Removes every occurrence of the folder prefix, so "Movies\a.mkv" is keyed as
                    // "a.mkv". A later row with the same stripped name overwrites the earlier one.
                    fetchData.put(movie.getFilename().replace(rFolder.getFolderName() + "\\",""),movie);
                } catch (Exception l)
                {}

                cursor.moveToNext();
            }
        } catch (Exception e)
        {}
        finally
        {
            // Runs on success and after a swallowed exception alike, so the map returned below may
            // hold only the rows read before a failure.
            if (cursor!=null)
                cursor.close();
        }
        return(fetchData);
    }

    /**
     * Same lookup as the Drive variant, but for DLNA items: keys use the raw folder name and the
     * item title, and the URL comes from the item's first resource. An empty list throws at
     * files.get(0).
     */
    public HashMap<String,SmartMovie> fetchSmartMoviesFromDLNA(DLNAFolder rFolder, List<Item> files)
    {

        HashMap<String,SmartMovie> fetchData = new HashMap<String, SmartMovie>();
        HashMap<String,Item> filesHashMap = new HashMap<String, Item>();

        StringBuffer resultBuffer = new StringBuffer();
        resultBuffer.append("(");

        String fileName = files.get(0).getTitle();

        // Uses the raw folder name, so rows must have been stored under that same form for the IN
        // list to match them.
        resultBuffer.append(DatabaseUtils.sqlEscapeString(rFolder.getRawFolderName() + "\\" + fileName));

        int i = 0;
        for (Item f: files)
        {
            fileName = f.getTitle();

            // The item title plays the role of the filename here; two items with the same title
            // share one key, and the later one wins.
            filesHashMap.put(rFolder.getRawFolderName() + "\\" + fileName,f);

            if (i==0)
            {
                i++;
                continue;
            }

            resultBuffer.append(",");
            resultBuffer.append(DatabaseUtils.sqlEscapeString(rFolder.getRawFolderName() + "\\" + fileName));
        }
        resultBuffer.append(")");

        Cursor cursor = null;
        try
        {
            // Same filter as the Drive query, including the disabletmdb < 2 cut-off.
            cursor = database.rawQuery("SELECT * FROM movies WHERE filename in " + resultBuffer.toString() + " and disabletmdb < 2;",null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                SmartMovie movie = null;

                try
                {
                    movie = new SmartMovie(-1,cursor);
                } catch (Exception l)
                {
                    cursor.moveToNext();
                    continue;
                }

                try
                {
                    Item file = filesHashMap.get(movie.getFilename());
                    if (file!=null)
                    {
                        // An item without a first resource throws here; the catch below then drops
                        // the movie from the result instead of adding it without a URL.
                        movie.setURL(file.getFirstResource().getValue());
                    }
                    // Keyed by title with the raw folder prefix removed, matching the key used by
                    // the Drive variant's result.
                    fetchData.put(movie.getFilename().replace(rFolder.getRawFolderName() + "\\",""),movie);
                } catch (Exception l)
                {}

                cursor.moveToNext();
            }
        } catch (Exception e)
        {}
        finally
        {
            if (cursor!=null)
                cursor.close();
        }
        return(fetchData);
    }

    /**
     * Writes one movies row and returns its row id, or -1 on failure. When path is non-null, the
     * movie's own filename is rewritten to path + backslash + name before the insert, so the
     * caller's object changes as a side effect.
     */
    public long insertSmartMovie(SmartMovie movie, String path)
    {
        String fileName = movie.getFilename();
        if (path!=null)
        {
            // Example: path "Movies" and filename "a.mkv" give "Movies\a.mkv", which is the form
            // the fetch methods later look up.
            fileName = path + "\\" + movie.getFilename();
            movie.setFilename(fileName);
        }

        ContentValues initialValues = new ContentValues();
        // Each plain column and its tmdb_ counterpart get the same value from the movie, so both
        // copies start out equal.
        initialValues.put("description", movie.getDescription());
        initialValues.put("disabletmdb", movie.isDisableTMDB());
        initialValues.put("filename", fileName);
        initialValues.put("friendlyfilename", movie.getFriendlyFilename());
        initialValues.put("genres", movie.getGenres());
        initialValues.put("lastaccess", movie.getLastAccess());
        // Creation time in epoch milliseconds; fetchLatestMyMovies orders by this column.
        initialValues.put("createdate", (new Date()).getTime());
        initialValues.put("posterpath", movie.getPosterPath());
        initialValues.put("releasedate", movie.getReleaseDate());
        initialValues.put("releaseyear", movie.getReleaseYear());
        initialValues.put("runtime", movie.getRuntime());
        initialValues.put("title", movie.getTitle());
        initialValues.put("tmdb_description", movie.getDescription());
        initialValues.put("tmdb_genres", movie.getGenres());
        initialValues.put("tmdb_id", movie.getTmdbID());
        initialValues.put("tmdb_lastrefresh", movie.getTmdbLastRefresh());
        initialValues.put("tmdb_posterpath", movie.getPosterPath());
        initialValues.put("tmdb_releasedate", movie.getReleaseDate());
        initialValues.put("tmdb_releaseyear", movie.getReleaseYear());
        initialValues.put("tmdb_runtime", movie.getRuntime());
        initialValues.put("tmdb_title", movie.getTitle());
        initialValues.put("tmdb_backdrop", movie.getBackdropPath());
        initialValues.put("backdrop", movie.getBackdropPath());
        initialValues.put("tmdb_title", movie.getTitle());
        initialValues.put("tmdb_usrating", movie.getUSRating());

        long result = -1;

        try
        {
            // With CONFLICT_REPLACE, a row that clashes with an existing row is replaced instead
            // of failing. SQLite deletes the old row and inserts a new one, so the row id returned
            // can differ from the earlier one.
            result = database.insertWithOnConflict("movies", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
            // The id is copied back only on success; insertMyMovie and the batch inserts read it
            // as moviesid.
            if (result!=-1)
                movie.setID(result);
        } catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Sets the director and actor strings on every movies row whose filename equals the movie's,
     * and returns the number of rows changed (0 when none match).
     */
    public long updateMovieCast(SmartMovie movie)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tmdb_director", movie.getTmdbDirectorStr());
        initialValues.put("tmdb_actors", movie.getTmdbActorsStr());

        // Single quotes are doubled to stay inside the SQL literal; for example, Ocean's becomes
        // 'Ocean''s'.
        return database.update("movies",initialValues,"filename='"+movie.getFilename().replace("'", "''")+"'",null);
    }

    /**
     * Inserts or replaces one mymovies row that links the source details to the movies row through
     * movie.getID(). That id is only set after a successful insertSmartMovie. Returns the new row
     * id, or -1 when the insert fails or throws.
     */
    public long insertMyMovie(SmartMovie movie, String snMediaServer, String mediaServerFriendlyName, String googleAccount)
    {

        ContentValues initialValues = new ContentValues();
        initialValues.put("moviesid", movie.getID());
        initialValues.put("mediaserversn", snMediaServer);
        initialValues.put("mediaservername", mediaServerFriendlyName);
        initialValues.put("mediaurl", movie.getURL());
        // When googleAccount is null the column is left out of the insert, so it takes the table's
        // default.
        if (googleAccount!=null)
            initialValues.put("googleaccount", googleAccount);
        initialValues.put("bitrate", movie.getBitRate());
        initialValues.put("duration", movie.getDuration());
        initialValues.put("size", movie.getSize());
        initialValues.put("resolutionx", movie.getResolutionX());
        initialValues.put("resolutiony", movie.getResolutionY());
        initialValues.put("resolution", movie.getResolution());
        initialValues.put("contentformat", movie.getContentFormat());
        initialValues.put("mimetype", movie.getMimeType());
        initialValues.put("mimesubtype", movie.getMimeSubType());
        initialValues.put("protocol", movie.getProtocol());
        initialValues.put("upnpid", movie.getUPnPID());
        initialValues.put("driveid", movie.getDriveID());
        initialValues.put("upnpparentid", movie.getUPnPParentID());

        long result = -1;

        try
        {
            result = database.insertWithOnConflict("mymovies", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Inserts all movies as one INSERT OR REPLACE statement made of SELECTs joined by UNION, with
     * googleaccount set to NULL on every row. An empty list returns before any SQL is built.
     * Building the string happens outside the try, so an exception thrown while reading a movie's
     * fields reaches the caller. Only a failing execSQL is swallowed.
     */
    public void insertMultipleMyMovies(ArrayList<SmartMovie> movies, String snMediaServer, String mediaServerFriendlyName)
    {

        if (movies.size()==0) return;

        StringBuffer buffer = new StringBuffer();
        int i;

        i = 0;
        // No column list is given, so values fill the table's columns by position. The AS names
        // only label the first SELECT, and every SELECT below must keep this exact order of 19
        // values, starting with NULL for myid.
        buffer.append("INSERT OR REPLACE INTO 'mymovies' SELECT NULL as 'myid'," + movies.get(i).getID() + " AS 'moviesid', '" + movies.get(i).getMediaServerSN().replace("'", "''") + "' AS 'mediaserversn', '" + movies.get(i).getMediaServerName().replace("'", "''") + "' AS 'mediaservername'");

        buffer.append(", NULL AS 'googleaccount', '" + movies.get(i).getURL().replace("'", "''") + "' AS 'mediaurl'");
        // Numeric fields are appended bare, while text fields are quoted with embedded single
        // quotes doubled.
        buffer.append(", " + movies.get(i).getBitRate() + " AS 'bitrate'");
        buffer.append(", '" + movies.get(i).getDuration().replace("'", "''") + "' AS 'duration'");
        buffer.append(", " + movies.get(i).getSize() + " AS 'size'");
        buffer.append(", " + movies.get(i).getResolutionX() + " AS 'resolutionx'");
        buffer.append(", " + movies.get(i).getResolutionY() + " AS 'resolutiony'");
        buffer.append(", '" + movies.get(i).getResolution().replace("'", "''") + "' AS 'resolution'");
        buffer.append(", '" + movies.get(i).getContentFormat().replace("'", "''") + "' AS 'contentformat'");
        buffer.append(", '" + movies.get(i).getMimeType().replace("'", "''") + "' AS 'mimetype'");
        buffer.append(", '" + movies.get(i).getMimeSubType().replace("'", "''") + "' AS 'mimesubtype'");
        buffer.append(", '" + movies.get(i).getProtocol().replace("'", "''") + "' AS 'protocol'");
        buffer.append(", '" + movies.get(i).getUPnPID().replace("'", "''") + "' AS 'upnpid'");
        buffer.append(", '" + movies.get(i).getDriveID().replace("'", "''") + "' AS 'driveid'");
        buffer.append(", '" + movies.get(i).getUPnPParentID().replace("'", "''") + "' AS 'upnpparentid'");

        // Starts at 1 because the first movie was written with column aliases above.
        for (i = 1; i < movies.size(); i++)
        {
            SmartMovie ml = movies.get(i);
            // UNION drops exact duplicate rows, so two identical movies produce a single inserted
            // row.
            buffer.append(" UNION");
            buffer.append(" SELECT NULL, " + ml.getID() + ", '" + ml.getMediaServerSN().replace("'", "''") + "', '" + ml.getMediaServerName().replace("'", "''") + "'");

            buffer.append(", NULL, '" + ml.getURL().replace("'", "''") + "'");
            buffer.append(", " + ml.getBitRate());
            buffer.append(", '" + ml.getDuration().replace("'", "''") + "'");
            buffer.append(", " + ml.getSize());
            buffer.append(", " + ml.getResolutionX());
            buffer.append(", " + ml.getResolutionY());
            buffer.append(", '" + ml.getResolution().replace("'", "''") + "'");
            buffer.append(", '" + ml.getContentFormat().replace("'", "''") + "'");
            buffer.append(", '" + ml.getMimeType().replace("'", "''") + "'");
            buffer.append(", '" + ml.getMimeSubType().replace("'", "''") + "'");
            buffer.append(", '" + ml.getProtocol().replace("'", "''") + "'");
            buffer.append(", '" + ml.getUPnPID().replace("'", "''") + "'");
            buffer.append(", '" + ml.getDriveID().replace("'", "''") + "'");
            buffer.append(", '" + ml.getUPnPParentID().replace("'", "''") + "'");
        }

        try
        {
            // One statement means one round trip to the database. If any part of it fails, execSQL
            // throws, nothing is inserted, and the exception is discarded.
            database.execSQL(buffer.toString());
        } catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * Batch insert for movies from a Google account. Each row gets empty strings for the media
     * server serial and name, plus the given account. googleAccount must be non-null, because
     * replace is called on it for every row.
     */
    public void insertMultipleMyMovies(ArrayList<SmartMovie> movies, String googleAccount)
    {

        if (movies.size()==0) return;

        StringBuffer buffer = new StringBuffer();
        int i;

        i = 0;
        // Keeps the same 19-column positional order as the server overload, with '' in both media
        // server columns.
        buffer.append("INSERT OR REPLACE INTO 'mymovies' SELECT NULL as 'myid'," + movies.get(i).getID() + " AS 'moviesid', '' AS 'mediaserversn', '' AS 'mediaservername'");

        // The account name is escaped once per row and repeated in every SELECT.
        buffer.append(", '" + googleAccount.replace("'", "''") + "' AS 'googleaccount', '" + movies.get(i).getURL().replace("'", "''") + "' AS 'mediaurl'");
        buffer.append(", " + movies.get(i).getBitRate() + " AS 'bitrate'");
        buffer.append(", '" + movies.get(i).getDuration().replace("'", "''") + "' AS 'duration'");
        buffer.append(", " + movies.get(i).getSize() + " AS 'size'");
        buffer.append(", " + movies.get(i).getResolutionX() + " AS 'resolutionx'");
        buffer.append(", " + movies.get(i).getResolutionY() + " AS 'resolutiony'");
        buffer.append(", '" + movies.get(i).getResolution().replace("'", "''") + "' AS 'resolution'");
        buffer.append(", '" + movies.get(i).getContentFormat().replace("'", "''") + "' AS 'contentformat'");
        buffer.append(", '" + movies.get(i).getMimeType().replace("'", "''") + "' AS 'mimetype'");
        buffer.append(", '" + movies.get(i).getMimeSubType().replace("'", "''") + "' AS 'mimesubtype'");
        buffer.append(", '" + movies.get(i).getProtocol().replace("'", "''") + "' AS 'protocol'");
        buffer.append(", '" + movies.get(i).getUPnPID().replace("'", "''") + "' AS 'upnpid'");
        buffer.append(", '" + movies.get(i).getDriveID().replace("'", "''") + "' AS 'driveid'");
        buffer.append(", '" + movies.get(i).getUPnPParentID().replace("'", "''") + "' AS 'upnpparentid'");

        for (i = 1; i < movies.size(); i++)
        {
            SmartMovie ml = movies.get(i);
            buffer.append(" UNION");
            // The first five positional values are NULL for myid, the movie id, two empty strings
            // for the server columns, and the quoted account.
            buffer.append(" SELECT NULL, " + ml.getID() + ", '', '', '" + googleAccount.replace("'", "''") + "'");

            buffer.append(", '" + ml.getURL().replace("'", "''") + "'");
            buffer.append(", " + ml.getBitRate());
            buffer.append(", '" + ml.getDuration().replace("'", "''") + "'");
            buffer.append(", " + ml.getSize());
            buffer.append(", " + ml.getResolutionX());
            buffer.append(", " + ml.getResolutionY());
            buffer.append(", '" + ml.getResolution().replace("'", "''") + "'");
            buffer.append(", '" + ml.getContentFormat().replace("'", "''") + "'");
            buffer.append(", '" + ml.getMimeType().replace("'", "''") + "'");
            buffer.append(", '" + ml.getMimeSubType().replace("'", "''") + "'");
            buffer.append(", '" + ml.getProtocol().replace("'", "''") + "'");
            buffer.append(", '" + ml.getUPnPID().replace("'", "''") + "'");
            buffer.append(", '" + ml.getDriveID().replace("'", "''") + "'");
            buffer.append(", '" + ml.getUPnPParentID().replace("'", "''") + "'");
        }

        try
        {
            database.execSQL(buffer.toString());
        } catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * Removes every row from movies; a null where clause matches all rows. The mymovies rows are
     * left in place.
     */
    public void deleteMovieLibrary()
    {
        try
        {
            database.delete("movies", null, null);
        } catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * Removes every row from mymovies; the movies metadata is kept.
     */
    public void deleteMyMovies()
    {
        try
        {
            database.delete("mymovies", null, null);
        } catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * Deletes the movie's source rows by id and then its metadata row by filename. An exception at
     * any step is swallowed, so an earlier delete can stand without the later one.
     */
    public void deleteMyMovie(SmartMovie movie)
    {
        try
        {
            database.delete("mymovies", "moviesid=" + movie.getID(), null);
            String fName = movie.getFilename();
            fName = fName.replace("'", "''");
            // Matches the stored folder-qualified filename exactly, with single quotes doubled
            // inside the literal.
            database.delete("movies", "filename='" + fName+"'", null);
        } catch (Exception e)
        {
        }
    }

    /**
     * Picks one joined movie at random that has both a title and a backdrop. Returns null if the
     * query fails or the row cannot be built.
     */
    public SmartMovie fetchRandomMyMovie()
    {
        Cursor cursor = null;
        SmartMovie movie = null;

        try
        {
            try {
                // The inner join drops metadata rows without a mymovies row. ORDER BY RANDOM()
                // LIMIT 1 returns at most one row.
                cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                        "mymovies,movies where movies.id = moviesid AND " +
                        "title IS NOT NULL AND backdrop IS NOT NULL ORDER BY RANDOM() " +
                        "LIMIT 1", null);

                cursor.moveToFirst();
            } catch (Exception e) {
                e.toString();
                // The return still passes through the outer finally, so any cursor that was opened
                // is closed.
                return movie;
            }

            try {
                // Index 0 is passed for the single row. If no row matched, construction from the
                // empty cursor decides the outcome, and a throw leaves movie null.
                movie = new SmartMovie(0, cursor);
            } catch (Exception e) {
            }
        } finally {
            if (cursor!=null)
                cursor.close();
        }

        return movie;
    }

    /**
     * Returns one page of titled movies from the listed servers or from any Google account, sorted
     * by title without regard to case. snsUPnPDevices is pasted into IN (...) as raw text, so the
     * caller must pass an already quoted, comma-separated list such as 'sn1','sn2'. An empty
     * string gives IN (), which SQLite treats as matching nothing.
     */
    public ArrayList<SmartMovie> fetchMyMovies(String snsUPnPDevices, int startLimit, int endLimit){
        Cursor cursor = null;
        ArrayList<SmartMovie> myMovies = new ArrayList<SmartMovie>();
        int currentIndex = -1;

        // Only the first page numbers its movies, from 0 upward; movies on later pages all get -1.
        if (startLimit==0)
            currentIndex = 0;

        try
        {
            // SQLite reads LIMIT a,b as offset a and count b, so endLimit is a page size rather
            // than an end index. For example, LIMIT 20,10 returns the 21st to 30th rows.
            cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                    "mymovies,movies where movies.id = moviesid AND " +
                    "(mediaserversn in (" + snsUPnPDevices + ") OR googleaccount IS NOT NULL) " +
                    "AND title IS NOT NULL " + "ORDER BY title COLLATE NOCASE " +
                    "LIMIT " + startLimit + "," + endLimit, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                SmartMovie movie = null;
                try {
                    // currentIndex advances only after a successful add, so a skipped row leaves
                    // no gap in the numbering.
                    movie = new SmartMovie(currentIndex, cursor);
                    try {
                        myMovies.add(movie);
                        if (currentIndex != -1) {
                            currentIndex++;
                        }
                    } catch (Exception l) {
                        cursor.moveToNext();
                        continue;
                    }
                } catch (Exception l) {
                    cursor.moveToNext();
                    continue;
                }

                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.toString();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return myMovies;
    }

    /**
     * Returns up to 15 of the most recently created titled movies from the listed servers or from
     * Google accounts, all with index -1. snsUPnPDevices must be a quoted, comma-separated list,
     * as in fetchMyMovies.
     */
    public ArrayList<SmartMovie> fetchLatestMyMovies(String snsUPnPDevices){
        Cursor cursor = null;
        ArrayList<SmartMovie> myMovies = new ArrayList<SmartMovie>();

        try
        {
            // createdate comes from insertSmartMovie. Since a replace rewrites it, a re-inserted
            // movie counts as new.
            cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                    "mymovies,movies where movies.id = moviesid AND " +
                    "(mediaserversn in (" + snsUPnPDevices + ") OR googleaccount IS NOT NULL) AND " +
                    "title IS NOT NULL " + "ORDER BY createdate DESC " +
                    "LIMIT 0,15", null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                SmartMovie movie = null;
                try {
                    movie = new SmartMovie(-1, cursor);
                    try {
                        myMovies.add(movie);
                    } catch (Exception l) {
                        cursor.moveToNext();
                        continue;
                    }
                } catch (Exception l) {
                    cursor.moveToNext();
                    continue;
                }

                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.toString();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return myMovies;
    }

    /**
     * Returns the untitled counterpart of fetchMyMovies: rows whose title IS NULL, sorted by
     * filename. Paging and numbering are the same, and swallowed errors return whatever was read.
     */
    public ArrayList<SmartMovie> fetchMyMoviesOthers(String snsUPnPDevices, int startLimit, int endLimit){
        Cursor cursor = null;
        ArrayList<SmartMovie> myMovies = new ArrayList<SmartMovie>();
        int currentIndex = -1;

        if (startLimit==0)
            currentIndex = 0;

        try
        {
            // Sorted by filename because these rows have no title to sort on; the filename
            // includes its folder prefix.
            cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                    "mymovies,movies where movies.id = moviesid AND " +
                    "(mediaserversn in (" + snsUPnPDevices + ") OR googleaccount IS NOT NULL) AND " +
                    "title IS NULL " + "ORDER BY filename COLLATE NOCASE " +
                    "LIMIT " + startLimit + "," + endLimit, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                SmartMovie movie = null;
                try {
                    movie = new SmartMovie(currentIndex, cursor);
                    try {
                        myMovies.add(movie);
                        if (currentIndex != -1) {
                            currentIndex++;
                        }
                    } catch (Exception l) {
                        cursor.moveToNext();
                        continue;
                    }
                } catch (Exception l) {
                    cursor.moveToNext();
                    continue;
                }

                cursor.moveToNext();
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return myMovies;
    }

    /**
     * Returns one page of titled movies whose comma-separated genres list contains the genre, with
     * the same source filter, paging and numbering as fetchMyMovies.
     */
    public ArrayList<SmartMovie> fetchMyMoviesByGenre(String snsUPnPDevices, String genre, int startLimit, int endLimit)
    {
        Cursor cursor = null;
        ArrayList<SmartMovie> myMovies = new ArrayList<SmartMovie>();
        int currentIndex = -1;

        if (startLimit==0)
            currentIndex = 0;

        try
        {
            // The first pattern matches the genre followed by a comma, and the second matches it
            // at the end of the list. For example, "Action,Drama" matches "Action" through the
            // first pattern and "Drama" through the second. The genre is bound as a parameter,
            // while snsUPnPDevices is still pasted in as raw text.
            cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                    "mymovies,movies where movies.id = moviesid AND " +
                    "(mediaserversn in (" + snsUPnPDevices + ") OR googleaccount IS NOT NULL) AND " +
                    "title IS NOT NULL AND (genres LIKE ? OR genres LIKE ?)" +
                    " ORDER BY title COLLATE NOCASE " + "LIMIT " + startLimit + "," + endLimit,
                    new String[] { "%" + genre + ",%", "%" + genre });

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                SmartMovie movie = null;
                try {
                    movie = new SmartMovie(currentIndex, cursor);
                    try {
                        myMovies.add(movie);
                        if (currentIndex != -1) {
                            currentIndex++;
                        }
                    } catch (Exception l) {
                        cursor.moveToNext();
                        continue;
                    }
                } catch (Exception l) {
                    cursor.moveToNext();
                    continue;
                }

                cursor.moveToNext();
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return myMovies;
    }

    /**
     * Returns one page of titled movies released in the given year, with the same source filter,
     * paging and numbering as fetchMyMovies.
     */
    public ArrayList<SmartMovie> fetchMyMoviesByYear(String snsUPnPDevices, String year, int startLimit, int endLimit){
        Cursor cursor = null;
        ArrayList<SmartMovie> myMovies = new ArrayList<SmartMovie>();
        int currentIndex = -1;

        if (startLimit==0)
            currentIndex = 0;

        try
        {
            // year is bound as a string argument, so matching depends on how releaseyear values
            // are stored and on SQLite's comparison rules.
            cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                    "mymovies,movies where movies.id = moviesid AND " +
                    "(mediaserversn in (" + snsUPnPDevices + ") OR googleaccount IS NOT NULL) AND " +
                    "title IS NOT NULL AND releaseyear = ?" +
                    " ORDER BY title COLLATE NOCASE " + "LIMIT " + startLimit + "," + endLimit,
                    new String[] { year });

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                SmartMovie movie = null;
                try {
                    movie = new SmartMovie(currentIndex, cursor);
                    try {
                        myMovies.add(movie);
                        if (currentIndex != -1) {
                            currentIndex++;
                        }
                    } catch (Exception l) {
                        cursor.moveToNext();
                        continue;
                    }
                } catch (Exception l) {
                    cursor.moveToNext();
                    continue;
                }

                cursor.moveToNext();
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return myMovies;
    }

    /**
     * Searches titles containing the query anywhere, across every joined row regardless of media
     * server or account, with the same paging and numbering as fetchMyMovies.
     */
    public ArrayList<SmartMovie> fetchMyMoviesByQuery(String query, int startLimit, int endLimit){
        Cursor cursor = null;
        ArrayList<SmartMovie> myMovies = new ArrayList<SmartMovie>();
        int currentIndex = -1;

        if (startLimit==0)
            currentIndex = 0;

        try
        {
            // The encoded result is not used; the query is matched as given
            try {
                URLEncoder.encode(query, "UTF-8");
            } catch (Exception l)
            {}

            // The query text is wrapped in % on both sides and bound as a parameter. SQLite LIKE
            // ignores case only for ASCII letters, and any % or _ typed by the user also acts as a
            // wildcard.
            cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                    "mymovies,movies where movies.id = moviesid AND " +
                    "title like ? " +
                    "ORDER BY title COLLATE NOCASE " + "LIMIT " + startLimit + "," + endLimit,
                    new String[] { "%" + query + "%" });

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                SmartMovie movie = null;
                try {
                    movie = new SmartMovie(currentIndex, cursor);
                    try {
                        myMovies.add(movie);
                        if (currentIndex != -1) {
                            currentIndex++;
                        }
                    } catch (Exception l) {
                        cursor.moveToNext();
                        continue;
                    }
                } catch (Exception l) {
                    cursor.moveToNext();
                    continue;
                }

                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.toString();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return myMovies;
    }

    /**
     * Returns the first titled joined row whose stored filename equals m's filename, or null. The
     * filename must include its folder prefix to match.
     */
    public SmartMovie fetchMyMovie(SmartMovie m)
    {
        Cursor cursor = null;
        SmartMovie movie = null;

        try
        {

            // A movie linked to several mymovies rows yields several rows here, and only the first
            // one that builds is kept.
            cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                    "mymovies,movies where movies.id = moviesid AND " +
                    "title IS NOT NULL AND movies.filename = ?", new String[] { m.getFilename() });

            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {

                try
                {
                    // break stops at the first row that builds; a row that fails is skipped and
                    // the loop tries the next one.
                    movie = new SmartMovie(-1, cursor);
                    break;
                } catch (Exception l)
                {
                    cursor.moveToNext();
                    continue;
                }

            }
        } catch (Exception e)
        {
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
        return movie;
    }

    /**
     * Finds the movie whose source row has exactly this media URL, returning the first row that
     * builds or null. Unlike fetchMyMovie, untitled rows also qualify.
     */
    public SmartMovie fetchMyMovieByURL(String url)
    {
        Cursor cursor = null;
        SmartMovie movie = null;

        try
        {

            // Compares the whole URL exactly through a bound parameter, so a URL stored with any
            // difference will not match.
            cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                    "mymovies,movies where movies.id = moviesid AND " +
                    "mymovies.mediaurl = ?", new String[] { url });

            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {

                try
                {
                    movie = new SmartMovie(-1, cursor);
                    break;
                } catch (Exception l)
                {
                    cursor.moveToNext();
                    continue;
                }

            }
        } catch (Exception e)
        {
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
        return movie;
    }

    /**
     * Finds the movie by the UPnP id stored in its mymovies row, returning the first row that
     * builds or null. Untitled rows are included.
     */
    public SmartMovie fetchMyMovieByUPNPID(String upnpid)
    {
        Cursor cursor = null;
        SmartMovie movie = null;

        try
        {

            // upnpid is bound as a parameter. A null id would not match through =, and the method
            // would return null.
            cursor = database.rawQuery("SELECT movies.*,mymovies.* FROM " +
                    "mymovies,movies where movies.id = moviesid AND " +
                    "mymovies.upnpid = ?", new String[] { upnpid });

            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {

                try
                {
                    movie = new SmartMovie(-1, cursor);
                    break;
                } catch (Exception l)
                {
                    cursor.moveToNext();
                    continue;
                }

            }
        } catch (Exception e)
        {
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
        return movie;
    }
}
