/*
 * Shows the user's movies filtered by a genre, year or search query taken from the launching
 * intent's extras, loading them in pages as the list is scrolled. Each page is fetched from
 * DataAccess on a new thread and posted through the inherited handler, where rows are added to the
 * adapter and indexed by URL in allMovies so no movie appears twice. The scroll listener shows a
 * placeholder row keyed "null-progress" while the next page loads. A full reload runs when
 * DataAccess reports updated movies. A partial re-query runs after a movie's link is changed in
 * ActivityVideoFile.
 */
package com.zenretor.mediacase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.adapters.AdapterSmartMovies;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.fragments.FragmentTabbedMyMovies;
import com.zenretor.mediacase.lib.Size;
import com.zenretor.mediacase.lib.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityMoviesByCategory extends ActionBarActivityBase 
{
    private Toolbar toolbar = null;
	/**
	 * Poster size in pixels, converted from 106 by 73 dp at creation so rows scale with screen
	 * density.
	 */
	private int imageHeight = 0;
	private int imageWidth = 0;
	private ListView lstMovies = null;
	private ProgressBar pbLoadingMovie = null;
	private AdapterSmartMovies adapter = null;
	/**
	 * Mirrors the adapter's rows, keyed by movie URL and including the progress placeholder; used
	 * to drop duplicates and to find rows to remove.
	 */
	private HashMap<String, SmartMovie> allMovies = new HashMap<String, SmartMovie>();
	/**
	 * Row offset of the next page; the scroll listener sets it, and onMoviesUpdated resets it to
	 * 0.
	 */
	private int offsetStart = 0;
	/**
	 * Page size; a page shorter than this is taken as the last one.
	 */
	private int limit = 50;
	/**
	 * True while a page is loading and left true once a short page arrives, which stops further
	 * paging.
	 */
	private boolean loadingMore = false;
	private String genre = null;
	private String year = null;
	private String query = null;
	/**
	 * Set when the change-link screen is opened, so reCheckMovies can drop that movie's row before
	 * re-querying; cleared by every result.
	 */
	private SmartMovie movieBeingChanged = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only an OK result from the movie-info request triggers a recheck; any other result just
		// clears movieBeingChanged.
		if (resultCode==Activity.RESULT_OK)
		{
			if (requestCode==FragmentTabbedMyMovies.ACTIVITYMOVIEINFOREQUESTCODE)
			{
				// Passes an OK result on to this activity's caller, so it knows a movie changed
				// too.
				Intent i = new Intent();
				setResult(Activity.RESULT_OK, i);
				reCheckMovies();
			}
		}
		
		movieBeingChanged = null;
	}

	@Override
	protected int getContentView() 
	{
		return R.layout.activity_moviesbycategory;
	}

	@Override
	protected void onSaveState(Bundle outState) 
	{
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) 
	{
	}

	@Override
	protected void onCreate() 
	{
		// Registered here and removed in onDestroy; its onMoviesUpdated drives the initial load
		// when movies were not yet available.
		DataAccess.getInstance().addMovieInfoFetcherListener(this, movieFetcherListener);
		initiateMediaServerWatch();
		imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 106f, getResources().getDisplayMetrics());
		imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73f, getResources().getDisplayMetrics());
		
		pbLoadingMovie = (ProgressBar) findViewById(R.id.pbLoadingMovie);
		
		lstMovies = (ListView) findViewById(R.id.lstItems);
		
		Size imageSize = new Size(imageWidth, imageHeight);
		adapter =  new AdapterSmartMovies(this, imageSize, clickListenerMovie, clickListenerChangeTMDB, clickListenerClearTMDB, new ArrayList<SmartMovie>());
		lstMovies.setAdapter(adapter);
		
	    toolbar = (Toolbar) findViewById(R.id.toolbar);
	    
	    if (toolbar != null) 
	    {
	        setSupportActionBar(toolbar);
	        ActionBar actionBar = getSupportActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setTitle(R.string.generic_mydlnafolders);
	    }
	    
	    // Pages through results: each time the last row becomes visible it adds the progress row
	    // and asks for the next page with the active filter.
	    lstMovies.setOnScrollListener(new AbsListView.OnScrollListener() 
	    {
	    	// First visible position of the last page request; it stops repeated onScroll calls at
	    	// the same position from loading the same page twice.
	    	private int priorFirst = -1;
	    	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
			       // Skipped while a load is pending or after the last page, and when every row
			       // already fits on screen.
			       if ((!loadingMore) && (visibleItemCount < totalItemCount))
			       {
			    	   if (firstVisibleItem + visibleItemCount == totalItemCount) // reached last item
			    	   {
			    		   //already done before
 			    		   if (firstVisibleItem == priorFirst) return;
			    		   addProgress();
			    		   priorFirst = firstVisibleItem;
			    		   // addProgress has just put the placeholder into allMovies, so
			    		   // subtracting one counts only real movies: 50 movies plus the
			    		   // placeholder give size 51 and offset 50.
			    		   offsetStart = allMovies.size()-1;
			    		   if (genre!=null)
			    			   showMoviesByGenre(genre, false);
			    		   else if (year!=null)
			    			   showMoviesByYear(year, false);
			    		   else if (query!=null)
			    			   showMoviesByQuery(query, false);
			    	   }
			    	   else // the end was left: reaching it again, even at the same position, loads the next page
			    		   priorFirst = -1;
			       }
			}
		});
	    
	    Intent i = getIntent();
		if (i!=null)
		{
			Bundle b = i.getExtras();
			if (b!=null)
			{
				genre = b.getString("genre");
				year = b.getString("year");
				query = b.getString("query");
				// Genre takes precedence over year, and year over query, when more than one extra
				// is present.
				if (genre!=null)
				{
					ActionBar actionBar = getSupportActionBar();
					if (actionBar!=null) actionBar.setTitle(genre + " " + getResources().getString(R.string.generic_movies));
					// If movies are ready, the first page loads now; otherwise the spinner shows
					// until onMoviesUpdated calls onMoviesFetched.
					if (moviesFilled)
						showMoviesByGenre(genre, true);
					else
						pbLoadingMovie.setVisibility(View.VISIBLE);
				}
				else if (year!=null)
				{
					ActionBar actionBar = getSupportActionBar();
					if (actionBar!=null) actionBar.setTitle(year + " " + getResources().getString(R.string.generic_movies));
					if (moviesFilled)
						showMoviesByYear(year, true);
					else
						pbLoadingMovie.setVisibility(View.VISIBLE);
				}
				else if (query!=null)
				{
					ActionBar actionBar = getSupportActionBar();
					if (actionBar!=null) actionBar.setTitle(query);
					if (moviesFilled)
						showMoviesByQuery(query, true);
					else
						pbLoadingMovie.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		DataAccess.getInstance().removeMovieInfoFetcherListener(this);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean handled = true;
	    switch (item.getItemId()) 
	    {
		    case android.R.id.home:
			      finish();
			      break;
			default:
			      handled = super.onOptionsItemSelected(item);
			      break;
	    }
	    return handled;
	}
	
	/**
	 * Removes the edited movie's row, then re-queries every page loaded so far; addMovie skips the
	 * URLs still present, so only the changed or new entries are appended.
	 */
	private void reCheckMovies()
	{
		if (movieBeingChanged!=null)
		{
			AdapterSmartMovies adapter = (AdapterSmartMovies) lstMovies.getAdapter();
			adapter.removeMovie(movieBeingChanged);
			
			allMovies.remove(movieBeingChanged.getURL());
		}
		// The query runs off the UI thread, and the rows are added in the posted runnable.
		new Thread ( new Runnable() 
		{
            @Override
            public void run() 
            {
            	final boolean allowManualSearch = DataAccess.getInstance().isManualSearchAllowed();
            	ArrayList<SmartMovie> movies =null;
				if (genre!=null)
					movies = getMoviesByGenre(genre, true);
				else if (year!=null)
					movies = getMoviesByYear(year, true);
				else if (query!=null)
					movies = getMoviesByQuery(query, true);
				
				final ArrayList<SmartMovie> myMovies = movies;
				
            	handler.post(new Runnable() 
            	{
        			@Override
        			public void run() 
        			{
        				if ((lstMovies.getAdapter()!=null)&&(myMovies!=null))
        				{
        					((AdapterSmartMovies) lstMovies.getAdapter()).setAllowManualSearch(allowManualSearch);
                			for(SmartMovie movie : myMovies)
                				addMovie(movie);
                		}
        			}
        		});
            }
       }).start();
	}
	
	/**
	 * Re-reads the filter extras and loads the first page; called after onMoviesUpdated has
	 * cleared the list and reset the offset.
	 */
	private void onMoviesFetched()
	{
		Intent i = getIntent();
		if (i!=null)
		{
			Bundle b = i.getExtras();
			if (b!=null)
			{
				genre = b.getString("genre");
				year = b.getString("year");
				query = b.getString("query");
				if (genre!=null)
				{
					ActionBar actionBar = getSupportActionBar();
					if (actionBar!=null) actionBar.setTitle(genre + " " + getResources().getString(R.string.generic_movies));
					showMoviesByGenre(genre, true);
				}
				else if (year!=null)
				{
					ActionBar actionBar = getSupportActionBar();
					if (actionBar!=null) actionBar.setTitle(year + " " + getResources().getString(R.string.generic_movies));
					showMoviesByYear(year, true);
				}
				else if (query!=null)
				{
					ActionBar actionBar = getSupportActionBar();
					if (actionBar!=null) actionBar.setTitle(query);
					showMoviesByQuery(query, true);
				}
			}
		}
	}
	
	private void showMoviesByGenre(final String genre, final boolean firstTimer)
	{
		// Hides the initial spinner; later pages show the in-list progress row instead.
		pbLoadingMovie.setVisibility(View.INVISIBLE);
		
		// Blocks the scroll listener from starting another load until this page is posted and
		// found to be full.
		loadingMore = true;
		new Thread ( new Runnable() 
		{
            @Override
            public void run() 
            {
            	final boolean allowManualSearch = DataAccess.getInstance().isManualSearchAllowed();
            	
            	final ArrayList<SmartMovie> myMovies = getMoviesByGenre(genre, false);
            	
    			if (!firstTimer)
    			{
    				// Paging loads wait half a second before posting, so the progress row stays
    				// visible for at least that pause beyond the query time.
    				try{ Thread.sleep(500);}catch(Exception ex){}
    			}
            	
            	handler.post(new Runnable() 
            	{
        			@Override
        			public void run() 
        			{
        				if (lstMovies.getAdapter()!=null)
        					((AdapterSmartMovies) lstMovies.getAdapter()).setAllowManualSearch(allowManualSearch);
        				// A full page (50 rows) means more may follow, so paging is re-enabled;
        				// for example 37 rows leave loadingMore true and scrolling loads nothing
        				// more.
        				if (myMovies.size()==limit)
        					loadingMore = false;
        				
        				// The placeholder is removed before the new rows are appended, so it never
        				// sits between pages.
        				removeProgress();
        				
        				for(SmartMovie movie : myMovies)
        					addMovie(movie);
        				
        			}
        		});
            }
       }).start();
	}

	/**
	 * Builds a comma-separated list of SQL-escaped serial numbers of the online DLNA servers,
	 * which is empty when none are online, and queries one genre page. With forRecheck the range
	 * starts at 0 and covers everything loaded so far: offsetStart 50 and limit 50 give offset 0
	 * and limit 100.
	 */
	private ArrayList<SmartMovie> getMoviesByGenre(String genre, boolean forRecheck)
	{
		String filter = "";
		ArrayList<DLNAServer> servers = DataAccess.getInstance().getOnlineDLNAServers();
		for (DLNAServer server : servers)
		{
			if (filter.length()>0)
				filter+=",";
			filter+= DatabaseUtils.sqlEscapeString(String.valueOf(server.getSerialNumber()));
		}
		int offset = offsetStart;
		int limit = this.limit;
		if (forRecheck)
		{
			limit = limit + offset;
			offset = 0;
		}
		return DataAccess.getInstance().getMyMoviesByGenre(filter, genre, offset, limit);
	}
	
	/**
	 * Same flow as showMoviesByGenre, fetching by year instead.
	 */
	private void showMoviesByYear(final String year, final boolean firstTimer)
	{
		pbLoadingMovie.setVisibility(View.INVISIBLE);
		
		loadingMore = true;
		new Thread ( new Runnable() 
		{
            @Override
            public void run() 
            {
            	final boolean allowManualSearch = DataAccess.getInstance().isManualSearchAllowed();
            	
            	final ArrayList<SmartMovie> myMovies = getMoviesByYear(year, false);
            	
    			if (!firstTimer)
    			{
    				try{ Thread.sleep(500);}catch(Exception ex){}
    			}
            	
            	handler.post(new Runnable() 
            	{
        			@Override
        			public void run() 
        			{
        				if (lstMovies.getAdapter()!=null)
        					((AdapterSmartMovies) lstMovies.getAdapter()).setAllowManualSearch(allowManualSearch);
        				
            			if (myMovies.size()==limit)
        					loadingMore = false;
        				
        				removeProgress();
        				
        				for(SmartMovie movie : myMovies)
        					addMovie(movie);
        			}
        		});
            }
       }).start();
	}
	
	/**
	 * Same server filter and recheck range as getMoviesByGenre, applied to a year.
	 */
	private ArrayList<SmartMovie> getMoviesByYear(String year, boolean forRecheck)
	{
		String filter = "";
		ArrayList<DLNAServer> servers = DataAccess.getInstance().getOnlineDLNAServers();
		for (DLNAServer server : servers)
		{
			if (filter.length()>0)
				filter+=",";
			filter+= DatabaseUtils.sqlEscapeString(String.valueOf(server.getSerialNumber()));
		}
		int offset = offsetStart;
		int limit = this.limit;
		if (forRecheck)
		{
			limit = limit + offset;
			offset = 0;
		}
		return DataAccess.getInstance().getMyMoviesByYear(filter, year, offset, limit);
	}
	
	/**
	 * Same flow as showMoviesByGenre, fetching by a free-text query instead.
	 */
	private void showMoviesByQuery(final String query, final boolean firstTimer)
	{
		pbLoadingMovie.setVisibility(View.INVISIBLE);
		
		loadingMore = true;
		new Thread ( new Runnable() 
		{
            @Override
            public void run() 
            {
            	final boolean allowManualSearch = DataAccess.getInstance().isManualSearchAllowed();
            
            	final ArrayList<SmartMovie> myMovies = getMoviesByQuery(query, false);
    			
    			if (!firstTimer)
    			{
    				try{ Thread.sleep(500);}catch(Exception ex){}
    			}
            	
            	handler.post(new Runnable() 
            	{
        			@Override
        			public void run() 
        			{
        				if (lstMovies.getAdapter()!=null)
        					((AdapterSmartMovies) lstMovies.getAdapter()).setAllowManualSearch(allowManualSearch);
        				
            			if (myMovies.size()==limit)
        					loadingMore = false;
        				
        				removeProgress();
        				
        				for(SmartMovie movie : myMovies)
        					addMovie(movie);
        			}
        		});
            }
       }).start();
	}
	
	/**
	 * Unlike the genre and year fetches, it builds no server filter and passes only the query and
	 * the page range.
	 */
	private ArrayList<SmartMovie> getMoviesByQuery(String query, boolean forRecheck)
	{
		int offset = offsetStart;
		int limit = this.limit;
		if (forRecheck)
		{
			limit = limit + offset;
			offset = 0;
		}
		return DataAccess.getInstance().queryMyMovies(query, offset, limit);
	}
	
	/**
	 * Adds a row only if its URL is not yet in allMovies, which keeps overlapping pages and
	 * recheck results from duplicating rows.
	 */
	private void addMovie(SmartMovie movie)
	{
		if (lstMovies.getAdapter()==null) return;
		
		 if (allMovies.containsKey(movie.getURL()))
			 return;
		
		 if (lstMovies.getAdapter()== null) return;
			
		 allMovies.put(movie.getURL(), movie);
		((AdapterSmartMovies) lstMovies.getAdapter()).addMovie(movie);
	}
	
	/**
	 * Adds at most one placeholder row, a SmartMovie with URL "null-progress", to the end of the
	 * list.
	 */
	private void addProgress()
	{
		if (lstMovies.getAdapter()==null) return;
		
		 if (allMovies.containsKey("null-progress"))
			 return;
		
		 SmartMovie movie = new SmartMovie("null-progress", null);
		 
		 if (lstMovies.getAdapter()== null) return;
		 
		 allMovies.put("null-progress", movie);
		((AdapterSmartMovies) lstMovies.getAdapter()).addMovie(movie);
	}
	
	/**
	 * Removes the placeholder from both allMovies and the adapter; does nothing when none is
	 * shown.
	 */
	private void removeProgress()
	{
		if (lstMovies.getAdapter()==null) return;
		
		SmartMovie movie = allMovies.get("null-progress");
		if (movie == null) return;
		
		 if (lstMovies.getAdapter()== null) return;
		 
		allMovies.remove("null-progress");
		((AdapterSmartMovies) lstMovies.getAdapter()).removeMovie(movie);
	}
	
	/**
	 * Opens the details screen for the tapped row's movie; the row's tag must be an
	 * AdapterSmartMovies.TagObject.
	 */
	private View.OnClickListener clickListenerMovie = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			final AdapterSmartMovies.TagObject t = (AdapterSmartMovies.TagObject) v.getTag();
			if (t!=null)
			{
				Intent intent = new Intent(ActivityMoviesByCategory.this, ActivityMovieDetails.class);
				Bundle b = new Bundle();
				b.putParcelable("movie", t.movie);
				intent.putExtras(b);
				// On API 21 and up, the poster view is shared as "movieimage" for the transition,
				// and the navigation bar background is also shared when it exists.
				if (Build.VERSION.SDK_INT>=21)
				{
					
					View navigationBar = ActivityMoviesByCategory.this.findViewById(android.R.id.navigationBarBackground);
					List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();

					if (navigationBar != null)
						pairs.add(Pair.create(navigationBar, "android:navigation:background"));
					pairs.add(Pair.create(t.sharedView, "movieimage"));
					ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ActivityMoviesByCategory.this, pairs.toArray(new Pair[pairs.size()]));
				   ( ActivityMoviesByCategory.this).startActivity(intent, options.toBundle());
				}
				else
					ActivityMoviesByCategory.this.startActivity(intent);
			}
		}
	};
	
	/**
	 * Opens ActivityVideoFile for the tagged movie and remembers it, so onActivityResult can
	 * replace its row.
	 */
	private View.OnClickListener clickListenerChangeTMDB = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent(ActivityMoviesByCategory.this, ActivityVideoFile.class);
			Bundle b = new Bundle();
			SmartMovie movie =  (SmartMovie) v.getTag();
			b.putParcelable("movie", movie);
			intent.putExtras(b);
			movieBeingChanged = movie;
			ActivityMoviesByCategory.this.startActivityForResult(intent, FragmentTabbedMyMovies.ACTIVITYMOVIEINFOREQUESTCODE);
			
		}
	};
	
	/**
	 * Unlinks the tagged movie behind a progress dialog; the callback posts its result, removing
	 * the row on success or showing an error on failure.
	 */
	private View.OnClickListener clickListenerClearTMDB = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			final SmartMovie movie =  (SmartMovie) v.getTag();
			final ProgressDialog pDialog = displayProgress(ActivityMoviesByCategory.this.getString(R.string.generic_inprogress));
			
			DataAccess.getInstance().unlinkTMDBMovie(movie, new Worker.ICallBack() 
			{
				@Override
				public void onWorkDone(final Object retVal) 
				{
					handler.post(new Runnable()
					{

						@Override
						public void run() 
						{
							pDialog.dismiss();
							// The worker's return value is read as a Boolean success flag.
							boolean ret =(Boolean) retVal;
							if (lstMovies.getAdapter()!=null)
							{
								if (ret)
								{
									allMovies.remove(movie.getURL());
									AdapterSmartMovies adapter = (AdapterSmartMovies) lstMovies.getAdapter();
									adapter.removeMovie(movie);
								}
								else
								{
									displayErrorMessage(R.string.err_generic);
								}
							}
						}
						
					});
				}
			}
			) ;
		}
	};
	
	/**
	 * Reacts only to onMoviesUpdated; the other callbacks are left empty.
	 */
	private DataAccess.IMoviesFetcher movieFetcherListener = new DataAccess.IMoviesFetcher()
	{
		@Override
		public void onMoviesUpdated(boolean onlyMovies)
		{
			handler.post(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{	
	    			// Resets paging and empties both allMovies and the adapter before reloading,
	    			// so old rows cannot block new ones through the URL check.
	    			ActivityMoviesByCategory.this.offsetStart = 0;
	    			ActivityMoviesByCategory.this.allMovies.clear();
	    			if (ActivityMoviesByCategory.this.lstMovies.getAdapter()!=null)
	    				((AdapterSmartMovies)ActivityMoviesByCategory.this.lstMovies.getAdapter()).clearItems();
	    			ActivityMoviesByCategory.this.onMoviesFetched();
    			}
    		});
		}

		@Override
		public void onBuildingLibrary()
		{
		}

		@Override
		public void onMovieRemoved(Object obj, DataAccess.MOVIECATEGORY type)
		{
			
		}

		@Override
		public void onMovieAdded(Object obj, DataAccess.MOVIECATEGORY type)
		{
			
		}

	};
}
