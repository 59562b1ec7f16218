/*
 * Walks the settings tab through its text pages, the about screen, the in-app browser and the
 * update check, checking the Intents, toasts, dialogs and web view state that each action leaves
 * behind. started() takes the next Intent launched anywhere in the application and gives null when
 * none is queued; the browser menu loop uses this to tell an Intent from a toast. The update test
 * runs against a local server started with a chosen latest version, so the app's 1.0 is either
 * current or behind.
 */
package com.dalrorex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalrorex.book.activity.setting.AboutUsActivity;
import com.dalrorex.book.activity.setting.ManagementActivity;
import com.dalrorex.book.activity.setting.PrivacyActivity;
import com.dalrorex.book.activity.setting.UsedActivity;
import com.dalrorex.book.common.TckUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.wsclient.util.BrowserUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.apache.commons.wsclient.view.BrowserActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoTest extends AppTest {

	/**
	 * It reads from the application shadow, so activities started by any activity or dialog are
	 * seen, and each call consumes one queued Intent.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void termsPrivacyAndManagementShowTheirTexts() {
		start();
		tab(3).findViewById(R.id.tvServes).performClick();
		UsedActivity used = next(UsedActivity.class);
		// UsedActivity shows the terms, and its text starts with its own heading line.
		assertEquals("服务条款", text(used, R.id.tvTitle));
		assertTrue(text(used, R.id.tvTxt).startsWith("服务条款\n"));
		tab(3).findViewById(R.id.tvPrivacy).performClick();
		PrivacyActivity privacy = next(PrivacyActivity.class);
		assertTrue(text(privacy, R.id.tvTxt).startsWith("隐私政策\n"));
		tab(3).findViewById(R.id.tvManagement).performClick();
		ManagementActivity management = next(ManagementActivity.class);
		assertEquals("管理", text(management, R.id.tvTitle));
		// The management screen's back label reads 设置, and tapping it finishes the screen.
		assertEquals("设置", text(management, R.id.tvBack));
		management.findViewById(R.id.tvBack).performClick();
		assertTrue(management.isFinishing());
	}

	@Test
	public void aboutUsDialsMailsOpensTheSiteAndShowsTheQrCode() throws Exception {
		start();
		tab(3).findViewById(R.id.tvAbout).performClick();
		AboutUsActivity about = next(AboutUsActivity.class);
		assertEquals("家装记账本 V1.0", text(about, R.id.txtVersion));
		about.findViewById(R.id.tvPhone).performClick();
		// Phone and mail are handed to other apps as tel: and mailto: Intents, and only their data
		// strings are checked.
		assertEquals("tel:400-000-0000", started().getDataString());
		about.findViewById(R.id.tvEmail).performClick();
		assertEquals("mailto:service@example.com", started().getDataString());
		about.findViewById(R.id.tvQRcode).performClick();
		// The QR code is read back with ZXing from the dialog bitmap's pixels, so the test checks
		// the encoded apk_url text rather than the image.
		Bitmap code = ((BitmapDrawable) ((ImageView) TckUtil.dialog.findViewById(R.id.ivQRCode)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
		assertEquals(about.getString(R.string.apk_url), new QRCodeReader().decode(image).getText());

		about.findViewById(R.id.tvWebsite).performClick();
		BrowserActivity browser = next(BrowserActivity.class);
		WebView web = (WebView) browser.findViewById(R.id.wbBrowser);
		// The site loads inside BrowserActivity's WebView, and a received page title replaces the
		// title bar text.
		assertEquals("http://www.example.com", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "示例");
		assertEquals("示例", text(browser, R.id.tvBrowserTitle));
		String[] done = new String[4];
		// The menu is opened afresh for each of its four items; the results after the loop show
		// item 0 sharing, 1 opening elsewhere, 2 copying and 3 refreshing.
		for (int i = 0; i < 4; i++) {
			browser.findViewById(R.id.ivBrowserMenu).performClick();
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(menu.isShowing());
			((ListView) menu.getContentView()).performItemClick(null, i, i);
			Intent intent = started();
			// An item that starts nothing leaves a toast instead, so done holds either an Intent
			// action or a toast text.
			done[i] = intent == null ? toast() : intent.getAction();
		}
		assertEquals(Intent.ACTION_CHOOSER, done[0]);
		assertEquals(Intent.ACTION_VIEW, done[1]);
		assertEquals("已经复制到剪切板", done[2]);
		// The copy item puts the current page address on the clipboard.
		assertEquals("http://www.example.com", ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("刷新成功", done[3]);
		browser.findViewById(R.id.tvBack).performClick();
		assertTrue(browser.isFinishing());
		// Leaving the browser also loads about:blank into the WebView.
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void browserRefreshedAfterOfflineRunsOnlyAllowedAppMethodsAsksForTheLocationAndParamsAreChecked() {
		start();
		tab(3).findViewById(R.id.tvAbout).performClick();
		ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = net.getActiveNetworkInfo();
		// The active network is removed before the site is opened, so the browser starts offline
		// with its WebView invisible.
		shadowOf(net).setActiveNetworkInfo(null);
		next(AboutUsActivity.class).findViewById(R.id.tvWebsite).performClick();
		BrowserActivity browser = next(BrowserActivity.class);
		WebView web = (WebView) browser.findViewById(R.id.wbBrowser);
		assertEquals(View.INVISIBLE, web.getVisibility());
		// With the network restored, the refresh item (index 3) makes the page visible and loads
		// the site again.
		shadowOf(net).setActiveNetworkInfo(mobile);
		browser.findViewById(R.id.ivBrowserMenu).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 3, 3);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("http://www.example.com", shadowOf(web).getLastLoadedUrl());
		// An ordinary address is loaded inside the same WebView rather than handed to another app.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "m.example.com/a");
		assertEquals("m.example.com/a", shadowOf(web).getLastLoadedUrl());
		// An app: URL names a method with its argument in brackets, and prompt shows that argument
		// as a toast.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app:prompt(你好)");
		assertEquals("你好", toast());
		// An unknown method and a method outside the allowed set both end in an alert, and
		// finishAffinity leaves the browser running.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app:nothing()");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("无法打开"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app:finishAffinity()");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("finishAffinity"));
		assertFalse(browser.isFinishing());
		// a page's wish for the location waits for the user's answer
		Boolean[] allowed = new Boolean[1];
		// allowed stays null until the callback fires, so null shows that the answer is still
		// pending.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://m.example.com", (origin, allow, retain) -> allowed[0] = allow);
		assertNull(allowed[0]);
		// Denying in the dialog passes false to the callback.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(Boolean.FALSE, allowed[0]);
		// A tel: link leaves the WebView as an Intent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:123");
		assertEquals("tel:123", started().getDataString());
		// isAppUrl needs a method after app:, so the bare scheme is not taken as one.
		assertTrue(new BrowserUtil(browser).isAppUrl("app:x()") && !new BrowserUtil(browser).isAppUrl("app:"));
		// finish() is an allowed method and closes the browser.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app:finish()");
		assertTrue(browser.isFinishing());

		// An empty key list and two keys for one value are both refused with a RuntimeException
		// whose message starts with keys.
		String[][] refused = { {}, { "a", "b" } };
		for (String[] keys : refused) {
			try {
				WebUtil.get().getParams(keys, new Object[] { 1 });
				// This is reached only if getParams returned. AssertionError is not a
				// RuntimeException, so the catch below lets it fail the test.
				throw new AssertionError();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().startsWith("keys"));
			}
		}
		// A pair with an empty key is dropped together with its value, and a null value is written
		// as an empty string: a, "", c with 1, 2, null gives a=1&c=.
		assertEquals("a=1&c=", WebUtil.get().getParams(new String[] { "a", "", "c" }, new Object[] { 1, 2, null }));
		// Wi-Fi switched on while the phone goes out over mobile data is no Wi-Fi connection
		((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		assertFalse(WebUtil.get().isWifi());
		// Only an active connection of TYPE_WIFI counts as Wi-Fi.
		shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(WebUtil.get().isWifi());
	}

	@Test
	public void updateCheckSaysLatestOrDownloadsTheNewApkAndOffersItsInstall() throws Exception {
		// The server names 1.0 as latest, the same as the app's version, so the check ends with
		// 已经是最新版本.
		startServer("1.0");
		start();
		tab(3).findViewById(R.id.rlCheckUp).performClick();
		until(() -> notice("已经是最新版本"));
		assertEquals("版本更新(已经是最新版本)", text(tab(3), R.id.tvCheckUp));
		// The version label keeps two trailing spaces after the number.
		assertEquals("1.0  ", text(tab(3), R.id.tvVersion));
		stopServer();

		// With 2.0 as latest and an APK file placed in the server folder, the next start offers
		// the update without rlCheckUp being tapped.
		startServer("2.0");
		Files.write(new File(folder, "book.apk").toPath(), "APK".getBytes());
		start();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("您的应用程序不是最新版本"));
		// Accepting the offer starts the download. A second dialog follows, and its positive
		// button leads to the install Intent.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent install = started();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is saved under the download folder with the app's name, and its bytes must equal
		// the file the server was given.
		assertEquals(FileUtil.get().getRoot() + BrowserUtil.DOWNLOAD_FOLDER + "家装记账本.apk", install.getData().getPath());
		assertEquals("APK", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));

		// Clearing the dialog record makes sure the dialog awaited next comes from this tap and
		// not from the earlier start.
		ShadowAlertDialog.reset();
		tab(3).findViewById(R.id.rlCheckUp).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}
}
