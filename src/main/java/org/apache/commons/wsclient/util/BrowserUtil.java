/*
 * Wraps an Android WebView so pages can be browsed inside a Validate object. The full constructor
 * configures the view's settings and attaches the client, chrome client, key listener and download
 * listener, which are fields of this same instance. Every navigation goes through
 * shouldOverrideUrlLoading. It loads recognised URLs in place or in a new browser, sends "app:"
 * links to a fixed list of Validate methods by reflection, and passes anything else to an
 * ACTION_VIEW intent. Downloads run from onDownloadStart to a confirm dialog, then a
 * DownloadThread, then back through webviewDownloadHandler, which offers to install APK files.
 */
package org.apache.commons.wsclient.util;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.listener.BrowserShareListener;
import org.apache.commons.wsclient.view.Validate;

/**
 * webview高级控件工具类。<br/>
 * 让webview有更强的功能<br/>
 * 1：通过"app:"开头的地址调用activity中允许的方法。如"app:prompt(哈哈)"<br/>
 * 2：支持播放视频<br/>
 * 3：支持文件下载<br/>
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi", "HandlerLeak"})
public final class BrowserUtil {
	/** 浏览器的类型：<b>纯文本</b> */
	public static final String MIME_TYPE_PLAIN = "text/plain";
	/** 浏览器的类型：<b>XML</b> */
	public static final String MIME_TYPE_XML = "text/xml";
	/* 浏览器的类型：<b>HTML</b> */
	public static final String MIME_TYPE_HTML = "text/html";
	/** 浏览器中打开的"app:"返回给app的功能前缀 */
	public static final String WEB_RUN_ANDROID = "app:";
	/** "app:"地址可以调用的activity方法：显示消息、关闭页面 */
	private static final List<String> WEB_RUN_METHODS = Arrays.asList("prompt", "finish");
	/** 参考about:blank写法 */
	public static final String ABOUT_BLANK = "about:blank";
	/** 分享监听器 */
	public static BrowserShareListener shareListener = null;
	/** 下载文件的路径 */
	public static final String DOWNLOAD_FOLDER = "/download/tck/";
	/** 通讯进度条 */
	private ProgressDialog gressDialog;

	/** 当前加载的地址 */
	private String url = "";
	/** 新窗口打开 */
	private boolean isNewWindow = false;
	/** 缩放控制 */
	private boolean isZoom = false;
	/** 浏览器打开 */
	private Validate validate;

	/** 浏览器 */
	private WebView webView;
	/** 下拉刷新 */
	private SwipeRefreshLayout srl;
	/** 浏览器的标题（可有可无） */
	private TextView tvBrowserTitle;
	/** 内置获取浏览器当前资源的方法名 */
	private String showSourceMethod;
	/**
	 * 新的交互方式 key=要判断的url(不含?后面的)，value=显示的文字
	 */
	private Map<String, Object> urlGressMsg;

	/**
	 * 构造方法，完成webview的基本设置并注册各监听器
	 */
	public BrowserUtil(WebView wv, TextView tvBrowserTitle, String showSourceMethod, Map<String, Object> urlGressMsg, boolean isZoom,
			boolean isInNewWindow, SwipeRefreshLayout srl, Validate validate) {
		// A null WebView is rejected up front because every setting and listener below is applied
		// to it.
		if (wv == null) {
			throw new RuntimeException("加载浏览器出错");
		}

		// 1:导入参数
		this.srl = srl;
		this.webView = wv;
		this.tvBrowserTitle = tvBrowserTitle;
		this.showSourceMethod = showSourceMethod;
		this.urlGressMsg = urlGressMsg;
		this.isNewWindow = isInNewWindow;
		this.isZoom = isZoom;
		this.validate = validate;

		// step基本设置
		WebSettings setting = wv.getSettings();
		// JavaScript must be on for the javascript: call in onPageFinished and for the page alert,
		// confirm and console callbacks to fire.
		setting.setJavaScriptEnabled(true);
		// 1:支持HTML5标签
		setting.setDomStorageEnabled(true);
		// 2:自适应屏幕大小
		setting.setUseWideViewPort(true);
		// 3:自适应完成
		setting.setLoadWithOverviewMode(true);
		// The app's user-agent suffix is appended only when the current string doesn't already
		// contain it, so building a second BrowserUtil on the same WebView doesn't stack copies.
		if (setting.getUserAgentString().indexOf(ComplexRes.context.userAgent) == -1) {
			setting.setUserAgentString(setting.getUserAgentString() + ComplexRes.context.userAgent);
		}

		// 4:缓存设置
		// 4.1-1 数据库
		setting.setDatabaseEnabled(true);
		// 4.1-2GPS
		setting.setGeolocationEnabled(true);
		// One private "database" directory serves both the web database and geolocation storage;
		// clearCache deletes this same directory.
		String dbPath = validate.getDir("database", Context.MODE_PRIVATE).getPath();
		setting.setDatabasePath(dbPath);
		setting.setGeolocationDatabasePath(dbPath);

		// 4.2:指定"cache"路径
		setting.setAppCacheEnabled(true);
		// clearCache deletes this "cache" directory as well.
		String appCacheDir = validate.getDir("cache", Context.MODE_PRIVATE).getPath();
		setting.setAppCachePath(appCacheDir);

		// 4.3:指定缓存属性
		// WebSettings.LOAD_DEFAULT:根据cache-control决定是否从网络上取数据。
		// LOAD_CACHE_ONLY:加载本地的缓存,不会从网络上获取资源。
		// LOAD_CACHE_ELSE_NETWORK:只要本地有,无论是否过期,都使用缓存中的资源,否则加载网络上的资源。
		// LOAD_NO_CACHE:不使用缓存,只从网络获取资源。
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);

		// 4.4:缓存大小
		setting.setAppCacheMaxSize(1024 * 1024 * 10);

		// 5 是否允许访问文件
		setting.setAllowFileAccess(true);

		// 6 设置优先级
		setting.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// 7 允许通过js打开新窗口
		setting.setJavaScriptCanOpenWindowsAutomatically(true);

		// 8添加缩放控制条
		setting.setBuiltInZoomControls(true);
		// Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
		setting.setDisplayZoomControls(false);// 不显示缩放框

		// 9注册客户端
		wv.setWebViewClient(client);
		// 10添加返回键监听
		wv.setOnKeyListener(keyListener);
		// 11添加js支持
		wv.setWebChromeClient(chromeClient);
		// 12下载支持
		wv.setDownloadListener(downloadListener);
	}

	/** 构造方法 */
	public BrowserUtil(Validate validate) {
		// Only validate is set here; webView, srl and the other view fields keep their defaults,
		// and no listener is attached to any view.
		this.validate = validate;
	}

	/**
	 * 加载一个网络或文件路径
	 */
	public void loadUrl(String url) {
		// 手机没有网络，直接显示空白页
		if (ToolUtil.get().isBlank(url) || !WebUtil.get().isNet()) {
			// A blank URL or no network shows about:blank and hides the view; this.url keeps its
			// previous value in that case.
			webView.loadUrl(ABOUT_BLANK);
			webView.setVisibility(View.INVISIBLE);
		} else {
			// 如果地址中没有"://"就补上http://
			if (url.indexOf("://") == -1) {
				url = "http://" + url;
			}
			this.url = url;
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		}
	}

	/**
	 * 浏览器中打开的返回给android方法真正的实现。<br/>
	 * 通过反射调用activity中WEB_RUN_METHODS所列的无参方法或单个String参数的方法。<br/>
	 * 如：app:prompt(参数)
	 */
	public void webRunAndroid(String str) {
		try {
			// Trace for "app:prompt(hi)": the prefix is stripped to "prompt(hi)", methodName is
			// "prompt" and otherParam is "hi". lastIndexOf lets the argument itself contain ")".
			str = str.substring(WEB_RUN_ANDROID.length(), str.length());
			String methodName = str.substring(0, str.indexOf("("));
			String otherParam = str.substring(methodName.length() + 1, str.lastIndexOf(")"));
			// Only names in WEB_RUN_METHODS are reflected, even if Validate exposes other public
			// methods.
			if (!WEB_RUN_METHODS.contains(methodName)) {
				throw new NoSuchMethodException(methodName);
			}

			// Empty parentheses, as in "app:finish()", select the no-argument overload; otherwise
			// a public single-String overload must exist, or getMethod throws.
			if (ToolUtil.get().isBlank(otherParam)) {
				validate.getClass().getMethod(methodName).invoke(validate);
			} else {
				validate.getClass().getMethod(methodName, String.class).invoke(validate, otherParam);
			}
		} catch (Exception e) {
			// Any failure ends here: a missing "(" or ")", a disallowed name, a lookup failure or
			// an exception from the invoked method. str may already have its prefix removed at
			// this point.
			validate.alert(null, "很抱歉，无法打开[" + str + "]", null);
		}
	}

	/**
	 * 判断是否是调用app的方法。
	 */
	public boolean isAppUrl(String url) {
		// At least one character must follow "app:". The comparison is case-sensitive, so "APP:x"
		// is not treated as an app call.
		return (url.length() > WEB_RUN_ANDROID.length()) && WEB_RUN_ANDROID.equals(url.substring(0, WEB_RUN_ANDROID.length()));
	}

	/**
	 * 处理url的显示，屏蔽所有的参数部分
	 * 
	 * @param url
	 * @return
	 */
	private String dispUrl(String url) {
		return (!ToolUtil.get().isBlank(url) && url.indexOf("?") != -1) ? url.substring(0, url.indexOf("?")) : url;
	}

	/**
	 * 得到指定url应该显示的交互文字
	 * 
	 * @param url
	 * @return
	 */
	private String getGress(String url) {
		String result = "";
		if (urlGressMsg == null) {
			return result;
		}
		// An exact lookup on the query-stripped URL comes first; the cast assumes every map value
		// is a String.
		result = (String) urlGressMsg.get(dispUrl(url));
		if (ToolUtil.get().isBlank(result)) {
			for (Entry<String, Object> entry : urlGressMsg.entrySet()) {
				// 需要进行正反两个方向的包含关系判断
				if (entry.getKey().indexOf(url) != -1 || url.indexOf(entry.getKey()) != -1) {
					result = (String) entry.getValue();
					break;
				}
			}
		}
		return result;
	}

	/** 设置WebViewClient */
	private WebViewClient client = new WebViewClient() {
		/** 网页跳转 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// WebUtil.isUrl decides which branch runs. Since the method returns true, the WebView
			// never navigates by itself, and every in-place load goes through view.loadUrl here.
			if (WebUtil.get().isUrl(url)) {
				// 如果是新窗口打开。就弹出一个新窗口。
				if (!isNewWindow) {
					// 通过原浏览器打开网页
					view.loadUrl(url);
				} else {
					// 用新的浏览器弹出
					validate.showBrowser(url, urlGressMsg, isZoom);
				}
			} else if (isAppUrl(url)) {
				// step 如果是以"app:"开头的，就认为是向android活动发出请求
				webRunAndroid(url);
			} else {
				// step 通过外围浏览器打开
				try {
					// 向外传出其他浏览器打开的功能
					validate.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					// Reached when startActivity throws, for example when no activity handles the
					// URL's scheme.
					validate.alert(null, "很抱歉，无法打开[" + url + "]", null);
				}
			}
			return true;
		}

		/** 开始加载 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A dialog appears only for pages with a matching urlGressMsg entry. Any dialog from
			// an earlier start is dismissed first, so gressDialog holds at most the latest one.
			String gress = getGress(dispUrl(url));
			// 如果有设置交互文字，就显示
			if (!ToolUtil.get().isBlank(gress)) {
				if (gressDialog != null) {
					gressDialog.dismiss();
				}
				// The indeterminate dialog is attached to the WebView's context, and a touch
				// outside it can close it early.
				gressDialog = ProgressDialog.show(webView.getContext(), "请稍等。。。。", gress, true);
				gressDialog.setCanceledOnTouchOutside(true);
			}
		}

		/** 加载结束 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// Dismisses whatever dialog is held, even when this page showed none; the reference
			// itself is kept.
			if (gressDialog != null) {
				gressDialog.dismiss();
			}
			// 设置show的方法(为空就不设置了)
			if (!ToolUtil.get().isBlank(showSourceMethod)) {
				// Calls window.<showSourceMethod> in the page with the html element's inner HTML
				// wrapped in head tags; the named function must be defined on window for the call
				// to do anything.
				view.loadUrl("javascript:window." + showSourceMethod + "('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}

			// Stops the pull-to-refresh spinner once loading ends.
			if (srl != null) {
				srl.setRefreshing(false);
			}
		}
	};

	/** 设置过滤器 */
	public WebChromeClient chromeClient = new WebChromeClient() {

		// These hold the fullscreen video view and its callback between onShowCustomView and
		// onHideCustomView.
		private View myView = null;
		private CustomViewCallback myCallback = null;

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The confirm dialog returns at once. The callback is answered later, from the user's
			// choice, with retain set to false, so the decision is not remembered.
			validate.confirm(origin + " 请求获取您的位置", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, true, false);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, false, false);
				}
			});
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			DensityUtil.e("onGeolocationPermissionsHidePrompt");
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView progress runs 0 to 100 while the window progress bar uses 0 to 10000, so 50
			// maps to 5000.
			validate.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}

		// 数据库配额不足时扩大配额
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// increase DB quota to twice the estimated size
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		// AppCache达到上限时扩大配额
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is set to twice the requested space; for example, 3 MB needed gives a 6 MB
			// quota.
			quotaUpdater.updateQuota(2 * spaceNeeded);
		}

		// 播放网络视频时全屏会被调用的方法
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A show request while a view is already shown only hides the current one through its
			// callback and returns, without displaying the new view.
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
				return;
			}
			// The WebView is swapped out of its parent for the video view. The parent must be a
			// ViewGroup, and addView appends the new child at the end.
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);
			parent.addView(view);
			myView = view;
			myCallback = callback;
			chromeClient = this;
		}

		// 视频播放退出全屏会被调用的
		@Override
		public void onHideCustomView() {
			// Reverses the swap from onShowCustomView; the guard makes a hide with no prior show
			// do nothing.
			if (myView != null) {
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}

				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				parent.addView(webView);
				myView = null;
			}
		}

		// 支持javascript的alert
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true tells the WebView the alert is handled. The page's JsResult is
			// confirmed only when the user presses the dialog button.
			validate.alert(null, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			return true;
		}

		// 支持javascript的confirm
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// The positive button makes the page's confirm() return true, and the negative button
			// makes it return false.
			validate.confirm(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			return true;
		}

		// 动态改变窗口标题
		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (tvBrowserTitle != null) {
				// The title is passed through cutStrEl with a limit of 20 before display, and only
				// when a title view was supplied.
				tvBrowserTitle.setText(ToolUtil.get().cutStrEl(title, 20));
			}
		}

		/**
		 * 输出网页控制台的日志
		 * 
		 * @param message
		 *            the message to log
		 * @param lineNumber
		 *            the line at which the message occured
		 * @param sourceID
		 *            the source file
		 * @deprecated Use {@link #onConsoleMessage(ConsoleMessage)} instead.
		 */
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			DensityUtil.e(message + " -- From line " + lineNumber + " of " + sourceID);
		}

		/* 新的onConsoleMessage,参考官方接口。 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Returning true marks the message as handled after it is logged.
			String msg_in_console = consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();
			DensityUtil.e(msg_in_console);
			return true;
		}
	};

	/** 返回上一页面，而不是结束 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down events are handled; every other key or action returns false so it
			// keeps its normal handling.
			if ((v != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				WebView webview = (WebView) v;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// With no history left, the view loads about:blank and finishes validate;
					// otherwise it goes back one page. Either way, true consumes the back key.
					if (isFinish(webview)) {
						// 当首页也是网址的时候，需要按两次才能退出
						webview.loadUrl(ABOUT_BLANK);
						validate.finish();
					} else {
						webview.goBack();
					}

					return true;
				}
			}

			return false;
		}

		/**
		 * 判断是否退出应用
		 * 
		 * @描述：满足下面条件才可以直接退出 1：当前页中没有历史页面
		 * @param webview
		 * @return
		 */
		private boolean isFinish(WebView webview) {
			boolean finish = true;

			if (webview.getUrl() != null) {
				// 白名单(这数组的都是例外规则，就一个，请保证不要轻易加)
				String[] failUrl = { "http://map.baidu.com/mobile/webapp/place/list" };
				for (String url : failUrl) {
					if (webview.getUrl().indexOf(url) != -1) {
						return finish;
					}
				}

				if (webview.canGoBack()) {
					finish = false;
				} else {
					finish = true;
				}
			} else {
				finish = true;
			}

			return finish;
		}
	};

	/** 下载支持 */
	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// step 1:就算下文件名
			String fileName = url;
			if (fileName.indexOf("?") != -1) {
				fileName = fileName.substring(0, fileName.indexOf("?"));
			}
			// 得到文件名
			fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
			// 补全后缀
			if (fileName.indexOf(".") == -1) {
				// A name with no dot gets ".apk" appended, which later routes it to the install
				// prompt.
				fileName += ".apk";
			}

			// step 2:计算文件的大小
			// 除了1M的字节长度，保留2位小数，向下取整。
			float contentMB = BigDecimal.valueOf(contentLength).divide(BigDecimal.valueOf(1024 * 1024), 2, BigDecimal.ROUND_DOWN).floatValue();

			// step 3:计算出提示
			String message = validate.getString(ComplexRes.string.confirm_download, fileName, String.valueOf(contentMB));

			// step 4:声明对话框
			webviewDownload(url, fileName, message);
		}
	};

	/**
	 * webview的下载1
	 * 
	 * @param url
	 * @param fileName
	 * @param message
	 *            对话框的提示
	 */
	public void webviewDownload(String url, String fileName, String message) {
		// The map carries url and fileName to the thread. The download starts only on the positive
		// button; the null negative listener just closes the dialog.
		final Map<String, Object> requestMap = ToolUtil.get().createMap(new String[] { "url", "fileName" }, new Object[] { url, fileName });
		validate.confirm(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String msg = validate.getString(ComplexRes.string.start_download, requestMap.get("fileName"));
				validate.prompt(msg);
				// Each confirmation starts its own thread; nothing stops two downloads of the same
				// file from running at once.
				new DownloadThread(requestMap).start();
			}
		}, null);
	}

	/** 下载线程处理 */
	public class DownloadThread extends Thread {
		private Map<String, Object> param;

		public DownloadThread(Map<String, Object> param) {
			this.param = param;
		}

		@Override
		public void run() {
			// Because the message is sent from finally, the handler runs on both success and
			// failure. On failure filePath stays "" and message holds the exception's message.
			boolean success = false;
			String filePath = "";
			String message = "";
			try {
				filePath = FileUtil.get().download((String) param.get("url"), (String) param.get("fileName"));
				success = true;
			} catch (Exception e) {
				message = e.getMessage();
			} finally {
				Bundle data = new Bundle();
				data.putBoolean("success", success);
				data.putString("filePath", filePath);
				data.putString("message", message);
				Message msg = new Message();
				msg.setData(data);
				// 将结果通过hander携带出去
				webviewDownloadHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 下载二级处理，等下载线程处理完毕。
	 */
	private Handler webviewDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 当前界面已结束时，改用最新的界面
			validate = validate.isFinishing() ? ComplexRes.context.validate : validate;

			// step 1 :失败
			if (!msg.getData().getBoolean("success")) {
				String message = validate.getString(ComplexRes.string.download_err, msg.getData().getString("message"));
				validate.prompt(message);
			} else {
				// step 2 :成功
				final String filePath = msg.getData().getString("filePath");
				// Example: "/sdcard/download/tck/app.apk" gives exName "app.apk", whose ".apk"
				// ending leads to the install confirm; declining falls back to the plain
				// completion message.
				String exName = filePath.substring(filePath.lastIndexOf("/") + 1);

				// step 2.1:如果是.apk文件
				if (".apk".equals(exName.substring(exName.lastIndexOf(".")))) {
					validate.confirm(validate.getString(ComplexRes.string.download_over_setup, exName), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setupApp(filePath);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							webviewDownload2(filePath);
						}
					});
				} else {
					// step 2.2:仅仅下载
					webviewDownload2(filePath);
				}
			}
		}
	};

	/** 普通的保存到流程 */
	private void webviewDownload2(String filePath) {
		// The message uses the file name with its leading slash together with the fixed
		// DOWNLOAD_FOLDER text, not the full returned path.
		String message = validate.getString(ComplexRes.string.download_over, filePath.substring(filePath.lastIndexOf("/")), DOWNLOAD_FOLDER);
		validate.prompt(message);
	}

	/**
	 * 安装一个应用
	 */
	public void setupApp(String appPath) {
		Intent intent = new Intent();
		// NEW_TASK lets the installer start from whatever context validate currently is.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// A file URI with the package-archive MIME type routes the intent to the system package
		// installer.
		intent.setDataAndType(Uri.fromFile(new File(appPath)), "application/vnd.android.package-archive");
		validate.startActivity(intent);
	}

	/**
	 * clearCache:清理缓存. <br/>
	 */
	public void clearCache() {
		// Deletes the same two private directories the full constructor configured as database and
		// cache paths.
		String dbPath = validate.getDir("database", Context.MODE_PRIVATE).getPath();
		DensityUtil.e("webview database：" + dbPath);
		FileUtil.get().deleteFolder(dbPath);
		String appCacheDir = validate.getDir("cache", Context.MODE_PRIVATE).getPath();

		DensityUtil.e("webview cache：" + appCacheDir);
		FileUtil.get().deleteFolder(appCacheDir);
	}

}
