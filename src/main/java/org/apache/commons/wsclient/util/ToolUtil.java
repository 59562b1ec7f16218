/*
 * Stateless singleton of string and array helpers: blank and number checks, maps built from
 * parallel arrays, truncation, vertical text, merging arrays and counting substrings.
 */
package org.apache.commons.wsclient.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @类名：ToolUtil
 * @描述：常用的字符串、数组工具
 */
public final class ToolUtil {

	private static ToolUtil bean = new ToolUtil();

	private ToolUtil() {
	}

	public static ToolUtil get() {
		return bean;
	}

	/** null、空串或只有空白时为true */
	public boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 按keys、values的顺序生成一个可修改的Map */
	public Map<String, Object> createMap(String[] keys, Object[] values) {
		Map<String, Object> map = new HashMap<String, Object>();
		// values must be at least as long as keys; a repeated key keeps its last value.
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], values[i]);
		}
		return map;
	}

	/** 是否是数字 */
	public boolean isDouble(String str) {
		try {
			// Anything Double.parseDouble accepts passes, including "NaN", "Infinity" and "1e3"; a
			// null str throws inside the try and gives false.
			Double.parseDouble(str.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 是否是大于min的数字 */
	public boolean isDouble(String str, double min) {
		// The comparison is strict, so with min 0, "0" gives false and "0.5" gives true.
		return isDouble(str) && Double.parseDouble(str.trim()) > min;
	}

	/** 数组中是否有str */
	public boolean isArrHave(String[] arr, String str) {
		// contains uses equals, so a null str matches a null element.
		return Arrays.asList(arr).contains(str);
	}

	/** 超过len个字的部分截去并加省略号 */
	public String cutStrEl(String str, int len) {
		// len counts UTF-16 units, so "abcdef" with len 4 becomes "abcd..."; null is returned
		// unchanged.
		return str != null && str.length() > len ? str.substring(0, len) + "..." : str;
	}

	/** 竖排：每个字一行 */
	public String getVerticalStr(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			// "abc" becomes the lines a, b and c with no trailing newline; an empty string gives
			// "".
			sb.append(i == 0 ? "" : "\n").append(str.charAt(i));
		}
		return sb.toString();
	}

	/** 合并两个数组 */
	public List<Object> mergeArr(Object[] arr1, Object[] arr2) {
		// A new ArrayList is needed because Arrays.asList is fixed-size, and addAll on it would
		// throw.
		List<Object> list = new ArrayList<Object>(Arrays.asList(arr1));
		list.addAll(Arrays.asList(arr2));
		return list;
	}

	/** 转成字符串数组 */
	public String[] turnArr(List<Object> list) {
		// Every element must be a String, or toArray throws ArrayStoreException.
		return list.toArray(new String[list.size()]);
	}

	/** str中sub出现的次数 */
	public int getStrCharNum(String str, String sub) {
		int num = 0;
		// The search resumes after each match, so matches never overlap: "aaaa" holds two of "aa".
		for (int i = str.indexOf(sub); i != -1; i = str.indexOf(sub, i + sub.length())) {
			num++;
		}
		return num;
	}
}
