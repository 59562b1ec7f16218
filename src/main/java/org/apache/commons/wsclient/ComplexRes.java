/*
 * Holds static slots that the framework code reads: resource ids, the Application, the image
 * cache, the database path, the server root URL, the screen size and a Validate page. They start
 * as zero or null and must be filled before code that reads them runs.
 */
package org.apache.commons.wsclient;

import android.app.Application;

import org.apache.commons.wsclient.util.ImageMemoryCache;
import org.apache.commons.wsclient.view.Validate;

/**
 * 框架的公共资源：由应用在启动时填写（TckApp.init、MainActivity.setAppData）
 */
public final class ComplexRes {

	public static final class string {
		public static int app_name, confirm_download, download_over_setup, download_err, start_download, download_over;
	}

	public static final class context {
		public static Application application;
		public static ImageMemoryCache memoryCache;
		public static boolean isLine;
		public static String db_path, version, rootUrl, userAgent;
		/**
		 * RightMenu reads index 0 as a width in pixels and sizes itself to half of it.
		 */
		public static int[] win_size;
		public static Validate validate;
	}

	public static final class layout {
		public static int browser, right_menu_item;
	}

	public static final class id {
		public static int wbBrowser, tvBrowserTitle, ivBrowserMenu, tvItem;
	}
}
