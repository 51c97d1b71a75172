/*
 * Receives the dial's press, change and release events; TimerActivity implements it to store the
 * end time.
 */
package com.qualevo.android.timer;

public interface TimerListener {
	
	/**
	 * action 2 = pressed (amount -1), 0 = changed (amount: the snapped seconds), 1 = released
	 * (amount: the seconds the countdown starts with, or -1 when the dial is let go at zero).
	 */
	void onTimerEvent(int action, int amount);
}
