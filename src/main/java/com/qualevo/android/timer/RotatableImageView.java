/*
 * Rotates the view's image about its center to follow one- or two-finger drags, snapping angles to
 * fixed steps. A press stores each finger's snapped start angle. Each move turns the finger's
 * angle change from that start into a snapped offset, and the difference from the previous offset
 * is added to rotationAngle, which onDraw applies to the canvas. The touch handler returns false
 * once it has handled an event and true when it ignores one, so a subclass can tell which
 * happened. initSnapStep must run before touches arrive, since snapAngle divides by snapStep.
 */
package com.qualevo.android.timer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import com.qualevo.android.common.util.AngleUtil;

/**
 *
 * A rotatable image view (and a little touchy)
 */
public class RotatableImageView extends ImageView {
	/**
	 * Offsets are snapped differences between a finger's start angle and its current angle. Angles
	 * are the snapped start angles, and both are reset to 0 when that finger lifts.
	 */
	protected float firstPointerOffset;
	protected float firstPointerAngle = 0;
	protected float secondPointerOffset;
	protected float secondPointerAngle = 0;
	/**
	 * Kept between 0 and 360 degrees by onTouchEvent.
	 */
	protected float rotationAngle = 0;
	private float lastRotationAngle = 0;

	/**
	 * -1 marks the center as not yet computed; see initCenter.
	 */
	protected int centerX = -1;
	protected int centerY = -1;
	protected int radius;

	protected boolean secondPointerDown = false;

	protected float snapStep;
	protected float snapHalfStep;
	
	private Bitmap mask = null;
	private boolean maskSet = false;
	private int maskWidth;
	private int maskHeight;
	
	private boolean touching = false;

	
	public RotatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Rounds to the nearest multiple of snapStep, with halves going up: with a 6-degree step, 8
	 * gives 6 and 10 gives 12. A negative angle has a negative remainder and so moves toward zero,
	 * e.g. -4 gives 0.
	 */
	private float snapAngle(float angle) {
		float mod = angle % snapStep;
		angle = (mod < snapHalfStep) ? angle - mod : angle + (snapStep - mod);
		return angle;
	}
	
	/**
	 * Uses the measured size on the first draw or touch, because it isn't known at construction.
	 */
	private void initCenter() {
		if (centerX == -1) {
			centerX = getMeasuredWidth()/2;
			centerY = getMeasuredHeight()/2;
			radius = Math.min(centerX, centerY);
		}
	}

	public final void initSnapStep() {
		snapStep = 6; // 6 degrees
		snapHalfStep = snapStep / 2;
	}
	
	public final void setMask(Bitmap mask) {
		this.mask = mask;
		this.maskWidth = this.maskHeight = 0;
		
		if (this.mask != null) {
			this.maskWidth = this.mask.getWidth();
			this.maskHeight = this.mask.getHeight();
		}
		
		maskSet = true;
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		initCenter();
		// Rotating inside save/restore turns only the image, so anything a subclass draws after
		// this call stays upright.
		canvas.save();
		canvas.rotate(rotationAngle, centerX, centerY);
		super.onDraw(canvas);		
		canvas.restore();		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		initCenter();
		int pointerId;
		float x, y, offset;
		int action = event.getAction();
		x = event.getX();
		y = event.getY();
		
		if (mask != null && !maskSet && x < maskWidth && y < maskHeight) {
			// touches on white mask pixels are swallowed
			if (mask.getPixel((int)x, (int)y) == Color.WHITE) {
				return true;
			}
		}
			
		switch (action & MotionEvent.ACTION_MASK) {
		
			case MotionEvent.ACTION_UP:
				if (touching) {
					firstPointerAngle = 0;
					firstPointerOffset = 0;
					touching = false;
				} else {
					return true;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				secondPointerAngle = 0;
				secondPointerOffset = 0;
				secondPointerDown = false;
				break;

			case MotionEvent.ACTION_DOWN:
				// touches on white mask pixels are swallowed
				if (mask != null && maskSet && x < maskWidth && y < maskHeight) {
					if (mask.getPixel((int)x, (int)y) == Color.WHITE) {
						return true;
					}
				}
				touching = true;
				
				firstPointerAngle = AngleUtil.angle(x-centerX, y-centerY);
				firstPointerAngle = snapAngle(firstPointerOffset + firstPointerAngle);
				break;
			
			case MotionEvent.ACTION_POINTER_DOWN:
				if (touching) {
					// Reads pointer index 1 as the second finger.
					secondPointerAngle = AngleUtil.angle(event.getX(1) - centerX, event.getY(1) - centerY);
					secondPointerAngle = snapAngle(secondPointerOffset + secondPointerAngle);
					secondPointerDown = true;
				} else {
					return true;
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (touching) {
					int i, pointerCount = event.getPointerCount();
					float angleChange1 = 0;
					float angleChange2 = 0;
					for (i = 0; i < pointerCount; i++) {
						pointerId = event.getPointerId(i);
						// Pointer id 1 counts as the second finger; every other pointer uses the
						// event's primary x and y read above.
						if (pointerId == 1) { // second finger
							offset = AngleUtil.angle(event.getX(i)-centerX, event.getY(i)-centerY);
							offset = snapAngle(secondPointerAngle - offset);
							angleChange2 = offset - secondPointerOffset;
							secondPointerOffset = offset;
						} else { // first finger
							offset = AngleUtil.angle(x-centerX, y-centerY);
							// The offset grows as the finger moves away from its start angle.
							// Subtracting the previous offset leaves only this event's change,
							// e.g. offsets 12 then 18 add 6 degrees.
							offset = snapAngle(firstPointerAngle - offset);
							angleChange1 = offset - firstPointerOffset;
							firstPointerOffset = offset;
						}
					}
					
					rotationAngle = rotationAngle + angleChange1 + angleChange2;
					
					// One correction of 360 brings the angle back into range, e.g. 358 plus 6
					// becomes 4. This holds as long as a single move changes less than a full
					// turn.
					if (rotationAngle < 0) {
						rotationAngle = rotationAngle + 360;
					} else if (rotationAngle > 360) {
						rotationAngle = rotationAngle - 360;
					}
				} else {
					return true;
				}
			}
			
			// invalidate only if rotation has changed
			if (lastRotationAngle != rotationAngle) {
				invalidate();
			}
			lastRotationAngle = rotationAngle;
			
        // False tells a subclass the event was handled here. The early returns of true above also
        // skip the redraw check.
        return false;
	}
	
}
