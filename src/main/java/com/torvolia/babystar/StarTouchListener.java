/*
 * Handles touches on the main layout by finding the star nearest the touch and restarting its grow
 * animation, without the vibration a click gives.
 */
package com.torvolia.babystar;

import android.graphics.Point;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

class StarTouchListener implements View.OnTouchListener
{
	final MainActivity activity;
	
	StarTouchListener(MainActivity mainActivity)
	{
		activity = mainActivity;
	}

	/**
	 * Keys each star by its int-truncated distance from the touch to its top-left corner.
	 * SparseArray.append replaces the star already under an equal key, so the later star wins.
	 */
	private ImageView findTouchedStar(SparseArray distances, Point point)
	{		
		for (Object obj : activity.stars)
		{
			ImageView star = (ImageView)obj;
			Point position = new Point(star.getLeft(), star.getTop());
			
			int dist = (int)activity.distance(point, position);
			
			distances.append(dist, star);
		}
		
		return activity.findClosestStar(distances);		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		SparseArray distances = new SparseArray();
		Point touchPoint = new Point((int)event.getX(), (int)event.getY());
		
		ImageView touchedStar = findTouchedStar(distances, touchPoint);		
		if (touchedStar != null)
		{
			touchedStar.setAnimation(null);
			touchedStar.startAnimation(activity.createScaleAnimation(touchedStar));
		}
		// Returning true consumes every event, so down, move and up each restart the animation.
		return true; 
	}
}
