/*
 * A countdown timer dial built on the rotatable image. Turning the dial adds up a total angle
 * across full turns, and that angle maps to the selected duration at ten seconds per degree,
 * rounded to whole minutes. Releasing the dial turns the duration into an absolute end time. While
 * the timer runs, refresh recomputes the remaining seconds from that end time and turns the dial
 * back to match. Two text lines drawn over the dial show the remaining time and the clock time
 * when the timer ends. Touch changes go to an optional listener, and setLocked stops all touch
 * handling.
 */
package com.qualevo.android.timer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.qualevo.android.common.util.BitmapLoader;

public class TimerView extends RotatableImageView {
	private boolean running = false;
	/**
	 * Dial angle in degrees summed across full turns, kept between 0 and 25919. lastAngle is the
	 * rotationAngle seen at the previous handled move.
	 */
	private float totalAngle;
	private float lastAngle;
	protected TimerListener listener = null;
	
	private String remainingText;
	private String endText;
	private Paint primaryPaint;
	private Paint secondaryPaint;
	private Paint activePaint;
	private long endTimeMillis = 0;
	/**
	 * -1 forces the next refresh to apply the remaining seconds, even when they are 0.
	 */
	private int lastSeconds = -1;
	protected int selectedSeconds = 0;
	/**
	 * While true, refresh leaves the dial and the remaining label to the touch handler.
	 */
	private boolean dragging = false;
	private boolean locked = false;
	private Paint topPaint;
	private Paint bottomPaint;
	private final int remainingX;
	private final int remainingY;
	private final int endX;
	private final int endY;
	private Time remainingTime;
	private Time endTime;
	
	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Called before any touch arrives, so snapping has a non-zero step.
		super.initSnapStep();
		
		Drawable background = getBackground(); 
		// Text sizes and positions scale with the background's intrinsic size, so a background
		// drawable is required. For example, a 440-pixel-wide background gives 48-pixel main text
		// and 34-pixel secondary text.
		Rect bounds = new Rect(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
		
		primaryPaint = new Paint();
		primaryPaint.setTypeface(TimerActivity.typeface);
		primaryPaint.setTextSize(Math.round(bounds.right / 9.1666667));
		primaryPaint.setAntiAlias(true);
		primaryPaint.setTextAlign(Paint.Align.CENTER);
		primaryPaint.setColor(TimerActivity.primaryColor);
		secondaryPaint = new Paint();
		secondaryPaint.setTypeface(TimerActivity.typeface);
		secondaryPaint.setTextSize(Math.round(bounds.right / 12.941));
		secondaryPaint.setAntiAlias(true);
		secondaryPaint.setTextAlign(Paint.Align.CENTER);
		secondaryPaint.setColor(TimerActivity.secondaryColor);
		activePaint = new Paint();
		activePaint.setTypeface(TimerActivity.typeface);
		activePaint.setTextSize(Math.round(bounds.right / 12.941));
		activePaint.setAntiAlias(true);
		activePaint.setTextAlign(Paint.Align.CENTER);
		activePaint.setColor(TimerActivity.activeColor);
		
		topPaint = primaryPaint;
		bottomPaint = secondaryPaint;
		remainingX = bounds.right / 2;
		remainingY = bounds.bottom / 2;
		endX = bounds.right / 2;
		// The end-time line sits a tenth of the height below the centered remaining-time line.
		endY = bounds.bottom / 2 + bounds.bottom / 10;
			
		remainingTime = new Time();
		endTime = new Time();
		running = false;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The mask is decoded as RGB_565, and a background wider than 320 pixels gets the larger
		// mask.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// instantiate dial mask
		super.setMask(BitmapLoader.load(context, bounds.right > 320 ? R.drawable.dial_mask_480 : R.drawable.dial_mask_320, options));
		
		updateLabels(0);

	}
	
	/**
	 * Converts at ten seconds per degree, then rounds to the nearest minute. 9.5 degrees gives 95
	 * seconds, remainder 35, so 120 seconds; 8 degrees gives 80, remainder 20, so 60.
	 */
	private static int angleToSeconds(float angle) {
		int snappedSeconds = (int)(10*angle);
		int remainder = snappedSeconds % 60;
		snappedSeconds = (snappedSeconds / 60) * 60;
		snappedSeconds = (remainder >= 30) ? snappedSeconds + 60 : snappedSeconds; 
		return snappedSeconds;
	}
	
	private void setSeconds(int seconds) {
		if (seconds == 0) {
			rotationAngle = lastAngle = totalAngle = 0;
		} else {
			// Integer division drops the leftover seconds, e.g. 125 seconds gives 12 degrees. 4000
			// seconds gives a total of 400 degrees and a dial angle of 40.
			totalAngle = seconds / 10;
			lastAngle = totalAngle;
			rotationAngle = totalAngle % 360;			
		}

		updateLabels(seconds);
	}
	
	private void updateLabels(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}

		int s = seconds % 60;
		int m = seconds / 60 % 60;
		int h = seconds / 3600;
				
		// Time only formats hours, minutes and seconds as %H:%M:%S; the date arguments just
		// complete the call.
		remainingTime.set(s, m, h, 1, 1, 1999);
		remainingText = remainingTime.format("%H:%M:%S");

		// don't update end time during an active countdown
		if (!running) {
			// While idle, the end label shows now plus the given duration.
			endTime.set(System.currentTimeMillis() + (seconds * 1000));
			endText = endTime.format("%H:%M:%S");			
		}
	}
	
	private void setRunning(boolean running) {
		this.running = running;
		if (this.running) {
			// While running, the end line is drawn in the active color.
			bottomPaint = activePaint;
		} else {
			bottomPaint = secondaryPaint;
		}
	}
	
	private void updateEndLabel(int seconds) { 
		endTime.set(System.currentTimeMillis() + (seconds * 1000));
		endText = endTime.format("%H:%M:%S");
	}
	
	public final void setEndTime(long millis) {
		// A positive millis value starts the countdown display, and 0 clears it.
		setRunning(millis > 0);
		endTimeMillis = millis;
		
		if (endTimeMillis == 0) {
			// Resetting lastSeconds lets the next refresh apply the remaining time again.
			lastSeconds = -1;
			setSeconds(0);
		} else {
			setSeconds((int) (endTimeMillis - System.currentTimeMillis()) / 1000);
		}
		
		if (running) {
			// Recomputed from the remaining whole seconds, so the label shows the end time to the
			// second.
			updateEndLabel((int) ((endTimeMillis - System.currentTimeMillis()) / 1000));
		}
		
		refresh();
	}
	
	public final void setListener (TimerListener listener) {
		this.listener = listener;
	}
	
	public final void setLocked (boolean locked) {
		this.locked = locked;
	}
	
	public final void refresh() {
		// only update end (clock) label if this is not running
		if (!running) {
			// While idle, the end label follows selectedSeconds, so the shown clock time keeps
			// moving forward while a duration is dialed.
			updateEndLabel(selectedSeconds);
		}
		if (!dragging) {
			int seconds = 0;
			if (endTimeMillis > 0) {
				seconds =  (int) ((endTimeMillis - System.currentTimeMillis())/ 1000);
			}
			// A passed end time means the countdown has finished; clearing endTimeMillis keeps
			// later refreshes at 0.
			if (seconds < 0) {
				seconds = 0;
				endTimeMillis = 0;
			}
			// Reapplies the dial angle and labels only when the whole-second value changes.
			if (seconds != lastSeconds) {
				lastSeconds = seconds;
				setSeconds(seconds);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super.onDraw, so the text does not rotate with the dial.
		canvas.drawText(remainingText, remainingX, remainingY, topPaint);
		canvas.drawText(endText, endX, endY, bottomPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!locked) {
			// listener actions: 0 = changed, 1 = released, 2 = pressed
			int action = -1;
			int adjustAmount = -1;
			// The base class returns false when it handled the event and true when it ignored it,
			// e.g. a press on a white mask pixel.
			boolean eventConsumed = super.onTouchEvent(event);
			
			if (!eventConsumed) {
				// getAction is not masked, so a second finger's pointer-down and pointer-up events
				// match none of these cases.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Starting from the current total lets a drag continue from the shown
					// duration. Leaving the running display lets the end label follow the dial
					// again.
					selectedSeconds = angleToSeconds(totalAngle);
					setRunning(false);
					
					action = 2;
					dragging = true;
					lastAngle = rotationAngle;
					break;
	
				case MotionEvent.ACTION_MOVE:
					if (lastAngle != rotationAngle) {
						// A jump between the last and first quarter of the circle counts as
						// crossing 0 degrees: 355 to 5 adds 10 degrees, and 5 to 355 subtracts 10.
						if (lastAngle > 270 && rotationAngle > 0 && rotationAngle < 90) {
							// we're going clockwise through the 12 o'clock (0 degrees) boundary
							totalAngle = totalAngle + (360 - lastAngle + rotationAngle);
						} else if (lastAngle >= 0 && lastAngle < 90 && rotationAngle > 270) {
							// we're going anticlockwise through the 12 o'clock (0 degrees) boundary
							totalAngle = totalAngle + (rotationAngle - (360 + lastAngle));
						} else {
							totalAngle = totalAngle + (rotationAngle - lastAngle);
						}
						
						// set a reasonable timer limit
						if (totalAngle > 25919) {
							// 25919 degrees becomes 259190 seconds, which angleToSeconds rounds to
							// 259200 (72 hours). The dial is set to the matching angle.
							totalAngle = 25919;
							rotationAngle = totalAngle % 360;
						} else if (totalAngle < 0) {
							totalAngle = 0;
							rotationAngle = 0; 
						}

						adjustAmount = angleToSeconds(totalAngle);
						selectedSeconds = adjustAmount;
						updateLabels(selectedSeconds);
						action = 0;
						lastAngle = rotationAngle;

					}
					break;
				case MotionEvent.ACTION_UP:
					// The release only finishes the drag when the base class reports no second
					// finger down.
					if (!secondPointerDown) {
						action = 1;
						dragging = false;
						long endMillis = 0;
						
						// A zero total clears the timer through setEndTime(0), and the listener
						// then gets -1 as the amount.
						if (totalAngle > 0) {
							endMillis = System.currentTimeMillis() + selectedSeconds * 1000;
							adjustAmount = selectedSeconds;
						}
						
						setEndTime(endMillis);
						selectedSeconds = 0;
	
					}
					break;
				}
			}
				
			// The amount is the new seconds for a change and the started duration for a release.
			// It is -1 for a press or for a release at zero.
			if (listener != null && action != -1) {
				listener.onTimerEvent(action, adjustAmount);
			}
		}
		
		// Returning true even when locked or ignored keeps the whole gesture with this view.
		return true;
	}
}
