/*
 * Application entry point: before any activity runs, it fills ComplexRes's static fields with this
 * app's resources, paths, version and server URL, then runs the database check and logs the total
 * startup time in milliseconds. The library code reads its layouts, view ids, strings and
 * configuration from these fields, so init must finish before anything uses them.
 */
package com.dalrorex.book.common;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.dalrorex.book.R;
import com.dalrorex.book.service.DatabaseService;

import java.util.Date;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.ImageMemoryCache;

public class TckApp extends Application {
	@Override
	public void onCreate() {
		// The time is taken before super.onCreate, so the logged time also covers the superclass
		// startup, init and the database check.
		Date now = new Date();
		super.onCreate();
		init();
		DatabaseService.get().check();
		DensityUtil.e(this.getClass().getName() + ".onCreate耗时：" + (new Date().getTime() - now.getTime()) + "ms");
	}

	/**
	 * 初始化回调参数
	 * */
	private void init() {
		// Maps the library's resource slots onto this app's R ids, including the in-app browser
		// layout and the download-related strings.
		ComplexRes.string.app_name = R.string.app_name;
		ComplexRes.context.application = this;
		ComplexRes.context.memoryCache = new ImageMemoryCache(this);
		// True when the configured root URL contains the dalrorex string, which marks the live
		// server.
		ComplexRes.context.isLine = getString(R.string.root_url).indexOf(getString(R.string.dalrorex)) != -1;
		// The database file sits under FileUtil's context root, the same root that holds
		// memberInfo.app.
		ComplexRes.context.db_path = FileUtil.get().getContextRoot() + "tck.db";
		ComplexRes.context.version = getVersion();
		ComplexRes.context.rootUrl = getString(R.string.root_url);
		// The agent suffix is " book_" plus the version name, leading space included; a failed
		// version lookup leaves just " book_".
		ComplexRes.context.userAgent = " book_" + getVersion();
		ComplexRes.layout.browser = R.layout.activity_browser;
		ComplexRes.id.wbBrowser = R.id.wbBrowser;
		ComplexRes.id.tvBrowserTitle = R.id.tvBrowserTitle;
		ComplexRes.id.ivBrowserMenu = R.id.ivBrowserMenu;
		ComplexRes.layout.right_menu_item = R.layout.right_menu_item;
		ComplexRes.id.tvItem = R.id.tvItem;
		ComplexRes.string.confirm_download = R.string.confirm_download;
		ComplexRes.string.download_over_setup = R.string.download_over_setup;
		ComplexRes.string.download_err = R.string.download_err;
		ComplexRes.string.start_download = R.string.start_download;
		ComplexRes.string.download_over = R.string.download_over;

	}

	// 版本名
	private String getVersion() {
		// Returns "" when the package lookup fails.
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}
}
