package com.zenretor.mediacase.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.lib.Result;
import com.zenretor.mediacase.lib.WorkerFunnel;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.fourthline.cling.support.model.item.Item;

/**
 * Base for the app's activities. onCreate sets the layout, loads configuration and restores saved
 * state before it calls the subclass onCreate() hook, so the hook can rely on all three.
 */
public abstract class ActivityBase extends Activity {
	/**
	 * Helpers for performing tasks on the main UI thread
	 */
    protected Handler handler = new Handler();
    
    /**
     * Did we manage to retrieve at least some movies after the discovery process ?
     */
    protected boolean moviesFilled = true;
    
    /**
     * Activity is created and ready
     */
    protected boolean created = false;
    
    /**
     * Saved instance was restored
     */
    private boolean restored = false;
    
    /**
     * What was the time the last refresh was called ?
     */
    private long lastRefreshTime = 0;
    
    /**
     * Separate thread worker
     */
    private WorkerFunnel funnelRefresh = new WorkerFunnel(1);
    
    /**
     * FireBase analytics engine
     */
    protected FirebaseAnalytics firebaseAnalytics = null;
    
    /**
     * Called on activity is destroyed
     */
    @Override
    protected void onDestroy() {
    	// Undoes the addMediaServerListener(this, ...) call in initiateMediaServerWatch. The
    	// activity itself is the listener key.
    	DataAccess.getInstance().removeMediaServerListener(this);
        super.onDestroy();
    }
    
    /**
     * Fired when the activity is resumed
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // onResume always follows onCreate, so created is true only between those two calls and
        // false once the activity is running.
        created = false;
        
    	// Configuration is loaded on every resume as well as in onCreate, so a first launch loads
    	// it twice.
    	Configuration.LoadConfig(this, handler, true);
    }
    
    /**
     * Fired when the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Placeholder for UPnP discovery checks, does nothing
     */
    private void checkUPnPDiscovery() {
    }
    
    /**
     * Called when the activity is first created.
     * This is where you should do all of your normal static set up: create views, bind data to lists, and so on. This method is passed a Bundle object containing the activity's previous state, if that state was captured. Always followed by onStart().
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // The layout is set before any hook runs, so onRestoreState and onCreate() can already
        // find their views.
        setContentView(getContentView());
        
        Configuration.LoadConfig(this, handler, true);
  
        // Make sure we know that the activity is already created
        created = true;
        
        // Initialize Firebase analytics framework
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
           
        // If there is a saved instance, restore it
    	if(savedInstanceState != null) {
    		// The flag is set before the hook, so both onRestoreState and onCreate() see
    		// isRestored() as true. It is never reset afterwards.
    		restored = true;
    		onRestoreState(savedInstanceState);
    	}
    	
    	// The subclass hook runs last, after layout, configuration, analytics and state restore.
    	onCreate();
    }
    
    /**
     * Hook into onCreate event
     */
    protected abstract void onCreate();
    
    /**
     * Returns the layout for the activity
     * @return The layout used for the activity
     */
    protected abstract int getContentView();
    
    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Super runs first so the framework stores its view state, then the subclass adds its own
    	// keys to the same bundle.
    	super.onSaveInstanceState(outState);
    	
    	onSaveState(outState);
    }
    
    /**
     * Restores the per instance state from the saved instance bundle
     * @param inState Instance state bundle
     */
    protected abstract void onRestoreState(Bundle inState);
    
    /**
     * Called to save the instances state 
     * @param outState Bundle to put this activity state into
     */
    protected abstract void onSaveState(Bundle outState);
    
    protected boolean isRestored() {
    	return this.restored;
    }
    
    // --------------------------------------------- DLNA Related Functions -------------------------------------- //
    /**
     * Initiates watching for media servers
     */
    protected void initiateMediaServerWatch() {
    	// Be warned when we have to refresh movies...
        DataAccess.getInstance().addMediaServerListener(this, new DataAccess.IMediaServerListener() {
			// A removed server triggers nothing here.
			@Override
			public void onMediaServerRemoved(DLNAServer server) {
			}
			@Override
			public void onMediaServerAdded(DLNAServer server) {
				// Add a server to watch
				getMovies(server);
			}
		});
        
    	// Start discovering DLNA media servers on the network
    	DataAccess.getInstance().discoverDLNAServers();
    }
    
    /**
     * Lists all videos of a media server and fetches their information
     */
    protected void getMovies(final DLNAServer server) {
    	// The handler was created with the activity on the main thread. Posting through it moves
    	// the found items there before getMoviesInfo is called. Only non-empty lists are posted.
    	server.listAllVideos(new DLNAServer.IMediaServerVideoBrowser() {
    		@Override
        	public void onVideosFetched(final DLNAFolder browsedFolder, final List<Item> items, List<DLNAFolder> folders) {
				// Did we found anything ?
				if(items != null && items.size() > 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							getMoviesInfo(server, browsedFolder, items);
						}
					});
				}
        	}
			@Override
			public void onDLNAFolderIDUpdated(final DLNAFolder originalFolder) {
				// Each folder ID update gets its own new thread, which is not tied to the activity
				// lifecycle.
				new Thread(new Runnable() {					
					@Override
					public void run() {
						DataAccess.getInstance().updateDLNAWatchedFolder(originalFolder);
					}
				}).start();
			}
    	});
    }
    
    /**
     * Spawn a background worker to retrieve movies information
     * @param server Server hosting the movies
     * @param browsedFolder Folder to browse
     * @param items Items
     */
    protected void getMoviesInfo(DLNAServer server, final DLNAFolder browsedFolder, final List<Item> items) {
		// A null or empty list returns without adding a worker.
		if(items == null || items.size() == 0) {
			return;
		}
    	
    	// Add a movie info worker
    	DataAccess.getInstance().addMovieInfoWorker(server.getSerialNumber(), server.getTitle(), browsedFolder, items);
    }
    
    /**
     * Displays an error message to the user
     * @param result The result to display
     */
	public void displayErrorMessage(Result result) {
		// A null result, or any failure while building or showing the dialog, is swallowed and no
		// message is shown.
		try {
			// Check result code
			int messageID = -1;			
			// MISSINGDATA and NODATANETWORK have their own texts. Every other code falls back to
			// the generic error.
			if(result.getCode() == com.zenretor.mediacase.lib.Result.CODE.MISSINGDATA) {
				messageID = R.string.err_datamissing;			
			} else if(result.getCode() == com.zenretor.mediacase.lib.Result.CODE.NODATANETWORK) {
				messageID = R.string.err_nodatanetwork;
			} else {
				messageID = R.string.err_generic;
			}
					
			// Display the message
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	// A message carried by the result wins over the text chosen from its code.
	    	if(result.getMessage() != null) {
	    		builder = builder.setMessage(result.getMessage());
	    	} else {
	    		builder = builder.setMessage(messageID);
	    	}
			
			builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();
		} catch(Exception e) {
			// Eat the exception
		}
	}
	
	/**
	 * Displays an error message to the user
	 * @param resID Resource ID of the error to display
	 */
	public void displayErrorMessage(int resID) {
		int messageID = resID;
		// Check result code
		if(messageID < 0) {		
			messageID = R.string.err_generic;
		}
				
		try {
			// Display the message
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder = builder.setMessage(messageID);
			
			builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();
		} catch(Exception e) {
			// Eat the exception
		}
	}
	
    /**
     * Displays a progress dialog with a custom message
     * @param strMessage Message to display
     */
    public ProgressDialog displayProgress(String strMessage) {
		// The caller owns the returned dialog and must dismiss it. The back button also cancels
		// it.
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(strMessage);
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(true);
		pDialog.show();
		
		return pDialog;
    }
    
    /**
     * Displays a progress dialog with a custom message
     * @param resourceId Resource id of message to display in the progress
     */
    public ProgressDialog displayProgress(int resourceId) {
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(resourceId));
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(true);
		pDialog.show();
		
		return pDialog;
    }
    
    /**
     * Displays a modal progress dialog with a custom message. Modal in that it cannot be cancelled by the back button or by touching outside
     * @param resourceId Resource id of message to display in the progress
     */
    public ProgressDialog displayModalProgress(int resourceId) {
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(resourceId));
		pDialog.setIndeterminate(true);
		// Neither the back button nor a touch outside closes this dialog, so only the caller's
		// dismiss ends it.
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
		
		return pDialog;
    }
    
    /**
     * Interface to handle URL distribution
     *
     */
    public interface IURLLink {    
        void onLinkClicked(String url);
    }
    
    /**
     * Converts a span to a click able URL
     * @param strBuilder String builder to convert url to link
     * @param span SPanable to turn into a link
     * @param listener Listener to catch onclick
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final IURLLink listener) {
        // Range and flags are read before the swap, so the clickable span covers the same text
        // with the same flags.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				if(listener != null) {
					listener.onLinkClicked(span.getURL());
				}
			}
        };
        // The URLSpan is removed after its replacement is set, so a click only reaches the
        // listener with the URL. With a null listener the link does nothing.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
    
    /**
     * Sets the HTML for a text view
     * @param text Target text view
     * @param html HTML text to set
     * @param listener Listener for URL clicks
     */
    protected void setTextViewHTML(TextView text, String html, IURLLink listener) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // The fromHtml output is copied into a builder so its spans can be replaced.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
          makeLinkClickable(strBuilder, span, listener);
        }
        text.setText(strBuilder);
    }
}
