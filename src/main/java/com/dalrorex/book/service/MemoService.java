/*
 * Reads and updates the memo table through a singleton, with insert, delete and single-row lookup
 * inherited from AbstractService. Failures go to DensityUtil.e instead of being thrown. showDel
 * only holds a flag for callers to read and set.
 */
package com.dalrorex.book.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;

public final class MemoService extends AbstractService {
	
	private static MemoService bean = new MemoService();
	public static final String[] PROPS = {"id", "content", "createDate", "editDate"};
	private boolean showDel;
	
	private MemoService() {}
	
	public static MemoService get() {
		return bean;
	}
	
	/**
	 * data is bound as content, editDate, id.
	 */
	public void edit(Object[] data) {
		try {
			String sql = "update memo set content = ?, editDate = ? where id = ?";
			JdbcUtil.get().manage(sql, data);
		} catch (Exception e) {
			DensityUtil.e(getClass().getName()+".edit", e);
		}
	}
	
	/**
	 * Returns every memo newest first by createDate, or an empty list if the query fails.
	 */
	public List<Map<String, Object>> list() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			String sql = "select * from memo order by createDate desc";
			list = JdbcUtil.get().getMaps(sql, null, PROPS);
		} catch (Exception e) {
			DensityUtil.e(getClass().getName()+".list", e);
		}
		return list;
	}

	@Override
	public String getTable() {
		return "memo";
	}

	@Override
	public String[] getProps() {
		return PROPS;
	}
	
	public boolean getShowDel() {
		return showDel;
	}

	/**
	 * Stored here so callers can keep the delete-mode state on the singleton.
	 */
	public void setShowDel(boolean showDel) {
		this.showDel = showDel;
	}
}
