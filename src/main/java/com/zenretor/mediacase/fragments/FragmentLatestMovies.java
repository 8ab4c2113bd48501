/*
 * Lists recently added movies in a pull-to-refresh ListView through AdapterSmartMovies, and opens
 * details, a file editor or an unlink action from its rows. showLatestMovies queries DataAccess on
 * a background thread, filtered by the serials of online DLNA servers. Then, on handler, it
 * optionally clears the list and passes each result to addMovie. addMovie, removeMovie and
 * clearItems run on the UI thread and keep latestMovies, keyed by filename, in step with the
 * adapter rows, so each filename appears at most once. onDiscoveryEnded stops the indicator and
 * shows the empty-state text when the movie count is zero.
 */
package com.zenretor.mediacase.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.zenretor.mediacase.ActivityMovieDetails;
import com.zenretor.mediacase.ActivityVideoFile;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.base.FragmentBase;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.adapters.AdapterSmartMovies;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.lib.Size;
import com.zenretor.mediacase.lib.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentLatestMovies extends FragmentBase
{
	private ListView lstMovies = null;
	private AdapterSmartMovies adapter = null;
	private View txtNoMedia = null;
	/**
	 * Mirrors the adapter rows by filename and is read and changed only inside runOnUiThread
	 * blocks.
	 */
	private HashMap<String, SmartMovie> latestMovies = new HashMap<String, SmartMovie>();

	private SwipeRefreshLayout swipeLatestMovies = null;

	private int imageHeight = 0;
	private int imageWidth = 0;

	public static Fragment newInstance()
	{
		return new FragmentLatestMovies();
	}

	@Override
	protected int getContentView() {
		return R.layout.fragment_latestmovies;
	}

	@Override
	protected void onInitialize()
	{
		this.txtNoMedia = v.findViewById(R.id.txtNoMedia);
		this.txtNoMedia.setVisibility(View.GONE);

		// Poster thumbnails are 73 x 106 dp converted to pixels and truncated; for example,
		// density 2 gives 146 x 212 px.
		imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 106, getResources().getDisplayMetrics());
		imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73, getResources().getDisplayMetrics());

		swipeLatestMovies = (SwipeRefreshLayout) v.findViewById(R.id.swipeLatestMovies);
		swipeLatestMovies.setColorSchemeColors(getResources().getColor(R.drawable.color_primary), getResources().getColor(R.drawable.color_primarydark), getResources().getColor(R.drawable.color_primary));
		lstMovies = (ListView)v.findViewById(R.id.lstMovies);
		
		Size imageSize = new Size(imageWidth, imageHeight);
		// The adapter is created once here with an empty list, so the later adapter null checks
		// pass after initialization.
		this.adapter = new AdapterSmartMovies(getContext(), imageSize, clickListenerMovie, clickListenerChangeTMDB, clickListenerClearTMDB, new ArrayList<SmartMovie>());
		lstMovies.setAdapter(adapter);

        swipeLatestMovies.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
           @Override
           public void onRefresh()
           {
           	// Any exception from the cast or the refresh is swallowed, leaving the indicator as it
           	// is.
           	try {
        	   FragmentTabbedMyMovies f = (FragmentTabbedMyMovies) FragmentLatestMovies.this.getParentFragment();
              	f.refresh(false, false);
                txtNoMedia.setVisibility(View.GONE);
               } catch (Exception e) {
                	// Ignore
               }
           }});

		displayProgress();
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {

	}

	@Override
	protected void onSaveState(Bundle outState) {

	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	public void addMovie(final SmartMovie movie)
	{
		// When the fragment is detached, the movie is dropped without being recorded.
		if (getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{             	   
					if (latestMovies.containsKey(movie.getFilename())) {
						// A known filename is replaced only when the movie's position is not -1;
						// otherwise the call changes nothing.
						if (movie.getPosition()!=-1) {
							SmartMovie oldM = latestMovies.get(movie.getFilename());
							latestMovies.remove(movie.getFilename());
							latestMovies.put(movie.getFilename(), movie);
							if (lstMovies.getAdapter()!=null)
								((AdapterSmartMovies)lstMovies.getAdapter()).replaceMovie(oldM, movie);			    	   
						}
					} else {
						latestMovies.put(movie.getFilename(), movie);
						if (lstMovies.getAdapter()!=null)
							((AdapterSmartMovies)lstMovies.getAdapter()).addMovie(movie);			    	   
					}
				}});			
		}
	}

	/**
	 * The adapter row and its entry in latestMovies are removed.
	 */
	public void removeMovie(final SmartMovie movie)
	{
		if (getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{             	   
					if (latestMovies.containsKey(movie.getFilename())) {
						SmartMovie found = latestMovies.get(movie.getFilename());
						latestMovies.remove(movie.getFilename());
						if (lstMovies.getAdapter()!=null)
							((AdapterSmartMovies)lstMovies.getAdapter()).removeMovie(found);
					}
				}});			
		}
	}

	public void clearItems() {
		if (getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{             	   
					if (lstMovies.getAdapter()!=null)
						((AdapterSmartMovies)lstMovies.getAdapter()).clearItems();		
					latestMovies.clear();
				}});			
		}
	}
   
	public void onDiscoveryEnded()
	{
     	// Only acts while the indicator shows; the count callback's result is posted to handler
     	// and shows the text only if still attached and zero.
     	if (swipeLatestMovies.isRefreshing()) {
	      	swipeLatestMovies.setRefreshing(false);
	      	DataAccess.getInstance().getMoviesCount(new DataAccess.IMoviesCount() {
				@Override
				public void onFetchedMoviesCount(final int moviesCount) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity()!=null && moviesCount == 0) {
								txtNoMedia.setVisibility(View.VISIBLE);
							}
						}
					});
				}});
      	}
	}

	public void showLatestMovies(final boolean reload)
	{
		txtNoMedia.setVisibility(View.GONE);
		new Thread(new Runnable() {
			public void run()
			{
				final boolean allowManualSearch = DataAccess.getInstance().isManualSearchAllowed();
				String serialFilter = "";
		      	ArrayList<DLNAServer> servers = DataAccess.getInstance().getOnlineDLNAServers();
		        for(DLNAServer server : servers) {
		        	// For servers with serials 12 and 34 this builds '12','34'.
		        	if (serialFilter.length()>0)
		        		serialFilter+=",";
		        	// quotes are doubled so a serial number cannot break out of the SQL literal
		        	serialFilter+="'" + String.valueOf(server.getSerialNumber()).replace("'", "''") + "'";
		        }
				// Without reload the query waits 500 ms first; with reload it runs at once and the
				// old rows are cleared before the new ones are added.
				if (!reload) {
					try { Thread.sleep(500); } catch(Exception e) {}
				}
				// The query runs on the worker thread, and only the results are handed to the UI
				// through handler.
				final ArrayList<SmartMovie> myMovies = DataAccess.getInstance().getLatestMyMovies(serialFilter);
				handler.post(new Runnable() {
					@Override
					public void run()
					{             	   
			    	   // clearItems and each addMovie go through runOnUiThread in that order, so
			    	   // the clear lands before the new rows.
			    	   if (reload)
			    		   clearItems();
			    	   if (lstMovies.getAdapter()!=null)
			    		   ((AdapterSmartMovies)lstMovies.getAdapter()).setAllowManualSearch(allowManualSearch);
			    	   swipeLatestMovies.setRefreshing(false);
			    	   for(SmartMovie movie : myMovies)
			    		   addMovie(movie);
					}});			
			}}).start();
	}

	public void displayProgress()
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				swipeLatestMovies.setRefreshing(true);
				txtNoMedia.setVisibility(View.GONE);
			}
		}, 50);
	}

// ---------------------------- Other UI controls ----------------------------
	
	private View.OnClickListener clickListenerMovie = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The adapter tags rows with a TagObject; clicks on views without one are ignored.
			AdapterSmartMovies.TagObject o = (AdapterSmartMovies.TagObject) view.getTag();
			if (o!=null)
			{
				SmartMovie movie = o.movie;
	        	// Start activity with the movie details
				Intent intent = new Intent(getActivity(), ActivityMovieDetails.class);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("movie", movie);
				intent.putExtras(mBundle);

				// On API 21 and above the row image is shared under "movieimage", together with
				// the navigation bar background when it is found, and the activity is started from
				// the fragment with these options.
				if(android.os.Build.VERSION.SDK_INT >= 21)
				{
					View navigationBar = getActivity().findViewById(android.R.id.navigationBarBackground);
					List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();
					if (navigationBar!=null)
						pairs.add(Pair.create(navigationBar, "android:navigation:background"));					
					pairs.add(Pair.create(o.sharedView, "movieimage"));
					Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs.toArray(new Pair[pairs.size()])).toBundle();
					startActivity(intent, options);
				} else {					
					getActivity().startActivity(intent);
				}
			}
		}
	};

	private View.OnClickListener clickListenerChangeTMDB = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), ActivityVideoFile.class);
			Bundle mBundle = new Bundle();
			// This listener reads a SmartMovie straight from the tag, unlike clickListenerMovie's
			// TagObject.
			SmartMovie movie = (SmartMovie)v.getTag();
			mBundle.putParcelable("movie", movie);			
			intent.putExtras(mBundle);  
			// Started from the activity with the request code, so the result goes to the activity.
			getActivity().startActivityForResult(intent, FragmentTabbedMyMovies.ACTIVITYMOVIEINFOREQUESTCODE);
		}};

	private View.OnClickListener clickListenerClearTMDB = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final SmartMovie movie = (SmartMovie)v.getTag();
			// The dialog stays up until the unlink callback. Its dismissal is posted to handler
			// because the callback arrives through Worker, and the list rows are not changed here.
			final ProgressDialog pDialog = displayProgress(getString(R.string.generic_inprogress));
			DataAccess.getInstance().unlinkTMDBMovie(movie, new Worker.ICallBack() {						
				@Override
				public void onWorkDone(Object retVal)
				{
					handler.post(new Runnable() {						
						@Override
						public void run() {
							pDialog.dismiss();							
						}});					
				}});		
		}};

}
