package com.zenretor.mediacase.data.providers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Provides a simple interface for Reading/Writing files, both on Android Application Internal Storage and/or External Shared Storage.
 */
public class FileProvider {

	private Object lockObject = new Object();
	private Object downloadLockObject = new Object();
	/**
	 * Starts at -1 (cancelled), and each download reads it per chunk, so resumeDownload must be
	 * called before downloadToFileExternal or it stops at the first chunk. The state is shared by
	 * all downloads on this instance.
	 */
	private int downloadState = -1;
	
	/**
	 * Extract the file name for an input path.
	 * @param path file path as input
	 * @return file name as string 
	 */
	public String getFileName(String path) {
		// "a/b/c.txt" gives "c.txt"; a path without '/' comes back unchanged, null stays null, and
		// a trailing '/' gives "".
		String filename = path;
		if (filename != null) {
			int pos = filename.lastIndexOf('/');
			if (pos != -1) filename = filename.substring(pos+1);
		}
		return filename;
	}
	
	@SuppressWarnings("deprecation")
	private File getExternalCacheDir(Context context) {
	    // Context.getExternalCacheDir exists only from API 8, so older platforms build the same
	    // path by hand.
	    File extCacheDir = new File(
	            Environment.getExternalStorageDirectory(),
	            "/Android/data/" +
	            context.getApplicationInfo().packageName +
	            "/cache/");
	    // The result of mkdirs is ignored; the directory is returned even if it could not be
	    // created.
	    extCacheDir.mkdirs();
	    return extCacheDir;
	}
	
	/**
	 * Write to a file in external storage, and synchronize the write operation. 
	 * This location is not guaranteed as it's local storage and can be removed in case no space available.
	 * @param context Application context 
	 * @param text Text to write in the file
	 * @param filename Name of the file to write to
	 * @return true if write was successful
	 */
	public boolean writeToFileExternal(Context context, String text, String filename) {
		boolean ret = false;
		
		FileOutputStream fOutput = null;
	    // Every read and write of this instance holds the same lock, so a fetch never sees a
	    // half-written file.
	    synchronized (lockObject) {
			try {
				File appRootFolder = (android.os.Build.VERSION.SDK_INT < 8 ? getExternalCacheDir(context) : context.getExternalCacheDir());
				if (appRootFolder != null) {
					File file = new File(appRootFolder, filename);
					if (file.exists()) file.delete();
					file.createNewFile();
					fOutput=new FileOutputStream(file);
					fOutput.write(text.getBytes());
		            fOutput.flush();
 	            	ret = true;
				}
            } catch (Exception ex) {} finally {
                if (fOutput != null) try {fOutput.close();} catch(Exception e) {}
            }
	    }
		return ret;
	}
	
	/**
	 * Fetch from a file in external storage, and synchronize the retrieve operation. 
	 * This location is not guaranteed as it's local storage and can be removed in case no space available.
	 * @param context Application context
	 * @param filename Name of the file to read
	 * @return Read text from the file 
	 */
    public String fetchFromFileExternal(Context context, String filename) {
    	// Stays null when external storage is unavailable, the file is missing or reading fails;
    	// an empty file gives "".
    	String ret = null;
		FileInputStream fis = null;
	    synchronized (lockObject) {
			try {
				File appRootFolder = (android.os.Build.VERSION.SDK_INT < 8 ? getExternalCacheDir(context) : context.getExternalCacheDir());
				if (appRootFolder != null) {
					File file = new File(appRootFolder, filename);
					if (file.exists()) {
						fis=new FileInputStream(file);
		                ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int n;
                        while ((n = fis.read(buffer)) != -1) fileContent.write(buffer, 0, n);
                        ret = fileContent.toString();
					}
				}
			} catch (Exception ex) {} finally {
                if (fis != null) try {fis.close();} catch(Exception e) {}
            }
	    }
		return ret;
	}
	
	/**
	 * Write to an application internal file, and synchronize the write operation. 
	 * This location is guaranteed as it's internal storage of the application, only purged if application get's uninstalled.
	 * @param context Application context 
	 * @param text Text to write in the file
	 * @param filename Name of the file to write to
	 * @return true if write was successful
	 */
	public boolean writeToFileInternal(Context context, String text, String filename) {
		boolean ret = false;
		
        FileOutputStream fos = null;
        synchronized (lockObject) {
	        try{
	            // MODE_PRIVATE replaces any existing content of the file.
	            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
	            fos.write(text.getBytes());
                fos.flush();
	            ret = true;
	        } catch (Exception e) {
	        	Log.d("DataAccess.WriteDataToFile", e.toString());
	        } finally {
                if (fos != null) try {fos.close();} catch(Exception e) {}
            }
        }
		return ret;
	}
	
	/**
	 * Fetch from an application internal file, and synchronize the retrieve operation. 
	 * This location is guaranteed as it's internal storage of the application, only purged if application get's uninstalled.
	 * @param context Application context
	 * @param filename Name of the file to read
	 * @return Read text from the file 
	 */
    public String fetchFromFileInternal(Context context, String filename) {
    	String ret = null;
		FileInputStream fis = null;
        synchronized (lockObject) {
			try {
			    fis = context.openFileInput(filename);
	            ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = fis.read(buffer)) != -1) fileContent.write(buffer, 0, n);
                ret = fileContent.toString();
			} catch (Exception e) {
				Log.d("DataAccess.FetchFromFile", e.toString());
			} finally {
                if (fis != null) try {fis.close();} catch(Exception e) {}
            }
        }
		return ret;
	}
	
    /**
     * Retrieve last modified time of a particular file on internal storage.
     * @param context Application context
     * @param filename Name of the file to read
     * @return last modified in UNIX timestamp format.
     */
	long getInternalFileModifiedDate(Context context, String filename) {
		// -1 when the context is null, the files directory is still unavailable after one retry,
		// or the file does not exist.
		long lastModUnixTime = -1;
		try {
			if (context != null) {
	    		File filesDir = context.getFilesDir();
	    		// retry once if the files folder is not available
	    		if (filesDir == null) {
	    			try {Thread.sleep(200);} catch (Exception e){}
		    		filesDir = context.getFilesDir();
	    		}
	    		if (filesDir != null) {
	    			String dir = filesDir.getAbsolutePath();
	        		Date lastModDate = null;
	        		
	    			// Held only around the file check so the timestamp is not read while this
	    			// instance is writing the file.
	    			synchronized (lockObject) {
	    				File file = new File(dir, filename);
		        		if (file.exists()) lastModDate = new Date(file.lastModified());
	    			}
		            if (lastModDate != null) lastModUnixTime = lastModDate.getTime();
				}
			}
		} catch (Exception e) {e.toString();}
		return lastModUnixTime;
	}
	
	/**
	 * Pause the download of a bytestream in <i>downloadToFileExternal</i>
	 */
	public void pauseDownload() {
		synchronized (downloadLockObject) {
			downloadState = 2;
		}
	}
	
	/**
	 * Cancel the download of a bytestream in <i>downloadToFileExternal</i>
	 */
	public void cancelDownload() {
		synchronized (downloadLockObject) {
			downloadState = -1;
		}
	}
	
	/**
	 * Resume the download of a bytestream in <i>downloadToFileExternal</i>
	 */
	public void resumeDownload() {
		synchronized (downloadLockObject) {
			downloadState = 1;
		}
	}
	
	/**
	 * Receive the state of the download: -1 cancelled, 1 downloading, 2 paused. 
	 * 
	 * @return the download state
	 */
	private int getDownloadState() {
		synchronized (downloadLockObject) {
			return downloadState;
		}
	}
	
	/**
	 * Interface to receive download progress.
	 *
	 */
	public interface IFileProgress {
		public void onFileWriteProgress(int percent);
	}

	/**
     * Download a bytestream to a file on external storage.
     * @param context Application context
     * @param filename Name of the destination file to write to 
     * @param input Bytestream of the downloaded source
     * @param size Total size of the bytestream, used to compute the progress
     * @param iProgress Interface to receive the download progress
     * @return Path of the downloaded file on external storage.
     */
    public String downloadToFileExternal(Context context, String filename, InputStream input, int size, IFileProgress iProgress) {
		// Not synchronized on lockObject, unlike the other file methods; concurrency is handled
		// only through downloadState.
		String ret = null;
		FileOutputStream fOutput = null;
		try {
			File appRootFolder = (android.os.Build.VERSION.SDK_INT < 8 ? getExternalCacheDir(context) : context.getExternalCacheDir());
			if (appRootFolder != null) {
				File file = new File(appRootFolder, filename);
				if (file.exists()) file.delete();
				file.createNewFile();
				fOutput=new FileOutputStream(file);
				int totalSize = 0;
                byte[] buffer = new byte[1024];
                int bytesRead;
                // The method owns the input stream and always closes it in finally; the caller
                // must not reuse it.
                while ((bytesRead = input.read(buffer)) > 0) {
                	// While paused it polls every 500 ms with the input stream still open.
                	while (getDownloadState() == 2) try {Thread.sleep(500);} catch (Exception e) {}
                	// Cancelling ends in the catch below and returns null; the partly written file
                	// stays on disk.
                	if (getDownloadState() == -1) throw new Exception();
                    fOutput.write(buffer, 0, bytesRead);
                    totalSize += bytesRead;
                    // The long cast avoids int overflow: 30,000,000 bytes × 100 exceeds
                    // Integer.MAX_VALUE. For example, 512000 of 1024000 gives 50. size must be
                    // positive; 0 throws ArithmeticException, so null is returned.
                    int percent = (int) (((long) totalSize * 100) / size);
                    if (iProgress != null) iProgress.onFileWriteProgress(percent);
                }
                fOutput.flush();
                ret = file.getPath();
			}
		} catch(Exception e) {
		} finally {
            if (fOutput != null) try {fOutput.close();} catch (Exception ex) {}
            if (input != null) try {input.close();} catch (Exception ex) {}
		}
		return ret;
	}

}
