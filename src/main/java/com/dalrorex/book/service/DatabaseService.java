/*
 * Manages the app's local database file and builds image-service URLs. check prepares the database
 * at startup. If the file is missing it copies a bundled asset and stamps the setup values; if the
 * file exists it compares the stored version. It then records the current version. initData seeds
 * record and contact rows from the two services' TAG_LIST groups, clear empties the three tables,
 * and export uploads the file on a background thread.
 */
package com.dalrorex.book.service;

import android.content.Context;

import com.dalrorex.book.R;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.JdbcUtil;

public final class DatabaseService {
	
	/**
	 * Eager singleton; with the private constructor, get() is the only way to reach it.
	 */
	private static DatabaseService bean = new DatabaseService();
	/**
	 * Setting names used with JdbcUtil.write and getSetting.
	 */
	public static final String KEY_LAST_LOGINER = "lastLoginer";
	public static final String KEY_PUSH_CLIENT_ID = "pushClientId";
	public static final String KEY_SETUP_DATE = "setupDate";
	public static final String KEY_TOTALMONEY = "totalMoney";
	public static final String KEY_VERSION = "version";
	public static final String KEY_EXPORT_EMAIL = "exportEmail";
	public static final String KEY_INDEX_VERSION = "indexVersion";
	
	private DatabaseService() {}
	
	public static DatabaseService get() {
		return bean;
	}
	
	/*判断数据库是否存在、是否需要更新*/
	public void check() {
		try {
			Context context = ComplexRes.context.application;
			String path = ComplexRes.context.db_path;
			String version = ComplexRes.context.version;
			File file = new File(path);
			if (file.exists()) {
				//数据库已存在时判断是否需要更新
				String dbVersion = JdbcUtil.get().getSetting(KEY_VERSION);
				// A stored version that differs from the app's version leads to updateDatabase,
				// before the new version is written below.
				if (!dbVersion.equals(version)) {
					updateDatabase();
				}
			} else {
				//数据库不存在时复制
				InputStream is= context.getResources().getAssets().open("tck.db");
				FileUtil.get().copyFile(is, path);
				//初始化数据库
				String now = DateUtil.get().formatDateStr(new Date());
				JdbcUtil.get().write(KEY_SETUP_DATE, now);
				JdbcUtil.get().write(KEY_TOTALMONEY, "0");
				// Every existing row in the three tables gets the install time as both createDate
				// and editDate, through one UPDATE per table with no where clause.
				String[] tables = {"record", "contact", "memo"};
				String date = DateUtil.get().formatDateTimeStr(new Date());
				Object[] data = new Object[]{date, date};
				for (int i = 0; i < tables.length; i++) {
					String sql = "update "+tables[i]+" set createDate = ?, editDate = ?";
					JdbcUtil.get().manage(sql, data);
				}
			}
			//写入版本号
			JdbcUtil.get().write(KEY_VERSION, version);
		} catch (Exception e) {
			DensityUtil.e("database check fail", e);
		}
	}
	
	//升级数据库
	private void updateDatabase() {
	}
	
	/*导出数据库*/
	public void export() {
		// The upload runs on a new thread, so the caller returns at once; a failure goes only to
		// DensityUtil.e and is not reported back.
		new Thread() {
			public void run() {
				try {
					Context context = ComplexRes.context.application;
					String url = context.getString(R.string.root_url)+"/other/httpTakeFile.htm";
					FileUtil.get().upload(url, ComplexRes.context.db_path);
				} catch (Exception e) {
					DensityUtil.e("database export fail", e);
				}
			}
		}.start();
	}
	
	//获取图片缩略图
	public String getImgCenterUrl(Object img) {
		// The requested width is the screen width and the height is half of it: a 1080-wide screen
		// gives width=1080&height=540, and the source image is asked for at @1080w.
		int width = ComplexRes.context.win_size[0];
		int height = ComplexRes.context.win_size[0]/2;
		Context context = ComplexRes.context.application;
		String imgUrl = context.getString(R.string.img_url)+img+"@"+width+"w";
		String url = context.getString(R.string.root_url)+"/image/center.htm";
		url +="?url="+imgUrl+"&width="+width+"&height="+height;
		return url;
	}
	
	//获取圆角图片
	public String getImgRoundedUrl(Object img, int diameter) {
		int width = ComplexRes.context.win_size[0];
		Context context = ComplexRes.context.application;
		String imgUrl = context.getString(R.string.img_url)+img+"@"+width+"w";
		String url = context.getString(R.string.root_url)+"/image/rounded.htm";
		url +="?url="+imgUrl+"&diameter="+diameter;
		return url;
	}
	
	//获取缩放的图片
	public String getImgReduceUrl(Object img, int width, int height) {
		int win_width = ComplexRes.context.win_size[0];
		Context context = ComplexRes.context.application;
		String imgUrl = context.getString(R.string.img_url)+img+"@"+win_width+"w";
		String url = context.getString(R.string.root_url)+"/image/reduce.htm";
		url +="?url="+imgUrl+"&width="+width+"&height="+height;
		return url;
	}
	
	//获取上圆角图片
	public String getImgTopRoundUrl(Object img, int width, int height, int radius) {
		int win_width = ComplexRes.context.win_size[0];
		Context context = ComplexRes.context.application;
		String imgUrl = context.getString(R.string.img_url)+img+"@"+win_width+"w";
		String url = context.getString(R.string.root_url)+"/image/topRound.htm";
		url +="?url="+imgUrl+"&width="+width+"&height="+height+"&radius="+radius;
		return url;
	}
	
	/*数据库初始化数据*/
	public void initData() {
		String date;
		String sql;
		Object[] data;
		String tag;
		String[] keywords;
		// Any exception ends seeding at that point, with no further rows and no report.
		try {
			date = DateUtil.get().formatDateTimeStr(new Date());
			// The timestamp is written into the SQL text, so every seeded row shares one
			// createDate and editDate; localImages starts as the text [].
			sql = "insert into record (id, tag, name, createDate, localImages, editDate) values (?, ?, ?, '"+date+"', '[]', '"+date+"')";
			// Adds one row per child keyword: a group with n children adds n rows, and a group
			// with an empty child array adds none.
			for (int i = 0; i < RecordService.TAG_LIST.size(); i++) {
				keywords = (String[]) RecordService.TAG_LIST.get(i).get("child");
				for (int j = 0; j < keywords.length; j++) {
					tag = RecordService.TAG_LIST.get(i).get("parent").toString();
					data = new Object[]{UUID.randomUUID(), tag, keywords[j]};
					JdbcUtil.get().manage(sql, data);
				}
			}
			// Contacts get the keyword as position, so the 施工 group seeds six contacts, one per
			// child, each with a fresh random UUID id.
			sql = "insert into contact (id, tag, position, createDate, editDate) values (?, ?, ?, '"+date+"', '"+date+"')";
			for (int i = 0; i < ContactService.TAG_LIST.size(); i++) {
				keywords = (String[]) ContactService.TAG_LIST.get(i).get("child");
				for (int j = 0; j < keywords.length; j++) {
					tag = ContactService.TAG_LIST.get(i).get("parent").toString();
					data = new Object[]{UUID.randomUUID(), tag, keywords[j]};
					JdbcUtil.get().manage(sql, data);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 清除数据库数据
	 */
	public void clear() {
		// Each table is deleted in its own try, so a failure on one still lets the other tables
		// and the totalMoney reset run.
		String[] tables = {"record", "contact", "memo"};
		for (int i = 0; i < tables.length; i++) {
			try {
				JdbcUtil.get().manage("delete from "+tables[i], null);
			} catch (Exception e) {
			}
		}
		JdbcUtil.get().write(KEY_TOTALMONEY, "0");
	}
}
