/*
 * Robolectric tests that drive TimerActivity's dial with built touch events, then check the drawn
 * labels, their colors and the stored end time. Each test starts from an activity that is already
 * resumed. idle advances the main looper's clock, which runs the posted refresher and also moves
 * the time the countdown reads. remaining() records the text the view draws rather than reading
 * its state. touch, turn and set turn clock angles into pointer positions around the view's
 * center.
 */
package com.qualevo.android.timer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {
	private ActivityController<TimerActivity> controller;
	private TimerView view;
	private final List<String> labels = new ArrayList<String>();
	private int endColor;

	@Before
	public void open() {
		// setup() runs create, start and resume, so the refresher is already posted when a test
		// begins.
		controller = Robolectric.buildActivity(TimerActivity.class).setup();
		findView();
	}

	private void findView() {
		// Runs the work already queued on the main looper first; findView is also called after
		// recreate, when a new view replaces the old one.
		idle(0);
		view = controller.get().findViewById(R.id.timer);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Draws the dial and returns the time left; labels then holds both labels, endColor the end label's color. */
	private String remaining() {
		labels.clear();
		// The canvas subclass records each drawText call instead of drawing, so labels keeps the
		// texts in the order they are drawn.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				labels.add(text);
				// Overwritten on every call, so it ends up holding the paint color of the last
				// text drawn.
				endColor = paint.getColor();
			}
		});
		return labels.get(0);
	}

	/**
	 * Puts a finger at each clock angle, clockwise from 12 o'clock, 100 px from the center. Each sits
	 * a degree short of its angle, so that snapping lands on the angle in both directions.
	 */
	private void touch(int action, int... degrees) {
		PointerProperties[] properties = new PointerProperties[degrees.length];
		PointerCoords[] coords = new PointerCoords[degrees.length];
		// The same center is used for y, so the view is taken to be square; 90 degrees lands 100
		// px right of center and 180 lands 100 px below it.
		float center = view.getWidth() / 2f;
		for (int i = 0; i < degrees.length; i++) {
			double angle = Math.toRadians(degrees[i] - 1);
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = center + 100 * (float) Math.sin(angle);
			coords[i].y = center - 100 * (float) Math.cos(angle);
		}
		// All fingers go into one event, and ids equal array indexes, so each finger keeps its id
		// from one call to the next.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, degrees.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Moves one finger from one clock angle to another in 6 degree steps. */
	private void turn(int from, int to) {
		int step = (to > from) ? 6 : -6;
		// Stopping at to + step includes to itself and skips from, where the finger already is:
		// turn(0, 30) visits 6, 12, 18, 24, 30. to - from must be a multiple of 6, or the loop
		// never reaches its end value.
		for (int degrees = from + step; degrees != to + step; degrees += step) {
			touch(ACTION_MOVE, degrees);
		}
	}

	/** Presses at 12 o'clock, turns to the given clock angle and lets go. */
	private void set(int degrees) {
		touch(ACTION_DOWN, 0);
		turn(0, degrees);
		touch(ACTION_UP, degrees);
	}

	private long savedEndTime() {
		// The default of -1 tells an end time that was never saved apart from the 0 stored when
		// the dial is let go at zero.
		return controller.get().getPreferences(Context.MODE_PRIVATE).getLong("endTime", -1);
	}

	@Test
	public void opensAtZeroWithTheClockTime() {
		Time now = new Time();
		now.setToNow();
		assertEquals("00:00:00", remaining());
		// With no countdown, the second label shows the current clock time in the secondary color.
		assertEquals(now.format("%H:%M:%S"), labels.get(1));
		assertEquals(TimerActivity.secondaryColor, endColor);
	}

	@Test
	public void turningSetsMinutesStopsAtZeroAndCaps() {
		touch(ACTION_DOWN, 0);
		turn(0, 30);
		assertEquals("00:05:00", remaining());
		// Turning back past 12 o'clock keeps the dial at zero rather than going below it.
		turn(30, -60);
		assertEquals("00:00:00", remaining());
		// the dial stayed at zero, so it is 60 degrees ahead of the finger, and crosses 12 o'clock
		turn(-60, 360);
		assertEquals("01:10:00", remaining());
		// Another 72 full turns would add 72 hours, but the dial stops at 72:00:00.
		turn(360, 360 * 73);
		assertEquals("72:00:00", remaining());
	}

	private void assertPressIgnored(float x, float y) {
		// This press lands where the view refuses it, so the moves and the release that follow
		// must leave the time at zero.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, x, y, 0));
		turn(54, 120);
		touch(ACTION_UP, 120);
		assertEquals("00:00:00", remaining());
	}

	@Test
	public void pressOnTheMaskIsIgnored() {
		// white in the 320 px mask, black in the 480 px one
		assertPressIgnored(315, 40);
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void pressOnTheMaskIsIgnoredAtHdpi() {
		// outside the 320 px mask
		assertPressIgnored(475, 5);
	}

	@Test
	public void secondFingerTurnsTheDial() {
		touch(ACTION_DOWN, 0);
		// A second finger goes down at index 1 while the first stays at 12 o'clock; moving it 30
		// degrees, from 180 to 210, sets five minutes.
		touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 0, 180);
		for (int degrees = 186; degrees <= 210; degrees += 6) {
			touch(ACTION_MOVE, 0, degrees);
		}
		assertEquals("00:05:00", remaining());
	}

	@Test
	public void lockedDialIgnoresTouches() {
		view.setLocked(true);
		set(30);
		assertEquals("00:00:00", remaining());
	}

	@Test
	public void releasingStartsTheCountdown() {
		set(30);
		assertEquals("00:05:00", remaining());
		assertEquals(TimerActivity.activeColor, endColor);
		// Three seconds on the looper clock both run the refresher and pass three seconds of the
		// countdown.
		idle(3000);
		assertEquals("00:04:57", remaining());
	}

	@Test
	public void pressingStopsTheRunUntilReleased() {
		set(30);
		idle(3000);
		// Pressing holds the countdown: three more seconds pass while the label stays at 04:57 and
		// shows the secondary color.
		touch(ACTION_DOWN, 0);
		idle(3000);
		assertEquals("00:04:57", remaining());
		assertEquals(TimerActivity.secondaryColor, endColor);
		// the dial's 29 degrees round to 5 minutes
		touch(ACTION_UP, 0);
		assertEquals("00:05:00", remaining());
		assertEquals(TimerActivity.activeColor, endColor);
	}

	@Test
	public void runningTimerSurvivesRecreation() {
		set(30);
		// half a second on, so that the few milliseconds recreation takes cross no second
		idle(500);
		assertEquals("00:04:59", remaining());
		// recreate() destroys the activity and builds a new one, so the countdown has to come back
		// from the saved end time.
		controller.recreate();
		findView();
		assertEquals("00:04:59", remaining());
		assertEquals(TimerActivity.activeColor, endColor);
		controller.pause();
		// No refresh runs while paused; six minutes later the five-minute countdown has ended, so
		// after resume the dial shows zero.
		idle(360000);
		controller.resume();
		assertEquals("00:00:00", remaining());
	}

	@Test
	public void reportsEventsAndStopsWhenLetGoAtZero() {
		final List<String> events = new ArrayList<String>();
		final TimerActivity activity = controller.get();
		view.setListener(new TimerListener() {
			public void onTimerEvent(int action, int amount) {
				events.add(action + " " + amount);
				// Passes every event on to the activity, so the end time is still saved.
				activity.onTimerEvent(action, amount);
			}
		});
		set(6);
		assertEquals(Arrays.asList("2 -1", "0 60", "1 60"), events);
		// set(6) turns one minute: a change to 60 seconds, then a release at 60 that stores now +
		// 60000 ms, because the test clock has not moved.
		assertEquals(ShadowSystem.currentTimeMillis() + 60000, savedEndTime());
		set(-6);
		// Turning back below zero reports a change of 0 and a release with -1, which the activity
		// saves as the end time 0.
		assertEquals(Arrays.asList("2 -1", "0 60", "1 60", "2 -1", "0 0", "1 -1"), events);
		assertEquals(0, savedEndTime());
		assertEquals("00:00:00", remaining());
		assertEquals(TimerActivity.secondaryColor, endColor);
	}
}
