/*
 * Animates a view's top margin inside a RelativeLayout on every frame. UP lowers it from the given
 * margin by that margin's magnitude, and DOWN raises it from 0 by the same magnitude.
 */
package com.zenretor.mediacase.lib;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ExpandAnimationStatus extends Animation   
{  
	public enum DIRECTION
	{
		UP,
		DOWN
	}
	
    private View view = null;
    private DIRECTION direction = DIRECTION.UP;
    private int topMargin = 0;
    
    public ExpandAnimationStatus(View view, DIRECTION direction, int margin)   
    {
    	this.view = view;
    	this.direction = direction;
    	this.topMargin = margin;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)   
    {  
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();  

        // With margin 120, UP goes 120 to 0 and DOWN goes 0 to 120; with margin -120, UP goes -120
        // to -240 because the magnitude is always subtracted.
        if (direction == DIRECTION.UP)
        	lp.topMargin = (int) (topMargin - (Math.abs(topMargin)) * interpolatedTime);
        else
        	lp.topMargin = (int) (0.0f + (Math.abs(topMargin)) * interpolatedTime);
        view.setLayoutParams(lp);
    }  
  
    @Override  
    public boolean willChangeBounds()   
    {  
        return true;  
    }  
}
