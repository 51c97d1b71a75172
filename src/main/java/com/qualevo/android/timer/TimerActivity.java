/*
 * Hosts the timer dial and keeps the countdown's end time in private preferences, so a running
 * countdown survives recreation or a pause. onCreate sets the static typeface and colors before
 * inflating the layout, then registers the activity as the dial's listener. onResume gives the
 * saved end time back to the view and starts a refresh loop on the main thread, and onPause stops
 * it. Only release events write the end time, and an end time of 0 means that no countdown is
 * running.
 */
package com.qualevo.android.timer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;

public class TimerActivity extends Activity implements TimerListener {
	// read by TimerView's constructor, so they are set before the layout is inflated
	public static Typeface typeface;
	public static int primaryColor;
	public static int secondaryColor;
	public static int activeColor;
	
	private static final String END_TIME = "endTime";
	// often enough that no whole second is skipped
	private static final int REFRESH_MILLIS = 200;
	
	private final Handler handler = new Handler();
	private TimerView timerView;
	private SharedPreferences preferences;
	
	/**
	 * Reposts itself after each refresh, so the loop started in onResume keeps running until
	 * onPause removes it.
	 */
	private final Runnable refresher = new Runnable() {
		public void run() {
			timerView.refresh();
			handler.postDelayed(this, REFRESH_MILLIS);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		typeface = Typeface.DEFAULT;
		primaryColor = getResources().getColor(R.color.primary);
		secondaryColor = getResources().getColor(R.color.secondary);
		activeColor = getResources().getColor(R.color.active);
		setContentView(R.layout.timer);
		
		timerView = findViewById(R.id.timer);
		timerView.setListener(this);
		preferences = getPreferences(MODE_PRIVATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// a running timer carries on; one that ended meanwhile is reset by the view
		timerView.setEndTime(preferences.getLong(END_TIME, 0));
		// setEndTime has just refreshed the dial
		handler.postDelayed(refresher, REFRESH_MILLIS);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refresher);
	}
	
	public void onTimerEvent(int action, int amount) {
		// only a release changes the end time: 0 when the dial was let go at zero
		if (action == 1) {
			// Releasing with 300 seconds at time t stores t + 300000 ms; -1 stores 0, which is
			// also the default read back in onResume.
			long endTime = (amount == -1) ? 0 : System.currentTimeMillis() + amount * 1000L;
			preferences.edit().putLong(END_TIME, endTime).commit();
		}
	}
}
