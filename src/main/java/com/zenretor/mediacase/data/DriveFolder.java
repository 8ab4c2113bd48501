package com.zenretor.mediacase.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps viewing and managing a drive folder contents
 *
 */
public class DriveFolder implements Parcelable {
	/**
	 * Max count of results to retrieve
	 */
	public static final long MAXRESULTS = 100;
	/**
	 * Root folder ID meaning the folder has no root. isSubfolder compares against it.
	 */
	public static String NOROOTFOLDERID = "-1";
	
	/**
	 * The username associated with this account
	 */
	private String username = null;
	
	/**
	 * Path to the folder
	 */
	private String folderPath = null;
	
	/**
	 * Folder name
	 */
	private String folderName = null;
	
	/**
	 * ID of the folder we keep
	 */
	private String folderID = null;
	
	/**
	 * ID of the folder of the root folder to this folder we watch
	 */
	private String rootFolderID = null;
	
	/**
	 * Is this folder online
	 */
	private boolean online = false;
	
	/**
	 * Count of files retrieved so far
	 */
	private long countRetrieved = 0;
	
	/**
	 * Is this folder retrieval finished
	 */
	private boolean finished = false;
	
	/**
	 * How many subfolders left to fetch
	 */
	private int subFoldersCount = 0;
	
	/**
	 * Is this folder added to whatever list it needs
	 */
	private boolean added = false;
	
	/**
	 * Whats the movies count in this folder
	 */
	private int movieCount = 0;
	
	/**
	 * Flag denoting this folder has subfolders
	 */
	private int hasSubfolders = 0;
	
	/**
	 * Is this folders a subfolder
	 */
	private int isSubFolder = 0;
	
	/**
	 * Creates a folder from its details
	 */
	public DriveFolder(String username, String folderName, String folderID, String folderPath) {
		// rootFolderID stays null here until setRootFolderID is called, and isSubfolder needs it
		// set.
		this.username = username;
		this.folderName = folderName;
		this.folderID = folderID;
		this.folderPath = folderPath;
	}
	
	/**
	 * The lock object for the finished retrieval
	 */
	private Object lock = new Object();
	
	/**
	 * Creates a folder from its JSON representation
	 */
	public DriveFolder(JSONObject obj) throws JSONException {
		// Keys u, f, rf, p and s are required, and a missing one throws JSONException. n is
		// optional and otherwise stays null. Flags, counts and isSubFolder are not stored and
		// start at their defaults.
		this.username = obj.getString("u");
		if(obj.has("n") && !obj.isNull("n")) {		
			this.folderName = obj.getString("n");
		}
		this.folderID = obj.getString("f");
		this.rootFolderID = obj.getString("rf");
		this.folderPath = obj.getString("p");
		this.hasSubfolders = obj.getInt("s");
	}
	
	/**
	 * Converts a drive folder to a JSON object
	 * @throws JSONException 
	 */
	public JSONObject toJSONObject() throws JSONException {		
		// org.json drops a key whose value is null. A null name just omits "n", but a null
		// rootFolderID omits "rf", and reading the object back then fails.
		JSONObject obj = new JSONObject();
		obj.put("u", this.username);
		obj.put("n", this.folderName);
		obj.put("f", this.folderID);
		obj.put("rf", this.rootFolderID);
		obj.put("p", this.folderPath);
		obj.put("s", this.hasSubfolders);
		
		return obj;
	}

	/**
	 * Returns the username associated with that account
	 * @return Username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the username associated with that account
	 * @param username Username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Retuns the folder ID of a folder
	 * @return Retrieve the folder ID of that folder
	 */
	public String getFolderID() {
		return folderID;
	}

	/**
	 * Sets the current folder ID
	 * @param folderID The folder ID to set
	 */
	public void setFolderID(String folderID) {
		this.folderID = folderID;
	}

	/**
	 * Returns the path of the folder
	 * @return Folder path
	 */
	public String getFolderPath() {
		return folderPath;
	}

	/**
	 * Sets the folder path
	 * @param folderPath The folder path to set
	 */
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	/**
	 * Returns the name of the folder
	 * @return The folder name
	 */
	public String getFolderName() {
		return folderName;
	}
	
	/**
	 * Sets the folder name
	 * @param name Folder name to set
	 */
	public void setFolderName(String name) {
		this.folderName = name;
	}
	
	/**
	 * Returns the folder name without the sub folder delimiter if present
	 * @return Raw folder name
	 */
	public String getRawFolderName() {
		// folderName must not be null. When it starts with the subfolder delimiter, the first
		// three characters are cut.
		String fName = this.getFolderName();
		
		// Remove begining characters
		if(fName.startsWith(Configuration.SUBFOLDERDELIMITER)) {
			fName = fName.substring(3);
		}
			
		return fName;
	}
	
	/**
	 * Returns if this folder is a subfolder
	 * @return True if this folder is a subfolder
	 */
	public boolean isSubFolder() {
		// This flag is set only through setSubFolder and is never serialized or parceled. It is
		// independent of isSubfolder, which checks rootFolderID.
		return (this.isSubFolder == 1);
	}
	
	/**
	 * Marks this folder as a subfolder
	 */
	public void setSubFolder() {
		this.isSubFolder = 1;
	}
	
	/**
	 * Retuns weather this folder is online and available for auto update
	 * @return
	 */
	public boolean isOnline() {
		return online;
	}
	
	/**
	 * Set the on line status and availability for auto update 
	 * @param online Online flag
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}
	
	/**
	 * Returns if this folder has finished retrieving files 
	 * @return TRUE if this folder has finished with it ;)
	 */
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Sets this folder as finished (or not)
	 * @param flag Flag telling if this folder is finished or not
	 */
	public void setFinished(boolean flag) {
		this.finished = flag;
	}
	
	/**
	 * Returns the count retrieved till now for that folder
	 * @return County count retrieved
	 */
	public long getCountRetrieved() {
		return countRetrieved;
	}
	
	/**
	 * Sets the file count parsed for that folder
	 * @param count Files parsed in this folder
	 */
	public void setCountRetrieved(long count) {
		this.countRetrieved = count;
	}
	
	/**
	 * Returns the count of movies in this folder
	 * @return
	 */
	public long getMovieCount() {
		// The count is stored as an int and widened to long on return.
		return this.movieCount;
	}

	/**
	 * Set the count of movies in this folder
	 * @param count Set the count of movies in this folder
	 */
	public void setMovieCount(int count) {
		this.movieCount = count;
	}
	
	/**
	 * Returns the number of sub folders remaining to fetch in this folder
	 * @return Returns the number of subfolders remaining
	 */
	public int getSubFoldersCount() {
		return subFoldersCount;
	}
	
	/**
	 * Sets the number of sub folders remaining to fetch in this folder
	 * @param subFoldersCount Number of subfolders remaining
	 */
	public void setSubFoldersCount(int subFoldersCount) {
		this.subFoldersCount = subFoldersCount;
	}
	
	/**
	 * Return folder lock for synch
	 * @return Returns lock for folder synch
	 */
	public Object getLock() {
		// Each instance makes its own lock, including copies rebuilt from a parcel, so copies
		// never share it.
		return lock;
	}
	
	/**
	 * Tells this folder has been added to an adapter
	 * @param flag Flag to set
	 */
	public void setAdded(boolean flag) {
		this.added = flag;
	}
	
	/**
	 * Returns flag that this folder has been already added to data source for adapter
	 */
	public boolean isAdded() {
		return this.added;
	}


    /**
     * Returns the root folder ID associated with this folder if any
     * @return Root folder ID
     */
	public String getRootFolderID() {
		return rootFolderID;
	}


	/**
	 * Sets the root folder ID for this folder always if any
	 * @param rootFolderID Root folder ID to set
	 */
	public void setRootFolderID(String rootFolderID) {
		this.rootFolderID = rootFolderID;
	}
	
	/**
	 * Returns a flag denoting there are any subfolders for this folder
	 * @return Flag denoting there are any subfolders for this folder
	 */
	public boolean hasSubfolders() {
		// Only exactly 1 counts as true. The raw value from JSON "s" or from a parcel is kept, so
		// 2 reads as false.
		return (this.hasSubfolders == 1);
	}
	
	/**
	 * Sets whether this folder has subfolders
	 */
	public void setHasSubfolders(boolean hasSubfolders) {
		if(hasSubfolders) {			
			this.hasSubfolders = 1;
		} else {
			this.hasSubfolders = 0;
		}
	}
	
	/**
	 * Converts an array of folders to a serialized format for shared preferences
	 * @param folders The drive folders
	 * @return The serialized json array packets
	 */
	public static String generateJSONArray(HashMap<String, DriveFolder> folders) {
		// Map keys are not written. A folder that fails to serialize is left out without notice.
		JSONArray arr = new JSONArray();
		
		for(Map.Entry<String, DriveFolder> entry : folders.entrySet()) {
			try {
				arr.put(entry.getValue().toJSONObject());
			} catch(Exception e) {
				
			}
		}
		 
		return arr.toString();
	}
	
	/**
	 * Parses a serialized JSON array into a map of folders
	 * @param json The JSON array we need to unserialize
	 * @return The map of unparsed folders which need expanding
	 */
	public static HashMap<String, DriveFolder> generateWatchedFolders(String json){
		// Null or empty input gives an empty map.
		HashMap<String, DriveFolder> folders = new HashMap<String, DriveFolder>();
		
		if(json == null) {
			return folders;
		}
		
		if(json.length() == 0) {
			return folders;
		}
		
		try {
			// Invalid JSON gives an empty map. When a non-object entry stops the loop, folders
			// read before it are kept.
			JSONArray arr = new JSONArray(json);
			for(int iIndex = 0; iIndex < arr.length(); iIndex++) {
				// A non object entry stops the parsing
				JSONObject obj = arr.getJSONObject(iIndex);

				// An entry missing a required key is skipped, and parsing goes on with the next
				// one.
				try {
					// Initiate a new watched folder
					DriveFolder folder = new DriveFolder(obj);
					
					// And add it to the map of folders
					try {
						// The key joins username, folder ID and root folder ID, for example
						// "u1|f1|-1". A later entry with the same three values replaces the
						// earlier one.
						folders.put(folder.username + "|" + folder.folderID + "|" + folder.rootFolderID, folder);
					} catch(Exception e) {
						// Ate the exception
					}			
				} catch(Exception e) {
					// Ate the exception
				}
			}
		} catch(Exception e) {
			
		}
		
		
		return folders;
	}
	
	/**
	 * Returns a flag that the following folder is actually a sub folder
	 * @return True if the folder has a root folder
	 */
	public boolean isSubfolder() {
		// rootFolderID must be set. Any value other than NOROOTFOLDERID counts as a subfolder.
		return (this.rootFolderID.compareTo(NOROOTFOLDERID)) != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// Field order here must match the parcel constructor exactly. subFoldersCount and
		// isSubFolder are not written, so a copy starts with 0 for both.
		parcel.writeString(this.username);
		parcel.writeString(this.folderPath);
		parcel.writeString(this.folderName);
		parcel.writeString(this.folderID);
		parcel.writeString(this.rootFolderID);
		// Booleans travel as 1 or 0 and read back as true only for 1.
		parcel.writeInt(this.online ? 1 : 0);
		parcel.writeLong(this.countRetrieved);
		parcel.writeInt(this.finished ? 1 : 0);
		parcel.writeInt(this.added ? 1 : 0);
		parcel.writeInt(this.movieCount);
		parcel.writeInt(this.hasSubfolders);
	}
	
	public static final Parcelable.Creator<DriveFolder> CREATOR = new Parcelable.Creator<DriveFolder>() {
        @Override
        public DriveFolder createFromParcel(Parcel in) {
        	return new DriveFolder(in); 
        }
 
        @Override
        public DriveFolder[] newArray(int size) {
            return new DriveFolder[size];
        }
    };

	/**
	 * Fields are read in the order writeToParcel writes them, so adding a field means changing
	 * both.
	 */
	public DriveFolder(Parcel parcel) {
		this.username = parcel.readString();
		this.folderPath = parcel.readString();
		this.folderName = parcel.readString();
		this.folderID = parcel.readString();
		this.rootFolderID = parcel.readString();
		this.online = (parcel.readInt() == 1);
		this.countRetrieved = parcel.readLong();
		this.finished = (parcel.readInt() == 1);
		this.added = (parcel.readInt() == 1);
		this.movieCount = parcel.readInt();
		this.hasSubfolders = parcel.readInt();
	}
}
