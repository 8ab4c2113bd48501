/*
 * Shows the years that have movies, each with its movie count and newest first, and opens a year's
 * movies when one is tapped. showYears builds the adapter from DataAccess.getYears() on its first
 * call and afterwards merges every year into it through updateItem. updateItem drops years whose
 * count is zero and re-sorts the rest. AdapterYears keeps an ordered list for display plus a map
 * from year string to entry, used to find the entry to replace. A swipe refresh is delegated to
 * the parent tab fragment, and onDiscoveryEnded stops the spinner and shows the no-media text when
 * the movie count comes back as zero.
 */
package com.zenretor.mediacase.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.mediacase.ActivityMoviesByCategory;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.base.FragmentBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.MovieYear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Fragment to display the list of years
 *
 */
public class FragmentYears extends FragmentBase
{	
	private ListView lstYears = null;
	private SwipeRefreshLayout swipeYears = null;
	/**
	 * Hidden during loading; only onDiscoveryEnded makes it visible.
	 */
	private View txtNoMedia = null;
	
	public static Fragment newInstance()
	{
		return new FragmentYears();
	}
	
	@Override
	protected int getContentView()
	{
		return R.layout.fragment_years;
	}

	@Override
	protected void onInitialize()
	{
		txtNoMedia = v.findViewById(R.id.txtNoMedia);
		txtNoMedia.setVisibility(View.GONE);
		
		swipeYears = (SwipeRefreshLayout)v.findViewById(R.id.swipeYears);
		swipeYears.setColorSchemeColors(getResources().getColor(R.drawable.color_primary), getResources().getColor(R.drawable.color_primarydark), getResources().getColor(R.drawable.color_primary));
		
		lstYears = (ListView)v.findViewById(R.id.lstItems);
		swipeYears.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// If the parent refresh throws, for example because the parent is another type,
				// the exception is swallowed and the no-media text is not hidden.
				try
				{
					((FragmentTabbedMyMovies)getParentFragment()).refresh(false,false);
					txtNoMedia.setVisibility(View.GONE);
				}
				catch(Exception e)
				{}
			}
		});
		   
		displayProgress();
	}
	
	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
	}

	@Override
	protected void onSaveState(Bundle outState)
	{
	}
	
	@Override
	public void onDestroyView()
	{		
		super.onDestroyView();
	}
	
	public class AdapterYears extends ArrayAdapter<MovieYear>
	{
		private LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private int resource = -2;
		private List<MovieYear> years = null;
		/**
		 * Year string to displayed entry. The constructor replaces this empty map with the one it
		 * is given.
		 */
		private HashMap<String, MovieYear> mapYears = new HashMap<String, MovieYear>();
		
		private String strMovies = null;
		private String strMovie = null;
		
		public AdapterYears(Context context, int resource, ArrayList<MovieYear> years, HashMap<String, MovieYear> mapYears)
		{
			super(context, resource, years);
			this.resource = resource;
			// The list and map are used as given, so clearItems and updateItem change the caller's
			// objects.
			this.years = years;
			this.mapYears = mapYears;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			strMovies = " " + getResources().getString(R.string.generic_movies) + " ";
			strMovie = " " + getResources().getString(R.string.generic_movie) + " ";
		}

		public void clearItems()
		{
			years.clear();
			mapYears.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * A null year is ignored. A count of 0 removes the stored entry for that year, or the
		 * argument itself if the year is unknown. Any other count replaces the stored entry or
		 * adds a new one and re-sorts the list, so a year going from 4 to 5 movies keeps its place
		 * in the list.
		 */
		public void updateItem(MovieYear year)
		{
			if(year != null)
			{
				if(year.getMovieCount() == 0)
				{
					if(mapYears.containsKey(year.getYear()) == true)
					{
						MovieYear oldYear = mapYears.get(year.getYear());
						years.remove(oldYear);
					}
					else
					{
						years.remove(year);
					}
					mapYears.remove(year.getYear());
				}
				else
				{
					MovieYear oldYear = null;
					if(mapYears.containsKey(year.getYear()) == true)
					{
						oldYear = mapYears.get(year.getYear());
						mapYears.remove(year.getYear());
					}
					
					if(oldYear == null)
					{
						years.add(year);
					}
					else
					{
						years.remove(oldYear);
						years.add(year);
					}
					
					mapYears.put(year.getYear(), year);
					Collections.sort(years, new Comparator<MovieYear>()
					{
					      @Override
					      public int compare(MovieYear item1, MovieYear item2)
					      {
					    	 // Descending string order, so "2016" comes before "2009". The
					    	 // comparison is by string, not by number.
					    	 return item2.getYear().compareTo(item1.getYear());
					      }
					});
				}
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount()
		{
			return years.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MovieYear mYear = years.get(position);
			View v = convertView;		    
		    if(v == null)
		    {
		        v = inflater.inflate(R.layout.listitem_year, null);
		    }
		    
		    // The year string is stored on both the row and its click target; onYearClick reads it
		    // back.
		    v.setTag(mYear.getYear());
		    		    
		    final View ivMoviesYearClicker = v.findViewById(R.id.ivMoviesYearClicker);
		    ivMoviesYearClicker.setTag(mYear.getYear());
			Configuration.setRippleEffectonClick(ivMoviesYearClicker, getContext());
		    ivMoviesYearClicker.setOnClickListener(onYearClick);
		    
		    TextView txtTitle = (TextView)v.findViewById(R.id.txtMoviesYear);
		    txtTitle.setText("(" + mYear.getYear() + ")");
		    
		    TextView txtMovieCnt = (TextView)v.findViewById(R.id.txtMovieCnt);
		    // The singular word is used only for exactly 1; a count of 0 uses the plural.
		    if(mYear.getMovieCount() == 1)
		    	txtMovieCnt.setText(mYear.getMovieCount() + strMovie);
		    else
		    	txtMovieCnt.setText(mYear.getMovieCount() + strMovies);
		    
		    return v;
		}
	}
	
	/**
	 * Before the first showYears there is no adapter, and the update is ignored.
	 */
	public void updateYear(MovieYear mYear)
	{
		if(lstYears.getAdapter() != null)
			((AdapterYears)(lstYears.getAdapter())).updateItem(mYear);
	}
	
	/**
	 * Shows the spinner 50 ms later and hides the no-media text at the same time.
	 */
	public void displayProgress()
	{		
		handler.postDelayed(new Runnable()
		{
			public void run()
			{				
				swipeYears.setRefreshing(true);
				txtNoMedia.setVisibility(View.GONE);
			}
		},50L);
	}
	
	public void clearItems()
	{
		if(lstYears.getAdapter() != null)
			((AdapterYears)(lstYears.getAdapter())).clearItems();
	}
	
	public void onDiscoveryEnded()
	{
		// Acts only when a refresh is showing. The count arrives through a callback and is applied
		// via handler. The text appears only for a count of 0 while the fragment is still
		// attached.
		if(swipeYears.isRefreshing())
		{
			swipeYears.setRefreshing(false);
			DataAccess.getInstance().getMoviesCount(new DataAccess.IMoviesCount()
			{				
				@Override
				public void onFetchedMoviesCount(int number)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if(getActivity() != null && number == 0)
								txtNoMedia.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		}
	}
	
	public void showYears()
	{
		// Only years with a positive count go into the list. The map handed to the adapter still
		// holds the zero-count years, and updateItem drops them when they arrive with a count of
		// 0.
		if(lstYears.getAdapter() == null)
		{
			ArrayList<MovieYear> years = new ArrayList<MovieYear>();
			HashMap<String,MovieYear> mapYears = DataAccess.getInstance().getYears();
			for (Map.Entry<String,MovieYear> entry : mapYears.entrySet())
			{
				if(entry.getValue().getMovieCount() > 0)
					years.add(entry.getValue());
			}
			
			Collections.sort(years, new Comparator<MovieYear>()
			{
			      @Override
			      public int compare(MovieYear item1, MovieYear item2)
			      {
			    	 return item2.getYear().compareTo(item1.getYear());
			      }
			});

			AdapterYears adapter = new AdapterYears(getContext(),R.layout.listitem_year,years, mapYears);						
			lstYears.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		else
		{			
			// Every year from the data layer goes through updateItem, which re-sorts after each
			// non-zero entry.
			AdapterYears adapter = (AdapterYears)(lstYears.getAdapter());
			HashMap<String,MovieYear> mapYears = DataAccess.getInstance().getYears();
			
			for (Map.Entry<String,MovieYear> entry : mapYears.entrySet())
			{
				adapter.updateItem(entry.getValue());
			}
		}	
		
		// Stops the spinner and hides the no-media text, whichever branch ran.
		swipeYears.setRefreshing(false);
		txtNoMedia.setVisibility(View.GONE);
	}
	
	/**
	 * Opens the movies of the tapped year through the host activity, with the parent fragment's
	 * request code.
	 */
	private View.OnClickListener onYearClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String year = (String)v.getTag();
			
			Intent intent = new Intent(getContext(), ActivityMoviesByCategory.class);            
            Bundle b = new Bundle();
            b.putString("year", year);
            intent.putExtras(b);
            getActivity().startActivityForResult(intent, FragmentTabbedMyMovies.ACTIVITYMOVIEINFOREQUESTCODE);
		}				
	};	
}
