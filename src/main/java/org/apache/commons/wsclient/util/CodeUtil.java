/*
 * Singleton that renders text as a square QR code bitmap. ZXing encodes the text into a size×size
 * bit matrix, and each set bit becomes a black pixel and each clear bit a white one in an
 * ARGB_8888 bitmap.
 */
package org.apache.commons.wsclient.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * @类名：CodeUtil
 * @描述：二维码
 */
public final class CodeUtil {

	private static CodeUtil bean = new CodeUtil();

	private CodeUtil() {
	}

	public static CodeUtil get() {
		return bean;
	}

	/** text的二维码，size×size像素 */
	public Bitmap createCode(String text, int size) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Pixels are stored row by row, so (x, y) goes to index y*size + x; in a 200-pixel
				// code, (3, 2) lands at 403.
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}
}
