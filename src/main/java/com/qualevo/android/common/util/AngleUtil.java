/*
 * Converts a point's offset from a center into an angle in degrees that grows counter-clockwise on
 * screen.
 */
package com.qualevo.android.common.util;

public final class AngleUtil {
	
	/**
	 * The angle in degrees, 0 to under 360, of the point (dx, dy) from the center. It rises
	 * counter-clockwise on the screen, where y grows downward: (1, 0) is 0 and (0, -1) is 90.
	 */
	public static float angle(float dx, float dy) {
		float angle = (float) Math.toDegrees(Math.atan2(-dy, dx));
		// atan2 returns -180 to 180, so negatives are shifted: (0, 1) gives -90, returned as 270.
		return (angle < 0) ? angle + 360 : angle;
	}
}
