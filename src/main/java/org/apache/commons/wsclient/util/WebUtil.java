/*
 * Sends HTTP GET or POST requests and returns the response text, and also checks connectivity,
 * finds the device IP, pings a host, tests URL prefixes and builds query strings. request() reads
 * the instance's URL, timeout, method and encoding fields, so callers set these through the
 * constructor or the setters first. It writes the normalized method and encoding back into those
 * fields. It asks isWifi() to scale the timeout, and FileUtil reads the response body. The static
 * shared instance from get() is one mutable object, so any setter call on it affects every later
 * caller.
 */
package org.apache.commons.wsclient.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;

/**
 * @类名：WebUtil
 * @描述：HTTP请求
 */
@SuppressLint({"DefaultLocale", "UseValueOf"})
public final class WebUtil {

	// Built with the private constructor, so it has an empty URL and no timeout until the setters
	// are called.
	private static WebUtil bean = new WebUtil();

	private String requestUrl = ""; // 请求的web接口
	// Passed in milliseconds to setConnectTimeout and setReadTimeout; zero or a negative value
	// leaves the connection's own defaults.
	private int requestTime = 0; // 超时时间(非WIFI时为三倍)
	private String method = "GET"; // GET或POST
	private String encoding = "UTF-8"; // 编码

	private WebUtil() {
	}

	/**
	 * @param requestUrl
	 *            请求的web接口
	 * @param requestTime
	 *            超时时间(非WIFI时为三倍)
	 * @param method
	 *            GET或POST
	 * @param encoding
	 *            编码
	 */
	public WebUtil(String requestUrl, int requestTime, String method,
			String encoding) {
		this.requestUrl = requestUrl;
		this.requestTime = requestTime;
		this.method = method;
		this.encoding = encoding;
	}

	/**
	 * @return WebUtil公共实例
	 */
	public static WebUtil get() {
		return bean;
	}

	/**
	 * @Title: request
	 * @Description: HTTP请求(支持get,post)
	 * @param param
	 *            参数
	 * @param sessionInfo
	 *            Cookie
	 * @return String 返回的html
	 * @throws Exception
	 */
	public String request(String param, String sessionInfo, boolean isLine)
			throws Exception {
		DensityUtil.e("调用web接口:" + requestUrl + ", 参数：" + param);

		// Blank values fall back to defaults, and the method is upper-cased and stored back, so
		// getMethod() then returns the normalized value.
		encoding = ToolUtil.get().isBlank(encoding) ? "UTF-8" : encoding;
		method = ToolUtil.get().isBlank(method) ? "GET" : method.toUpperCase();

		// Each request carries a fresh random pair, so repeated calls never produce an identical
		// URL or body.
		String mathStr = "mathRandom=" + Math.random();
		String url = requestUrl;
		if (method.equals("GET")) {
			url += (url.indexOf("?") != -1) ? "&" : "?";
			url += mathStr;

			if (!ToolUtil.get().isBlank(param)) {
				url += "&" + param;
			}
		}

		HttpURLConnection conn = (HttpURLConnection) (new URL(url))
				.openConnection();

		// Built from the device build fields; ComplexRes.context.userAgent is appended directly
		// after the closing parenthesis with no separator.
		String uaValue = "Dalvik/1.6.0 (Linux; U; Android " + Build.VERSION.RELEASE
				+ "; " + Build.MODEL + " Build/" + Build.ID + "; "
				+ Build.BRAND + ")"
				+ ComplexRes.context.userAgent;
		conn.setRequestProperty("user-agent", uaValue);

		if (!ToolUtil.get().isBlank(sessionInfo))
			conn.setRequestProperty("Cookie", sessionInfo);

		conn.setRequestMethod(method);

		// isWifi() checks the application context's active network; for example, requestTime 5000
		// on mobile data gives 15000 for both the connect and the read timeout.
		if (requestTime > 0) {
			conn.setConnectTimeout(isWifi() ? requestTime : requestTime * 3);
			conn.setReadTimeout(isWifi() ? requestTime : requestTime * 3);
		}

		// With POST, the params go in the body with the random pair last, e.g.
		// "k=v&mathRandom=0.5", encoded using the chosen encoding. A method other than GET or POST
		// sends param nowhere.
		if (method.equals("POST")) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			if (!ToolUtil.get().isBlank(param))
				mathStr = param + "&" + mathStr;
			out.write(mathStr.getBytes(encoding));
			out.flush();
			out.close();
		}

		// isLine is passed through to FileUtil unchanged. If reading throws, the exception
		// propagates and disconnect() is not reached.
		String html = FileUtil.get().readFile(conn.getInputStream(), encoding,
				1, isLine); // HTML
		conn.disconnect();

		return html;
	}

	/**
	 * @Title: getLocalIp
	 * @Description: 获取本机IP
	 * @return
	 * @throws Exception
	 *             String
	 */
	public String getLocalIp(Context context) throws Exception {

		// Returns "" when there is no available active network, or when no non-loopback address is
		// found.
		if (isNet(context)) {

			// WIFI网络
			if (isWifi(context)) {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF)
						+ "." + ((ipAddress >> 16) & 0xFF) + "."
						+ (ipAddress >> 24 & 0xFF);
			}
			// 运营商网络
			else {
				// Returns the first non-loopback address in enumeration order, which may be IPv6.
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		}

		return "";
	}

	/**
	 * @Title: isNet
	 * @Description: 判断网络是否连接
	 * @return boolean
	 */
	public boolean isNet() {

		return isNet(ComplexRes.context.application);
	}

	/**
	 * @Title: isNet
	 * @Description: 判断网络是否连接
	 * @param context
	 * @return
	 */
	public boolean isNet(Context context) {

		ConnectivityManager connManager = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE));

		if (connManager != null) {
			NetworkInfo info = connManager.getActiveNetworkInfo();
			// A network counts as connected when it exists and isAvailable() is true, even if it
			// is not yet fully connected.
			if ((info != null) && (info.isAvailable()))
				return true;
		}

		return false;
	}

	/**
	 * @Title: isWifi
	 * @Description: Wifi是否可用
	 * @return boolean
	 */
	public boolean isWifi() {

		return isWifi(ComplexRes.context.application);
	}

	/**
	 * @Title: isWifi
	 * @Description: Wifi是否可用
	 * @param context
	 * @return
	 */
	public boolean isWifi(Context context) {

		ConnectivityManager connManager = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE));

		if (connManager != null) {
			NetworkInfo info = connManager.getActiveNetworkInfo();
			// True only when the active network's type is Wi-Fi; any other type, or no active
			// network, gives false.
			return (info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI);
		} else
			return false;
	}

	/**
	 * @Title: pingServer
	 * @Description: 测试服务器连接
	 * @param server
	 * @return
	 * @throws Exception
	 *             boolean
	 */
	public boolean pingServer(String server) throws Exception {

		// Sends two echo requests, with "-w 100" setting ping's deadline.
		Process process = Runtime.getRuntime().exec(
				"ping -c 2 -w 100 " + server);

		// PING Server处理
		if (process != null) {
			String info = FileUtil.get().readFile(process.getInputStream(),
					"UTF-8", 1, false);
			// Output is read fully before waiting, so the process is not blocked on a full output
			// pipe.
			process.waitFor();
			process.destroy();

			// Counts "ms" in the output: a run where both replies return prints a time per reply
			// plus summary times, reaching at least three.
			int number = ToolUtil.get().getStrCharNum(info, "ms");

			return (number >= 3);
		} else
			return false;
	}

	/**
	 * 判断字符串是否是一个Url
	 * @param url
	 * @return
	 */
	public boolean isUrl(String url) {

		boolean flag = false;

		if (!ToolUtil.get().isBlank(url)) {
			String head6 = "ftp://";
			String head7 = "http://";
			String head8 = "https://";
			String head4 = "www.";
			String head2 = "m.";

			if (url.length() > 6 && url.substring(0, 6).equals(head6))
				flag = true;
			else if (url.length() > 7 && url.substring(0, 7).equals(head7))
				flag = true;
			else if (url.length() > 8 && url.substring(0, 8).equals(head8))
				flag = true;
			else if (url.length() > 4 && url.substring(0, 4).equals(head4))
				flag = true;
			else if (url.length() > 2 && url.substring(0, 2).equals(head2))
				flag = true;
		}

		return flag;
	}

	/**
	 * @Title: getParams
	 * @Description: 根据key和value列表，获取参数
	 * @param keys
	 * @param values
	 * @return
	 */
	public String getParams(String[] keys, Object[] values) {

		// Rejects null or empty keys, null values, or mismatched lengths with a RuntimeException
		// before anything is built.
		if (keys == null || keys.length == 0)
			throw new RuntimeException("keys不能为空");
		else if (values == null)
			throw new RuntimeException("values不能为空");
		else if (keys.length != values.length)
			throw new RuntimeException("keys和values的长度不相等");

		// 封装参数
		String requestStr = "";
		for (int i = 0; i < keys.length; i++) {
			// A blank key drops its value too; null values become "", so keys {"a","","b"} with
			// values {1,2,null} give "a=1&b=".
			if (!ToolUtil.get().isBlank(keys[i])) {
				String value = values[i] == null ? "" : values[i].toString();
				requestStr += keys[i] + "=" + value + "&";
			}
		}

		// Strips the trailing '&'; when every key is blank the result stays "".
		if (!ToolUtil.get().isBlank(requestStr))
			requestStr = requestStr.substring(0, requestStr.length() - 1);

		return requestStr;
	}

	/**
	 * @Title: getMapParam
	 * @Description: 根据参数Map获取参数
	 * @param param
	 * @return
	 */
	public String getMapParam(Map<String, Object> param) {

		String requestStr = "";

		// Pairs follow the map's keySet order; a null or empty map yields "".
		if (param != null)
			for (String key : param.keySet())
				requestStr += key
						+ "="
						+ ((param.get(key) == null) ? "" : param.get(key)
								.toString()) + "&";

		if (!ToolUtil.get().isBlank(requestStr))
			requestStr = requestStr.substring(0, requestStr.length() - 1);

		return requestStr;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public int getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(int requestTime) {
		this.requestTime = requestTime;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}
