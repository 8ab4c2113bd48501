/*
 * Defines the SQLite schema for the app's local media catalog as two tables: movies, with one row
 * per unique filename holding local and fetched metadata, and mymovies, with one row per unique
 * media URL holding server, account, format and resolution details. Android's SQLiteOpenHelper
 * calls onCreate when the database file does not exist yet, and onUpgrade when the stored version
 * is lower than DATABASE_VERSION. The column-name constants are public so other code can build
 * queries and ContentValues against the same names used in the CREATE statements. An upgrade
 * discards all stored rows and rebuilds both tables empty.
 */
package com.zenretor.mediacase.data.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLLiteProvider extends SQLiteOpenHelper {

	// DATABASE
	private static final String DATABASE_NAME = "mediacase.db";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs the next time
	 * the database is opened, and onUpgrade drops both tables, so every stored row is lost.
	 */
	private static final int DATABASE_VERSION = 2;
	
	// TABLE movies
	public static final String TABLE_MOVIES                 = "movies";
	public static final String TABLE_MOVIES_COLUMN_ID       = "id";
	/**
	 * Declared NOT NULL UNIQUE, so a second insert with the same filename is rejected by SQLite
	 * unless the caller picks another conflict strategy, and a row cannot be stored without a
	 * filename.
	 */
	public static final String TABLE_MOVIES_COLUMN_FILENAME = "filename";
	public static final String TABLE_MOVIES_COLUMN_FRIENDLYFILENAME = "friendlyfilename";
	public static final String TABLE_MOVIES_COLUMN_LASTACCESS = "lastaccess";
	public static final String TABLE_MOVIES_COLUMN_CREATEDATE = "createdate";	
	public static final String TABLE_MOVIES_COLUMN_DISABLETMDB = "disabletmdb";
	public static final String TABLE_MOVIES_COLUMN_TITLE       = "title";
	public static final String TABLE_MOVIES_COLUMN_RELEASEDATE = "releasedate";
	public static final String TABLE_MOVIES_COLUMN_POSTERPATH  = "posterpath";
	public static final String TABLE_MOVIES_COLUMN_RELEASEYEAR = "releaseyear";
	public static final String TABLE_MOVIES_COLUMN_DESCRIPTION = "description";
	/**
	 * Stored as integer, while tmdb_runtime below is text, so code reading the two runtime columns
	 * must use different Cursor getters.
	 */
	public static final String TABLE_MOVIES_COLUMN_RUNTIME     = "runtime";
	public static final String TABLE_MOVIES_COLUMN_GENRES      = "genres";
	public static final String TABLE_MOVIES_COLUMN_BACKDROP    = "backdrop";
	/**
	 * All tmdb_ columns are text except tmdb_lastrefresh, which is an integer like lastaccess and
	 * createdate.
	 */
	public static final String TABLE_MOVIES_COLUMN_TMDBID          = "tmdb_id";
	public static final String TABLE_MOVIES_COLUMN_TMDBTITLE       = "tmdb_title";
	public static final String TABLE_MOVIES_COLUMN_TMDBRELEASEDATE = "tmdb_releasedate";
	public static final String TABLE_MOVIES_COLUMN_TMDBRELEASEYEAR = "tmdb_releaseyear";
	public static final String TABLE_MOVIES_COLUMN_TMDBPOSTERPATH  = "tmdb_posterpath";
	public static final String TABLE_MOVIES_COLUMN_TMDBDESCRIPTION = "tmdb_description";
	public static final String TABLE_MOVIES_COLUMN_TMDBRUNTIME     = "tmdb_runtime";
	public static final String TABLE_MOVIES_COLUMN_TMDBGENRES      = "tmdb_genres";
	public static final String TABLE_MOVIES_COLUMN_TMDBBACKDROP    = "tmdb_backdrop";
	public static final String TABLE_MOVIES_COLUMN_TMDBUSRATING    = "tmdb_usrating";
	public static final String TABLE_MOVIES_COLUMN_TMDBDIRECTOR    = "tmdb_director";
	public static final String TABLE_MOVIES_COLUMN_TMDBACTORS      = "tmdb_actors";
	public static final String TABLE_MOVIES_COLUMN_TMDBLASTREFRESH = "tmdb_lastrefresh";
	
	// TABLE mymovies
	public static final String TABLE_MYMOVIES                            = "mymovies";
	/**
	 * Because this key is myid rather than id, a join of mymovies with movies yields no two
	 * columns with the same name.
	 */
	public static final String TABLE_MYMOVIES_COLUMN_ID                  = "myid";
	/**
	 * An integer column with no REFERENCES clause, so SQLite does not check that it matches a
	 * movies id, and deleting a movie leaves its mymovies rows in place.
	 */
	public static final String TABLE_MYMOVIES_COLUMN_MOVIESID            = "moviesid";	
	public static final String TABLE_MYMOVIES_COLUMN_MEDIASERVER_SERIALNUMBER = "mediaserversn";
	public static final String TABLE_MYMOVIES_COLUMN_MEDIASERVER_NAME         = "mediaservername";
	public static final String TABLE_MYMOVIES_COLUMN_GOOGLEACCOUNT       = "googleaccount";
	/**
	 * The only NOT NULL UNIQUE column in mymovies, so each media URL can be stored once, and every
	 * row must have one.
	 */
	public static final String TABLE_MYMOVIES_COLUMN_MEDIA_URL           = "mediaurl";
	public static final String TABLE_MYMOVIES_COLUMN_BITRATE             = "bitrate";
	/**
	 * Stored as text, unlike bitrate, size and the two resolution axes, which are integers.
	 */
	public static final String TABLE_MYMOVIES_COLUMN_DURATION            = "duration";
	public static final String TABLE_MYMOVIES_COLUMN_SIZE                = "size";
	public static final String TABLE_MYMOVIES_COLUMN_RESOLUTIONX         = "resolutionx";
	public static final String TABLE_MYMOVIES_COLUMN_RESOLUTIONY         = "resolutiony";
	public static final String TABLE_MYMOVIES_COLUMN_RESOLUTION          = "resolution";
	public static final String TABLE_MYMOVIES_COLUMN_CONTENTFORMAT       = "contentformat";
	public static final String TABLE_MYMOVIES_COLUMN_MIMETYPE            = "mimetype";
	public static final String TABLE_MYMOVIES_COLUMN_MIMESUBTYPE         = "mimesubtype";
	public static final String TABLE_MYMOVIES_COLUMN_PROTOCOL            = "protocol";
	public static final String TABLE_MYMOVIES_COLUMN_UPNPID              = "upnpid";
	public static final String TABLE_MYMOVIES_COLUMN_DRIVEID             = "driveid";
	public static final String TABLE_MYMOVIES_COLUMN_UPNPPARENTID        = "upnpparentid";
	
	
	// TABLE movies
	private static final String DATABASE_CREATE_MOVIES = "create table " + TABLE_MOVIES + "(" 
	                        + TABLE_MOVIES_COLUMN_ID           + " integer primary key autoincrement, "
	                        + TABLE_MOVIES_COLUMN_FILENAME     + " text NOT NULL UNIQUE, "
	                        + TABLE_MOVIES_COLUMN_FRIENDLYFILENAME + " text, "
	                        + TABLE_MOVIES_COLUMN_LASTACCESS   + " integer, "
	                        + TABLE_MOVIES_COLUMN_CREATEDATE   + " integer, "
	                        + TABLE_MOVIES_COLUMN_DISABLETMDB  + " integer, "
	                        + TABLE_MOVIES_COLUMN_TITLE  + " text, "	
	                        + TABLE_MOVIES_COLUMN_RELEASEDATE  + " text, "
	                        + TABLE_MOVIES_COLUMN_POSTERPATH   + " text, "
	                        + TABLE_MOVIES_COLUMN_RELEASEYEAR  + " text, "
	                        + TABLE_MOVIES_COLUMN_DESCRIPTION  + " text, "
	                        + TABLE_MOVIES_COLUMN_RUNTIME      + " integer, "
	                        + TABLE_MOVIES_COLUMN_GENRES       + " text, "
	                        + TABLE_MOVIES_COLUMN_BACKDROP     + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBID       + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBTITLE    + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBRELEASEDATE  + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBRELEASEYEAR  + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBPOSTERPATH   + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBDESCRIPTION  + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBRUNTIME      + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBGENRES       + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBBACKDROP     + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBUSRATING     + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBDIRECTOR     + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBACTORS       + " text, "
	                        + TABLE_MOVIES_COLUMN_TMDBLASTREFRESH  + " integer);"; 
	   
	// TABLE mymovies
	private static final String DATABASE_CREATE_MYMOVIES = "create table " + TABLE_MYMOVIES + "(" 
            + TABLE_MYMOVIES_COLUMN_ID                  + " integer primary key autoincrement, "
            + TABLE_MYMOVIES_COLUMN_MOVIESID            + " integer, "
            + TABLE_MYMOVIES_COLUMN_MEDIASERVER_SERIALNUMBER + " text, "
            + TABLE_MYMOVIES_COLUMN_MEDIASERVER_NAME    + " text, "
            + TABLE_MYMOVIES_COLUMN_GOOGLEACCOUNT       + " text, "
            + TABLE_MYMOVIES_COLUMN_MEDIA_URL           + " text NOT NULL UNIQUE, "
            + TABLE_MYMOVIES_COLUMN_BITRATE             + " integer, "
            + TABLE_MYMOVIES_COLUMN_DURATION            + " text, "
            + TABLE_MYMOVIES_COLUMN_SIZE                + " integer, "
            + TABLE_MYMOVIES_COLUMN_RESOLUTIONX         + " integer, "
            + TABLE_MYMOVIES_COLUMN_RESOLUTIONY         + " integer, "
            + TABLE_MYMOVIES_COLUMN_RESOLUTION          + " text, "
            + TABLE_MYMOVIES_COLUMN_CONTENTFORMAT       + " text, "
            + TABLE_MYMOVIES_COLUMN_MIMETYPE            + " text, "
            + TABLE_MYMOVIES_COLUMN_MIMESUBTYPE         + " text, "
            + TABLE_MYMOVIES_COLUMN_PROTOCOL            + " text, "
            + TABLE_MYMOVIES_COLUMN_UPNPID              + " text, "
            + TABLE_MYMOVIES_COLUMN_DRIVEID             + " text,"
            + TABLE_MYMOVIES_COLUMN_UPNPPARENTID        + " text);"; 
        
	// CONSTRUCTOR
	public SQLLiteProvider(Context context) {
	      // A null CursorFactory selects the default cursor. SQLiteOpenHelper creates or opens
	      // mediacase.db on the first getReadableDatabase or getWritableDatabase call, not here.
	      super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, when the helper finds no database file, and SQLiteOpenHelper runs it inside its
	 * own transaction, so a failing statement leaves no half-built schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
	   // The two tables can be created in either order, since neither declares a constraint on the
	   // other.
	   database.execSQL(DATABASE_CREATE_MOVIES);
	   database.execSQL(DATABASE_CREATE_MYMOVIES);
	}

	/**
	 * Called with the stored version and DATABASE_VERSION. It ignores both, so upgrading from 1 to
	 * 2 does the same as any other upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	   // IF EXISTS lets the upgrade go on when a table was never created. Dropping discards its
	   // rows instead of migrating them.
	   db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOVIES);
	   db.execSQL("DROP TABLE IF EXISTS " + TABLE_MYMOVIES);
	   // Rebuilds both tables from the current CREATE strings, so after an upgrade the schema
	   // matches a fresh install and holds no data.
	   onCreate(db);
		
	}
  

}
