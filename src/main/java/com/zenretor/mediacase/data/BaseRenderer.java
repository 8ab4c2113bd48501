package com.zenretor.mediacase.data;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for media renderers. Subclasses implement playback, while this class keeps control
 * listeners keyed by an owner object. Every change to that map and every dispatch holds
 * lockObject.
 */
abstract public class BaseRenderer {
	/**
	 * List of renderer playback states
	 *
	 */
	public static enum PLAYBACKSTATE { NA, PLAYING, STOPPED, PAUSED, BUFFERING, PLAYINGOTHER };
	
	// Errors
	public static final int ERRORSEEK = 10000;         		// Could not seek to target position
	/**
	 * 1000x codes are failed requests and 2000x codes are crashes inside the renderer's load or
	 * play methods. The default requestNowPlaying reports -1, which is outside both ranges.
	 */
	public static final int ERRORPLAY = 10001;         	// Could not play the current movie
	public static final int ERRORLOADMEDIA = 10002;     // Could not load the movie on the renderer
	public static final int ERRORAPICLIENT = 10003;		// Renderer client API error
	public static final int ERRORCRASHLOADMEDIA = 20001;// The renderer load movie method crashed
	public static final int ERRORCRASHPLAY = 20002;		// The renderer play movie method crashed
	
	/**
	 * Callback called for when a renderer has been connected to 
	 */
	public static interface IMediaRendererControlListener {
		/**
		 * Called when a the renderer has reported a position
		 * @param lTimePosition Media player position reported
		 */
		void onStatusUpdated(PLAYBACKSTATE state, long lTimePosition);
		
		/**
		 * Called when the movie meta data has been updated
		 * @param lTimePosition Media player position reported
		 */
		void onMetaDataUpdated(long lTimePosition);
		
		/**
		 * Called when the size or runtime of the movie is known
		 * @param lTotalRuntime Media total runtime
		 * 
		 */
		void onMovieRuntimeUpdated(long lTotalRuntime);
		
		/**
		 * Called when there is an error with renderer
		 * @param errorCode Error code which indicates what kind of error
		 */
		void onError(int errorCode);
		
		/**
		 * Called when a period of time has passed waiting for information from the player
		 */
		void onTimedOut();	
		
		/**
		 * Called when the renderer volume changes
		 * @param volume Renderer current volume
		 */
		void onVolumeChanged(int volume);
	}
	
	/**
	 * Callback for what a renderer is currently playing
	 *
	 */
	public static interface IMediaRendererNowPlaying {
		/**
		 * Called when a renderer returns information about what is playing right now
		 * @param title
		 * @param subtitle
		 * @param iconUrl
		 */
		void onNowPlaying(String title, String subtitle, String iconUrl);
		
		/**
		 * Called if there is an error
		 * @param errorCode Error code which indicates what kind of error
		 */
		void onError(int errorCode);
		
		/**
		 * Called when a timeout appears
		 */
		void onTimedOut();
	}
	
	/**
	 * Control listeners
	 */
	protected HashMap<Object, IMediaRendererControlListener> controlListeners = new HashMap<Object, IMediaRendererControlListener>();
	
	/**
	 * Lock for sync object
	 */
    private Object lockObject = new Object();
	
	/**
	 * Asks a renderer to select and play a specific movie
	 * @param _this Execution context
	 * @param movie SmartMovie to select on the renderer
	 * @param playItem True if the movie must be launched on the renderer
	 */
    abstract protected void requestPlay(final Context _this, final SmartMovie movie, final boolean playItem);
    
    public abstract boolean isSameRenderer(String rendererID);
    
    public abstract String getID();
    public abstract String getName();

	public abstract String getIconURL();
	
    public abstract String getTitle();
    
    public abstract int getDefaultIconResID();
    
    public abstract void deActivate();
    
    public abstract boolean isActive();
    
    /**
     * Returns the movie runtime for the playing content
     * @return
     */
    public abstract long getMovieRuntime();
    
    /**
	 * Asks a renderer to select and play a specific movie
	 * @param _this Current activity context
	 * @param movie SmartMovie to select on the renderer
	 * @param playItem True if the movie must be launched on the renderer
	 * @param lockObject Key the listener is associated with
     * @param iCallback Callback called for any status updates from the player 
     */
    public void requestPlay(final Context _this, final SmartMovie movie, final boolean playItem, Object lockObject, IMediaRendererControlListener iCallback) {
    	// Add the current control listener
    	addControlListener(lockObject, iCallback);
    	
    	// Execute the original request play
    	requestPlay(_this, movie, playItem);
    }
    
    /**
     * Asks what the renderer is currently playing
     * @param iNowPlaying listener for any events spawned by the renderer engine
     */
    public void requestNowPlaying(Context _this, IMediaRendererNowPlaying iNowPlaying) {
    	// A renderer that doesn't override this answers every query with onError(-1) at once, on
    	// the caller's thread.
    	if(iNowPlaying != null) {
    		iNowPlaying.onError(-1);
    	}
    }
    
    /**
     * The default does nothing, as do the other request methods with empty bodies below.
     */
    public void requestDetach() {    	
    }
    
    /**
     * Requests a seek to a specific position on the renderer media player
     * @param iMilliSecond Milliseconds to seek in the movie
     */
    public void requestSeek(long iMilliSecond) {    	
    }
    
    /**
     * Sets the volume of the renderer
     * @param iVolume Target volume
     */
    public void requestSetVolume(int iVolume) {
    	
    }
    
    /**
     * Requests an increment of the volume of the renderer
     */
    public void requestIncrementVolume() {
    	
    }
    
    /**
     * Requests a decrement of the volume of the renderer
     */
    public void requestDecrementVolume() {
    	
    }
    
    /**
     * Removes an existing control listener
     * @param lockObject Lock object to which a listener is associated with
     */
    public void removeControlListener(Object lockObject) {
    	// An unknown key is ignored. Java locks are reentrant, so a listener calling this from
    	// inside a trigger callback on the same thread would change the map during iteration and
    	// throw ConcurrentModificationException.
    	synchronized(this.lockObject) {
    		if(this.controlListeners.containsKey(lockObject)) {
    			this.controlListeners.remove(lockObject);
    		}
    	}
    }
    
    /**
     * Add a control listener
     * @param lock Lock object
     * @param listener Listener to add
     */
    public void addControlListener(Object lock, IMediaRendererControlListener listener) {
    	synchronized(this.lockObject) {
    		// A null listener is ignored and keeps any existing one. A key already present gets
    		// its listener replaced, so each key holds at most one listener.
    		if(listener != null) {
	    		if(this.controlListeners.containsKey(lock)) {
	    			this.controlListeners.remove(lock);
	    		}
	    		
	    		this.controlListeners.put(lock,  listener);
    		}
    	}
    }
    
    /**
     * Pauses the renderer
     */
    public void requestPause() {
    	
    }
    
    /**
     * Stops the renderer playback
     */
    public void requestStop() {
    	
    }
    
    /**
     * Resume renderer playback
     */
    public void requestResume() {
    	
    }
    
    /**
     * Trigger renderer error
     * @param errorCode Error code passed to all listeners
     */
    protected void triggerOnError(int errorCode) {
    	// Listeners run synchronously while the lock is held, on whichever thread triggers them. A
    	// slow listener delays the others and blocks add and remove. HashMap gives no order among
    	// listeners.
    	synchronized(lockObject) {
    		for(Map.Entry<Object,IMediaRendererControlListener> en : controlListeners.entrySet())	{
				en.getValue().onError(errorCode);
			}
    	}
    }
    
    /**
     * Trigger renderer timeout
     */
    protected void triggerOnTimedOut() {
    	synchronized(lockObject) {
    		for(Map.Entry<Object,IMediaRendererControlListener> en : controlListeners.entrySet())	{
				en.getValue().onTimedOut();
			}
    	}
    }
    
    /**
     * Trigger movie runtime update
     * @param _time Movie runtime
     */
    protected void triggerOnMovieRuntimeUpdated(long _time) {
    	synchronized(lockObject) {
    		for(Map.Entry<Object,IMediaRendererControlListener> en : controlListeners.entrySet())	{
				en.getValue().onMovieRuntimeUpdated(_time);
			}
    	}
    }
	    
    /**
     * Trigger renderer status update
     * @param state Playback state
     * @param _time Stream position
     */
    protected void triggerOnStatusUpdated(PLAYBACKSTATE state, long _time) {
    	synchronized(lockObject) {
    		for(Map.Entry<Object,IMediaRendererControlListener> en : controlListeners.entrySet())	{
				en.getValue().onStatusUpdated(state, _time);
			}
    	}
    }
	    
    /**
     * Trigger renderer metadata
     * @param _time Stream position
     */
    protected void triggerOnMetaDataUpdated(long _time) {
    	synchronized(lockObject) {
    		for(Map.Entry<Object,IMediaRendererControlListener> en : controlListeners.entrySet())	{
				en.getValue().onMetaDataUpdated(_time);
			}
    	}
    }
	    
    /**
     * Trigger renderer volume change
     * @param _volume Renderer volume
     */
    protected void triggerOnVolumeChanged(int _volume) {
    	synchronized(lockObject) {
    		for(Map.Entry<Object,IMediaRendererControlListener> en : controlListeners.entrySet())	{
				en.getValue().onVolumeChanged(_volume);
			}
    	}
    }
}
