/*
 * Forwards a click on a star view to MainActivity.tapStar, which vibrates and plays the grow
 * animation.
 */
package com.torvolia.babystar;

import android.view.View;
import android.widget.ImageView;

class StarClickListener implements View.OnClickListener
{
	final MainActivity activity;
	StarClickListener(MainActivity mainActivity){
		activity = mainActivity;
	}

	@Override
	public void onClick(View v) {
		ImageView star = (ImageView)v;
		activity.tapStar(star);
	}
}
