package com.zenretor.mediacase.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for the app's fragments. onCreateView inflates getContentView, restores saved state, runs
 * onInitialize and only then marks the fragment active. onDestroyView clears the flag again.
 */
public abstract class FragmentBase extends Fragment  {
	/**
	 * Helper to execute callback to UI thread
	 */
    protected Handler handler = new Handler();
    
    /**
     * Fragment view
     */
    protected View v = null;
    
    /**
     * Is fragment active
     */
    protected boolean active = false;
    
    /**
     * This event is fired when the fragment is attached the UI
     */
	@Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

	
	/**
	 * The layout is inflated without a parent, so layout_ attributes on its root are not applied.
	 * The root must be a ViewGroup for the cast to succeed.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load view and save it
		v = (ViewGroup)inflater.inflate(getContentView(), null); 
		
		// Restore state if saved instance state is present
		if(savedInstanceState != null) {
	    	// Restore runs before onInitialize so that initialization sees the restored values.
	    	onRestoreState(savedInstanceState);
		}
		
		// Initialize the content of the fragment
		onInitialize();
		
		// It's ready
		active = true;
		
		// active stays true from here until onDestroyView.
		return v;
    }
	
	/**
	 * Fired on fragment start
	 */
	@Override
    public void onStart() {
	    // Execute the base class method
		super.onStart();
	}
	
	/**
	 * Fired on view destroy
	 */
	@Override
    public void onDestroyView() {
		// Not active anymore
		active = false;
		
		// Execute the base class method
		super.onDestroyView();
	}
	
	/**
	 * Fired on fragment resumed
	 */
    @Override
    public void onResume() {
		super.onResume();
    }
    
    /**
     * This is called to save the state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the state of that instance
		onSaveState(outState);
    }
	
    /**
     * Fragment was paused
     */
    protected void onFragmentPause() {
    }
    
    /**
     * Fragment was resumed
     */
    protected void onFragmentResume() {
    }
  
	// ---------------------------------------------------- Abstract Methods ---------------------------------------------- //
	/**
	 * Called to initialize the contents of the fragment
	 */
	protected abstract void onInitialize();
	
    /**
     * Returns the layout for the fragment
     * @return The layout used for that fragment
     */
    protected abstract int getContentView();
    
    /**
     * Restores the per instance state from the saved instance bundle
     * @param inState Instance state bundle
     */
    protected abstract void onRestoreState(Bundle inState);
    
    /**
     * Called to save the instances state 
     * @param outState Bundle to put this fragment state into
     */
    protected abstract void onSaveState(Bundle outState);
    
    // ---------------------------------------------- Public Functions -------------------------------------------- //
    /**
     * Displays a progress dialog with a custom message
     * @param strMessage Message to display
     */
    public ProgressDialog displayProgress(String strMessage) {
		ProgressDialog pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(strMessage);
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(true);
		pDialog.show();
		
		return pDialog;
    }
    
    /**
     * Sets the fragment as visible or not
     *
	 */
	public void setFragmentVisible(boolean bStatus, boolean bNotify) {
		// Hooks fire only when the current user visible hint changes, so showing an already
		// visible fragment calls nothing. With bNotify false only the hint changes.
		if(bNotify) {
			if(bStatus) {
				if(!getUserVisibleHint()) {
					onFragmentResume();
				}
			} else {
				if(getUserVisibleHint()) {
					onFragmentPause();
				}
			}
		}

		// The hint is updated after the comparison. Updating it first would suppress every hook.
		setUserVisibleHint(bStatus);
	}
	
	/**
	 * Returns if the fragment is active
	 * @return True if fragment is active
	 */
	public boolean isActive() {
		return active;
	}
}
