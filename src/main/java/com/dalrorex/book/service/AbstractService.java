/*
 * Gives table-backed services shared insert, delete-by-id and single-row lookup, all built from
 * the table name and columns a subclass returns through getTable and getProps. Each method runs
 * its SQL through JdbcUtil and passes any exception to DensityUtil.e instead of throwing.
 */
package com.dalrorex.book.service;

import java.util.Map;

import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;

public abstract class AbstractService {
	
	/**
	 * 获取表名
	 */
	public abstract String getTable();
	
	/**
	 * 获取表字段
	 */
	public abstract String[] getProps();
	
	/**
	 * 添加
	 */
	public void add(Object[] data) {
		try {
			// field[0] becomes the column list and field[1] the values list, both taken from
			// getPropField for getProps(), and data is bound to that statement by position.
			String[] field = RecordService.get().getPropField(getProps());
			String sql = "insert into "+getTable()+" ("+field[0]+") values ("+field[1]+")";
			JdbcUtil.get().manage(sql, data);
		} catch (Exception e) {
			DensityUtil.e(getClass().getName()+".add", e);
		}
	}
	
	/**
	 * 删除
	 */
	public void delete(String id) {
		try {
			String sql = "delete from "+getTable()+" where id = ?";
			JdbcUtil.get().manage(sql, new Object[]{id});
		} catch (Exception e) {
			DensityUtil.e(getClass().getName()+"delete", e);
		}
	}
	
	/**
	 * 获取一条记录
	 */
	public Map<String, Object> one(String id) {
		// Stays null if the query throws, so callers get null rather than an exception.
		Map<String, Object> map = null;
		try {
			String sql = "select * from "+getTable()+" where id = ?";
			map = JdbcUtil.get().getMap(sql, new Object[]{id}, getProps());
		} catch (Exception e) {
			DensityUtil.e(getClass().getName()+".one", e);
		}
		return map;
	}
}
