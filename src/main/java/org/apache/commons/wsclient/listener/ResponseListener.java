/*
 * Callback that Validate.requestTck hands the parsed server reply to.
 */
package org.apache.commons.wsclient.listener;

import org.apache.commons.wsclient.entity.Json;

public abstract class ResponseListener {

	public abstract void onSuccess(Json json);
}
