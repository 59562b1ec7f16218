/*
 * Base Activity with helpers for toasts, dialogs, input checks, opening other screens and calling
 * the server. In requestTck, the reply posts back through a Handler made on the calling thread.
 * There it is checked in order: a network-error toast, then a forced logout, then a failure toast,
 * and otherwise the listener.
 */
package org.apache.commons.wsclient.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.apache.commons.wsclient.util.ViewUtil;
import org.apache.commons.wsclient.util.WebUtil;

/**
 * 类名： Validate <br>
 * 功能： 页面的基类：提示、对话框、校验、打开其它页面、请求服务器 <br>
 */
public class Validate extends FragmentActivity {

	/**
	 * Shared singletons, held as fields so subclasses can use them.
	 */
	protected ToolUtil toolUtil = ToolUtil.get();
	protected WebUtil web = WebUtil.get();
	protected DateUtil dateUtil = DateUtil.get();
	protected ViewUtil viewUtil = ViewUtil.get();

	/**
	 * Holds only the latest dialog from showCustomDialog, which closeCustomDialog dismisses.
	 */
	private ProgressDialog progressDialog;

	public View findView(int id) {
		return findViewById(id);
	}

	/** view的文字，view或文字为null时为"" */
	public String getText(TextView view) {
		return view == null || view.getText() == null ? "" : view.getText().toString();
	}

	public void prompt(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void alert(String title, String msg, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("确定", listener).show();
	}

	public void confirm(String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("确定", ok).setNegativeButton("取消", cancel).show();
	}

	public void showBrowser(String url, Map<String, Object> urlGressMsg, boolean isZoom) {
		Intent intent = new Intent(this, BrowserActivity.class);
		intent.putExtra("url", url);
		// The map is sent as JSON text made by EntityUtil.toJson; a null map sends a null extra.
		intent.putExtra("urlGressMsg", urlGressMsg == null ? null : EntityUtil.get().toJson(urlGressMsg));
		intent.putExtra("isZoom", isZoom);
		startActivity(intent);
	}

	public void showShare(String title, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		// createChooser asks the user for the target app every time.
		startActivity(Intent.createChooser(intent, "分享"));
	}

	public void showDefaultBrowser(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void showCallPhone(String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
		// needed.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	/**
	 * 是否是手机号码
	 * 
	 * @param must
	 *            为空时是否不通过
	 * @param isPrompt
	 *            不通过时是否提示msg
	 */
	public boolean isMobile(String str, boolean must, boolean isPrompt, String msg) {
		// A 1 followed by ten digits, eleven digits in all, such as 13800000000.
		return check(str, "1\\d{10}", must, isPrompt, msg);
	}

	/** 是否是邮箱地址，参数同isMobile */
	public boolean isEmail(String str, boolean must, boolean isPrompt, String msg) {
		return check(str, "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", must, isPrompt, msg);
	}

	private boolean check(String str, String regex, boolean must, boolean isPrompt, String msg) {
		// A blank value passes only when must is false; otherwise the trimmed text must match the
		// whole regex, since String.matches anchors both ends, so " 13800000000 " passes isMobile.
		boolean pass = toolUtil.isBlank(str) ? !must : str.trim().matches(regex);
		if (!pass && isPrompt) {
			prompt(msg);
		}
		return pass;
	}

	/** 标题栏的返回 */
	public void toBack(View v) {
		finish();
	}

	public void showCustomDialog() {
		progressDialog = ProgressDialog.show(this, null, "请稍等...");
	}

	public void closeCustomDialog() {
		// Does nothing when no dialog was shown or it is already gone.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/** 会员在其它设备登录，本机被迫下线 */
	public void singleLogin() {
		prompt("您的账号已在其它设备登录，被迫下线！");
	}

	/**
	 * 请求服务器：在后台线程中经WebUtil请求rootUrl + url，应答在主线程交给listener
	 * 
	 * @param loadingMsg
	 *            不为null时请求中显示加载框
	 * @param isPost
	 *            用POST（否则GET）
	 * @param isPrompt
	 *            应答失败时只提示其message，不调用listener
	 * @param requestTime
	 *            超时毫秒数，0为不限
	 */
	public void requestTck(final String url, final String params, final String loadingMsg, final ResponseListener listener, final boolean isPost,
			final boolean isPrompt, final long requestTime) {
		if (loadingMsg != null) {
			showCustomDialog();
		}
		// Made on the calling thread, which must have a Looper; the reply is handled on that
		// thread.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				Json json = null;
				try {
					// The full URL is rootUrl plus url, so url starts at the server root, as in
					// /login/sendCode.htm.
					WebUtil util = new WebUtil(ComplexRes.context.rootUrl + url, (int) requestTime, isPost ? "POST" : "GET", "UTF-8");
					// With no logged-in member, null goes in place of a session.
					json = new Json(util.request(params, Member.loginer == null ? null : Member.loginer.session, ComplexRes.context.isLine));
				} catch (Exception e) {
					// Any failure, in the request or in parsing, leaves json null, and that is
					// reported as a connection failure.
					DensityUtil.e("requestTck:" + url, e);
				}
				// The final copy lets the Runnable capture the result.
				final Json answer = json;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The dialog is closed only when this request opened it.
						if (loadingMsg != null) {
							closeCustomDialog();
						}
						if (answer == null) {
							prompt("网络连接失败，请稍后再试");
						} else if (answer.getKeyData("singleLogin") != null) {
							Member.loginer = null;
							FileUtil.get().deleteFolder(FileUtil.get().getContextRoot() + "memberInfo.app");
							singleLogin();
						} else if (isPrompt && !answer.getSuccess()) {
							prompt(answer.getMessage());
						} else {
							listener.onSuccess(answer);
						}
					}
				});
			}
		}.start();
	}
}
