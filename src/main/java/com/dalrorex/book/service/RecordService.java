/*
 * A single shared instance reads and writes the "record" table of expense entries and also drives
 * a category menu with a record list on screen. setMenu builds one button per TAG_LIST entry and
 * then calls leftClick. leftClick moves the highlight and calls setAdapter, which reloads rows
 * through list and binds them into the ListView. The activity, list view, current tag, loaded
 * rows, highlighted button and showDel all live on that one instance, so setMenu must run before
 * any click handling. getTypeTotal and getTotal add up the three amount columns across every
 * record.
 */
package com.dalrorex.book.service;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.activity.RecordActivity;
import com.dalrorex.book.activity.RecordOperateActivity;
import com.dalrorex.book.common.AbstractActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.common.TckUtil.DialogCloseListener;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;

@SuppressLint("NewApi")
public final class RecordService extends AbstractService {
	/**
	 * Column names in table order: getProps returns them, and list uses them as the keys of each
	 * row map.
	 */
	public static final String[] PROPS = new String[] { "id", "tag", "name", "material", "artificial", "assist", "phone", "images", "localImages", "remark", "noteDate", "createDate", "editDate" };
	public static final String[] TYPES = new String[] { "主材", "人工", "辅料" };

	public static final String IMAGE_SERVER = "server";
	public static final String IMAGE_LOCAL = "local";
	
	private String tag;
	private AbstractActivity activity;
	private List<Map<String, Object>> accounts;
	/**
	 * Each entry maps "parent" to a label, "color" to a drawable resource id and "child" to an
	 * array of sub-labels. Menu buttons store their position in this list as their tag, so the
	 * order built below is significant. Entry 0, "全部", makes list skip the tag filter.
	 */
	public static List<Map<String, Object>> TAG_LIST = new ArrayList<Map<String, Object>>();
	private ListView listview;

	static {
		// Built once when the class loads; both shared entries ("全部" and "其他") have empty child
		// arrays.
		ToolUtil toolUtil = ToolUtil.get();
		String[] parenKeys = new String[] { "parent", "color", "child" };
		String[] child = new String[] {};
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "全部", R.drawable.rounded_ba8cfc, child }));
		child = new String[] { "拆墙", "拆洁具", "拆地板", "拆瓷砖", "拆电器", "拆水管", "砌墙" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "拆改", R.drawable.rounded_8bbffd, child }));
		child = new String[] { "给水管", "线管", "电线", "安防布控", "五金" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "水电", R.drawable.rounded_8aa1fc, child }));
		child = new String[] { "地砖", "地板", "地毯", "石材", "地暖", "水泥找平" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "地面", R.drawable.rounded_67dcbf, child }));
		child = new String[] { "墙砖", "马赛克", "墙纸", "墙布", "墙绘", "砂岩", "硅藻泥", "石材" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "墙面", R.drawable.rounded_9579fc, child }));
		child = new String[] { "厨卫吊顶", "石膏板吊顶" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "吊顶", R.drawable.rounded_fd8aa6, child }));
		child = new String[] { "木工板", "集成板", "九厘板", "饰面板", "实木线条" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "木工", R.drawable.rounded_bfed68, child }));
		child = new String[] { "乳胶漆", "木器漆" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "刷漆", R.drawable.rounded_f9cd62, child }));
		child = new String[] { "套门", "木门", "模压门", "防盗门", "移门", "窗" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "门窗", R.drawable.rounded_cebde9, child }));
		child = new String[] { "开关插座", "配电空开" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "开关", R.drawable.rounded_9579fc, child }));
		child = new String[] { "灯饰", "照明光源" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "灯具", R.drawable.rounded_ba8cfc, child }));
		child = new String[] { "橱柜", "水槽", "厨房电器" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "厨房", R.drawable.rounded_8bbffd, child }));
		child = new String[] { "坐厕", "台盆", "浴室柜", "浴室镜", "浴缸", "淋浴房", "卫浴五金", "淋浴花洒", "浴霸" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "洁具", R.drawable.rounded_8aa1fc, child }));
		child = new String[] { "床", "衣柜", "沙发", "茶几", "餐座椅", "书桌椅", "书架书柜", "儿童家具" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "家具", R.drawable.rounded_67dcbf, child }));
		child = new String[] { "冰箱", "洗衣机", "电视", "音响", "空调" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "家电", R.drawable.rounded_fd8aa6, child }));
		child = new String[] { "装饰画", "窗帘", "布艺", "植物花卉", "摆件", "工艺饰品" };
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "装饰", R.drawable.rounded_bfed68, child }));
		child = new String[] {};
		TAG_LIST.add(toolUtil.createMap(parenKeys, new Object[] { "其他", R.drawable.rounded_f9cd62, child }));
	}

	/**
	 * Created eagerly, so every caller of get() shares the same menu and list state.
	 */
	private static RecordService bean = new RecordService();

	public static RecordService get() {
		return bean;
	}

	@Override
	public String getTable() {
		return "record";
	}

	@Override
	public String[] getProps() {
		return PROPS;
	}

	/**
	 * Builds the query from the arguments. A blank tag or "全部" drops the where clause, and total
	 * adds a computed sum column. For example, list("水电", true) runs "select *, (material +
	 * artificial + assist) as total from record where tag = ? order by createDate desc" with
	 * params {"水电"}. Newest records come first. On any exception it logs and returns an empty list
	 * rather than null.
	 */
	public List<Map<String, Object>> list(String tag, boolean total) {
		String sql = "";
		Object[] params = null;
		try {
			if ("全部".equals(tag)) {
				tag = "";
			}
			ToolUtil toolUtil = ToolUtil.get();
			sql = "select *" + (total ? ", (material + artificial + assist) as total" : "") + " from record " + (toolUtil.isBlank(tag) ? "" : "where tag = ?");
			sql += " order by createDate desc";
			String[] props = PROPS;
			if (total) {
				// Adds "total" to the key list so each row map also carries the computed column;
				// PROPS itself is left unchanged.
				props = toolUtil.turnArr(toolUtil.mergeArr(props, new String[] { "total" }));
			}
			params = toolUtil.isBlank(tag) ? null : new Object[] { tag };
			return JdbcUtil.get().getMaps(sql, params, props);
		} catch (Exception e) {
			DensityUtil.e(getClass().getName() + ".list", e);
		}
		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Reads the one aggregate row into an array ordered as materials, artificials, assists. JDBC
	 * getDouble returns 0 for SQL NULL, so an empty table yields three zeros. Returns null if the
	 * query throws.
	 */
	public BigDecimal[] getTypeTotal() {
		try {
			String sql = "select sum(material) as materials, sum(artificial) as artificials, sum(assist) as assists from record";
			Connection conn = JdbcUtil.get().getConnection();
			Map<String, Object> map = JdbcUtil.get().executeSql(conn, sql, null);
			ResultSet rs = (ResultSet) map.get("resultSet");
			String[] keys = new String[] { "materials", "artificials", "assists" };
			BigDecimal[] totals = new BigDecimal[keys.length];
			while (rs.next()) {
				for (int i = 0; i < keys.length; i++) {
					totals[i] = BigDecimal.valueOf(rs.getDouble(keys[i]));
				}
			}
			JdbcUtil.get().close(conn, (Statement) map.get("statement"), rs);
			return totals;
		} catch (Exception e) {
			DensityUtil.e(getClass().getName() + ".getTypeTotal", e);
		}
		return null;
	}

	/**
	 * Adds the three column sums, e.g. {1200.5, 800, 0} gives 2000.5.
	 */
	public BigDecimal getTotal() {
		BigDecimal[] typeTotals = getTypeTotal();
		BigDecimal total = BigDecimal.ZERO;
		for (int i = 0; i < typeTotals.length; i++) {
			total = total.add(typeTotals[i]);
		}
		return total;
	}

	/**
	 * Builds an insert-style column list and a matching placeholder list, e.g. {"id", "name"}
	 * gives {"id, name", "?, ?"}. An empty array gives two empty strings.
	 */
	public String[] getPropField(String[] props) throws Exception {
		String[] propField = new String[] { "", "" };
		for (int i = 0; i < props.length; i++) {
			propField[0] += props[i] + (i == props.length - 1 ? "" : ", ");
			propField[1] += "?" + (i == props.length - 1 ? "" : ", ");
		}
		return propField;
	}

	/**
	 * Index in TAG_LIST of the highlighted button; -1 means nothing has been highlighted yet, so
	 * leftClick has nothing to restore.
	 */
	private int lastClick = -1;
	private TextView textView;
	private Integer showDel;

	/**
	 * Adds a separator before each button from index start onward, plus one after the last, so
	 * entries before start are left out of the menu. Sizes scale from TckUtil.size[0]: with 1080,
	 * separators are 1×49 (1080 × 0.046 = 49.68, truncated) and buttons are 149×149. It finishes
	 * by clicking the first button it added, which loads that tag's records.
	 */
	public void setMenu(AbstractActivity activity, LinearLayout llMenu, ListView listview, int start) {
		this.activity = activity;
		this.listview = listview;
		Resources res = activity.getResources();
		int vHeight = TckUtil.size[0].multiply(BigDecimal.valueOf(0.046)).intValue();
		// one-pixel wide separator between menu entries
		LayoutParams vParam = new LayoutParams(1, vHeight);
		vParam.gravity = Gravity.CENTER;
		int tWidth = TckUtil.size[0].multiply(BigDecimal.valueOf(0.138)).intValue();
		int tHeight = TckUtil.size[0].multiply(BigDecimal.valueOf(0.138)).intValue();
		LayoutParams tParam = new LayoutParams(tWidth, tHeight);

		TextView firstTv = null;
		for (int i = start; i < TAG_LIST.size(); i++) {
			View separator = new View(activity);
			separator.setLayoutParams(vParam);
			separator.setBackgroundColor(res.getColor(R.color.Cc6c6c6));
			TextView tv = new TextView(activity);
			tv.setLayoutParams(tParam);
			// tParam is a single object shared by every button, so this gravity applies to all of
			// them, including the one just given it.
			tParam.gravity = Gravity.CENTER;
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(res.getColor(R.color.Cffffff));
			tv.setTextSize(14);
			int color = (Integer) TAG_LIST.get(i).get("color");
			tv.setBackgroundDrawable(res.getDrawable(color));
			tv.setText((String) TAG_LIST.get(i).get("parent"));
			// leftClick reads this index back to find the entry's label and color.
			tv.setTag(i);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					leftClick(v);
				}
			});
			llMenu.addView(separator);
			llMenu.addView(tv);
			if (i == TAG_LIST.size() - 1) {
				View lastSeparator = new View(activity);
				lastSeparator.setLayoutParams(vParam);
				lastSeparator.setBackgroundColor(res.getColor(R.color.Cc6c6c6));
				llMenu.addView(lastSeparator);
			}
			if (i == start) {
				firstTv = tv;
			}
		}
		leftClick(firstTv);
	}

	/**
	 * First restores the previous button's own color and white text, while textView still points
	 * to it. Then it loads the new tag's records and gives the clicked button a white background
	 * with purple text. Finally it records the new index for the next click.
	 */
	public void leftClick(View view) {
		if (lastClick >= 0) {
			int color = (Integer) TAG_LIST.get(lastClick).get("color");
			textView.setBackgroundDrawable(activity.getResources().getDrawable(color));
			textView.setTextColor(activity.getResources().getColor(R.color.Cffffff));
		}
		int index = Integer.parseInt(view.getTag().toString());
		setAdapter(TAG_LIST.get(index).get("parent").toString());
		textView = (TextView) view;
		textView.setTextColor(0xFF9579FC);
		textView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_ffffff));
		lastClick = index;
	}

	/**
	 * Keeps the tag so doDelete can reload the same category. accounts holds the same list the
	 * adapter shows, so an item click position indexes the matching row.
	 */
	public void setAdapter(String tag) {
		this.tag = tag;
		accounts = list(tag, true);
		String[] from = new String[] { "name", "material", "artificial", "assist", "total", "id", "" };
		// "id" is bound to the delete icon so the binder receives the record id. The "" key pairs
		// with R.id.line.
		int[] to = new int[] { R.id.tvName, R.id.tvMaterial, R.id.tvArtificial, R.id.tvAssist, R.id.tvAmount, R.id.imageDelete, R.id.line };
		SimpleAdapter adapter = new SimpleAdapter(activity, accounts, R.layout.item, from, to);
		adapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean flag = true;
				ToolUtil toolUtil = ToolUtil.get();
				switch (view.getId()) {
				case R.id.tvName:
					((TextView) view).setText(toolUtil.cutStrEl(data.toString(), 7));
					break;
				case R.id.tvMaterial:
				case R.id.tvArtificial:
				case R.id.tvAssist:
				case R.id.tvAmount:
					// An amount is shown only if it parses as a number above zero. Null,
					// non-numeric, zero and negative values leave the cell blank, while "35.5" is
					// formatted with TckUtil.format.
					boolean judge = data != null && toolUtil.isDouble(data.toString()) && Double.parseDouble(data.toString()) > 0;
					String amount = judge ? TckUtil.format.format(Double.parseDouble(data.toString())) : "";
					((TextView) view).setText(amount);
					break;
				case R.id.imageDelete:
					// The icon is visible only when showDel equals 1. Its tag carries the record
					// id that the click handler passes to doDelete.
					view.setVisibility(showDel == 1 ? View.VISIBLE : View.GONE);
					view.setTag(data);
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							doDelete(view.getTag().toString());
						}
					});
					break;
				// Returning false hands any other view back to SimpleAdapter's own binding.
				default:
					flag = false;
					break;
				}
				return flag;
			}
		});
		listview.setAdapter(adapter);
		// Opens RecordActivity with the row's id under key "id", but only when the host is a
		// RecordOperateActivity; in any other activity a tap does nothing.
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (activity instanceof RecordOperateActivity) {
					activity.jump(RecordActivity.class, null, new String[] { "id" }, new Object[] { accounts.get(position).get("id") }, null);
				}
			}
		});
	}

	/**
	 * Deletion, reload and total refresh happen only in the dialog's close callback, after the
	 * user confirms. The list is rebuilt for the same tag, and resetTotal lets the activity
	 * refresh its totals after the removal.
	 */
	private void doDelete(final String id) {
		TckUtil.showConfirm(activity.getString(R.string.confrimDel), activity, new DialogCloseListener() {
			@Override
			public void onClose() {
				delete(id);
				activity.prompt("删除成功");
				setAdapter(tag);
				activity.resetTotal();
			}
		}, null);
	}

	/**
	 * Changes only localImages for the given id; failures are logged, not thrown.
	 */
	public void editLocalImages(String id, String localImages) {
		try {
			String sql = "update record set localImages = ? where id = ?";
			JdbcUtil.get().manage(sql, new Object[] { localImages, id });
		} catch (Exception e) {
			DensityUtil.e(getClass().getName() + ".editLocalImages", e);
		}
	}

	/**
	 * record must follow the placeholder order: name, material, artificial, assist, phone,
	 * localImages, remark, noteDate, editDate, then id last.
	 */
	public void update(Object[] record) {
		try {
			String sql = "update record set name = ?, material = ?, artificial = ?, assist = ?, phone = ?, localImages = ?, remark = ?, noteDate = ?, editDate = ? where id = ?";
			JdbcUtil.get().manage(sql, record);
		} catch (Exception e) {
			DensityUtil.e(getClass().getName() + ".update" + e);
		}
	}

	public String getTag() {
		return tag;
	}

	public Integer getShowDel() {
		return showDel;
	}

	/**
	 * Delete icons read this value when a row is bound, so rows already on screen keep their old
	 * state until setAdapter runs again.
	 */
	public void setShowDel(Integer showDel) {
		this.showDel = showDel;
	}
	
}
