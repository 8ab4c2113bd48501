/*
 * Models one playable movie that comes from either a DLNA media server or Google Drive, combining
 * file and stream details with TMDB metadata and user-entered overrides. Instances are built from
 * a database cursor row, a TMDB search result JSON, a parcel, or plain filename and URL values,
 * then enriched by the setVideoInfo overloads and setMovieDetails. Getters for title, dates,
 * artwork, description and genres prefer the user value and fall back to the TMDB value. The UPnP
 * id decides whether the movie counts as DLNA or Drive, and the object moves between Android
 * components as a Parcelable whose write and read order must stay identical.
 */
package com.zenretor.mediacase.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

import org.fourthline.cling.support.model.item.Item;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartMovie implements Parcelable {

    /**
     * Required by the Parcelable contract; it rebuilds instances through the Parcel constructor,
     * which reads fields in the same order writeToParcel writes them.
     */
    public static final Creator<SmartMovie> CREATOR = new Creator<SmartMovie>() {

        public SmartMovie createFromParcel(Parcel in) {
            return new SmartMovie(in);
        }

        public SmartMovie[] newArray(int size) {
            return new SmartMovie[size];
        }

    };

	//TMDB stuff
	private String tmdbID = null;
	private String tmdbTitle = null;
	private String tmdbReleaseDate = null;
	private String tmdbReleaseYear = null;
	private String tmdbPosterPath = null;
	private String tmdbBackdropPath = null;
	private String tmdbDescription = null;
	/**
	 * Minutes from TMDB. The initial value is -1, but clearMovieDetails resets it to 0, which is
	 * the value getRuntime treats as missing.
	 */
	private int tmdbRuntime = -1;
	/**
	 * Comma-separated genre names. It starts empty so setMovieDetails can append to it directly.
	 */
	private String tmdbGenres = "";
	private int tmdbLastRefresh = -1;
    private String tmdbDirector=null;
    private String tmdbActors=null;

	/**
	 * Raw name from which getFilenameForDisplay and getTMDBQueryUsed strip prefixes.
	 */
	private String filename = null;
	private String friendlyFileName = null;
	private int lastAccess = -1;
	/**
	 * Int flag rather than boolean; stripMovie sets it to 1, and the parcel carries it as an int.
	 */
	private int disableTMDB = 0;
	
	/**
	 * Only the cursor constructor sets this index, and it is not parceled, so parceled copies and
	 * objects from other constructors keep -1.
	 */
	private int position = -1;
	
	//helper data
	private long id = -1;
	
	//user values, take precedence over the TMDB values
	private String title = null;
	private String releaseDate = null;
	private String releaseYear = null;
	private String posterPath = null;
	private String backdropPath = null;
	private String description = null;
	/**
	 * User runtime in minutes; 0 means unset and lets getRuntime fall back to the TMDB runtime and
	 * then to the duration.
	 */
	private int runtime = 0;
	private String genres = null;
	
	//helper data
	private String url = null;
		
	//video info
	private long bitRate = 0;
	/**
	 * Video fields start as the text NULL rather than null; the source checks compare the UPnP id
	 * against that text case-insensitively to treat it as absent.
	 */
	private String duration = "NULL";
	private long size = 0;
	private long resolutionX = 0;
	private long resolutionY = 0;
	private String contentFormat = "NULL";
	private String mimeType ="NULL";
	private String mimeSubType ="NULL";
	private String protocol = "NULL";
	private String resolution ="NULL";
	private String upnpID ="NULL";
	private String upnpParentID = "NULL";	
	private String mediaServerSN = null;	
	/**
	 * Used by getFilenameForDisplay to strip the server-name-and-dash prefix from the filename.
	 */
	private String mediaServerName = null;
	private String driveID ="NULL";

	//gets filled on demand
	private String sizeStr = null;	

	/**
	 * Guards only shareType, so getShareType and setShareType can be called from different
	 * threads; no other field goes through this lock.
	 */
	private Object lockObjectShare = new Object();
	private SHARETYPE shareType = SHARETYPE.UNKNOWN;
	
	//ratings
	private boolean adult = false;
	/**
	 * setMovieDetails replaces this default with the US certification, or with A for adult titles.
	 */
	private String ratingUS = "NR";
	
	//movie source
	private MOVIESOURCE source = MOVIESOURCE.DLNA;

	/**
	 * The ordinal of these constants is what goes into the parcel, so the writer and the reader
	 * must use the same constant order.
	 */
	public static enum SHARETYPE
    {
        PUBLIC,
        UNKNOWN,
        NOTSHARED,
        ERROR
    }
	
	public static enum MOVIESOURCE
    {
		DLNA,
		DRIVE
    }

	/**
	 * Each column is looked up by name and applied only if present, so a partial projection leaves
	 * the remaining fields at their defaults. For example, a row without a title or tmdb_title
	 * column makes getMovieTitle fall back to friendlyfilename.
	 */
	public SmartMovie(int position, Cursor movieDetail) {
		
		this.position = position;
		
		// check if fields exists and create movie accordingly
		int colindex = movieDetail.getColumnIndex("id");
        if (colindex != -1) {
        	setID(movieDetail.getInt(colindex));
        }
        colindex = movieDetail.getColumnIndex("filename");
        if (colindex != -1) {
        	setFilename(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("friendlyfilename");
        if (colindex != -1) {
        	setFriendlyFileName(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("title");
        if (colindex != -1) {
        	setTitle(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("releasedate");
        if (colindex != -1) {
        	setReleaseDate(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("releaseyear");
        if (colindex != -1) {
        	setReleaseYear(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("posterpath");
        if (colindex != -1) {
        	setPosterPath(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("description");
        if (colindex != -1) {
        	setDescription(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("runtime");
        if (colindex != -1) {
        	setRuntime(movieDetail.getInt(colindex));
        }
        colindex = movieDetail.getColumnIndex("genres");
        if (colindex != -1) {
        	setGenres(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("lastaccess");
        if (colindex != -1) {
        	setLastAccess(movieDetail.getInt(colindex));
        }
        colindex = movieDetail.getColumnIndex("backdrop");
        if (colindex != -1) {
        	setBackdropPath(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("disabletmdb");
        if (colindex != -1) {
        	setDisableTMDB(movieDetail.getInt(colindex));
        } 

        colindex = movieDetail.getColumnIndex("tmdb_id");
        if (colindex != -1) {
        	setTmdbID(movieDetail.getString(colindex));
        }

        colindex = movieDetail.getColumnIndex("tmdb_title");
        if (colindex != -1) {
        	setTmdbTitle(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_releasedate");
        if (colindex != -1) {
        	setTmdbReleaseDate(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_releaseyear");
        if (colindex != -1) {
        	setTmdbReleaseYear(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_posterpath");
        if (colindex != -1) {
        	setTmdbPosterPath(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_description");
        if (colindex != -1) {
        	setTmdbDescription(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_runtime");
        if (colindex != -1) {
        	setTmdbRuntime(movieDetail.getInt(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_genres");
        if (colindex != -1) {
        	setTmdbGenres(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_lastrefresh");
        if (colindex != -1) {
        	setTmdbLastRefresh(movieDetail.getInt(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_backdrop");
        if (colindex != -1) {
        	setTmdbBackdropPath(movieDetail.getString(colindex));
        }
        
        colindex = movieDetail.getColumnIndex("tmdb_usrating");
        if (colindex != -1) {
        	setTmdbUSRating(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_director");
        if (colindex != -1) {
        	setTmdbDirectorStr(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("tmdb_actors");
        if (colindex != -1) {
        	setTmdbActorsStr(movieDetail.getString(colindex));
        }

        colindex = movieDetail.getColumnIndex("mediaurl");
        if (colindex != -1) {
        	setURL(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("bitrate");
        if (colindex != -1) {
        	setBitRate(movieDetail.getLong(colindex));
        }
        colindex = movieDetail.getColumnIndex("duration");
        if (colindex != -1) {
        	setDuration(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("size");
        if (colindex != -1) {
        	setSize(movieDetail.getLong(colindex));
        }
        colindex = movieDetail.getColumnIndex("resolutionx");
        if (colindex != -1) {
        	setResolutionX(movieDetail.getLong(colindex));
        }
        colindex = movieDetail.getColumnIndex("resolutiony");
        if (colindex != -1) {
        	setResolutionY(movieDetail.getLong(colindex));
        }
        colindex = movieDetail.getColumnIndex("resolution");
        if (colindex != -1) {
        	setResolution(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("contentformat");
        if (colindex != -1) {
        	setContentFormat(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("mimetype");
        if (colindex != -1) {
        	setMimeType(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("mimesubtype");
        if (colindex != -1) {
        	setMimeSubType(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("protocol");
        if (colindex != -1) {
        	setProtocol(movieDetail.getString(colindex));
        }
               
        // UPnP and Drive ids are copied only when the column value is non-null, so a null column
        // keeps the NULL text default that the source check below reads as absent.
        colindex = movieDetail.getColumnIndex("upnpid");
        if (colindex != -1) {
        	if(!movieDetail.isNull(colindex)) setUPnPID(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("driveid");
        if (colindex != -1) {
        	if(!movieDetail.isNull(colindex)) setDriveID(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("upnpparentid");
        if (colindex != -1) {
        	setUPnPParentID(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("mediaserversn");
        if (colindex != -1) {
        	setMediaServerSN(movieDetail.getString(colindex));
        }
        colindex = movieDetail.getColumnIndex("mediaservername");
        if (colindex != -1) {
        	setMediaServerName(movieDetail.getString(colindex));
        }
        
        
        // A missing, empty or NULL UPnP id marks a Drive movie; any other id marks a DLNA item,
        // which is also treated as publicly shared. For example, a null upnpid column leaves
        // upnpID as NULL, so source becomes DRIVE.
        if(upnpID==null || upnpID.length()==0 || upnpID.compareToIgnoreCase("NULL")==0)
        {
        	source=MOVIESOURCE.DRIVE;	
        }else {
        	source=MOVIESOURCE.DLNA;
        	shareType=SHARETYPE.PUBLIC;
        }
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them, so a new field must be inserted
	 * at the same spot in both methods. Enums come back by ordinal index, and adult comes back
	 * from a 1 or 0 int.
	 */
	public SmartMovie(Parcel parcel) {
			
		tmdbID = parcel.readString();
		tmdbTitle = parcel.readString();
		tmdbReleaseDate = parcel.readString();
		tmdbReleaseYear =parcel.readString();	
		tmdbPosterPath =parcel.readString();
		tmdbDescription = parcel.readString();
		tmdbRuntime = parcel.readInt();
		tmdbGenres = parcel.readString();
		tmdbLastRefresh = parcel.readInt();
		tmdbBackdropPath =parcel.readString();		
        tmdbActors=parcel.readString();
        tmdbDirector=parcel.readString();

		filename = parcel.readString();
		friendlyFileName = parcel.readString();
		lastAccess = parcel.readInt();
		disableTMDB = parcel.readInt();
		id = parcel.readLong();
		title = parcel.readString();		
		releaseDate = parcel.readString();
		releaseYear = parcel.readString();
		posterPath = parcel.readString();
		description = parcel.readString();
		runtime = parcel.readInt();
		genres = parcel.readString();
		backdropPath = parcel.readString();
		url = parcel.readString();
		bitRate = parcel.readLong();
		duration = parcel.readString();
		size = parcel.readLong();
		resolutionX = parcel.readLong();
		resolutionY = parcel.readLong();
		contentFormat = parcel.readString();
		mimeType = parcel.readString();
		mimeSubType = parcel.readString();
		protocol = parcel.readString();
		resolution = parcel.readString();		
		upnpID = parcel.readString();
		upnpParentID = parcel.readString();
		driveID = parcel.readString();
		mediaServerSN = parcel.readString();		
        mediaServerName = parcel.readString();
		shareType=SHARETYPE.values()[parcel.readInt()];
		ratingUS=parcel.readString();
		source=MOVIESOURCE.values()[parcel.readInt()];
		adult= (parcel.readInt()==1);
	}

	/**
	 * Leaves every other field at its default, so source is DLNA and shareType is UNKNOWN until
	 * video info is set.
	 */
	public SmartMovie(String filename, String friendlyFileName) {
		this.filename = filename;
		this.friendlyFileName = friendlyFileName;
	}

	//Constructor for SmartMovie from a URL, a title and a content format
	public SmartMovie(String url, String title, String contentformat) {
		// The title serves as both filename and friendly name, so getMovieTitle and
		// getFilenameForDisplay both show it.
		this.filename = title;
		this.friendlyFileName = title;
		
		this.url = url;
		this.contentFormat = contentformat;
	}
	
	//Constructor for SmartMovie from a TMDB movie JSON object (basic fields only, no details)
	public SmartMovie(JSONObject movieJSON, String filename, String friendlyfilename) throws JSONException {
		// The id and title keys are mandatory and throw JSONException if absent; the remaining
		// keys are optional and skipped when missing or JSON null.
		this(filename, friendlyfilename);
		
		tmdbID = movieJSON.getString("id");
		tmdbTitle = movieJSON.getString("title");
		
		if(movieJSON.has("adult") && !movieJSON.isNull("adult"))
		{
			// A non-boolean adult value is ignored, which leaves adult false.
			try {
				adult=movieJSON.getBoolean("adult");
			} catch (Exception e) {}
		}

		if (movieJSON.has("release_date") && !movieJSON.isNull("release_date")) {
			
			tmdbReleaseDate = movieJSON.getString("release_date");
			
	    	// The year is the first dash-separated part with exactly four characters. For example,
	    	// 2010-07-16 gives 2010, and a date with no such part leaves tmdbReleaseYear null.
	    	String[] words = tmdbReleaseDate.split("-");
	    	
	    	for(String word: words) {
	    		
	    		if(word.length()==4) {
    				tmdbReleaseYear = word;
    				break;
    			}
	    	}
	    	
		}
		
		if (movieJSON.has("poster_path") && !movieJSON.isNull("poster_path")) {
			
			tmdbPosterPath = movieJSON.getString("poster_path");
		}
		
		if (movieJSON.has("backdrop_path") && !movieJSON.isNull("backdrop_path")) {
			
			tmdbBackdropPath = movieJSON.getString("backdrop_path");
		}
	}

	/**
	 * Builds a lightweight copy that keeps only file, server, URL, playback and id data; TMDB
	 * lookups are disabled, and all TMDB and user metadata stay at their defaults.
	 * setVideoInfo(this) recomputes the source from the UPnP id, and setMovieSource then restores
	 * the original source. driveID is copied separately because setVideoInfo(SmartMovie) does not
	 * carry it.
	 */
	public SmartMovie stripMovie()
	{
		SmartMovie stripped=new SmartMovie(getFilename(), getFilename());
		stripped.setMediaServerName(getMediaServerName());
		stripped.setMediaServerSN(getMediaServerSN());
		stripped.setURL(this.getURL());
		stripped.setDisableTMDB(1);
		
		stripped.setVideoInfo(this);
		stripped.setDisableTMDB(1);
		stripped.setLastAccess(lastAccess);
		
		stripped.setUPnPID(upnpID);
		stripped.setUPnPParentID(upnpParentID);
		stripped.setDriveID(driveID);
		stripped.setMovieSource(source);
		return stripped;
	}

	public void setVideoInfo(Item item)
	{
		// Marks the movie as publicly shared before reading anything, so the mark holds even if
		// every read below fails.
		setShareType(SHARETYPE.PUBLIC);
		
		// Each value sits in its own try block. A missing resource or protocol info, which would
		// throw, skips only that value and leaves the previous one in place.
		try{
			if (item.getFirstResource().getBitrate() != null)
			{
				this.bitRate = item.getFirstResource().getBitrate();
			}
		}catch (Exception e) {
		}

		try{
			if (item.getFirstResource().getDuration() != null)
			{
				this.duration = item.getFirstResource().getDuration();
			}
		}catch (Exception e) {
		}

		try{
			if (item.getFirstResource().getSize() != null)
			{
				this.size = item.getFirstResource().getSize();
			}
		}catch (Exception e) {
		}

		try{
			this.resolutionX = item.getFirstResource().getResolutionX();
		}catch (Exception e) {
		}
		
		try{
			this.resolutionY = item.getFirstResource().getResolutionY();
		}catch (Exception e) {
		}
		
		try{
			if (item.getFirstResource().getProtocolInfo() != null)
			{
				if (item.getFirstResource().getProtocolInfo().getContentFormat() != null)
				{
					this.contentFormat = item.getFirstResource().getProtocolInfo().getContentFormat();;
				}
			}
		}catch (Exception e) {
		}

		try{
			if (item.getFirstResource().getProtocolInfo() != null)
			{
				if (item.getFirstResource().getProtocolInfo().getContentFormatMimeType() != null)
				{
					if (item.getFirstResource().getProtocolInfo().getContentFormatMimeType().getType() != null)
					{
						this.mimeType = item.getFirstResource().getProtocolInfo().getContentFormatMimeType().getType();
					}
				}
			}
		}catch (Exception e) {
		}
		
		try{
			if (item.getFirstResource().getProtocolInfo() != null)
			{
				if (item.getFirstResource().getProtocolInfo().getContentFormatMimeType() != null)
				{
					if (item.getFirstResource().getProtocolInfo().getContentFormatMimeType().getSubtype() != null)
					{
						this.mimeSubType = item.getFirstResource().getProtocolInfo().getContentFormatMimeType().getSubtype();
					}
				}
			}
		}catch (Exception e) {
		}

		try{
			if (item.getFirstResource().getProtocolInfo().getProtocol() != null)
			{
				if(item.getFirstResource().getProtocolInfo().getProtocol().name()!=null)
					this.protocol = item.getFirstResource().getProtocolInfo().getProtocol().name();
			}
		}catch (Exception e) {
		}

		try{
			if (item.getFirstResource().getResolution() != null)
			{
				this.resolution = item.getFirstResource().getResolution();
			}
		}catch (Exception e) {
		}

		// This method never changes source; the id stored here is what setVideoInfo(SmartMovie)
		// and the cursor constructor use to choose DLNA.
		try{
			if (item.getId() != null)
			{
				this.upnpID = item.getId();
			}
		}catch (Exception e) {
		}
		
		try{
			if (item.getParentID() != null)
			{
				this.upnpParentID = item.getParentID();
			}
		}catch (Exception e) {
		}
	}

	/**
	 * Fills video info from a Drive file's metadata and marks the source as Drive. Each metadata
	 * read is guarded, so missing video metadata leaves that field unchanged.
	 */
	public void setVideoInfo(File item)
	{
		source=MOVIESOURCE.DRIVE;
		try{
		// Milliseconds become h:mm:ss, with only minutes and seconds zero-padded. For example,
		// 6330000 ms is 6330 s, which gives 1 hour with 2730 s left, then 45 minutes and 30
		// seconds, so 1:45:30. Zero or negative values keep the old duration.
		long milis=item.getVideoMediaMetadata().getDurationMillis();			
			if(milis>0)
			{
				long tempsec=milis/1000;
				long hours=tempsec/3600;
				tempsec=tempsec%3600;
				long minutes=tempsec/60;
				String minutesStr=String.valueOf(minutes);
				if(minutes<10)
				{
					minutesStr="0"+minutesStr;
				}
				long seconds=tempsec%60;
				String secondsStr=String.valueOf(seconds);
				
				if(seconds<10)
				{
					secondsStr="0"+secondsStr;
				}
				
				this.duration = hours+":"+minutesStr+":"+secondsStr;
			}
		}catch (Exception e) {
		}
		
		try{
			this.size=item.getFileSize();
		}catch (Exception e) {
		}
		
		try{
			this.resolutionX=item.getVideoMediaMetadata().getWidth();
		}catch (Exception e) {
		}

		try{
			this.resolutionY=item.getVideoMediaMetadata().getHeight();
		}catch (Exception e) {
		}

		// Content format and MIME type both take the full Drive MIME type; mimeSubType is not
		// touched here.
		this.contentFormat=item.getMimeType();
		
		try{
			this.mimeType=item.getMimeType();
		}catch (Exception e) {
		}
		
		// Drive files are always tagged HTTP_GET. Resolution is built from whatever width and
		// height are held at this point, for example 1920x1080, or 0x0 when neither was ever set.
		this.protocol="HTTP_GET";
		try{
			this.resolution=String.valueOf(resolutionX)+"x"+String.valueOf(resolutionY);
		}catch (Exception e) {
		}
		try
		{
			if(item.getId()!=null)
			{
				this.driveID=item.getId();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Copies playback details and UPnP ids from another movie, then derives the source from the
	 * copied UPnP id exactly as the cursor constructor does. driveID, URL and server fields are
	 * not copied.
	 */
	public void setVideoInfo(SmartMovie stripped)
	{
		setBitRate(stripped.getBitRate());
		setDuration(stripped.getDuration());
		setSize(stripped.getSize());
 		setResolutionX(stripped.getResolutionX());
		setResolutionY(stripped.getResolutionY());
		setResolution(stripped.getResolution());		
		setContentFormat(stripped.getContentFormat());
		setMimeType(stripped.getMimeType());
		setMimeSubType(stripped.getMimeSubType());
		setProtocol(stripped.getProtocol());
		setUPnPID(stripped.getUPnPID());
		setUPnPParentID(stripped.getUPnPParentID());
		
		if(upnpID==null || upnpID.length()==0 || upnpID.compareToIgnoreCase("NULL")==0)
		{
			source=MOVIESOURCE.DRIVE;
		}else {
			source=MOVIESOURCE.DLNA;
			setShareType(SHARETYPE.PUBLIC);
		}
	}
	
	/**
	 * Merges a TMDB detail response into the TMDB fields. Adult movies get rating A without the
	 * releases being inspected. Otherwise the first US entry under releases.countries supplies the
	 * rating if its certification is non-empty; if not, ratingUS keeps its previous value. Every
	 * key is optional, and a parse error skips only its own part.
	 */
	public void setMovieDetails(JSONObject minfo) {
		if(isAdult())
		{
			ratingUS = "A";
		} else
		{
			if(minfo.has("releases") && !minfo.isNull("releases"))
			{ 
				try {
					JSONObject releases=minfo.getJSONObject("releases");
					if(releases.has("countries") && !releases.isNull("countries"))
					{
						JSONArray countries = releases.getJSONArray("countries");
						for (int i = 0; i < countries.length(); i++) {
							JSONObject country = countries.getJSONObject(i);
							if(country.has("iso_3166_1") && !country.isNull("iso_3166_1"))
							{
								try {
									if(country.getString("iso_3166_1").compareTo("US")==0)
									{
										if (country.has("certification") && !country.isNull("certification") && country.getString("certification").length()!=0)
										{
											ratingUS = country.getString("certification");
										}
										// Stops at the first US entry even when that entry's
										// certification was empty.
										break;
									}
								} catch (Exception e) {	}
							}
						}						
					}
				} catch (Exception e) {
				}
			}
		}
		
		if (minfo.has("overview") && !minfo.isNull("overview")) {
			try {
				tmdbDescription = minfo.getString("overview");
			} catch (Exception e) {}
		}
		
		if (minfo.has("runtime") && !minfo.isNull("runtime")) {
			try {
				tmdbRuntime = minfo.getInt("runtime");
			} catch (Exception e) {}
		}
		
		// Genre names are appended to whatever tmdbGenres already holds, separated by a comma and
		// space. For example, an empty value plus Action and Drama gives Action, Drama.
		if(minfo.has("genres") && !minfo.isNull("genres"))
		{
			try {
				JSONArray genres = minfo.getJSONArray("genres");
				for (int i = 0; i < genres.length(); i++) {
					JSONObject genre = genres.getJSONObject(i);
					if (genre.has("name")) {
						if (tmdbGenres == null) { // cleared, or read from a row without genres
							tmdbGenres = "";
						} else if (tmdbGenres.length() != 0) {
							tmdbGenres += ", ";
						}
						tmdbGenres += genre.getString("name");
					}
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Resets TMDB and user metadata so the movie can be matched again. File, video, source,
	 * sharing, rating, adult flag, director and actors stay as they are. tmdbRuntime becomes 0
	 * rather than -1, which lets getRuntime fall back to the duration.
	 */
	public void clearMovieDetails() {
		
		this.tmdbID = null;
		this.tmdbDescription = null;
		this.tmdbRuntime = 0;
		this.tmdbGenres = null;
		
		this.tmdbTitle = null;
		this.tmdbReleaseDate = null;
		this.tmdbReleaseYear = null;
		this.tmdbPosterPath = null;
		this.tmdbBackdropPath = null;
		this.tmdbLastRefresh = -1;
		
		this.description = null;
		this.runtime = 0;
		this.genres = null;
		
		this.title = null;
		this.releaseDate = null;
		this.releaseYear = null;
		this.posterPath = null;
		this.backdropPath = null;
		
	}
	
	public long getID() {		
		return id;
	}
	
	public String getTmdbID() {
		return tmdbID;
	}
	
	public int getTmdbLastRefresh() {
		return tmdbLastRefresh;
	}
	
	/**
	 * Like the other paired getters, this returns the user value whenever it is non-null, even if
	 * empty, and the TMDB value otherwise.
	 */
	public String getReleaseDate() {		
    	
    	return this.releaseDate != null	? this.releaseDate : tmdbReleaseDate;
	}
	
	public String getReleaseYear() {
		return this.releaseYear != null ? this.releaseYear : tmdbReleaseYear;		
	}
	
	public String getPosterPath() {
		return this.posterPath != null ? this.posterPath : tmdbPosterPath;		
	}
	
	public String getDescription() {		
		return this.description != null ? this.description : tmdbDescription;
	}
	
	/**
	 * Returns minutes: the user runtime if non-zero, else the TMDB runtime, else a value parsed
	 * from the duration. A three-part duration such as 1:45:30 gives 1*60+45 = 105, dropping
	 * seconds, and a two-part value uses its first part as minutes. An unparsable duration leaves
	 * 0, and a TMDB runtime of -1 is returned as is, because the fallback runs only on 0.
	 */
	public int getRuntime() {
		
		int r = runtime;
		
		if (r == 0) {
			r = tmdbRuntime;			
		}
		
		if(r == 0 && duration != null) {
			try {				
				String[] d = duration.split(":");
				
				if(d.length == 3) {
					r = (Integer.parseInt(d[0]) * 60);
					r += Integer.parseInt(d[1]);
				} else if(d.length == 2) {
					r = Integer.parseInt(d[0]);
				}
			} catch(Exception e) {
				
			}
		}
		return r;
	}

	/**
	 * Uses the same fallback chain but in seconds: stored minutes times 60, else the duration
	 * parsed as h:m:s, m:s or plain seconds. For example, 1:45:30 gives 3600+2700+30 = 6330.
	 */
	public int getRuntimeS() {
		
		int r = runtime * 60;
		
		if (r == 0) {
			r = tmdbRuntime * 60;			
		}
		
		if(r == 0 && duration != null) {
			try {				
				String[] d = duration.split(":");
				
				if(d.length == 3) {
					r = (Integer.parseInt(d[0]) * 60 * 60);
					r += (Integer.parseInt(d[1]) * 60);
					r += Integer.parseInt(d[2]);
				} else if(d.length == 2) {
					r = (Integer.parseInt(d[0]) * 60);
					r += Integer.parseInt(d[1]);
				} else if(d.length == 1) {
					r = Integer.parseInt(d[0]);
				}
			} catch(Exception e) {
				
			}
		}
		return r;
	}
	
	public String getGenres() {
		
		return genres != null ? this.genres : tmdbGenres;		
	}
	
	/**
	 * Falls back to the friendly filename when neither a user nor a TMDB title exists, whereas
	 * getTitle can return null.
	 */
	public String getMovieTitle() {
				
		return title != null ? title : tmdbTitle != null ? tmdbTitle : friendlyFileName;		
	}
	
	public String getTitle() {
		
		return  title != null ? title : tmdbTitle;		
	}
	
	public String getFilename() {
		
		return filename;
	}
	
	/**
	 * Removes the server prefix, built as the server name plus a dash with spaces, together with
	 * the subfolder delimiter when the filename starts with it. Without a server name, only the
	 * delimiter is removed. String.replace removes every occurrence, not just a leading one.
	 * Requires a non-null filename.
	 */
	public String getFilenameForDisplay() {
		
		if (mediaServerName != null && mediaServerName.length() > 0) {
			
			if(filename.startsWith(Configuration.SUBFOLDERDELIMITER)) {
				
				return filename.replace(Configuration.SUBFOLDERDELIMITER + mediaServerName + " - ", "");
			}
			else {
				
				return filename.replace(mediaServerName + " - ", "");
			}
		} else {
			
			if(filename.startsWith(Configuration.SUBFOLDERDELIMITER)) {
				
				return filename.replace(Configuration.SUBFOLDERDELIMITER, "");
			}
			else {
				
				return filename;
			}
		}
	}
	
	/**
	 * Derives the search text from the display filename by splitting at the first backslash.
	 * Subfolder-style names keep the part before it, and others keep the part after it, so
	 * Movies\Alien becomes Alien. With no backslash, or one at index 0, the text stays whole.
	 */
	public String getTMDBQueryUsed() {
		String q = getFilenameForDisplay();
		int index = q.indexOf("\\");
		if (filename.startsWith(Configuration.SUBFOLDERDELIMITER)) {
			if (index > 0) {
				q = q.substring(0, index);
			}
		} else {
			if (index > 0) {
				q = q.substring(index + 1);
			}
		}
		return q;
	}

	
	public String getFriendlyFilename() {
		
		return friendlyFileName;
	}
	
	public int getLastAccess() {
		
		return lastAccess;
	}
		
	public int isDisableTMDB() {
		
		return disableTMDB;
	}
	
	public void setTmdbID(String tmdbID) {
		
		this.tmdbID = tmdbID;
	}
	
	public void setTmdbTitle(String tmdbTitle) {
		
		this.tmdbTitle = tmdbTitle;
	}
	
	public void setTmdbReleaseDate(String tmdbReleaseDate) {
		
		this.tmdbReleaseDate = tmdbReleaseDate;
	}
	
	public void setTmdbReleaseYear(String tmdbReleaseYear) {
		
		this.tmdbReleaseYear = tmdbReleaseYear;
	}
	
	public void setTmdbPosterPath(String tmdbPosterPath) {
		
		this.tmdbPosterPath = tmdbPosterPath;
	}
	public void setTmdbBackdropPath(String tmdbBackdropPath) {
		
		this.tmdbBackdropPath = tmdbBackdropPath;
	}	
	
	public void setBackdropPath(String backdropPath) {
		
		this.backdropPath = backdropPath;
	}
	
	public String getBackdropPath() {
		
		return backdropPath != null ? this.backdropPath : tmdbBackdropPath;
	}
	
	public void setTmdbDescription(String tmdbDescription) {
		
		this.tmdbDescription = tmdbDescription;
	}
	
	public void setTmdbRuntime(int tmdbRuntime) {
		
		this.tmdbRuntime = tmdbRuntime;
	}
	
	public void setTmdbGenres(String tmdbGenres) {
		
		this.tmdbGenres = tmdbGenres;
	}
	
	public void setTmdbLastRefresh(int tmdbLastRefresh) {
		
		this.tmdbLastRefresh = tmdbLastRefresh;
	}
	
	public void setFilename(String filename) {
		
		this.filename = filename;
	}
	
	public void setFriendlyFileName(String friendlyFileName) {
		
		this.friendlyFileName = friendlyFileName;
	}
	
	public void setLastAccess(int lastAccess) {
		
		this.lastAccess = lastAccess;
	}
	
	public void setDisableTMDB(int disableTMDB) {
		
		this.disableTMDB = disableTMDB;
	}
	
	public void setID(long id) {
		
		this.id = id;
	}
	
	public void setTitle(String title) {
		
		this.title = title;
	}
	
	public void setReleaseDate(String releaseDate) {
		
		this.releaseDate = releaseDate;
	}
	
	public void setReleaseYear(String releaseYear) {
		
		this.releaseYear = releaseYear;
	}
	
	public void setPosterPath(String posterPath) {
		
		this.posterPath = posterPath;
	}
	
	public void setDescription(String description) {
		
		this.description = description;
	}
	
	public void setRuntime(int runtime) {
		
		this.runtime = runtime;
	}
	
	public void setGenres(String genres) {
		
		this.genres = genres;
	}
	
	public void setURL(String url) {
		
		this.url = url;
	}
	
	public String getURL() {
		
		return url;
	}
	
	public long getBitRate() {
		return bitRate;
	}

	public void setBitRate(long bitRate) {
		this.bitRate = bitRate;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getResolutionX() {
		return resolutionX;
	}

	public void setResolutionX(long resolutionX) {
		this.resolutionX = resolutionX;
	}

	public long getResolutionY() {
		return resolutionY;
	}

	public void setResolutionY(long resolutionY) {
		this.resolutionY = resolutionY;
	}

	public String getContentFormat() {
		return contentFormat;
	}

	public void setContentFormat(String contentFormat) {
		this.contentFormat = contentFormat;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public String getMimeSubType() {
		return mimeSubType;
	}

	public void setMimeSubType(String mimeSubType) {
		this.mimeSubType = mimeSubType;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getUPnPID() {
		return upnpID;
	}
	
	public String getDriveID() {
		return driveID;
	}
	
	public void setUPnPID(String upnpID) {
		this.upnpID = upnpID;
	}
	
	public void setDriveID(String driveID) {
		this.driveID = driveID;
	}

	public String getMediaServerSN() {
		return mediaServerSN;
	}
	
	public void setMediaServerSN(String mediaServerSN) {
		this.mediaServerSN = mediaServerSN;
	}	
	
	public String getMediaServerName() {
		return mediaServerName;
	}
	
	public void setMediaServerName(String mediaServerName) {
		this.mediaServerName = mediaServerName;
	}
	
	public void setUPnPParentID(String upnpParentID) {
		this.upnpParentID = upnpParentID;
	}
	
	public String getUPnPParentID() {
		return upnpParentID;
	}		

	/**
	 * Formats size in decimal units and caches the text on the first call, so later setSize calls
	 * do not change the result. Sizes of a billion bytes or more show gigabytes with two truncated
	 * decimals: 4700000000 gives 4 GB plus 700 MB, shown as 4.70 GB, while 3000000000 gives 3 GB.
	 * Smaller sizes show whole megabytes, so 800000000 gives 800 MB and anything under a million
	 * bytes gives 0 MB. A size of 0 gives an empty string.
	 */
	public String getSizeStr() {
		
		if(sizeStr==null)
		{
			if (size == 0)
			{
				sizeStr="";
			}
			else
			{				
				int gigs=(int) (size/1000000000);				
				// The remainder is below a billion, so the int cast cannot overflow.
				int megs=((int) (size%1000000000))/1000000;
				
				if(gigs!=0)
				{
					int hundreds=megs/100;
					int tens=(megs%100)/10;
					
					if(hundreds==0 && tens==0)
						sizeStr=gigs+" GB";
					else
						sizeStr=gigs+"."+hundreds+tens+" GB";
				}
				else
				{
					sizeStr=megs+" MB";
				}
				
				
			}
		}
		
		return sizeStr;
	}

	
	public MOVIESOURCE getMovieSource()
	{
		return source;
	}
	
	public void setMovieSource(MOVIESOURCE source)
	{
		this.source=source;
	}
	
	
	public int getPosition() {
		return position;
	}

	public SHARETYPE getShareType()
	{
		synchronized (lockObjectShare) {
			return shareType;
		}	
	}

	public void setShareType(SHARETYPE shareType)
	{
		synchronized (lockObjectShare) {
			this.shareType=shareType;
		}
	}

	public String getUSRating() {
		
		return ratingUS;
	}
	
	/**
	 * Sets the same field that setMovieDetails fills; the cursor constructor calls this for the
	 * tmdb_usrating column.
	 */
	public void setTmdbUSRating(String ratingUS) {
		
		this.ratingUS = ratingUS;
	}
	
	public boolean isAdult() {
		
		return adult;
	}
	
	public String getTmdbDirectorStr()
	{
		return tmdbDirector;
	}
	
	/**
	 * Parses the stored director text back into a TMDBCrew, returning null when none is stored or
	 * when parsing throws.
	 */
	public TMDBCrew getTmdbDirector()
	{
		TMDBCrew result=null;
		try {
			if(tmdbDirector!=null)
			{
				result=new TMDBCrew(this.tmdbDirector);
			}
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * A null director leaves the stored text unchanged.
	 */
	public void setTmdbDirector(TMDBCrew director)
	{
		if(director!=null)
		{
			tmdbDirector=director.toStringBuffer().toString();
		}
	}
	
	public void setTmdbDirectorStr(String stringToSet)
	{
		tmdbDirector=stringToSet;
	}
	
	public String getTmdbActorsStr()
	{
		return tmdbActors;
	}
	
	public void setTmdbActorsStr(String stringToSet)
	{
		tmdbActors=stringToSet;
	}
	
	/**
	 * Joins each actor's text form with a | between entries; a null or empty list leaves
	 * tmdbActors unchanged.
	 */
	public void setTmdbActors(ArrayList<TMDBCrew> actors)
	{
		if(actors!=null)
		{
			StringBuffer sb=null;
			for (TMDBCrew actor : actors)
			{
				if(sb==null)
				{
					sb=actor.toStringBuffer();
				}
				else
				{
					sb.append("|");			
					sb.append(actor.toStringBuffer());				
				}
			}
			if(sb!=null)
			{
				tmdbActors=sb.toString();
			}
		}
	}
	
	/**
	 * Splits on a literal |, escaped because split takes a regex, and rebuilds each actor,
	 * skipping any entry whose parsing throws. Returns null when nothing is stored.
	 */
	public ArrayList<TMDBCrew> getTmdbActors()
	{
		ArrayList<TMDBCrew> result=null;
		if(tmdbActors!=null)
		{
			try {
				String[] splited = tmdbActors.split("\\|");				
				result=new ArrayList<TMDBCrew>();
				for (String actorText : splited) {
					try {
						TMDBCrew temp=new TMDBCrew(actorText);
						try {
							result.add(temp);
						} catch (Exception e) {}
					} catch (Exception e) {}
				}
			} catch (Exception e) {}
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the format that the Parcel constructor reads back. position, sizeStr
	 * and the lock are not written; enums are written by ordinal and adult as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		
		out.writeString(tmdbID);
		out.writeString(tmdbTitle);
		out.writeString(tmdbReleaseDate);
		out.writeString(tmdbReleaseYear);
		out.writeString(tmdbPosterPath);
		out.writeString(tmdbDescription);
		out.writeInt(tmdbRuntime);
		out.writeString(tmdbGenres);
		out.writeInt(tmdbLastRefresh);
		out.writeString(tmdbBackdropPath);
		out.writeString(tmdbActors);
		out.writeString(tmdbDirector);
				
		out.writeString(filename);
		out.writeString(friendlyFileName);
		out.writeInt(lastAccess);
		out.writeInt(isDisableTMDB());		
		
		out.writeLong(id);
		out.writeString(title);		
		out.writeString(releaseDate);
		out.writeString(releaseYear);
		out.writeString(posterPath);
		out.writeString(description);
		out.writeInt(runtime);
		out.writeString(genres);
		out.writeString(backdropPath);
		out.writeString(url);
		out.writeLong(bitRate);
		out.writeString(duration);
		out.writeLong(size);
		out.writeLong(resolutionX);
		out.writeLong(resolutionY);
		out.writeString(contentFormat);
		out.writeString(mimeType);
		out.writeString(mimeSubType);
		out.writeString(protocol);
		out.writeString(resolution);		
		out.writeString(upnpID);
		out.writeString(upnpParentID);
		out.writeString(driveID);
		out.writeString(mediaServerSN);		
		out.writeString(mediaServerName);
		out.writeInt(shareType.ordinal());
		out.writeString(ratingUS);
		out.writeInt(source.ordinal());
		out.writeInt(adult ? 1 : 0);
	}
}
