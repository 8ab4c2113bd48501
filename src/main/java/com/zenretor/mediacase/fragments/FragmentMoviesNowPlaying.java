/*
 * Lists the media renderers that are currently playing something, one row per renderer. Discovery
 * callbacks and refreshes pass each renderer to processRenderer, which queues a worker that asks
 * the renderer on the handler's thread what it is playing, then waits up to 7 seconds for the
 * answer. An answer adds or updates the renderer's entry in mapMoviesPlaying and the adapter,
 * while an error or a timeout removes it. A polling thread keeps the swipe spinner on while the
 * list is empty. If no answer stops it within about 10 seconds, it shows the empty-state text.
 */
package com.zenretor.mediacase.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.mediacase.ActivityNowPlaying;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.base.FragmentBase;
import com.zenretor.mediacase.data.BaseRenderer;
import com.zenretor.mediacase.data.CastRenderer;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.lib.FadeImageView;
import com.zenretor.mediacase.lib.Size;
import com.zenretor.mediacase.lib.Worker;
import com.zenretor.mediacase.lib.WorkerFunnel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FragmentMoviesNowPlaying extends FragmentBase {

	final static public String TAG = FragmentMoviesNowPlaying.class.getSimpleName();
	
	public static Fragment newInstance() {
		return new FragmentMoviesNowPlaying();
    }	

	private ListView lstItems = null;
	private View txtNoNowPlaying = null;
	/**
	 * Every now-playing query built by processRenderer is queued here as a Worker.
	 */
	private WorkerFunnel funnelProcessRenderers = new WorkerFunnel(1);
	/**
	 * Monitor that each queued worker waits on. Any of the three now-playing callbacks (error,
	 * timeout, answer) notifies it, so the worker can finish before its 7000 ms cap.
	 */
	private Object waitObject = new Object();

	
	/**
	 * One list row: the movie a renderer plays plus that renderer's display details. The same
	 * object is both the value in mapMoviesPlaying and the item in the adapter, so updating its
	 * fields in place changes the shown row.
	 */
	private class MoviePlaying {
		private boolean isOn = true;
		private SmartMovie movie = null;
		private String playerName = null;
		private String playerID = null;
		private String playerIconURL = null;
		private int playerDefaultIcon = 0;
		private BaseRenderer renderer = null;
		private View sharedView = null;
	}
	
	/**
	 * Keyed by renderer ID, so each renderer has at most one row. The synchronized wrapper makes
	 * single calls atomic only, which is why refreshRenderers copies the map before iterating it.
	 */
	private Map<String, MoviePlaying> mapMoviesPlaying = Collections.synchronizedMap(new HashMap<String, MoviePlaying>());
	
	private AdapterMoviesNowPlaying adapter = null;
	
	private SwipeRefreshLayout swipeNowPlaying = null;
	
	private Thread thRefresh = null;
	/**
	 * True means the poll thread should stop. It starts true, so no poll runs until startPoll
	 * clears it. All reads and writes go through lockObject.
	 */
	private boolean stopRefresh = true;
	private Object lockObject = new Object();

	
	@Override
	protected int getContentView() {
        return R.layout.fragment_moviesnowplaying;  
    }

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {

	}

	@Override
	protected void onSaveState(Bundle outState) {

	}

	@Override
	protected void onFragmentResume() {
		super.onFragmentResume();
		
		// With rows already shown, the refresh starts at once. Otherwise the spinner is shown
		// first, after displayProgress's 50 ms delay, and the refresh runs from its callback.
		if(adapter != null && adapter.getCount() > 0)
			refreshRenderers();
		else
			displayProgress(new IProgress() {
				@Override
				public void onProgressShowing() {
					refreshRenderers();
				}});
	}

	@Override
	protected void onFragmentPause() {
		super.onFragmentPause();
		
		// Listening stops while paused. refreshRenderers registers the listener again on the next
		// resume or swipe.
		DataAccess.getInstance().removeMediaRendererListener(this);
	}

	@Override
	protected void onInitialize() {
		
		txtNoNowPlaying = v.findViewById(R.id.txtNoNowPlaying);
		txtNoNowPlaying.setVisibility(View.GONE);

		lstItems = (ListView)v.findViewById(R.id.lstItems);

		swipeNowPlaying = (SwipeRefreshLayout)v.findViewById(R.id.swipeBrowser);
		swipeNowPlaying.setColorSchemeColors(ContextCompat.getColor(getContext(), R.drawable.color_primary)
			,ContextCompat.getColor(getContext(), R.drawable.color_primarydark)
			,ContextCompat.getColor(getContext(), R.drawable.color_primary));
		swipeNowPlaying.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshRenderers();
			}});
		
		// The adapter keeps and changes this list directly, so the list starts empty and is filled
		// only through addMoviePlaying.
		adapter = new AdapterMoviesNowPlaying (getActivity(), R.layout.listitem_movienowplaying, new ArrayList<MoviePlaying>(), clickListenerMoviePlaying);
		lstItems.setAdapter(adapter);
		
		DataAccess.getInstance().addMediaRendererListener(this, mediaRendererListener);

		displayProgress(new IProgress() {
			@Override
			public void onProgressShowing() {
				// The first refresh runs about 550 ms after setup: 50 ms in displayProgress plus a
				// 500 ms sleep on a separate thread. It is then posted back through handler,
				// because refreshRenderers touches views.
				new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							Thread.sleep(500);
						} catch (Exception e){}
						
						handler.post(new Runnable(){
							@Override
							public void run() {
								refreshRenderers();	
							}});
					}}).start();
			}});
	}
	
	/**
	 * Opens the now-playing screen only if the row's renderer is still active and still has an
	 * entry in the map. The extras carry the movie, "cast" or "dlna" chosen by renderer class,
	 * action "none" and the renderer ID.
	 */
	private View.OnClickListener clickListenerMoviePlaying = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MoviePlaying moviePlaying = (MoviePlaying)v.getTag();
			if(moviePlaying != null && moviePlaying.renderer != null && moviePlaying.renderer.isActive() && mapMoviesPlaying.containsKey(moviePlaying.renderer.getID())){
				Intent intent = new Intent(getActivity(), ActivityNowPlaying.class);
				Bundle b = new Bundle();
				b.putParcelable("movie", moviePlaying.movie);
				if(moviePlaying.renderer instanceof CastRenderer)
					b.putString("type", "cast");
				else
					b.putString("type", "dlna");
				b.putString("action", "none");
				b.putString("id", moviePlaying.renderer.getID());

				intent.putExtras(b);
				getActivity().startActivity(intent);
			}
		}
	};

	/**
	 * Each newly discovered renderer is queried for what it plays. Removal callbacks change
	 * nothing here; rows leave only through removeRenderer.
	 */
	private DataAccess.IMediaRendererListener mediaRendererListener = new DataAccess.IMediaRendererListener(){
		@Override
		public void onMediaRendererAdded(final BaseRenderer renderer) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					processRenderer(renderer);
				}});
		}

		@Override
		public void onMediaRendererRemoved(final BaseRenderer renderer) {
		}};

	/**
	 * Queues a worker for this renderer. The request itself is posted through handler and skipped
	 * when the fragment has no context. In that case nothing notifies waitObject, and the worker
	 * simply waits out its 7000 ms.
	 */
	private void processRenderer(final BaseRenderer renderer){
		funnelProcessRenderers.addWorker(new Worker(
			new Worker.IThreadFunction(){
				@Override
				public Object doWork() {
					handler.post(new Runnable(){
						@Override
						public void run() {
							if(getContext() != null){
								renderer.requestNowPlaying(getContext(), new BaseRenderer.IMediaRendererNowPlaying(){
									@Override
									public void onError(int errorCode) {
										// A renderer that fails to answer loses its row, as does
										// one that times out below.
										removeRenderer(renderer);

										synchronized(waitObject){
											try{
												waitObject.notify();
											} catch(Exception e){}
										}
									}

									@Override
									public void onTimedOut() {
										removeRenderer(renderer);

										synchronized(waitObject){
											try{
												waitObject.notify();
											} catch(Exception e){}
										}
									}

									@Override
									public void onNowPlaying(String url, String title, String contentFormat) {
										addRenderer(renderer, url, title, contentFormat);

										synchronized(waitObject){
											try{
												waitObject.notify();
											} catch(Exception e){}
										}
									}});
							}
						}});
					
					// wait until the renderer answers or the timeout expires
					synchronized(waitObject){
						try{
							// Caps each query at 7000 ms; after that the worker returns null
							// whether or not the renderer answered.
							waitObject.wait(7000);
						} catch(Exception e){}
					}
					
					return null;
				}}
			));
	}
	
	/**
	 * Looks the URL up among the user's own movies on a fresh thread, then switches to handler for
	 * the map and adapter changes. When no movie matches, a bare SmartMovie is built from the url,
	 * title and format the renderer reported.
	 */
	private void addRenderer(final BaseRenderer renderer, final String url, final String title, final String contentFormat){
		new Thread(new Runnable(){
			@Override
			public void run() {
				final SmartMovie movie = DataAccess.getInstance().getMyMovieByURL(url);
				handler.post(new Runnable(){
					@Override
					public void run() {
						SmartMovie m = movie;
						if(movie == null) m = new SmartMovie(url, title, contentFormat);
						if(m != null){
							if(adapter != null){
								// An answer has arrived, so the poll is told to stop. This keeps
								// the empty-state text hidden when the poll ends.
								setStopRefreshThread();
								MoviePlaying moviePlaying = null;
								
								// A known renderer keeps its existing MoviePlaying object and has
								// its fields overwritten. That object is already in the adapter,
								// so addMoviePlaying below only redraws it instead of adding a
								// duplicate row.
								if(mapMoviesPlaying.containsKey(renderer.getID())){
									moviePlaying = mapMoviesPlaying.get(renderer.getID());
									moviePlaying.isOn = true;
									moviePlaying.movie = m;
									moviePlaying.renderer = renderer;
									moviePlaying.playerID = renderer.getID();
									moviePlaying.playerDefaultIcon = renderer.getDefaultIconResID();
									moviePlaying.playerIconURL = renderer.getIconURL();
									moviePlaying.playerName = renderer.getName();
								}
								else{
									moviePlaying = new MoviePlaying();
									mapMoviesPlaying.put(renderer.getID(), moviePlaying);
									moviePlaying.isOn = true;
									moviePlaying.movie = m;
									moviePlaying.renderer = renderer;
									moviePlaying.playerID = renderer.getID();
									moviePlaying.playerDefaultIcon = renderer.getDefaultIconResID();
									moviePlaying.playerIconURL = renderer.getIconURL();
									moviePlaying.playerName = renderer.getName();
								}
								if(adapter != null){
									adapter.addMoviePlaying(moviePlaying);
								}
							}
						}
					}});
			}
		}).start();
	}

	
	/**
	 * Runs through handler because it can be called from renderer callbacks. The entry leaves the
	 * map before the adapter, so a click on the stale row fails the map check.
	 */
	private void removeRenderer(final BaseRenderer renderer){
		handler.post(new Runnable(){
			@Override
			public void run() {
				if(adapter != null){
					if(mapMoviesPlaying.containsKey(renderer.getID())){
						MoviePlaying moviePlaying = mapMoviesPlaying.get(renderer.getID());
						mapMoviesPlaying.remove(renderer.getID());
						adapter.removeMoviePlaying(moviePlaying);
					}
				}
			}});
	}
	
	/**
	 * Re-queries every renderer that already has a row, then restarts discovery, which calls back
	 * through mediaRendererListener. Iterating over a copy of the map means removals made while
	 * these queries run cannot disturb the loop.
	 */
	private void refreshRenderers(){
		if(adapter != null){
			if(mapMoviesPlaying.size() > 0){
				Map<String, MoviePlaying> map = new HashMap<String, MoviePlaying>(mapMoviesPlaying);
				for(Map.Entry<String, MoviePlaying> entry : map.entrySet()){
					processRenderer(entry.getValue().renderer);
				}
			}
			
			txtNoNowPlaying.setVisibility(View.GONE);
			startPoll();
			// Registered again here because onFragmentPause removes the listener.
			DataAccess.getInstance().addMediaRendererListener(this, mediaRendererListener);
			DataAccess.getInstance().discoverDLNARenderers();
			if(DataAccess.getInstance().refreshDLNADiscovery(null)){
		
			}

			DataAccess.getInstance().discoverCastDevices(true);
		}
	}
	
	/**
	 * Starts a poll only when none is alive, so repeated refreshes share one. The loop runs 1000
	 * passes of 10 ms, about 10 seconds, and turns the spinner on during each pass while the list
	 * is empty.
	 */
	private void startPoll(){
		if(thRefresh == null || !thRefresh.isAlive()){
			setKeepRefreshThread();
			thRefresh = new Thread(new Runnable(){
				@Override
				public void run(){
					
					for(int i = 0; i < 1000; i++){
						try{
							Thread.sleep(10);
						} catch (Exception e){}
						
						// Set by addRenderer once any renderer answers, so the loop ends early.
						if(!keepRefreshing()) break;
						
						handler.post(new Runnable(){
							@Override
							public void run() {
								if(adapter == null || adapter.getCount() == 0)
									swipeNowPlaying.setRefreshing(true);
							}});
					}
					// Cleared so the next startPoll sees no thread and starts a new one.
					thRefresh = null;
					
					handler.post(new Runnable(){
						@Override
						public void run() {
							// Still true only if the loop ran all 1000 passes without an answer.
							// Only then, and only with an empty list, is the no-movies text shown;
							// the spinner goes off in both cases.
							if(keepRefreshing()){
								if(adapter == null || adapter.getCount() == 0)
									txtNoNowPlaying.setVisibility(View.VISIBLE);
							}
							swipeNowPlaying.setRefreshing(false);
						}});
				}
			});
			thRefresh.start();
		}
	}

	private void setStopRefreshThread(){
		synchronized(lockObject){
			stopRefresh = true;
		};
	}
	
	private void setKeepRefreshThread(){
		synchronized(lockObject){
			stopRefresh = false;
		};
	}
	
	private boolean keepRefreshing(){
		synchronized(lockObject){
			return !stopRefresh;
		}
	}
	

	public void onBack() {
		// Stops the Cast device discovery that refreshRenderers started with true.
		DataAccess.getInstance().discoverCastDevices(false);
	}

	public class AdapterMoviesNowPlaying extends ArrayAdapter<MoviePlaying> {
		
		public AdapterMoviesNowPlaying(Context context, int resource, ArrayList<MoviePlaying> items, View.OnClickListener clickListener){
			super(context, resource, items);
			
			// 65 dp converted to pixels for player icons and backdrops. For example, at a display
			// density of 2.0 it gives 130 × 130.
			int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65.0F, getResources().getDisplayMetrics());
			int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65.0F, getResources().getDisplayMetrics());

			imageSize = new Size(w, h);
			
			moviesPlaying = items;
			this.clickListener = clickListener;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.resource = resource;
			
			// Passed with each backdrop to getMaskedImage before the image is shown.
			mask = BitmapFactory.decodeResource(getResources(), R.drawable.maskround);
		}
		
        private LayoutInflater inflater = null;
		private int resource = -2;
		private ArrayList<MoviePlaying> moviesPlaying = null;
		private Handler handler = new Handler();
		private Size imageSize = null;
		private Bitmap mask = null;
		private View.OnClickListener clickListener = null;

        public void addMoviePlaying(MoviePlaying movie){
			// Adds nothing if the row is already listed or its renderer is no longer active. A row
			// already listed is redrawn, as its movie may have changed.
			if(!moviesPlaying.contains(movie)){
				if(movie.renderer.isActive()){
					moviesPlaying.add(movie);
					notifyDataSetChanged();
				}
			}
			else
				notifyDataSetChanged();
		}
		
		/**
		 * Only redraws when the row was actually present.
		 */
		public void removeMoviePlaying(MoviePlaying movie){
			if(moviesPlaying.contains(movie)){
				moviesPlaying.remove(movie);
				notifyDataSetChanged();
			}
		}

		public void clearDLNARenderers(){
			moviesPlaying.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Rows are reused. The click view gets its ripple only when a row is first inflated, but
		 * its tag and listener are reset on every bind.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final MoviePlaying moviePlaying = getItem(position);
			final SmartMovie movie = moviePlaying.movie;

			View llClicker = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_movienowplaying, null);

                llClicker = convertView.findViewById(R.id.llClicker);
                Configuration.setRippleEffectonClick(llClicker, getActivity());
            }
			if(llClicker == null)
				llClicker = convertView.findViewById(R.id.llClicker);
			
            llClicker.setTag(moviePlaying);
            llClicker.setOnClickListener(clickListenerMoviePlaying);

			final TextView txtMovieTitle = (TextView)convertView.findViewById(R.id.txtMovieTitle);
			final TextView txtPlaying = (TextView)convertView.findViewById(R.id.txtPlaying);
			final TextView txtPlayer = (TextView)convertView.findViewById(R.id.txtPlayer);
			final FadeImageView ivMovie = (FadeImageView)convertView.findViewById(R.id.ivMovieBackdrop);
            // Each bind records which backdrop view currently shows this row.
            moviePlaying.sharedView = ivMovie;
            ivMovie.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ivMovie.setPlaceHolderScaleType(ImageView.ScaleType.CENTER_INSIDE);
			final ImageView ivPlayer = (ImageView)convertView.findViewById(R.id.ivPlayer);
			
			// The tags let the image callbacks below check that a reused view still shows the same
			// player and movie before they set a bitmap.
			ivPlayer.setTag(moviePlaying);
			ivMovie.setTag(movie);
			
			if(movie.getTitle() != null && movie.getTitle().length() > 0)
				txtMovieTitle.setText(movie.getTitle());
			else
				txtMovieTitle.setText(movie.getFriendlyFilename());
			
			if(moviePlaying.renderer instanceof CastRenderer){
				txtPlaying.setText(R.string.generic_castingon);
			}
			else{
				txtPlaying.setText(R.string.generic_playingon);				
			}
			txtPlayer.setText(moviePlaying.playerName);
			
			// Player icon: the memory cache is tried first. On a miss, the icon is fetched
			// asynchronously and applied only if the view's tag still has the same player ID.
			// Without an icon URL, the renderer's default icon resource is used.
			String url = moviePlaying.playerIconURL;
			if(url != null){
				Bitmap b = DataAccess.getInstance().getImageFromMemory(url, imageSize, DataAccess.IMAGETYPE.THUMBNAIL);
				ivPlayer.setImageBitmap(b);
				if(b == null){
					DataAccess.getInstance().getImage(url, null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher(){
						@Override
						public void onBitmapReady(final Bitmap b) {
							handler.post(new Runnable(){
								@Override
								public void run() {
									// only apply if the view still shows the same player
									if(moviePlaying.playerID != null && moviePlaying.playerID.compareTo(((MoviePlaying)ivPlayer.getTag()).playerID) == 0){
										ivPlayer.setImageBitmap(b);
									}
								}});
						}});
				}
			}
			else
				ivPlayer.setImageResource(moviePlaying.playerDefaultIcon);
			

			// The backdrop is masked inside the fetch callback and then posted. It is applied only
			// if the view's movie still has the same backdrop path. NOTEQUAL swaps the image with
			// changeImage, NA sets it directly, and any other result leaves the current bitmap in
			// place.
			if(movie.getBackdropPath() != null && movie.getBackdropPath().length() > 0){
				DataAccess.getInstance().getImage(movie.getBackdropPath(), imageSize, DataAccess.IMAGETYPE.BACKDROP, new DataAccess.IImageFetcher(){
					@Override
					public void onBitmapReady(final Bitmap image) {

						final Bitmap b = DataAccess.getInstance().getMaskedImage(image, mask, imageSize);

						handler.post(new Runnable(){
							@Override
							public void run() {
								SmartMovie movieCurrent = ((SmartMovie)ivMovie.getTag());
								if(movieCurrent != null && movieCurrent.getBackdropPath() != null && movieCurrent.getBackdropPath().compareTo(movie.getBackdropPath()) == 0){
									Bitmap bOld = ivMovie.getImage();
									Configuration.IMAGECOMPARE cmp = Configuration.isSameImage(bOld, b);
									if(cmp == Configuration.IMAGECOMPARE.NOTEQUAL)
										ivMovie.changeImage(b);
									else if (cmp == Configuration.IMAGECOMPARE.NA)
										ivMovie.setImage(b);
								}
							}});
					}
				});
			}
			else
				ivMovie.resetImage(null);
			
			return convertView;
		}
	}
	
	public void displayProgress(final IProgress listener){
		// Turns the spinner on 50 ms later, then runs the listener on that same posted step.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				swipeNowPlaying.setRefreshing(true);
				listener.onProgressShowing();
			}}, 50);
	}
	/**
	 * Callback run once the spinner has been turned on.
	 */
	private interface IProgress{
		public abstract void onProgressShowing();
	}

}
