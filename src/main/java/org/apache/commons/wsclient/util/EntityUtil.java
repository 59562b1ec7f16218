/*
 * Singleton converting between org.json values and Java objects. jsonToBean fills a new instance's
 * public fields from keys of the same name. jsonToMap copies a JSON object's top-level entries
 * into a HashMap. toJson writes a Map as a JSON object or a collection as an array.
 */
package org.apache.commons.wsclient.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类名：EntityUtil
 * @描述：JSON与对象的转换
 */
public final class EntityUtil {

	private static EntityUtil bean = new EntityUtil();

	private EntityUtil() {
	}

	public static EntityUtil get() {
		return bean;
	}

	/** JSON的键填入同名的公共字段 */
	public Object jsonToBean(JSONObject json, Class<?> cla) throws Exception {
		// cla needs a public no-argument constructor, or newInstance throws.
		Object bean = cla.newInstance();
		for (Field field : cla.getFields()) {
			if (json.has(field.getName())) {
				Class<?> type = field.getType();
				String name = field.getName();
				// Only long, int and boolean fields get typed reads; every other field gets
				// getString, so a field of type double or Integer would make set throw
				// IllegalArgumentException.
				field.set(bean, type == long.class ? json.getLong(name) : type == int.class ? json.getInt(name)
						: type == boolean.class ? json.getBoolean(name) : json.getString(name));
			}
		}
		return bean;
	}

	/** 空串为null */
	public Map<String, Object> jsonToMap(String text) throws Exception {
		if (ToolUtil.get().isBlank(text)) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// Nested values stay as JSONObject or JSONArray; they are not turned into maps or
			// lists.
			map.put(key, json.get(key));
		}
		return map;
	}

	/** Map或集合转成JSON文本 */
	@SuppressWarnings("rawtypes")
	public String toJson(Object object) {
		// Anything that is not a Map is cast to Collection, so other types throw
		// ClassCastException.
		return object instanceof Map ? new JSONObject((Map) object).toString() : new JSONArray((Collection) object).toString();
	}
}
