/*
 * Shows a web page in an embedded WebView, using the URL, progress-message JSON and zoom flag read
 * from the launching intent. Before loading, it can call a static method named in a "runMethod"
 * JSON extra through reflection. BrowserUtil then binds the WebView and title view and loads the
 * URL. A right-side menu offers share, open in external browser, copy link and reload, each acting
 * on the intent's URL. The back key and toBack() both blank the page and finish the activity.
 */
package org.apache.commons.wsclient.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.util.BrowserUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONObject;

/**
 * 
 * 类名： BrowserActivity <br>
 * 功能： 内置浏览器页面Activity <br>
 */
@SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BrowserActivity extends Validate {

	protected String url = ""; // 要加载的url
	/**
	 * Parsed from the "urlGressMsg" JSON extra and handed to BrowserUtil.
	 */
	protected Map<String, Object> urlGressMsg = null; // 浏览器页面进度State事件
	protected boolean isZoom = false; // 是否允许缩放页面

	// control
	protected WebView webview; // 内置浏览器
	protected TextView tvBrowserTitle; // title
	protected ImageView ivBrowserMenu; // menu
	protected RightMenu rightMenu; // 右侧选项

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ComplexRes.layout.browser);

		// These lookups must follow setContentView, or findView has no layout to search.
		webview = (WebView) findView(ComplexRes.id.wbBrowser);
		tvBrowserTitle = (TextView) findView(ComplexRes.id.tvBrowserTitle);
		ivBrowserMenu = (ImageView) findView(ComplexRes.id.ivBrowserMenu);

		// The menu handlers read the url field when clicked, so building the menu before the
		// extras are read still gives them the loaded URL.
		initMenu();

		// 获取参数
		try {
			// Any failure here is swallowed and the remaining fields keep their defaults; a
			// missing "url" extra leaves url null.
			url = getIntent().getStringExtra("url");
			urlGressMsg = EntityUtil.get().jsonToMap(
					getIntent().getStringExtra("urlGressMsg"));
			isZoom = getIntent().getBooleanExtra("isZoom", false);

		} catch (Exception e) {
		}

		// 执行一次进入运行的方法
		try {
			// Expects keys "class", "method" and "param". A blank param calls the static method
			// with no arguments, otherwise with the param string, e.g.
			// {"class":"a.B","method":"init","param":""} calls a.B.init(). Any failure is ignored
			// and loading continues.
			JSONObject runMethod = new JSONObject(getIntent().getStringExtra(
					"runMethod"));
			Class<?> c = Class.forName(runMethod.getString("class"));
			String param = runMethod.getString("param");
			if (toolUtil.isBlank(param))
				c.getMethod(runMethod.getString("method")).invoke(null);
			else
				c.getMethod(runMethod.getString("method"), String.class)
						.invoke(null, param);

			DensityUtil.e("BrowserActivity runMethod：" + runMethod.toString());

		} catch (Exception e) {
		}

		// Runs last, after the extras are read and runMethod has been invoked.
		loadUrl();
	}

	/**
	 * @Title: loadUrl
	 * @Description: 加载网址
	 */
	protected void loadUrl() {

		// Each call creates a new BrowserUtil bound to this activity's WebView and title.
		BrowserUtil browser = new BrowserUtil(webview, tvBrowserTitle, null,
				urlGressMsg, isZoom, false, null, this);
		browser.loadUrl(url);
	}

	/** 手机back按键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; every other key returns false without reaching the
		// superclass.
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Loading a blank page first stops the current page before the activity closes.
			webview.loadUrl("about:blank");
			finish();
			handled = true;
		}

		return handled;
	}

	/**
	 * @Title: initMenu
	 * @Description: 初始化设置菜单
	 */
	protected void initMenu() {

		rightMenu = new RightMenu(this, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The menu is dismissed before the chosen action runs.
				if (rightMenu != null && rightMenu.isShowing())
					rightMenu.dismiss();

				// Positions follow the label array given to RightMenu: 0 share, 1 open in external
				// browser, 2 copy link, 3 reload.
				switch (position) {
				case 0:
					// A static share listener set on BrowserUtil takes precedence over the
					// built-in showShare.
					if (BrowserUtil.shareListener != null) {
						BrowserUtil.shareListener.showShare(
								getText(tvBrowserTitle), url, webview,
								BrowserActivity.this);
					} else
						showShare(getText(tvBrowserTitle), url);
					break;

				case 1:
					showDefaultBrowser(url);
					break;

				case 2:
					// Uses android.content.ClipboardManager, which needs API 11, as the HONEYCOMB
					// target annotation states.
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(url);
					prompt("已经复制到剪切板");
					break;

				case 3:
					// Makes the WebView visible in case it was hidden, then reloads the original
					// intent URL, not the page currently shown.
					webview.setVisibility(View.VISIBLE);
					webview.loadUrl(url);
					prompt("刷新成功");
					break;

				}

			}
		},

		new String[] { "分享", "用浏览器打开", "复制链接", "刷新" });
	}

	/** 去后退 */
	@Override
	public void toBack(View v) {
		// Same teardown as the back key: blank the WebView, then finish.
		webview.loadUrl("about:blank");
		finish();
	}

	/** 划出设置菜单 */
	public void menu(View view) {

		// The menu drops down anchored under the menu icon.
		rightMenu.showAsDropDown(ivBrowserMenu);
	}

}
