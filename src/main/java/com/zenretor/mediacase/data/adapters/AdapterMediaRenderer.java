/*
 * Binds a list of playback renderers to rows that show a title and an icon, tagging each row's
 * clicker with its renderer for the supplied click listener. The list passed in is the one the
 * base ArrayAdapter displays, so the add, remove and clear methods edit it directly and then call
 * notifyDataSetChanged. Icons come from the image memory cache when present, otherwise from the
 * renderer's default drawable. An asynchronous fetch later updates the icon if the row still shows
 * the same renderer.
 */
package com.zenretor.mediacase.data.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.BaseRenderer;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.dlna.DLNARenderer;

import java.util.ArrayList;

public class AdapterMediaRenderer  extends ArrayAdapter<BaseRenderer> {

	private LayoutInflater inflater = null;
	private int resource = -2;
	private ArrayList<BaseRenderer> renderers = null;
	/**
	 * Created with the adapter, so fetch callbacks run on the looper of the thread that built it.
	 */
	private Handler handler = new Handler();
	private OnClickListener clickListener = null;
	private ColorStateList colorStateList= null;

	public AdapterMediaRenderer(Context context, int resource,
			ArrayList<BaseRenderer> items, OnClickListener clickListener) {
		super(context, resource, items);

		renderers = items;
		this.clickListener = clickListener; 

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
	}

	public void setColorStateList(ColorStateList clrStateList) {
		this.colorStateList = clrStateList;
	}

	/**
	 * contains uses equals, so a renderer already listed is not added again.
	 */
	public void addRenderer(BaseRenderer rnd) {
		if(renderers.contains(rnd) == false) {
			renderers.add(rnd);
			notifyDataSetChanged();
		}
	}

	public void removeRenderer(BaseRenderer rnd) {
		if(renderers.contains(rnd)) {
			renderers.remove(rnd);
			notifyDataSetChanged();
		}
	}	

	/**
	 * DLNA entries are collected first and removed afterwards, because removing from the list
	 * inside its for-each loop would throw ConcurrentModificationException.
	 */
	public void clearDLNARenderers() {
		ArrayList<DLNARenderer> dlna = new ArrayList<DLNARenderer>();
		for (BaseRenderer entry: renderers) {
			if (entry instanceof DLNARenderer) {
				dlna.add((DLNARenderer)entry);
			}
		}

		for (DLNARenderer entry: dlna) {
			renderers.remove(entry);
		}

		notifyDataSetChanged();		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BaseRenderer renderer = getItem(position);
		View v = convertView;


		TextView txtServerTitle;

		View rendererClicker = null;
		// The ripple effect is set up only on freshly inflated rows; recycled rows already have it
		// and just look the clicker up again.
		if (v == null) {

			v = inflater.inflate(resource, null);	
			rendererClicker = v.findViewById(R.id.ivMediaRendererClicker);
			Configuration.setRippleEffectonClick(rendererClicker, getContext());
		}

		if (rendererClicker == null) {
			rendererClicker = v.findViewById(R.id.ivMediaRendererClicker);
		}
		// The tag lets the shared click listener tell which renderer was tapped.
		rendererClicker.setTag(renderer);
		rendererClicker.setOnClickListener(clickListener);
		
		txtServerTitle = (TextView)v.findViewById(R.id.txtContainerTitle);



		final ImageView ivIcon = (ImageView)v.findViewById(R.id.ivContainer);
		ivIcon.setTag(renderer);
		

		View sep = v.findViewById(R.id.seperatorMedia);
		sep.setVisibility(View.VISIBLE);

		View rl = v.findViewById(R.id.rlContainer);
		rl.setVisibility(View.VISIBLE);


		txtServerTitle.setText(renderer.getTitle());
		String iconUrl = renderer.getIconURL();
		if (iconUrl != null) {
			// try memory cache first
			Bitmap b = DataAccess.getInstance().getImageFromMemory(iconUrl, null, DataAccess.IMAGETYPE.THUMBNAIL);
			if (b != null) {
				ivIcon.setImageBitmap(b);
			} else {
				ivIcon.setImageResource(renderer.getDefaultIconResID()); // not the previous renderer's icon
			}

			// The fetch runs even after a memory hit. Its bitmap is applied only if the icon's tag
			// still carries this renderer's ID, since a recycled row may by then show another
			// renderer.
			DataAccess.getInstance().getImage(iconUrl, null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {
				@Override
				public void onBitmapReady(final Bitmap b) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (renderer.getID() != null && renderer.getID().compareTo(((BaseRenderer)ivIcon.getTag()).getID()) == 0) {
								ivIcon.setImageBitmap(b);	
							}											
						}
					});
				}
			});
		} else {
			ivIcon.setImageResource(renderer.getDefaultIconResID());
		}

		return v;
	}

}
