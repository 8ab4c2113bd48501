/*
 * Stacks a placeholder image over a main image inside a RelativeLayout and switches between the
 * two, either at once or with a cross-fade. The placeholder setters show and raise the
 * placeholder, and setImage hides it and shows the bitmap directly. changeImage fades the
 * placeholder out and the new bitmap in, hiding the placeholder when the fade-out ends. resetImage
 * cancels any running fades before choosing between the two states.
 */
package com.zenretor.mediacase.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.Configuration;

public class FadeImageView extends RelativeLayout
{
	private ImageView ivImage = null;
	private ImageView ivImagePlaceHolder = null;
	
	public FadeImageView(Context context)
	{
		super(context);
		this.inflateView(context, null);
	}
	
	public FadeImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.inflateView(context, attrs);
	}

	public FadeImageView(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
	    this.inflateView(context, attrs);
	}
	
	/**
	 * Both children are looked up in the inflated layout, so that layout must hold the ivImage and
	 * ivPlaceHolder ids, or the later setter calls hit a null view.
	 */
	private void inflateView(Context context, AttributeSet attrs)
    {
		inflate(context, R.layout.view_lib_fadeimage, this);
		ivImage = (ImageView) this.findViewById(R.id.ivImage);
		ivImagePlaceHolder = (ImageView) this.findViewById(R.id.ivPlaceHolder);
		// When built from XML, each child gets its own layout params read from this view's
		// attributes, so both images take its size settings. Top and left margins are zeroed so
		// this view's outer margins do not offset the images a second time inside it.
		if (attrs != null)
		{
			RelativeLayout.LayoutParams lp = new LayoutParams(context, attrs);
			lp.topMargin = 0;
			lp.leftMargin = 0;
		    ivImage.setLayoutParams(lp);
		    
		    RelativeLayout.LayoutParams lp1 = new LayoutParams(context, attrs);
		    lp1.topMargin = 0;
			lp1.leftMargin = 0;
		    ivImagePlaceHolder.setLayoutParams(lp1);
		}
    }
	
	public void setImageScaleType(ImageView.ScaleType sType)
	{
		ivImage.setScaleType(sType);
	}
	
	/**
	 * The max sizes only take effect with adjustViewBounds on, which lets the view resize to the
	 * bitmap's aspect ratio within these limits.
	 */
	public void setImageAdjustableSize(int maxWidth, int maxHeight)
	{
		ivImage.setMaxHeight(maxHeight);
		ivImage.setMaxWidth(maxWidth);    
	    ivImage.setAdjustViewBounds(true);
	}
	
	public void setPlaceHolderScaleType(ImageView.ScaleType sType)
	{
		ivImagePlaceHolder.setScaleType(sType);
	}
	
	/**
	 * This also clears the main image, so only the resource shows; bringToFront keeps the
	 * placeholder above the main image in the layout's drawing order.
	 */
	public void setPlaceHolderImage(int resID)
	{
		ivImagePlaceHolder.setVisibility(View.VISIBLE);
		ivImage.setImageBitmap(null);
		ivImagePlaceHolder.setImageResource(resID);
		ivImagePlaceHolder.bringToFront();
	}
	
	public Bitmap getImage()
	{
		// The cast assumes a BitmapDrawable. setImageBitmap produces one, but a drawable of
		// another type would throw ClassCastException.
		return ivImage.getDrawable() != null ? ((BitmapDrawable)ivImage.getDrawable()).getBitmap() : null;
	}
	
	/**
	 * A null bitmap is ignored and the current placeholder stays. Unlike the resource variant,
	 * this one leaves the main image as it is.
	 */
	public void setPlaceHolderImage(Bitmap b)
	{
		if (b != null)
		{
			ivImagePlaceHolder.setVisibility(View.VISIBLE);
			ivImagePlaceHolder.setImageBitmap(b);
			ivImagePlaceHolder.bringToFront();
		}
	}
	
	
	public void setNoPlaceHolderImage()
	{
		ivImagePlaceHolder.setVisibility(View.VISIBLE);
		ivImage.setImageBitmap(null);
		ivImagePlaceHolder.setImageBitmap(null);
		ivImagePlaceHolder.bringToFront();
	}
	
	public void setImage(Bitmap bitmap)
	{
		ivImagePlaceHolder.setVisibility(View.GONE);
		ivImage.setImageBitmap(bitmap);
	}
	
	/**
	 * clearAnimation stops any fade that changeImage started. A null bitmap shows the placeholder
	 * with whatever it last held and empties the main image.
	 */
	public void resetImage(Bitmap bitmap)
	{
		ivImagePlaceHolder.clearAnimation();
		ivImage.clearAnimation();
		if (bitmap == null)
		{
			ivImagePlaceHolder.setVisibility(View.VISIBLE);
			ivImage.setImageBitmap(bitmap);
		}
		else
		{
			setImage(bitmap);
		}
	}
	
	
	public void changeImage(Bitmap bitmap)
	{
		Animation fadeInAnim = AnimationUtils.loadAnimation(Configuration.getCurrentContext(), R.anim.anim_lib_fadein);
		Animation fadeOutAnim = AnimationUtils.loadAnimation(Configuration.getCurrentContext(), R.anim.anim_lib_fadeout);
		ivImagePlaceHolder.startAnimation(fadeOutAnim);
		ivImage.setImageBitmap(bitmap);
		ivImage.startAnimation(fadeInAnim);
		
		// Hiding waits until the fade-out ends, so both images overlap while it runs.
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				ivImagePlaceHolder.setVisibility(View.GONE);
				
			}
		});;
		
	}
}
