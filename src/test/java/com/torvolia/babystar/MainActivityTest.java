package com.torvolia.babystar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private MediaPlayer player;

	@Before
	public void giveDeviceParts()
	{
		ShowStars.giveDeviceParts();
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
	}

	@Test
	public void startShowsThirtySpinningStarsAndPlaysTrack()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		int flags = activity.getWindow().getAttributes().flags;
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertEquals(R.raw.music, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());

		RelativeLayout layout = activity.findViewById(R.id.masterRelativeLayout);
		assertEquals(30, layout.getChildCount());
		int[] kinds = { R.drawable.star_128, R.drawable.star_3d, R.drawable.star_u };
		for (int i = 0; i < 30; i++)
		{
			ImageView star = (ImageView)layout.getChildAt(i);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)star.getLayoutParams();
			// stars come three a pass; passes 0, 4 and 8 are small
			int size = (i / 3) % 4 == 0 ? 64 : 128;
			assertEquals(kinds[i % 3], shadowOf(star.getDrawable()).getCreatedFromResId());
			assertEquals(size, params.width);
			assertEquals(size, params.height);
			assertTrue(params.leftMargin >= 100);
			Animation spin = star.getAnimation();
			assertTrue(spin instanceof RotateAnimation);
			assertEquals(Animation.INFINITE, spin.getRepeatCount());
		}
	}
}
