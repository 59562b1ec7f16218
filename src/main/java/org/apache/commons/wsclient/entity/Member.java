/*
 * Serializable logged-in member; the static loginer holds the current one, or null when nobody is
 * logged in.
 */
package org.apache.commons.wsclient.entity;

import java.io.Serializable;

/**
 * 登录的会员，保存在memberInfo.app
 */
public class Member implements Serializable {

	private static final long serialVersionUID = 1L;

	public static Member loginer;

	public long id;
	public String mobile;
	/** 服务器给的会话，每次请求作为Cookie发回 */
	public String session;
}
