package com.zenretor.mediacase.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.providers.DLNAProvider;
import com.zenretor.mediacase.lib.Worker;
import com.zenretor.mediacase.lib.WorkerFunnel;

import java.util.Date;

/**
 * Fragment base that adds a throttled refresh. The refresh resets DataAccess and restarts DLNA
 * discovery through a worker funnel.
 */
public abstract class TabbedFragmentBase extends FragmentBase  {   
	/**
     * Did we manage to retrieve at least some movies after the discovery process ?
     */
    protected boolean moviesFilled = false;

    /**
     * What was the time the last refresh was called ?
     */
    private long lastRefreshTime = 0;
    
    /**
     * An array of threads to execute work
     */
    private WorkerFunnel funnelRefresh = new WorkerFunnel(1);
    
	/**
	 * Called for destroy
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
    
    /**
     * Placeholder for UPnP discovery checks, does nothing
     */
    private void checkUPnPDiscovery() {
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = super.onCreateView(inflater, container, savedInstanceState);
           
        // If there is a saved instance, check the discovery
    	if(savedInstanceState != null) {
    		this.checkUPnPDiscovery();
    	}
        
        return v;
    }

    /**
     * Refresh the server list and re-discover devices
     * @param bForce Force the refresh
     * @param bCheckFunnelStatus Currently unused
     */
	public void refresh(boolean bForce, final boolean bCheckFunnelStatus) {
		// Avoid calling refresh too often
		if(!bForce) {		
			// Try refresh not more than 2000 ms
			long curTime = new Date().getTime();
			// A non-forced call within 2000 ms of the last refresh is ignored. After a refresh at
			// t=10000, a call at 12000 returns and a call at 12001 runs.
			if(curTime - lastRefreshTime <= 2000) {
				// Do nothing
				return;
			}
		}
		// A forced call also restarts the 2000 ms window.
		lastRefreshTime  = new Date().getTime();
		
		// Clean the data access
		DataAccess.getInstance().reset();
		
		// Executed code before refresh
		onPreRefresh(false);
		
		// Workers are cleared before the add, so the new worker is never among those removed.
		funnelRefresh.clearWorkers();
		funnelRefresh.addWorker(new Worker(new Worker.IThreadFunction() {
			@Override
			public Object doWork() {
				// This runs in the funnel worker, where DataAccess is reset a second time after
				// cleanMyMovies. onPreRefresh always gets false, whatever bCheckFunnelStatus is.
				// onPostRefresh runs here right after discovery starts, before discovery has
				// ended.
				DataAccess.getInstance().cleanMyMovies();
				
				// Clean the data access
				DataAccess.getInstance().reset();
				
				// Check if there are new files available
		        DataAccess.getInstance().startDLNADiscovery(new DLNAProvider.IDiscovery() {
					// Success and error both end in onDlnaDiscoveryEnded, posted to the handler's
					// thread, so subclasses get one callback either way.
					@Override
					public void onDiscoveryEnded() {
						// Discovery has ended
						handler.post(new Runnable() {
							@Override
							public void run() {
								onDlnaDiscoveryEnded();
							}
						});	
					}
					@Override
					public void onError() {	
						// Discovery ended with errors
						handler.post(new Runnable() {
							@Override
							public void run() {
								onDlnaDiscoveryEnded();
							}
						});
					}
		        });
		        
		        // Executed code after refresh
		        onPostRefresh();
		        
				return null;
			}
		}));
	}
	
	/**
	 * Execute code before refresh and discovery starts
	 * @param bCheckFunnelStatus Flag that we want to check the status of the funnel
	 */
	protected abstract void onPreRefresh(boolean bCheckFunnelStatus);
	
	/**
	 * Called when the DLNA discovery is finished
	 */
	protected abstract void onDlnaDiscoveryEnded();
	
	/**
	 * Execute code after refresh and discovery starts
	 */
	protected abstract void onPostRefresh();
	
	/**
	 * Implement this abstract in order to save the fragment reference in the parent activity
	 * @param fragment The fragment to save
	 */
	public abstract void saveFragment(Fragment fragment);
}
