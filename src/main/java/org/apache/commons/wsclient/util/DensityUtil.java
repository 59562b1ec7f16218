/*
 * Logs under one tag and runs the verification-code flow. sendCode asks the server through
 * Validate.requestTck. On a successful reply it reports begin, then counts the static
 * sendCodeSecond down from 60 once a second through a Handler, reporting timing on each tick and
 * end at zero. The count is one static field, so a second sendCode during a countdown resets it
 * and both chains of ticks decrement it.
 */
package org.apache.commons.wsclient.util;

import android.os.Handler;
import android.util.Log;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.view.Validate;

/**
 * @类名：DensityUtil
 * @描述：日志与验证码
 */
public final class DensityUtil {

	/** 验证码倒计时剩余的秒数 */
	public static int sendCodeSecond;

	/**
	 * fail is a refused request, begin starts the count, timing is each later tick and end is the
	 * last tick.
	 */
	public enum SendCodeStatus {
		fail, begin, timing, end
	}

	public interface SendCodeListener {
		public void after(SendCodeStatus status, Json json);
	}

	public static void e(String msg) {
		Log.e("wsclient", msg);
	}

	public static void e(String msg, Throwable e) {
		Log.e("wsclient", msg, e);
	}

	/**
	 * 请服务器发送验证码到phone（type：0注册，1登录、找回密码），成功后每秒倒计时一次
	 * 
	 * @param isLoading
	 *            请求时是否显示加载框
	 */
	public static void sendCode(String phone, int type, boolean isLoading, Validate validate, final SendCodeListener listener) {
		String params = WebUtil.get().getParams(new String[] { "mobile", "type" }, new Object[] { phone, type });
		// The trailing arguments ask for GET and requestTime 0, and set isPrompt false so that
		// failed replies also reach onSuccess and can be reported as fail.
		validate.requestTck("/login/sendCode.htm", params, isLoading ? "正在发送验证码...." : null, new ResponseListener() {
			@Override
			public void onSuccess(final Json json) {
				if (!json.getSuccess()) {
					listener.after(SendCodeStatus.fail, json);
					return;
				}
				sendCodeSecond = 60;
				listener.after(SendCodeStatus.begin, json);
				// The Handler binds to the looper of the thread running onSuccess, so every tick
				// runs on that thread.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Starting from 60, the first tick leaves 59 and reports timing, and the
						// sixtieth leaves 0 and reports end, so timing fires 59 times.
						sendCodeSecond--;
						if (sendCodeSecond > 0) {
							listener.after(SendCodeStatus.timing, json);
							handler.postDelayed(this, 1000);
						} else {
							listener.after(SendCodeStatus.end, json);
						}
					}
				}, 1000);
			}
		}, false, false, 0);
	}
}
