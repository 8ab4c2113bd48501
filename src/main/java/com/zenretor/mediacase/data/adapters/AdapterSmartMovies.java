/*
 * Shows movies as list rows with two faces, flipped by info buttons. The front holds the title,
 * genres, runtime, synopsis, source icon and poster; the back holds the file name, size, format
 * and buttons to change or clear the match. Each row view carries a ViewHolder that looks up its
 * child views and strings once and wires the click listeners. getView shows a spinner while a
 * movie has no title. Posters come from the memory cache or an asynchronous fetch, and urlLoading
 * drops results that arrive after the row was rebound. The list passed in is the adapter's own
 * list, so the edit methods change it and then notify.
 */
package com.zenretor.mediacase.data.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.SmartMovie.MOVIESOURCE;
import com.zenretor.mediacase.lib.FadeImageView;
import com.zenretor.mediacase.lib.Size;
import com.zenretor.mediacase.lib.ViewFlipper;

import java.util.List;

public class AdapterSmartMovies extends ArrayAdapter<SmartMovie> {

	/**
	 * Set as the movie clicker's tag, so the movie click listener gets both the movie and its
	 * poster view.
	 */
	public static class TagObject {
		public View sharedView = null;
		public SmartMovie movie = null;
	}

	private LayoutInflater inflater = null;

	private List<SmartMovie> movies = null;

	/**
	 * Size passed to the image cache and fetcher for poster thumbnails.
	 */
	private Size imageSize = null;

	private OnClickListener clickListenerMovie = null;
	private OnClickListener clickListenerChangeTMDB = null;
	private OnClickListener clickListenerClearTMDB = null;

	/**
	 * When false, getView hides the info buttons on both faces, so rows cannot be flipped.
	 */
	private boolean allowManualSearch = true;

	public AdapterSmartMovies(Context context, Size imageSize,
			OnClickListener clickListenerMovie, 
			OnClickListener clickListenerChangeTMDB, 
			OnClickListener clickListenerClearTMDB, 
			List<SmartMovie> items) {
		super(context, R.layout.listitem_smartmovie, items);

		this.clickListenerMovie = clickListenerMovie;
		this.clickListenerChangeTMDB = clickListenerChangeTMDB;
		this.clickListenerClearTMDB = clickListenerClearTMDB;

		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.movies = items;

		this.imageSize = imageSize;

		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void clearItems() {
		movies.clear();
		notifyDataSetChanged();
	}
	
	public void setAllowManualSearch(boolean b) {
		this.allowManualSearch = b;
	}

	/**
	 * The new movie is appended at the end rather than placed where the old one was.
	 */
	public void replaceMovie(SmartMovie oldM, SmartMovie newM) {
		movies.remove(oldM);
		movies.add(newM);
		notifyDataSetChanged();
	}

	public void removeMovie(SmartMovie movie) {
		movies.remove(movie);
		notifyDataSetChanged();
	}	

	/**
	 * The movie's saved position is used as the insert index when it is set and smaller than the
	 * list size; otherwise the movie is appended. Example: with 5 movies, position 2 inserts it
	 * third, while position 7 or -1 appends it.
	 */
	public void addMovie(SmartMovie movie) {
		if(movie.getPosition() != -1 && movie.getPosition() < movies.size()) {
			movies.add(movie.getPosition(), movie);			
		}
		else {
			movies.add(movie);
		}

		notifyDataSetChanged();	
	}

	private static class ViewHolder {
		/**
		 * Poster path the row is waiting for. A fetch callback applies its bitmap only while this
		 * still equals its own path.
		 */
		String urlLoading = null;
		String urlLoaded = null;

		ImageView ivSource = null;

		TextView txtMovieTitle = null;
		TextView txtMovieGenre = null;
		TextView txtMovieRuntime = null;
		TextView txtMovieSynopsis = null;

		TextView txtTitle = null;
		TextView txtFilename = null;
		TextView txtContentFormat = null;
		TextView txtFileSize = null;

		View btnChange = null;
		View btnClear = null;

		FadeImageView ivMovieImage = null;

		View ivMovieClicker = null;

		View view = null;
		View viewBack = null;
		View pbLoading = null;

		View ivInfo = null;
		View ivInfoBack = null;

		Context context = null;

		String generic_filename = null;
		String generic_filesize = null;
		String generic_contentformat = null;
		
		String movie_runtime = null;
		String generic_mins = null;

		/**
		 * Field initializers, including the two flip listeners, run before this body, so
		 * infoClickListener is already set when it is attached below.
		 */
		private ViewHolder(View v, Context context, OnClickListener clickListenerMovie, 
				OnClickListener clickListenerChangeTMDB, OnClickListener clickListenerClearTMDB) {
			this.context = context;
			
			// Label strings are read once per row view instead of on every bind.
			generic_filename = context.getString(R.string.generic_filename);
			generic_filesize = context.getString(R.string.generic_filesize);
			generic_contentformat = context.getString(R.string.generic_contentformat);
			generic_mins = context.getString(R.string.generic_mins);
			
			movie_runtime = context.getResources().getString(R.string.movie_runtime);

			ivMovieClicker = v.findViewById(R.id.rlMovie);
			Configuration.setRippleEffectonClick(ivMovieClicker, context);
			ivMovieClicker.setOnClickListener(clickListenerMovie);

			txtMovieTitle = (TextView)v.findViewById(R.id.txtMovieTitle);
			txtMovieGenre = (TextView)v.findViewById(R.id.txtMovieGenre);
			txtMovieRuntime = (TextView)v.findViewById(R.id.txtMovieRuntime);
			txtMovieSynopsis = (TextView)v.findViewById(R.id.txtMovieSynopsis);

			txtTitle = (TextView)v.findViewById(R.id.txtTitle);
			txtFilename = (TextView)v.findViewById(R.id.txtFilename);
			txtContentFormat = (TextView)v.findViewById(R.id.txtContentFormat);
			txtFileSize = (TextView)v.findViewById(R.id.txtFileSize);

			// The change button may be absent from the layout, so it is wired only when found.
			btnChange = v.findViewById(R.id.txtChangeTMDB);
			if (btnChange != null) {
				Configuration.setRippleEffectonClick(btnChange, context);
				btnChange.setOnClickListener(clickListenerChangeTMDB);
			}

			btnClear = v.findViewById(R.id.txtClearTMDB);
			if (btnChange != null) {
				Configuration.setRippleEffectonClick(btnClear, context);
				btnClear.setOnClickListener(clickListenerClearTMDB);
			}

			ivMovieImage = (FadeImageView)v.findViewById(R.id.ivMovieImage);
			ivMovieImage.setPlaceHolderScaleType(ScaleType.CENTER_CROP);
			ivMovieImage.setPlaceHolderImage(R.drawable.logograyscalesmall);

			view = v.findViewById(R.id.rlMovie);
			pbLoading = v.findViewById(R.id.pbLoadingMovie);

			ivInfo = view.findViewById(R.id.ivInfo);	
			ivInfo.setOnClickListener(infoClickListener);

			ivSource = (ImageView)view.findViewById(R.id.ivSource);

			viewBack = v.findViewById(R.id.rlMovieBack);
			if (viewBack != null) {
				ivInfoBack = viewBack.findViewById(R.id.ivInfoBack);	
				if (ivInfoBack != null) {
					ivInfoBack.setOnClickListener(infoBackClickListener);
				}
			}
		}

		/**
		 * Flips from the front view to the back view; the back listener flips the other way.
		 */
		OnClickListener infoClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewFlipper flip1 = new ViewFlipper(view, viewBack);
				flip1.Flip(1);
			}
		};

		OnClickListener infoBackClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewFlipper flip2 = new ViewFlipper(viewBack, view);
				flip2.Flip(2);
			}
		};

		/**
		 * Shows the front face and hides the back, since a recycled view may have been left
		 * flipped, and sets the tags that the click listeners read.
		 */
		void loadMovieInfo(SmartMovie mv) {
			view.setTag(mv);

			TagObject t = new TagObject();
			t.movie = mv;
			t.sharedView = ivMovieImage;

			ivMovieClicker.setTag(t);

			pbLoading.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);

			if (viewBack != null) {
				viewBack.setVisibility(View.INVISIBLE);
			}

			txtMovieTitle.setText(mv.getMovieTitle() + " (" +  mv.getReleaseYear() + ")");
			txtMovieGenre.setText(mv.getGenres());
			
			// A runtime of -1 shows the no-runtime text. Otherwise a runtime of 120 gives the
			// runtime label, 120 and the minutes label, joined by spaces.
			if (mv.getRuntime() != -1) {
				String str = movie_runtime + " " + String.valueOf(mv.getRuntime()) + " " + generic_mins;
				txtMovieRuntime.setText(str);										
			}
			else {
				txtMovieRuntime.setText(R.string.movie_noruntime);
			}
			
			
			
			txtMovieSynopsis.setText(mv.getDescription());

			// Any source other than DRIVE gets the DLNA icon.
			if (mv.getMovieSource() == MOVIESOURCE.DRIVE) {
				ivSource.setImageResource(R.drawable.drive);
			}
			else {
				ivSource.setImageResource(R.drawable.dlna);	
			}
		}

		void loadMovieBackInfo(SmartMovie mv) {
			txtTitle.setText(mv.getMovieTitle() + " (" + mv.getReleaseYear() + ")");
			txtFilename.setText(generic_filename + " " + mv.getFilenameForDisplay());
			txtFileSize.setText(generic_filesize + " " + mv.getSizeStr());
			txtContentFormat.setText(generic_contentformat + " " + mv.getContentFormat());
			
			
			// The change and clear listeners read the movie from these tags.
			btnChange.setTag(mv);
			btnClear.setTag(mv);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads the list directly; it is the same list the base adapter counts.
		final SmartMovie movie = movies.get(position);
		View v = convertView;

		if (v == null) {
			v = inflater.inflate(R.layout.listitem_smartmovie, null);	

			ViewHolder vHolder = new ViewHolder(v, getContext(), clickListenerMovie,
					clickListenerChangeTMDB, clickListenerClearTMDB);
			v.setTag(vHolder);
		}

		final ViewHolder holder = (ViewHolder)v.getTag();


		// A movie without a title is still loading, so only the spinner is shown.
		if (movie.getTitle() == null) {
			holder.pbLoading.setVisibility(View.VISIBLE);
			holder.view.setVisibility(View.GONE);
			if (holder.viewBack != null) {
				holder.viewBack.setVisibility(View.GONE);
			}
		}
		else {
			holder.loadMovieInfo(movie);
			holder.loadMovieBackInfo(movie);

			if (!allowManualSearch) {
				holder.ivInfo.setVisibility(View.GONE);
				holder.ivInfoBack.setVisibility(View.GONE);
			}

			// Clears any poster left from the row's previous movie before the new one is looked
			// up.
			holder.ivMovieImage.setImage(null);
			holder.ivMovieImage.setPlaceHolderImage(R.drawable.logograyscalesmall);
			

			if (movie.getPosterPath() != null && movie.getPosterPath().length() > 0) {
				Bitmap b = DataAccess.getInstance().getImageFromMemory(movie.getPosterPath(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL);

				// image is already in memory
				if (b != null) {
					holder.ivMovieImage.setImage(b);
					holder.urlLoading = null; // a fetch still running for the row's previous movie is dropped
				} else { 
					// Marks the poster this row now waits for. Rebinding the row to another movie
					// overwrites it, and this fetch's result is then ignored.
					holder.urlLoading = movie.getPosterPath();
					holder.urlLoaded = null;

					final String path = movie.getPosterPath();

					DataAccess.getInstance().getImage(movie.getPosterPath(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {
						@Override
						public void onBitmapReady(final Bitmap b) {
							// The view is changed only inside a runnable posted through the app
							// handler, never directly in the fetch callback.
							Configuration.getAppHandler().post(new Runnable() {
								@Override
								public void run() {
									if (holder.urlLoading != null && holder.urlLoading.compareTo(path) == 0) {
										holder.urlLoaded = path;
										holder.ivMovieImage.changeImage(b);
										holder.urlLoaded = null;
										holder.urlLoading = null;
									}
								}
							});
						}
					});

				}
			}
			else {

				// With no poster, clearing the token drops any fetch still running for the row's
				// previous movie.
				holder.urlLoading = null;
				holder.urlLoaded = null;
			}
		}

		return v;
	}

}
