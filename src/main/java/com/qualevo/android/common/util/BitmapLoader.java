/*
 * Decodes an image resource into a Bitmap through the context's Resources, using the BitmapFactory
 * options the caller passes.
 */
package com.qualevo.android.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapLoader {
	
	public static Bitmap load(Context context, int resId, BitmapFactory.Options options) {
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}
}
