package com.quamerix.mipade.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files scaled to a size given in dips; null when the file is missing or cannot be
 * decoded.
 */
public class BitmapUtils {

	public static Bitmap fitToVerticalDips(float dips, String file, Resources res) {
		return fit(dips * res.getDisplayMetrics().density, file, true);
	}

	public static Bitmap fitToHorizontalDips(float dips, String file, Resources res) {
		return fit(dips * res.getDisplayMetrics().density, file, false);
	}

	private static Bitmap fit(float pixels, String file, boolean vertical) {
		if (file == null || !new File(file).isFile())
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		int side = vertical ? options.outHeight : options.outWidth;
		if (side <= 0 || pixels < 1)
			return null;

		// decode at the smallest power-of-two reduction that stays above the target size
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (side / (options.inSampleSize * 2) >= pixels)
			options.inSampleSize *= 2;
		Bitmap bmp = BitmapFactory.decodeFile(file, options);
		if (bmp == null)
			return null;

		float scale = pixels / (vertical ? bmp.getHeight() : bmp.getWidth());
		int w = Math.max(1, Math.round(bmp.getWidth() * scale));
		int h = Math.max(1, Math.round(bmp.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
		if (scaled != bmp)
			bmp.recycle();
		return scaled;
	}
}
