/*
 * Shows movie genres as a two-column grid of image tiles with a pull-to-refresh indicator, built
 * from the genre map that DataAccess returns. The parent FragmentTabbedMyMovies drives it. A swipe
 * asks the parent to refresh, then showGenres either builds the adapter or merges each genre into
 * it through updateItem, and onDiscoveryEnded stops the indicator and shows the empty-state text
 * when the movie count is zero. The adapter keeps a list for display order and a name-keyed map,
 * and updateItem changes both together. Each tile first draws a bitmap from memory, then fetches
 * one in the background and swaps it in only if the tile still shows the same genre name.
 */
package com.zenretor.mediacase.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenretor.mediacase.ActivityMoviesByCategory;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.base.FragmentBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.MovieGenre;
import com.zenretor.mediacase.lib.FadeImageView;
import com.zenretor.mediacase.lib.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentGenres extends FragmentBase {

	private GridView gridGenres = null;
	private SwipeRefreshLayout swipeGenres = null;
	private View txtNoMedia = null;

	public static Fragment newInstance() {
		return new FragmentGenres();
	}

	@Override
	protected int getContentView() {
		return R.layout.fragment_genres;
	}

	@Override
	protected void onInitialize() {
		// The empty-state text stays hidden until a discovery ends with a movie count of zero.
		this.txtNoMedia = v.findViewById(R.id.txtNoMedia);
		this.txtNoMedia.setVisibility(View.GONE);
		
		swipeGenres = (SwipeRefreshLayout) v.findViewById(R.id.swipeGenres);
		swipeGenres.setColorSchemeColors(getResources().getColor(R.drawable.color_primary), getResources().getColor(R.drawable.color_primarydark), getResources().getColor(R.drawable.color_primary));
		
        gridGenres = (GridView)v.findViewById(R.id.gridItems);
        displayProgress();
        // The cast and the refresh call sit in a try, so any exception thrown here, including a
        // failed cast of the parent, is swallowed and the indicator is left as it is.
        swipeGenres.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
           	@Override
           	public void onRefresh()
            {
           		try {
		           	FragmentTabbedMyMovies f = (FragmentTabbedMyMovies) FragmentGenres.this.getParentFragment();
		           	f.refresh(false, false);
		           	txtNoMedia.setVisibility(View.GONE);
                } catch (Exception e) {
                	// Ignore
                }
            }
        });
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		
	}

	@Override
	protected void onSaveState(Bundle outState) {
		
	}

	public void displayProgress()
	{
		// Runs on handler after 50 ms, so a showGenres or onDiscoveryEnded that runs inside that
		// window is followed by the indicator turning back on.
		handler.postDelayed(new Runnable()
			{
			   @Override
			   public void run()
			   {
				   swipeGenres.setRefreshing(true);
				   txtNoMedia.setVisibility(View.GONE);
			   }
			}, 50);
	}

	public void updateGenre(MovieGenre genre) {
		// Calls made before showGenres has set an adapter are dropped.
		if (gridGenres.getAdapter()!=null)
			((AdapterGenres)gridGenres.getAdapter()).updateItem(genre);
	}

	public void clearItems() {
		if (gridGenres.getAdapter()!=null)
			((AdapterGenres)gridGenres.getAdapter()).clearItems();		
	}

	public void showGenres(boolean firstTime) {
		// The map object returned here is handed to the adapter, which later puts and removes
		// entries in that same map.
		HashMap<String, MovieGenre> mapGenres = DataAccess.getInstance().getGenres();
		if (this.gridGenres.getAdapter()==null)
		{
			// On the first call the list follows HashMap iteration order, not any sorting.
			ArrayList<MovieGenre> genres = new ArrayList<MovieGenre>();
			for(Map.Entry<String, MovieGenre> entry : mapGenres.entrySet()) {
				genres.add(entry.getValue());
			}
			AdapterGenres adapter = new AdapterGenres(getContext(), R.layout.listitem_box, genres, mapGenres);
			this.gridGenres.setAdapter(adapter);
		} else {
			// Later calls merge through updateItem, so zero-count genres drop out and changed ones
			// are replaced in place; genres missing from the map are not removed.
			AdapterGenres adapter = (AdapterGenres)this.gridGenres.getAdapter();
			for(Map.Entry<String, MovieGenre> entry : mapGenres.entrySet()) {
				adapter.updateItem(entry.getValue());
			}
		}
		swipeGenres.setRefreshing(false);
		txtNoMedia.setVisibility(View.GONE);
	}

	public void onDiscoveryEnded() {
		// Only acts while the refresh indicator is showing. The text is made visible once the
		// count arrives as zero, and only if the fragment is still attached.
		if (swipeGenres.isRefreshing()) {
	      	swipeGenres.setRefreshing(false);
	      	// The count arrives through a callback, so the view change is posted to handler rather
	      	// than made directly.
	      	DataAccess.getInstance().getMoviesCount(new DataAccess.IMoviesCount() {
				@Override
				public void onFetchedMoviesCount(final int moviesCount) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (FragmentGenres.this.getActivity() != null && moviesCount == 0) {
								txtNoMedia.setVisibility(View.VISIBLE);
							}
						}
					});
				}});
      	}
	}
		
// ---------------------------- Adapter custom class ----------------------------
	
	public class AdapterGenres extends ArrayAdapter<MovieGenre> {
		   private LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   private List<MovieGenre> genres = null;

		   private HashMap<String, MovieGenre> mapGenres = new HashMap<String, MovieGenre>();
		   private Size imageSize = null; 

		   @SuppressLint("NewApi")
		   public AdapterGenres(Context context, int rId, List<MovieGenre> genres, HashMap<String, MovieGenre> mapGenres)
		   {
			   super(context, rId, genres);
			   this.genres = genres;
			   this.mapGenres = mapGenres;
			   this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			   // Each tile image is square: half the screen width minus 30 dp. For example, at
			   // 1080 px wide and density 3, dp30 is 90 and the side is 540 - 90 = 450 px.
			   Display display = getActivity().getWindowManager().getDefaultDisplay();
			   Point size = new Point();
			   int width;

			   // Display.getSize only exists from API 13, so older devices use getWidth.
			   if(android.os.Build.VERSION.SDK_INT < 13)
				   width = display.getWidth();
			   else {
				   display.getSize(size);
				   width = size.x;
			   }

			   int dp30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
			   width = (width / 2) - dp30;
			   this.imageSize = new Size(width, width);
		   }

		   /**
		    * Genres are matched by name. A zero count removes the stored object for that name, or
		    * else the passed object. A non-zero count replaces the old entry at its index; for
		    * example, updating B in [A,B,C] gives [A,B',C]. A new name is appended.
		    */
		   public void updateItem(MovieGenre genre) {
			   if(genre.getMovieCount()==0) {
				   // remove if exists
				   if (mapGenres.containsKey(genre.getName())) {
					   MovieGenre oldGenre = mapGenres.get(genre.getName());
					   genres.remove(oldGenre);
				   } else {
					   genres.remove(genre);
				   }
				   mapGenres.remove(genre.getName());
			   } else {
				   MovieGenre oldGenre = null;
				   if (mapGenres.containsKey(genre.getName())) {
					   oldGenre = mapGenres.get(genre.getName());
					   mapGenres.remove(genre.getName());
				   }
				   if (oldGenre==null)
					   genres.add(genre);
				   else {					   
					   int position = genres.indexOf(oldGenre);
					   genres.remove(oldGenre);					   
					   // An index of -1 means the map held the name but the list did not, so the
					   // genre is appended.
					   if (position==-1)
						   genres.add(genre);
					   else
						   genres.add(position, genre);
				   }
				   mapGenres.put(genre.getName(), genre);
			   }
			   notifyDataSetChanged();
		   }

		   public void clearItems() {
			   genres.clear();
			   mapGenres.clear();
			   notifyDataSetChanged();
		   }

		   @Override
		   public View getView(int i, View view, ViewGroup viewgroup)  {
			   final MovieGenre genre = this.genres.get(i);

			   View ivBoxClicker = null;
			   // A click listener is attached only when the row is inflated; recycled rows keep
			   // theirs.
			   if(view==null) {
				   view = inflater.inflate(R.layout.listitem_box, null);

				   ivBoxClicker = view.findViewById(R.id.ivBoxClicker);
				   Configuration.setRippleEffectonClick(ivBoxClicker, getActivity());   
				   ivBoxClicker.setOnClickListener(onGenreClick);
			   }
			   // Tags are reset on every call because a recycled row may have shown another genre,
			   // and onGenreClick reads the genre from this tag.
			   view.setTag(genre);
			   if (ivBoxClicker==null)
				   ivBoxClicker = view.findViewById(R.id.ivBoxClicker);
			   ivBoxClicker.setTag(genre);

			   TextView txtGenre = (TextView)view.findViewById(R.id.txtBoxName);
			   if(android.os.Build.VERSION.SDK_INT <= 10)
				   txtGenre.setSingleLine(true);
			   final FadeImageView ivOneMovie = (FadeImageView)view.findViewById(R.id.ivOneMovie);
			   ivOneMovie.setImageScaleType(ImageView.ScaleType.FIT_XY);

			   Bitmap bitmap;

			   bitmap = DataAccess.getInstance().getGenreImageFromMemory(genre, imageSize, DataAccess.IMAGETYPE.GENRE);

			   // The image tag holds the genre name now drawn. A null tag marks a fresh row, and a
			   // different name marks a recycled row, so both set the image outright with a
			   // placeholder when no bitmap is cached. For the same name, the image cross-fades
			   // only when isSameImage reports NOTEQUAL and is set directly for NA.
			   if(ivOneMovie.getTag()==null) {
				   ivOneMovie.setTag(genre.getName());
				   ivOneMovie.setImage(bitmap);
				   if (bitmap==null)
					   ivOneMovie.setPlaceHolderImage(R.drawable.logograyscalesmall);		   
			   } else {
				   String tagName = (String) ivOneMovie.getTag();
				   if (tagName.compareTo(genre.getName())!=0 ) {
					   ivOneMovie.setTag(genre.getName());
					   ivOneMovie.setImage(bitmap);
					   if (bitmap==null)
						   ivOneMovie.setPlaceHolderImage(R.drawable.logograyscalesmall);
				   } else {
					   if (bitmap!=null) {
						   Bitmap bOld = ivOneMovie.getImage();
						   Configuration.IMAGECOMPARE cmp = Configuration.isSameImage(bOld, bitmap);
						   if (cmp==Configuration.IMAGECOMPARE.NOTEQUAL) {
							   ivOneMovie.setPlaceHolderImage(bOld);
							   ivOneMovie.changeImage(bitmap);
						   } else if (cmp==Configuration.IMAGECOMPARE.NA) {
							   ivOneMovie.setImage(bitmap);
						   }
					   }
				   }
			   }

			   final String genreName = genre.getName();
			   // A background fetch runs when nothing is cached or the genre is invalidated. The
			   // name is captured so that a row recycled to another genre before the bitmap
			   // arrives ignores it.
			   if (bitmap==null || genre.isInvalidated()) {
				   DataAccess.getInstance().getImage(genre, imageSize,DataAccess.IMAGETYPE.GENRE, new DataAccess.IImageFetcher()
				   	{
					   @Override
					   public void onBitmapReady(final Bitmap bitmap)
					   {
					   	handler.post(new Runnable() {
								@Override
								public void run()
								{
									String tagName = (String) ivOneMovie.getTag();						
									if (tagName.compareTo(genreName)==0) {
										Bitmap bOld = ivOneMovie.getImage();
										Configuration.IMAGECOMPARE cmp = Configuration.isSameImage(bOld, bitmap);
										if (cmp==Configuration.IMAGECOMPARE.NOTEQUAL) {
											ivOneMovie.setPlaceHolderImage(bOld);
											ivOneMovie.changeImage(bitmap);
										} else if (cmp==Configuration.IMAGECOMPARE.NA) {
											ivOneMovie.setImage(bitmap);
										}
									}
								}});
					   }});
			   }
			   txtGenre.setText(genre.getName());
			   return view;
		   }
	}
	
	/**
	 * Opens ActivityMoviesByCategory with the genre name under "genre". It is started from the
	 * activity with the request code, so the result goes to the activity.
	 */
	private View.OnClickListener onGenreClick = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			MovieGenre mGenre = (MovieGenre)view.getTag();
			String genre = mGenre.getName();
			Intent intent = new Intent(getContext(), ActivityMoviesByCategory.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("genre", genre);
			intent.putExtras(mBundle); 
			getActivity().startActivityForResult(intent, FragmentTabbedMyMovies.ACTIVITYMOVIEINFOREQUESTCODE);		
		}
	};

}
