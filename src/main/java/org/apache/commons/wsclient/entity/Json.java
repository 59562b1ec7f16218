/*
 * Wraps one parsed server reply. The constructor throws on malformed text, and the getters read
 * keys leniently: getSuccess is false and getMessage is empty when their key is missing.
 */
package org.apache.commons.wsclient.entity;

import org.json.JSONObject;

/**
 * 服务器的一次应答：{"success":..,"message":..,其它键}
 */
public class Json {

	private JSONObject json;

	public Json(String text) throws Exception {
		json = new JSONObject(text);
	}

	public boolean getSuccess() {
		return json.optBoolean("success");
	}

	public String getMessage() {
		return json.optString("message");
	}

	/** key下的值，按org.json给出的类型（JSONObject、JSONArray、Boolean、String...），没有时为null */
	public Object getKeyData(String key) {
		return json.opt(key);
	}
}
