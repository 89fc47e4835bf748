/*
 * Drives MainActivity under Robolectric and checks its behaviour from the outside: the window
 * flags, the looping track, thirty spinning stars, taps and touches that grow a star, shakes that
 * re-place the stars, and how pause, stop and resume release and rebuild the sensor listener, the
 * stars and the player. Each test gets a fresh activity from start(). The helpers read the
 * vibrator shadow, list the layout's children in order and feed synthetic readings through the
 * SensorManager shadow, and swing builds shake sequences out of those readings.
 */
package com.torvolia.babystar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Set by the create listener each time a MediaPlayer is built, so after a restart it holds the
	 * new player, not the first one.
	 */
	private MediaPlayer player;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private RelativeLayout layout;
	private SensorManager sensorManager;

	@Before
	public void start()
	{
		// Registers the accelerometer and the track before the activity is built, so both exist
		// when its lifecycle callbacks run.
		ShowStars.giveDeviceParts();
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		// setup() takes the activity through create, start and resume, so the stars, track and
		// sensor listener are live when a test begins.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		layout = activity.findViewById(R.id.masterRelativeLayout);
		sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
	}

	private long vibrated()
	{
		// Gives the length of the last vibrate call; the tests read 0 as no vibration at all.
		return shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/**
	 * Keeps child order, because the tests compare this list with activity.stars and with lists
	 * taken earlier.
	 */
	private List<View> starsOnScreen()
	{
		List<View> views = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			views.add(layout.getChildAt(i));
		}
		return views;
	}

	private void read(int sensorType, float x)
	{
		// y and z stay fixed at 9.8, so only x changes; the sensor type is chosen per reading, so
		// other sensors' events can be sent too.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(sensorType)).setValues(new float[] { x, 9.8f, 9.8f }).build());
	}

	/**
	 * Swings the x axis between 10 and 10 + size: a reading at rest, then changes that alternate
	 * from a minus swing, back to back, and after 250 ms the last one, which runs the shake check.
	 */
	private void swing(int sensorType, int changes, float size) throws InterruptedException
	{
		read(sensorType, 10);
		// With size 3 and 20 changes, x goes 10, 13, 10, 13 and so on, ending at 10: ten steps up
		// and ten down. With 19 changes it ends at 13: ten up and nine down, which the tests call
		// ten minus swings and nine plus.
		for (int i = 1; i <= changes; i++)
		{
			if (i == changes)
			{
				// The pause comes only before the last reading, so every earlier change falls
				// within the 250 ms before it.
				Thread.sleep(250);
			}
			read(sensorType, i % 2 == 1 ? 10 + size : 10);
		}
	}

	@Test
	public void startShowsThirtySpinningStarsAndPlaysTrack()
	{
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// Masks out just these two flags, so any other flags on the window don't affect the check.
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertEquals(R.raw.music, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());

		assertEquals(30, layout.getChildCount());
		int[] kinds = { R.drawable.star_128, R.drawable.star_3d, R.drawable.star_u };
		for (int i = 0; i < 30; i++)
		{
			ImageView star = (ImageView)layout.getChildAt(i);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)star.getLayoutParams();
			// stars come three a pass; passes 0, 4 and 8 are small
			int size = (i / 3) % 4 == 0 ? 64 : 128;
			// Image kind cycles every three children; for example child 13 gives 13 % 3 = 1, which
			// is star_3d.
			assertEquals(kinds[i % 3], shadowOf(star.getDrawable()).getCreatedFromResId());
			assertEquals(size, params.width);
			assertEquals(size, params.height);
			// Leaves the strip x < 100 free of stars, which the background touch test relies on.
			assertTrue(params.leftMargin >= 100);
			Animation spin = star.getAnimation();
			assertTrue(spin instanceof RotateAnimation);
			assertEquals(Animation.INFINITE, spin.getRepeatCount());
		}
	}

	@Test
	public void tappedStarVibratesGrowsAboutItsCentreAndSpinsAgain()
	{
		View star = layout.getChildAt(0);
		star.performClick();

		assertEquals(20, vibrated());
		// The tapped star is moved to the last child index, so it is drawn above the others.
		assertSame(star, layout.getChildAt(29));
		Animation grow = star.getAnimation();
		assertTrue(grow instanceof ScaleAnimation);
		// The duration hint adds up the start offset and every repeat, so the whole
		// grow-and-shrink takes 8000 ms.
		assertEquals(8000, grow.computeDurationHint());

		// 8500 ms runs past the 8000 ms grow, after which the spin animation must be back on the
		// star.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8500));
		assertTrue(star.getAnimation() instanceof RotateAnimation);

		// the reversed second half starts at the peak
		Transformation peak = new Transformation();
		grow.getTransformation(grow.getStartTime(), peak);
		float[] matrix = new float[9];
		// Index 0 and 4 hold the x and y scale, and index 2 and 5 the x and y translation.
		peak.getMatrix().getValues(matrix);
		assertEquals(10.1f, matrix[0], 0.001f);
		assertEquals(10.1f, matrix[4], 0.001f);
		// scaling about (px, py) moves the corner by p * (1 - scale)
		assertEquals(star.getWidth() / 2f * (1 - matrix[0]), matrix[2], 0.01f);
		assertEquals(star.getHeight() / 2f * (1 - matrix[4]), matrix[5], 0.01f);
	}

	@Test
	public void backgroundTouchGrowsNearestStarWithoutVibrating()
	{
		// Distance is measured from the origin to each star's top-left corner and cut down to an
		// int, just as the check below does.
		int nearest = Integer.MAX_VALUE;
		for (View star : starsOnScreen())
		{
			nearest = Math.min(nearest, (int)Math.hypot(star.getLeft(), star.getTop()));
		}

		// (0, 0) is background: every star lies at x >= 100
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

		int grown = 0;
		for (View star : starsOnScreen())
		{
			if (star.getAnimation() instanceof ScaleAnimation)
			{
				grown++;
				assertEquals(nearest, (int)Math.hypot(star.getLeft(), star.getTop()));
			}
		}
		assertEquals(1, grown);
		assertEquals(0, vibrated());
	}

	@Test
	public void backgroundClickGrowsFirstStar()
	{
		View first = layout.getChildAt(0);
		// A click on the layout itself, unlike the raw touch, vibrates for 20 ms and grows child
		// 0.
		layout.performClick();

		assertEquals(20, vibrated());
		assertTrue(first.getAnimation() instanceof ScaleAnimation);
	}

	@Test
	public void shakePlacesStarsAnew() throws InterruptedException
	{
		List<View> before = starsOnScreen();
		swing(Sensor.TYPE_ACCELEROMETER, 20, 3);

		// A shake vibrates for 500 ms, against 20 ms for a tap.
		assertEquals(500, vibrated());
		assertEquals(30, layout.getChildCount());
		assertEquals(starsOnScreen(), activity.stars);
		for (View star : before)
		{
			// The re-placed stars are all new views; none of the old ones are kept.
			assertFalse(activity.stars.contains(star));
		}
	}

	@Test
	public void shakeNeedsTenStrongSwingsEachWayWithinTheWindowAndNoRecentShake() throws InterruptedException
	{
		List<View> before = starsOnScreen();
		// another sensor's swings, then swings of just 2.0
		swing(Sensor.TYPE_GYROSCOPE, 20, 3);
		swing(Sensor.TYPE_ACCELEROMETER, 20, 2);
		// ten minus swings, nine plus
		swing(Sensor.TYPE_ACCELEROMETER, 19, 3);
		// the tenth plus swing comes when the others are older than 1.5 s
		Thread.sleep(1600);
		// 1600 ms is past the 1.5 s window, so this tenth rise has no run of recent swings to
		// join.
		read(Sensor.TYPE_ACCELEROMETER, 10);
		assertEquals(before, starsOnScreen());
		assertEquals(0, vibrated());

		// The failed attempts above must not block a real shake, which now replaces child 0.
		swing(Sensor.TYPE_ACCELEROMETER, 20, 3);
		List<View> placed = starsOnScreen();
		assertNotSame(before.get(0), placed.get(0));
		// within 2 s of a shake, readings are ignored
		swing(Sensor.TYPE_ACCELEROMETER, 20, 3);
		assertEquals(placed, starsOnScreen());
	}

	@Test
	public void backButtonKeepsTheApp()
	{
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void optionsMenuInflatesMainMenu()
	{
		// A PopupMenu supplies an empty Menu to inflate into, with no action bar needed.
		Menu menu = new PopupMenu(activity, layout).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(R.id.action_settings, menu.getItem(0).getItemId());
	}

	@Test
	public void leavingStopsSensorStarsAndMusicAndComingBackStartsThemAgain()
	{
		MediaPlayer first = player;
		List<View> before = starsOnScreen();

		controller.pause();
		// Pausing alone must already unregister the sensor listener.
		assertFalse(shadowOf(sensorManager).hasListener(activity));
		controller.stop();
		assertFalse(first.isPlaying());
		for (View star : before)
		{
			assertNull(star.getAnimation());
		}

		// restart().resume() runs restart, start and resume, which must build a new player, a new
		// listener and thirty new stars.
		controller.restart().resume();
		assertNotSame(first, player);
		// END is the state a released player is in, so the old one was released and not just
		// paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertTrue(shadowOf(sensorManager).hasListener(activity));
		assertEquals(starsOnScreen(), activity.stars);
		assertEquals(30, activity.stars.size());
		assertFalse(activity.stars.contains(before.get(0)));

		// a resume without a stop still ends the old track
		MediaPlayer second = player;
		// Pause then resume, with no stop in between.
		controller.pause().resume();
		assertFalse(second.isPlaying());
	}
}
