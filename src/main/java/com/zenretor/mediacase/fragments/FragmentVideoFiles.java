/*
 * Lists the video files held on the DLNA servers that are currently online, in a paged,
 * swipe-to-refresh list whose rows open a detail activity. showOtherMovies queries one page on a
 * background thread and passes each row back through handler to addMovie. addMovie runs on the UI
 * thread and updates the filename-keyed map and the adapter's list together. The scroll listener
 * asks for the next page when the last row comes into view, using the map's size as the offset.
 * loadingMore holds back further requests until the pending one has answered, swiping delegates to
 * the parent tab fragment, and onDiscoveryEnded stops the spinner.
 */
package com.zenretor.mediacase.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.mediacase.ActivityVideoFile;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.base.FragmentBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.dlna.DLNAServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Display the other video files of the online DLNA servers
 * 
 *
 */
public class FragmentVideoFiles extends FragmentBase
{	
	private ListView lstMovies = null;
	/**
	 * Movies currently listed, keyed by filename. A later movie with a known filename either
	 * replaces the stored one or is dropped, and the map's size sets the offset of the next page.
	 */
	private HashMap<String,SmartMovie> allOtherMovies = new HashMap<String,SmartMovie>();
	private SwipeRefreshLayout swipeVideoFiles = null;
	
	/**
	 * Set at the start of showOtherMovies and cleared when its results are posted back; while it
	 * is set, the scroll listener requests nothing.
	 */
	private boolean loadingMore = false;
	/**
	 * Row offset for the next non-reload fetch; the scroll listener sets it and clearItems resets
	 * it to 0.
	 */
	private int offsetStart = 0;
	/**
	 * Page size, and also the smallest block a reload asks for.
	 */
	private int limit = 20;
	
	public static Fragment newInstance()
	{
		return new FragmentVideoFiles();
	}
	
	@Override
	protected int getContentView()
	{
		return R.layout.fragment_videofiles;
	}

	@Override
	protected void onInitialize()
	{
		swipeVideoFiles = (SwipeRefreshLayout)v.findViewById(R.id.swipeVideoFiles);
		swipeVideoFiles.setColorSchemeColors(getResources().getColor(R.drawable.color_primary), getResources().getColor(R.drawable.color_primarydark), getResources().getColor(R.drawable.color_primary));
		
		lstMovies = (ListView)v.findViewById(R.id.lstItems);
		// The adapter starts empty; rows only reach it through addMovie.
		AdapterOtherMovies adapter = new AdapterOtherMovies(getContext(), R.layout.listitem_file, new ArrayList<SmartMovie>());
		lstMovies.setAdapter(adapter);
		swipeVideoFiles.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Refreshing is left to the parent tab fragment; any exception, including a parent
				// of another type failing the cast, is swallowed.
				try
				{
					((FragmentTabbedMyMovies)getParentFragment()).refresh(false,false);
				}
				catch (Exception e)
				{}
			}
		});   
		
		lstMovies.setOnScrollListener(new AbsListView.OnScrollListener ()
		{
			private int priorFirst = -1;
		    @Override
		    public void onScroll (AbsListView view, int first, int visible, int total)
		    {
		    	// Paging only happens when the list is longer than the screen and no fetch is
		    	// pending, so a list that fits on screen never loads another page by scrolling.
		    	if(!loadingMore && visible < total)
		    	{
		    		if(first + visible == total)
		    		{
		    			if(first != priorFirst) // Load each page only once
		    			{
		    				priorFirst = first;
		    				// With 20 movies listed, the next page is requested from row 19.
		    				offsetStart = allOtherMovies.size() - 1;
		    				showOtherMovies(false);
		    			}
		    		}
		    		else // the end was left: reaching it again, even at the same position, loads the next page
		    			priorFirst = -1;
		    	}
		    }
		    
		    @Override
		    public void onScrollStateChanged (AbsListView view, int scrollState)
		    {}
		});
		
		// The spinner stays on until results arrive or discovery ends.
		displayProgress();
	}

	@Override
	public void onDestroyView()
	{		
		super.onDestroyView();
	}
	
	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
	}

	@Override
	protected void onSaveState(Bundle outState)
	{
	}
	
	public void onDiscoveryEnded()
	{
		if(swipeVideoFiles.isRefreshing())
			swipeVideoFiles.setRefreshing(false);
	}

	/**
	 * Runs on the UI thread and does nothing while the fragment is detached. A movie whose
	 * filename is already listed replaces the stored one only when its position is not -1;
	 * otherwise it is ignored. orderBy is handed to the adapter, which then re-sorts by filename.
	 */
	public void addMovie(final SmartMovie movie, final boolean orderBy)
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(allOtherMovies.containsKey(movie.getFilename()) == true)
					{
						if(movie.getPosition() != -1)
						{
							SmartMovie oldM = allOtherMovies.get(movie.getFilename());
							allOtherMovies.remove(movie.getFilename());
							allOtherMovies.put(movie.getFilename(), movie);
							if(lstMovies.getAdapter() != null)
								((AdapterOtherMovies)(lstMovies.getAdapter())).replaceMovie(oldM, movie);
						}
					}
					else
					{
						allOtherMovies.put(movie.getFilename(), movie);				
						if(lstMovies.getAdapter() != null)
							((AdapterOtherMovies)(lstMovies.getAdapter())).addMovie(movie, orderBy);
					}
				}
			});
		}
	}	

	/**
	 * The adapter is given the stored instance rather than the argument, because it removes by
	 * object and the stored one is what its list holds.
	 */
	public void removeMovie(final SmartMovie movie)
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(allOtherMovies.containsKey(movie.getFilename()) == true)
					{
						SmartMovie m = allOtherMovies.get(movie.getFilename());
						allOtherMovies.remove(movie.getFilename());
						if(lstMovies.getAdapter() != null)
							((AdapterOtherMovies)(lstMovies.getAdapter())).removeMovie(m);
					}
				}
			});
		}
	}
	
	/**
	 * Runs on the UI thread; resetting offsetStart makes the next page start from row 0.
	 */
	public void clearItems()
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					offsetStart = 0;
					if(lstMovies.getAdapter() != null)
						((AdapterOtherMovies)(lstMovies.getAdapter())).clearItems();
					allOtherMovies.clear();
				}
			});
		}
	}
	
	/**
	 * Turns the spinner on 50 ms later through handler rather than immediately.
	 */
	public void displayProgress()
	{		
		handler.postDelayed(new Runnable()
		{
			public void run()
			{				
				swipeVideoFiles.setRefreshing(true);
			}
		},50L);
	}
	
	/**
	 * With reload true the listed rows are replaced by a fresh query from row 0; otherwise one
	 * page from offsetStart is appended. Offset and limit are copied into finals before the thread
	 * starts, so later changes to the fields do not affect this request.
	 */
	public void showOtherMovies(final boolean reload)
	{
	    loadingMore = true;
	    
	    final int localOffset;
	    if(reload)
	    	localOffset = 0;
	    else
	    	localOffset = offsetStart;
	    final int localLimit;
	    // A reload refetches everything listed as one block. With 59 rows listed it asks for 59
	    // rows from 0; with none it asks for 20.
	    if(reload)
	    	localLimit = Math.max(allOtherMovies.size(), limit);
	    else
	    	localLimit = limit;
		    
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
			    // Get DLNA servers
	    	    String serials = "";
			    // Each online server's serial number is quoted and escaped by sqlEscapeString and
			    // joined with commas, so two servers give two quoted values separated by one
			    // comma.
			    ArrayList<DLNAServer> servers = DataAccess.getInstance().getOnlineDLNAServers();
			    for(DLNAServer server : servers)
			    {
			    	if(serials.length() > 0)
			    		serials = serials + ",";
			    	serials = serials + DatabaseUtils.sqlEscapeString(String.valueOf(server.getSerialNumber()));
			    }
			    
			    // The database read runs on this background thread, not on the UI thread.
			    final ArrayList<SmartMovie> myMovies = DataAccess.getInstance().getMyMoviesOthers(serials, localOffset, localLimit);
			    
			    handler.post(new Runnable()
			    {
				    @Override
					public void run()
				    {
				    	loadingMore = false;
				    	// Clearing happens only once results are back, so the old rows stay
				    	// visible during the query.
				    	if(reload)
				    		clearItems();
						swipeVideoFiles.setRefreshing(false);
						
						for(SmartMovie movie : myMovies)
						{
							// orderBy is false, so rows keep the query's order or their own
							// position.
							addMovie(movie, false);
					    }
					}
			    });
			}
		});
		thread.start();
	}
	
	/**
	 * Backs the list with the list passed in and edits it directly through its own methods before
	 * notifying the view.
	 */
	public class AdapterOtherMovies extends ArrayAdapter<SmartMovie>
	{
		private LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private int resource = -2;
		private List<SmartMovie> movies = null;
				
		public AdapterOtherMovies(Context context, int resource, List<SmartMovie> objects)
		{
			super(context, resource, objects);
			this.resource = resource;
			movies = objects;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void clearItems()
		{
			movies.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * The new movie is appended at the end rather than taking the old one's place.
		 */
		public void replaceMovie(SmartMovie oldM, SmartMovie newM)
		{
			movies.remove(oldM);
			movies.add(newM);
			notifyDataSetChanged();
		}
		
		public void removeMovie(SmartMovie movie)
		{
			movies.remove(movie);
			notifyDataSetChanged();
		}
		
		public void addMovie(SmartMovie movie, boolean orderBy)
		{
			// A position inside the list inserts there: with 10 rows, position 3 goes to index 3.
			// Position -1 or 10 or more appends.
			if(movie.getPosition() != -1 && movie.getPosition() < movies.size())
			{
				movies.add(movie.getPosition(), movie);
			}
			else
			{
				movies.add(movie);
			}
			if(orderBy == true)
			{
				Collections.sort(movies, new Comparator<SmartMovie>()
				{
				      @Override
				      public int compare(SmartMovie item1, SmartMovie item2)
				      {
				    	 return item1.getFilename().compareToIgnoreCase(item2.getFilename());
				      }
				});
			}
			notifyDataSetChanged();
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SmartMovie movie = movies.get(position);			
			// Recycled row views are reused; only new rows are inflated.
			View v = convertView;		    
		    if(v == null)
		    {
		        v = inflater.inflate(resource, null);
		    }
		    
			final View ivVideoFileClicker = v.findViewById(R.id.ivClicker);
			Configuration.setRippleEffectonClick(ivVideoFileClicker, getContext());
			// The click listener reads the movie from this tag.
			ivVideoFileClicker.setTag(movie);
			ivVideoFileClicker.setOnClickListener(clickListenerOtherMovie);
		    
		    TextView txtTitle = (TextView)v.findViewById(R.id.txtFile);
		    txtTitle.setText(movie.getFilenameForDisplay());
		    
		    return v;
		}
	}
	
	/**
	 * Starts the detail activity through the host activity with the parent fragment's request
	 * code, so the result is delivered to the activity.
	 */
	private View.OnClickListener clickListenerOtherMovie = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getContext(), ActivityVideoFile.class);            
            Bundle b = new Bundle();
            SmartMovie mov = (SmartMovie)v.getTag();
            b.putParcelable("movie", mov);
            intent.putExtras(b);
            getActivity().startActivityForResult(intent, FragmentTabbedMyMovies.ACTIVITYMOVIEINFOREQUESTCODE);
		}				
	};
}
