/*
 * Runs a full-screen play screen that scatters thirty spinning star images at random spots, plays
 * looping music, and reacts to taps, touches and shakes. onCreate sets up the layout, the shared
 * lists and the screen size, and onResume then restarts the music, registers for accelerometer
 * events and places the stars, so initLayout must run before placeStars. A tap or touch on a star
 * swaps its spin for a grow-and-shrink animation, after which SpinEndListener gives it a new spin.
 * Accelerometer readings become delta samples that detectShake checks, and a shake vibrates and
 * lays out a new set of stars, after which readings are ignored for two seconds.
 */
package com.torvolia.babystar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity  implements SensorEventListener{
		
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * Time of the last detected shake in ms; 0 means none yet, which lets onSensorChanged accept
	 * readings from the start.
	 */
	private long lastShakeTime = 0;	
	private MediaPlayer musicPlayer;
	
	/**
	 * Every star ImageView now in the layout, in creation order; StarTouchListener reads it
	 * directly and relativeLayout_Click takes its first entry.
	 */
	ArrayList stars;		
	
	private View.OnClickListener starClickListener = new StarClickListener(this);	
	private ArrayList starPositions;	
		
	/**
	 * starCount is the number of placeStars passes, each adding three stars, so 30 in all;
	 * minStarX is the smallest left margin generateRandomPoint allows.
	 */
	private int screenWidth, screenHeight, starCount = 10, 
			    minStarX = 100, repeatCount = Animation.INFINITE, smallStarWidth=64, smallStarHeight=64, largeStarWidth=128, largeStarHeight=128;
	/**
	 * Previous raw accelerometer reading; all zero means there is none yet, so the next reading
	 * only primes these values.
	 */
	private float lastAccelX = 0, lastAccelY = 0, lastAccelZ = 0;
		
	/**
	 * AccelSample list, oldest first, which detectShake trims to the last 1.5 s.
	 */
	private List motionSamples;
	/**
	 * When detectShake last ran; onSensorChanged runs it at most once per 200 ms.
	 */
	private long lastSampleTime;	
	
	/**
	 * Straight-line distance in pixels, so (0,0) to (3,4) gives 5.
	 */
	final double distance(Point a, Point b)
	{
		return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
	}

	/**
	 * SparseArray keeps its keys sorted, so index 0 holds the star with the smallest distance key.
	 * A star is returned only when the array holds two or more entries; otherwise the result is
	 * null.
	 */
	ImageView findClosestStar(SparseArray distances)
	{
		if (distances.size() > 1)
		{
			return (ImageView)distances.valueAt(0);
		}
		return null;
	}
	
	/**
	 * Builds a looping player for the bundled track. onResume stops and releases the previous
	 * instance first.
	 */
	private void startMusic(){
	
		musicPlayer = new MediaPlayer();
		musicPlayer.release();
        musicPlayer = MediaPlayer.create(this, R.raw.music);
        musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        musicPlayer.setLooping(true);
        musicPlayer.start();
	}
	
	/**
	 * Called from StarClickListener. The spin is dropped before the scale animation starts, and
	 * SpinEndListener restores a spin once the scale ends.
	 */
	void tapStar(ImageView star)
	{
		// fire vibrator and do scale animation
		
		vibrate(20);
		
		star.setAnimation(null);		
		star.startAnimation(createScaleAnimation(star));
	}	
	
	/**
	 * loopIndex is the placeStars pass, so all three stars of passes 0, 4 and 8 get the 64x64
	 * size: 9 small stars out of 30. x and y become the star's top-left margins inside the layout.
	 */
	private void addStar(RelativeLayout relativeLayout, int imageId, int x, int y, int loopIndex)
	{
		int actualImageWidth = largeStarWidth;
		int actualImageHeight = largeStarHeight;
		
		// every fourth star is a small one
		if (loopIndex % 4 == 0)
		{
			actualImageWidth = smallStarWidth;
			actualImageHeight = smallStarHeight;	
		}		
		
		// create ImageView 
		ImageView star = new ImageView(this);
		star.setVisibility(View.VISIBLE);
        
		star.setImageDrawable(getResources().getDrawable(imageId));
    	star.setAnimation(createRotateAnimation());
    	star.setOnClickListener(starClickListener);
		
    	
    	RelativeLayout.LayoutParams layoutParams = 
        		new RelativeLayout.LayoutParams(actualImageWidth,actualImageHeight);
        
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
    	
    	// stars has to mirror the layout's children, so placeStars clears both together.
    	stars.add(star);
    	relativeLayout.addView(star, layoutParams);
        
	}
	
	/**
	 * Builds the tap animation for one star and also raises that star above its neighbours, so the
	 * grown image is drawn on top. The listener hands the star a new spin once both the grow and
	 * the shrink have finished.
	 */
	final Animation createScaleAnimation(final ImageView star)
	{
		// fire scale animation
		
		ScaleAnimation anim = new ScaleAnimation(1, 10.1f, 1, 10.1f,Animation.RELATIVE_TO_SELF, 0.5f,   Animation.RELATIVE_TO_SELF, 0.5f);
    	// Repeat once in reverse: the star grows to 10.1x over 4 s, then shrinks back over 4 s, 8
    	// s in all. The pivot is the star's centre.
    	anim.setDuration(4000);
    	anim.setRepeatCount(1);
    	anim.setRepeatMode(Animation.REVERSE);    	
    	
    	star.bringToFront();
    	
    	anim.setAnimationListener(new SpinEndListener(this, star));    	    	
    	
    	return anim;
	}
	
	/**
	 * Must run before placeStars because it creates the stars, starPositions and motionSamples
	 * lists and reads screenWidth and screenHeight, which generateRandomPoint needs.
	 */
	@SuppressLint("NewApi")
	private void initLayout()
	{		
		// get main layout and attach event handlers for touch
        RelativeLayout relativeLayout = findViewById(R.id.masterRelativeLayout);
        
        // stop screen sleep        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        relativeLayout.setOnTouchListener(null);
        relativeLayout.setOnTouchListener(new StarTouchListener(this));  
        
        starPositions = new ArrayList();        
        stars = new ArrayList();
        
        motionSamples = new ArrayList();        
        
		// determine screen size
		Display display = getWindowManager().getDefaultDisplay(); 		
	   
		// api depends on platform capability
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
        	// getSize gives the display size in pixels, which becomes the range for random star
        	// positions.
        	Point size = new Point();
        	display.getSize(size);
        	screenWidth = size.x; 
        	screenHeight = size.y;
        }
        else      
        {      	
        	// use deprecated functions
        	
        	screenWidth = display.getWidth();
        	screenHeight = display.getHeight();
        }
        
	}
	
	/**
	 * SENSOR_DELAY_GAME asks for a fast event rate; onPause unregisters, so each onResume
	 * registers once.
	 */
	private void registerSensor()
	{
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}
	
	/**
	 * Wipes the layout and both lists, then adds three stars per pass, one of each drawable, each
	 * at a fresh random point.
	 */
	private void placeStars()
	{

		RelativeLayout relativeLayout = findViewById(R.id.masterRelativeLayout);
		relativeLayout.removeAllViews();		
		
        starPositions.clear();
        stars.clear();
        
                
        for (int i=0; i<starCount; i++)
        {
           
        	Point pos = pickStarPosition();                             
            addStar(relativeLayout, R.drawable.star_128,pos.x,pos.y, i);
            
            pos = pickStarPosition();            
           
            addStar(relativeLayout, R.drawable.star_3d,pos.x,pos.y, i);            
            
            pos = pickStarPosition();
            addStar(relativeLayout, R.drawable.star_u,pos.x,pos.y, i);            
        }
        
	}	
	
	private Point pickStarPosition()
	{
		Point position = generateRandomPoint();
		starPositions.add(position);
		
		return position;
	}
	
	/**
	 * x is drawn from [0, screenWidth), and any x under minStarX is shifted right by it, so 37
	 * becomes 137 and no star starts left of 100 px; y is drawn from [0, screenHeight). nextInt
	 * throws if the width or height is zero.
	 */
	private Point generateRandomPoint()
	{
		Point position = new Point();
		// ry takes its own seed, so y does not follow x.
		Random rx = new Random(System.currentTimeMillis());		
		Random ry = new Random();
		
		position.x = rx.nextInt(screenWidth);
		position.y = ry.nextInt(screenHeight);
		
		if (position.x < minStarX)
		{
			position.x += minStarX;
		}
		
		try
		{
			// The 1 ms pause makes the next call seed rx with a later clock value.
			Thread.sleep(1);
		}
		catch (InterruptedException e)
		{
			
		}
		return position;
	}
	
	/**
	 * Returns a new instance on each call, so no two stars share one animation object.
	 */
	final Animation createRotateAnimation()
	{
		// repeatCount is Animation.INFINITE. The star spins once every 4 s about its top-left
		// corner.
		RotateAnimation rotate = new RotateAnimation(0, 360, 0, 0);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(repeatCount);
		rotate.setDuration(4000); // 4 seconds
		
		return rotate;
	}	
	
	/**
	 * Clears every star's animation, vibrates for 500 ms and lays out a fresh set of stars.
	 */
	private void resetStars()
	{
		RelativeLayout relativeLayout = findViewById(R.id.masterRelativeLayout);
		for (Object obj : stars)
		{
			ImageView star = (ImageView)obj;
			star.setAnimation(null);
		}
		
		vibrate(500);	
		relativeLayout.removeAllViews();		
		placeStars();
	}
	
	/**
	 * Counts, per axis, swings past +2 or -2 in the 1.5 s window. The level variables make a run
	 * of samples beyond the same bound count once; only a crossing to the other side counts again.
	 */
	private void detectShake(){
		long now = System.currentTimeMillis();

		        // drop samples older than 1.5 seconds
		        long time = now - 1500;
		        
		        while(motionSamples.size()>0 && ((AccelSample)motionSamples.get(0)).timestamp < time)
		        {
		        	motionSamples.remove(0);
		        }
		        
		        // For example, x deltas 3, 3, -3, 3 give xPlus 2 and xMinus 1. A shake needs at
		        // least ten swings each way on one axis, such as twenty alternating samples within
		        // the window.
		        int xPlus = 0, xMinus = 0, yPlus = 0, yMinus = 0, zPlus = 0, zMinus = 0;
		        int xLevel = 0, yLevel = 0, zLevel = 0;
		        
		        for(Object obj : motionSamples)
		        {
		        	AccelSample sample = (AccelSample)obj;
		        	if (sample.deltaX > 2.0f && xLevel < 1)
		        	{
		        		xPlus++;
		        		xLevel = 1;
		        	}
		        	if (sample.deltaX < -2.0f && xLevel > -1)
		        	{
		        		xMinus++;
		        		xLevel = -1;
		        	}
		        	if (sample.deltaY > 2.0f && yLevel < 1)
		        	{
		        		yPlus++;
		        		yLevel = 1;
		        	}
		        	if (sample.deltaY < -2.0f && yLevel > -1)
		        	{
		        		yMinus++;
		        		yLevel = -1;
		        	}
		        	if (sample.deltaZ > 2.0f && zLevel < 1)
		        	{
		        		zPlus++;
		        		zLevel = 1;
		        	}
		        	if (sample.deltaZ < -2.0f && zLevel > -1)
		        	{
		        		zMinus++;
		        		zLevel = -1;
		        	}
		        	
		        }
		        
		        if ((xPlus >= 10 && xMinus >= 10) ||
		            (yPlus >= 10 && yMinus >= 10) ||
		            (zPlus >= 10 && zMinus >= 10))		           
		        {
		        	// motion detected
		        	lastShakeTime = System.currentTimeMillis();
		        	// Zeroing the last reading and the samples makes detection start fresh once
		        	// the 2 s pause in onSensorChanged ends.
		        	lastAccelX = 0;
		        	lastAccelY = 0;
		        	lastAccelZ = 0;
		        	motionSamples.clear();
		        	
		        	resetStars();
		        }
		        	
		        
		    }

	/**
	 * Used with 20 ms for taps and 500 ms for shakes.
	 */
	public void vibrate(long duration)
	{
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(duration);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
			
	@Override
	public void onBackPressed() {
		// disables back button
		
	}

	/**
	 * requestWindowFeature has to come before setContentView, since Android rejects window
	 * features once content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {				
		// disables title bar		
		requestWindowFeature (Window.FEATURE_NO_TITLE);    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		initLayout();		
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Sensor events stop while the activity is paused; onResume registers again.
        sensorManager.unregisterListener(this);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // stop any running music and start it again
        
        if (musicPlayer !=null)
        {
        	// The old player is stopped and released before startMusic creates a new one, so two
        	// tracks do not play at once and no player is left behind.
        	musicPlayer.stop();
        	musicPlayer.release();
        }
        
        // Each resume also places a new set of stars, so the screen is reshuffled whenever the
        // activity comes back.
        startMusic();
        registerSensor();
        placeStars();
    }

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) 
		{
			return;
		}
		
	    long now = System.currentTimeMillis();
	    
		// Readings are ignored for 2 s after a shake; while lastShakeTime is 0 there has been no
		// shake, so readings are taken at once.
		if (lastShakeTime == 0 || now - lastShakeTime >= 2000)
		{
		    float x = event.values[0];
		    float y = event.values[1];
		    float z = event.values[2];
		    
		    // must update last values after calculating delta
		    if (lastAccelX != 0 && lastAccelY != 0 && lastAccelZ != 0)
		    {		    	
		    	// A sample needs all three previous values to be non-zero and at least one axis to
		    	// have changed. Its delta is previous minus current, so a reading that drops from
		    	// 9.8 to 6.8 gives a delta of 3.
		    	if (lastAccelX != x || lastAccelY != y || lastAccelZ != z)
		    	{
		    		// calculate delta.   	    	
			    	AccelSample sample = new AccelSample(lastAccelX - x,
			    			lastAccelY - y, lastAccelZ - z, now);
			    	motionSamples.add(sample);	
		    	
			    	// Every sample is stored, but the shake check runs at most once per 200 ms.
			    	if ((now - lastSampleTime) > 200)
			    	{
			    		lastSampleTime = now;
			    		detectShake();
			    	}
		    	}
		    	
		    }
		    
		    // Stored on every accepted reading, including the first one after a reset, so the next
		    // reading has a previous value.
		    lastAccelX = x;
		    lastAccelY = y;
		    lastAccelZ = z;
		    
		}			
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        
        // Star animations are cleared while the activity is stopped; onResume calls placeStars,
        // which builds new stars with new spins.
        for (Object obj : stars)
		{
			ImageView star = (ImageView)obj;
			star.setAnimation(null);
		}
        
        // stop music
        if (musicPlayer !=null)
        {
        	// The player is kept so that onResume can release it before creating the next one.
        	musicPlayer.stop();
        }
    }
		
	/**
	 * Taps the first placed star; stars.get(0) throws when no star has been placed yet.
	 */
	public void relativeLayout_Click(View view)
	{
		ImageView star = (ImageView)stars.get(0);
		tapStar(star);
	}
	
}
