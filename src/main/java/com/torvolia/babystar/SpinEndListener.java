/*
 * Watches a star's tap animation and, when it ends, gives that star a fresh endless spin from
 * createRotateAnimation, so the star goes back to rotating.
 */
package com.torvolia.babystar;

import android.view.animation.Animation;
import android.widget.ImageView;

class SpinEndListener implements Animation.AnimationListener
{	
	final MainActivity activity;	
	private final ImageView star;
	
	SpinEndListener(MainActivity mainActivity, ImageView star)
	{	
		activity = mainActivity;
		this.star = star;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		star.setAnimation(activity.createRotateAnimation());		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
}
