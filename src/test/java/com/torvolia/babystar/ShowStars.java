/*
 * Builds MainActivity under Robolectric with native graphics, so real pixels are drawn, then
 * renders its whole window into a PNG and prints how many stars the layout holds. giveDeviceParts
 * is shared with MainActivityTest, which calls it before building the activity, so that the
 * accelerometer and the track info exist when the lifecycle runs.
 */
package com.torvolia.babystar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric is the phone. Run with mvn -B test -Dtest=ShowStars; it starts
 * MainActivity as Android does, prints how many stars show and draws the screen into
 * target/screen.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowStars
{
	/**
	 * The host's part: an accelerometer, and a media player that knows the bundled track.
	 */
	static void giveDeviceParts()
	{
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// Adds an accelerometer to the shadow SensorManager, so the activity has one to listen to.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Registers a track lasting 1000 ms, with no preparation delay, under the android.resource
		// URI of R.raw.music.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.music),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void start() throws IOException
	{
		giveDeviceParts();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		View screen = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; createBitmap throws if the width or height is zero.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// A relative path, so the file lands under target in the working directory of the run.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		RelativeLayout layout = activity.findViewById(R.id.masterRelativeLayout);
		System.out.println(layout.getChildCount() + " stars on screen; picture: " + file.getAbsolutePath());
	}
}
