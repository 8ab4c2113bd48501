/*
 * Animates a view's bottom margin inside a RelativeLayout by rewriting its layout params on every
 * frame. UP moves the margin from the given start value up by that value's magnitude, and DOWN
 * moves it from 0 down by the same magnitude.
 */
package com.zenretor.mediacase.lib;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ExpandAnimationPlayTo extends Animation   
{  
	public enum DIRECTION
	{
		UP,
		DOWN
	}

    
    private View playTo = null;
    private DIRECTION direction = DIRECTION.UP;
    private int playStartBottomMargin = 0;
    
    public ExpandAnimationPlayTo(View playTo, DIRECTION direction, int margin)   
    {
    	this.playTo = playTo;
    	this.direction = direction;
    	this.playStartBottomMargin = margin;
    }
    
    public void setPlayStartBottomMargin(int val)
    {
    	this.playStartBottomMargin = val;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)   
    {  
        // The view's layout params must be RelativeLayout.LayoutParams, or this cast throws
        // ClassCastException on the first frame.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playTo.getLayoutParams();  
        // With margin -200, UP gives -200 at time 0, -100 at 0.5 and 0 at 1, while DOWN runs 0,
        // -100, -200; the int cast truncates toward zero.
        if (direction == DIRECTION.UP)
        	lp.bottomMargin = (int) (playStartBottomMargin + (Math.abs(playStartBottomMargin)) * interpolatedTime);
        else
        	lp.bottomMargin = (int) (0.0f - (Math.abs(playStartBottomMargin)) * interpolatedTime);
                
        playTo.setLayoutParams(lp);  
    }  

    @Override  
    public boolean willChangeBounds()   
    {  
        return true;  
    }  
}
