/*
 * Gives two separate pressed-state effects. buttonEffect attaches a touch listener that dims a
 * view while a finger is down. The drawable subclass instead recolours its layers from drawable
 * state, using multiply colour filters. onStateChange rebuilds the filter from scratch each time:
 * it clears it, applies the optional default tint, then the pressed grey, then the disabled grey,
 * so later steps win. isStateful returning true is what makes the owning view pass state changes
 * in.
 */
package com.dravador.halfsudoku;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

public class StateDrawable extends LayerDrawable {

	private int defaultColor;
	private boolean hasDefaultColor = false;

	public static void buttonEffect(View button){
	    button.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event){
	        switch (event.getAction())
	        {
	            case MotionEvent.ACTION_DOWN:
	            {
	            	// ImageButtons are dimmed with a persistent zero-length alpha animation
	            	// instead of a background filter. ACTION_UP and ACTION_CANCEL restore full
	            	// opacity the same way.
	            	if(v instanceof ImageButton) {
					    // Equal start and end alpha, so the view jumps to 70% opacity and holds
					    // it.
					    AlphaAnimation alpha = new AlphaAnimation(0.7F, 0.7F);
					    alpha.setDuration(0); // Make animation instant
					    alpha.setFillAfter(true); // Tell it to persist after the animation ends
					    v.startAnimation(alpha);
	            	}
	            	else{
		                // SRC_ATOP tints only the pixels the background already draws and keeps
		                // its transparency.
		                v.getBackground().setColorFilter(0x7D646464,PorterDuff.Mode.SRC_ATOP);
		                }
	            		Log.i("effect", "effect");
		         v.invalidate();
		         break;
	            }
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            {
	            	if(v instanceof ImageButton) {
					    // Restores full opacity with the same zero-length, fill-after technique.
					    AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
					    alpha.setDuration(0); // Make animation instant
					    alpha.setFillAfter(true); // Tell it to persist after the animation ends
					    v.startAnimation(alpha);
	            	}
	            	else{
		                // Removes any filter on the background, including one set elsewhere.
		                v.getBackground().clearColorFilter();
	            	}
		            v.invalidate();
		            break;
		        }
		    }
		   
		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs.
		return false;
		  }
		});
	}

	public StateDrawable(Drawable[] layers) {
		super(layers);
	}

	/**
	 * Takes effect on the next state change, not immediately.
	 */
	public void setDefaultColor(int color){
		defaultColor = color;
		hasDefaultColor = true;
	}
	
    @Override
    protected boolean onStateChange(int[] states) {
    	// Cleared first so a pressed or disabled filter from an earlier state does not persist.
    	super.setColorFilter(null);
    	boolean enabled = false;

    	if(hasDefaultColor){
    		super.setColorFilter(defaultColor,PorterDuff.Mode.MULTIPLY);
    	}
    	
	    // Each setColorFilter call replaces the previous one, so pressed overrides the default
	    // tint.
	    for (int state : states) {
	        if (state == android.R.attr.state_pressed) {
	        	super.setColorFilter(Color.argb(255, 180, 180, 180),PorterDuff.Mode.MULTIPLY);
	        } else if (state == android.R.attr.state_enabled) {
	            enabled = true;
	        }
	    }
	
	    // The state array lacks state_enabled when disabled; applying this grey last makes it win
	    // over pressed.
	    if (!enabled) {
	    	super.setColorFilter(Color.argb(255, 220, 220, 220),PorterDuff.Mode.MULTIPLY);
	    }
	    return super.onStateChange(states);
    }

	@Override
	public boolean isStateful() {
	    return true;
	}

}
