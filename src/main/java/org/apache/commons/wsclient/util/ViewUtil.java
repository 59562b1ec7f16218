/*
 * Singleton that reads an Activity's screen size and hides its soft keyboard.
 */
package org.apache.commons.wsclient.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * @类名：ViewUtil
 * @描述：屏幕与键盘
 */
public final class ViewUtil {

	private static ViewUtil bean = new ViewUtil();

	private ViewUtil() {
	}

	public static ViewUtil get() {
		return bean;
	}

	/** {宽, 高}，像素 */
	public int[] getWinSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics on the default display gives the area available to the app, which can leave
		// out system bars.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	public void hideKeyboard(Activity activity) {
		// With nothing focused there is no window token to pass, so the call is skipped.
		View view = activity.getCurrentFocus();
		if (view != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
