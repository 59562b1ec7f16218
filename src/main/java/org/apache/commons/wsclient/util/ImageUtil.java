/*
 * Singleton for decoding, shrinking and turning bitmaps; getAngle reads a photo's EXIF orientation
 * as degrees, in the form rotate takes.
 */
package org.apache.commons.wsclient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * @类名：ImageUtil
 * @描述：图片的读取、缩小、旋转
 */
public final class ImageUtil {

	private static ImageUtil bean = new ImageUtil();

	private ImageUtil() {
	}

	public static ImageUtil get() {
		return bean;
	}

	public Bitmap getFileBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** 缩小到maxW×maxH以内，isScale为true时保持宽高比 */
	public Bitmap reduce(Bitmap bitmap, int maxW, int maxH, boolean isScale) {
		// Each factor is capped at 1, so images are never enlarged; 2000×1000 with a 1000×1000
		// limit gives sw 0.5 and sh 1.
		float sw = Math.min(1f, (float) maxW / bitmap.getWidth()), sh = Math.min(1f, (float) maxH / bitmap.getHeight());
		if (isScale) {
			// Using the smaller factor for both sides keeps the aspect ratio, so the example above
			// becomes 1000×500.
			sw = sh = Math.min(sw, sh);
		}
		// When nothing shrinks, the same bitmap object comes back; Math.max keeps each side at
		// least one pixel.
		return sw == 1f && sh == 1f ? bitmap : Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * sw)), Math.max(1, (int) (bitmap.getHeight() * sh)), true);
	}

	public Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// This makes a new bitmap; at 90 or 270 degrees its width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** 照片EXIF中的旋转角度 */
	public int getAngle(String path) throws Exception {
		// Mirrored and transposed orientations fall to default and give 0.
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}
}
