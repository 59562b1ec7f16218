/*
 * Callback that shows a share action for a page, given its title, URL, WebView and hosting
 * Activity.
 */
package org.apache.commons.wsclient.listener;

import android.app.Activity;
import android.webkit.WebView;

public interface BrowserShareListener {

	public void showShare(String title, String url, WebView webview, Activity activity);
}
