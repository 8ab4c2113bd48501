/*
 * Models one folder on a DLNA media server, identified by the server serial plus the folder ID,
 * together with the progress of scanning it. A folder can be copied three ways. A Parcel carries
 * identity, counts and status flags. Compact JSON carries only identity, path and the subfolder
 * flag. clone() keeps identity and name but starts progress afresh. The counts, status flags and
 * seen-filename set are read and written under one lock, so scanning and display threads can share
 * an instance. The static helpers turn a map of folders into a JSON array and back, keyed by
 * "serial|folderID".
 */
package com.zenretor.mediacase.data.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenretor.mediacase.data.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLNAFolder implements Parcelable {

    public static final long MAXRESULTS = 100L;

    private String mediaServerSN = null;
    private String mediaServerName = null;
    private String folderPath = null;
    private String folderName = null;
    private String folderID = null;
    /**
     * Stored as 0 or 1 so it goes straight into JSON and the Parcel; only the value 1 counts as
     * true.
     */
    private int hasSubfolders = 0;
    /**
     * Not carried by the Parcel, JSON or clone(), so every copy reports false.
     */
    private int isSubFolder = 0;
    private long movieCountRetrieved = 0L;
    private long folderCountRetrieved = 0L;
    private boolean finished = false;
    private boolean added = false;
    private boolean verified = false;
    private boolean canceled = false;
    /**
     * Used as a set of movie filenames already seen in this folder; each key maps to itself.
     */
    private HashMap<String, String> mapMovieFileNames = new HashMap<String, String>();
    /**
     * Guards the counts, the status flags and the filename set.
     */
    private Object lockObject = new Object();


    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans stored as ints
     * where 1 means true; the filename set starts empty.
     */
    public DLNAFolder(Parcel parcel) {
        mediaServerSN = parcel.readString();
        mediaServerName = parcel.readString();
        folderPath = parcel.readString();
        folderName = parcel.readString();
        folderID = parcel.readString();
        hasSubfolders = parcel.readInt();
        movieCountRetrieved = parcel.readLong();
        folderCountRetrieved = parcel.readLong();
        finished = (parcel.readInt() == 1);
        added = (parcel.readInt() == 1);
        verified = (parcel.readInt() == 1);
        canceled = (parcel.readInt() == 1);
    }

    /**
     * The display name stays null here, so getFolderName derives it from the path on first use.
     */
    public DLNAFolder(String mediaServerSN, String mediaServerName, String folderID, String folderPath) {
        this.mediaServerSN = mediaServerSN;
        this.mediaServerName = mediaServerName;
        this.folderID = folderID;
        this.folderPath = folderPath;
    }

    /**
     * A missing "m" becomes "NA" so the map key still has a server part; a missing "n", "f" or "p"
     * stays null; "s" is required, and getInt throws JSONException without it.
     */
    public DLNAFolder(JSONObject jObject) throws JSONException {
        if (jObject.has("m")) {
            mediaServerSN = jObject.getString("m");
        } else {
            mediaServerSN = "NA";
        }

        if (jObject.has("n")) {
            mediaServerName = jObject.getString("n");
        }
        if (jObject.has("f")) {
            folderID = jObject.getString("f");
        }
        if (jObject.has("p")) {
            folderPath = jObject.getString("p");
        }
        hasSubfolders = jObject.getInt("s");
    }

    /**
     * org.json drops a key whose value is null, so an unset serial reads back as "NA".
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject currentObject = new JSONObject();
        currentObject.put("m", mediaServerSN);
        currentObject.put("n", mediaServerName);
        currentObject.put("f", folderID);
        currentObject.put("p", folderPath);
        currentObject.put("s", hasSubfolders);
        return currentObject;
    }

    /**
     * Counts are zero, added and canceled are false, and the filename set is empty in the copy.
     */
    public DLNAFolder clone() {
        DLNAFolder clone = new DLNAFolder(mediaServerSN, mediaServerName, folderID, folderPath);
        clone.setFolderName(folderName);
        clone.setFinished(false);
        clone.setVerified(false);
        return clone;
    }

    public String getMediaServerSN() {
        return mediaServerSN;
    }

    public String getMediaServerName() {
        return mediaServerName;
    }

    public String getFolderID() {
        return folderID;
    }

    public void setFolderID(String folderID) {
        this.folderID = folderID;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public boolean hasSubfolders() {
        return hasSubfolders == 1;
    }

    public void setHasSubfolders(boolean val) {
        if(val){
            hasSubfolders = 1;
        } else {
            hasSubfolders = 0;
        }
    }

    public boolean isSubFolder() {
        return isSubFolder == 1;
    }

    public void setSubFolder() {
        isSubFolder = 1;
    }

    // Derived lazily from the last "|"-separated segment of the folder path
    public String getFolderName() {
        if (folderName == null) {
            if (folderPath != null) {
                String[] subDir = folderPath.split("\\|");
                if (subDir.length > 0) {
                    folderName = mediaServerName + " - " + subDir[subDir.length - 1];
                }
            }
        }
        return folderName;
    }

    /**
     * Expects getFolderName to return non-null, meaning a name or path is set; for example, "Home
     * - Action" becomes "Action".
     */
    public String getRawFolderName() {
        String nice = getFolderName();
        if (nice.startsWith(Configuration.SUBFOLDERDELIMITER)) {
            nice = nice.substring(3);
        }
        // Removes every occurrence of the server prefix, not just a leading one.
        nice = nice.replace(mediaServerName + " - ", "");
        return nice;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setVerified(boolean val) {
        synchronized (lockObject) {
            verified = val;
        }
    }

    public boolean isVerified() {
        synchronized (lockObject) {
            return verified;
        }
    }

    public boolean isFinished() {
        synchronized (lockObject) {
            return finished;
        }
    }

    public void setFinished(boolean val) {
        synchronized (lockObject) {
            finished = val;
        }
    }

    public long getMovieCountRetrieved() {
        synchronized (lockObject) {
            return movieCountRetrieved;
        }
    }

    public void setMovieCountRetrieved(long val) {
        synchronized (lockObject) {
            movieCountRetrieved = val;
        }
    }

    public long getFolderCountRetrieved() {
        synchronized (lockObject) {
            return folderCountRetrieved;
        }
    }

    public void setFolderCountRetrieved(long val) {
        synchronized (lockObject) {
            folderCountRetrieved = val;
        }
    }

    public void setAdded(boolean val) {
        synchronized (lockObject) {
            added = val;
        }
    }

    public boolean isAdded() {
        synchronized (lockObject) {
            return added;
        }
    }

    /**
     * Cancelling zeroes both counts inside the same lock, so no reader sees canceled true
     * alongside old counts; passing false leaves the counts alone.
     */
    public void setCanceled(boolean val) {
        synchronized (lockObject) {
            canceled = val;
            if (val) {
                movieCountRetrieved = 0L;
                folderCountRetrieved = 0L;
            }
        }
    }

    public boolean isCanceled() {
        synchronized (lockObject) {
            return canceled;
        }
    }

    /**
     * Acts only on a canceled folder, restoring it to an unscanned state; added and verified keep
     * their values, and a folder that was not canceled is untouched.
     */
    public void reset() {
        synchronized (lockObject) {
            if(canceled){
                canceled = false;
                finished = false;
                folderCountRetrieved = 0L;
                movieCountRetrieved = 0L;
                mapMovieFileNames.clear();
            }
        }
    }

    /**
     * Checks the filename set under the lock so a scan can skip files already recorded.
     */
    boolean isDuplicateMovie(String filename) {
        synchronized (lockObject) {
            return mapMovieFileNames.containsKey(filename);
        }
    }

    /**
     * Adding a name that is already present has no effect.
     */
    void addMovie(String filename) {
        synchronized (lockObject) {
            if (!mapMovieFileNames.containsKey(filename)) {
                mapMovieFileNames.put(filename, filename);
            }
        }
    }

    /**
     * Map keys are ignored and only values are written; a folder whose serialization throws is
     * skipped, and an empty map yields "[]".
     */
    public static String generateJSONArray(HashMap<String, DLNAFolder> mapData) {
        JSONArray arr = new JSONArray();

        Iterator it = mapData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            try {
                arr.put(((DLNAFolder) pair.getValue()).toJSONObject());
            } catch (Exception e) {
            }
        }
        return arr.toString();
    }

    /**
     * Null or empty text gives an empty map, and unparseable text is swallowed. A bad element ends
     * the loop in the outer catch, keeping the folders read before it, while a folder missing "s"
     * is skipped alone.
     */
    public static HashMap<String, DLNAFolder> generateWatchedFolders(String jsonTxt) {
        HashMap<String, DLNAFolder> mapData = new HashMap<String, DLNAFolder>();

        try {
            if (jsonTxt != null && jsonTxt.length() > 0) {
                JSONArray jArr = new JSONArray(jsonTxt);

                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jObject = jArr.getJSONObject(i);
                    DLNAFolder folder;
                    try {
                        folder = new DLNAFolder(jObject);

                        try {
                            // Example key: serial "S1" with folder "42" gives "S1|42"; a later
                            // entry with the same key replaces the earlier one.
                            mapData.put(folder.mediaServerSN + "|" + folder.folderID, folder);
                        } catch (Exception e) {
                        }

                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        return mapData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mediaServerSN);
        parcel.writeString(mediaServerName);
        parcel.writeString(folderPath);
        parcel.writeString(folderName);
        parcel.writeString(folderID);
        parcel.writeInt(hasSubfolders);
        parcel.writeLong(movieCountRetrieved);
        parcel.writeLong(folderCountRetrieved);
        parcel.writeInt(finished ? 1 : 0);
        parcel.writeInt(added ? 1 : 0);
        parcel.writeInt(verified ? 1 : 0);
        parcel.writeInt(canceled ? 1 : 0);
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<DLNAFolder> CREATOR
            = new Parcelable.Creator<DLNAFolder>() {
        public DLNAFolder createFromParcel(Parcel in) {
            return new DLNAFolder(in);
        }

        public DLNAFolder[] newArray(int size) {
            return new DLNAFolder[size];
        }
    };
}
