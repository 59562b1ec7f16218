/*
 * Sets up a bitmap LruCache capped at an eighth of the app's memory class. Each entry is counted
 * by its byte size, so eviction follows real memory use; a 64 MB class gives an 8 MB cap.
 */
package org.apache.commons.wsclient.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存：应用可用内存的八分之一
 */
public class ImageMemoryCache {

	private LruCache<String, Bitmap> cache;

	public ImageMemoryCache(Context context) {
		int memory = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		cache = new LruCache<String, Bitmap>(1024 * 1024 * memory / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}
}
