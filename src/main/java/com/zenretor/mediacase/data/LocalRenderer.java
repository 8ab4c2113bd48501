package com.zenretor.mediacase.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenretor.mediacase.R;

/**
 * Renderer that plays movies on this device by handing the URL to whichever installed app accepts
 * a view intent.
 */
public class LocalRenderer extends BaseRenderer {

	@Override
	public boolean isSameRenderer(String rendererUDN) {
		// Only an exact, case-sensitive match on the fixed ID counts, and null never matches.
		if (rendererUDN != null && getID().compareTo(rendererUDN) == 0) {
			return true;
		}
		
		return false;
	}

	@Override
	public String getID(){
		return "mediaspacelocalrenderer";
	}

	@Override
	public String getTitle() {
		// Returns null while no context is registered, so callers must handle a missing title.
		if (Configuration.getCurrentContext() == null) {
			return null;
		}
		
		return Configuration.getCurrentContext().getResources().getString(R.string.movie_localplayer);
	}
	
	@Override
	public String getName() {
		if (Configuration.getCurrentContext() == null) {
			return null;
		}
		
		return Configuration.getCurrentContext().getResources().getString(R.string.movie_localplayer);
	}
	
	@Override
	public void deActivate() {}
	
	@Override
	public boolean isActive() {
		return true;
	}
	
	@Override
	public String getIconURL() {
		return null;
	}
	
	@Override
	public int getDefaultIconResID() {
		return R.drawable.localplayer;
	}

	@Override
	protected void requestPlay(final Context context, final SmartMovie mv, boolean justRequested) {
		// log event
		if (mv != null) {
			// The play event is logged even when the URL is empty and nothing is started.
			DataAccess.getInstance().logEventPlayVideo("local renderer", mv.getMovieTitle(), mv.getFilename());
		}

		Intent intentToPlayVideo = new Intent(Intent.ACTION_VIEW);		
		if (mv != null && (mv.getURL() != null && mv.getURL().length() > 0)) {
			try {
				// first try with the content format of the video
				intentToPlayVideo.setDataAndType(Uri.parse(mv.getURL()), mv.getContentFormat());
				context.startActivity(intentToPlayVideo);
			} catch (Exception e) {
				// If no activity accepts the exact content type, the same URL is retried as
				// generic video; a second failure goes to the control listeners.
				try {
					// better luck with a general registered extension
					intentToPlayVideo.setDataAndType(Uri.parse(mv.getURL()), "video/*");
					context.startActivity(intentToPlayVideo);
				} catch (Exception ex) {
					// unsupported
					triggerOnError(-1);
				}
			}
		}

	}

	@Override
	public long getMovieRuntime() {
		return 0;
	}

}
