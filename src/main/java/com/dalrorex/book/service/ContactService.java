/*
 * Holds the contact groups in TAG_LIST, reads and writes the contact table, and drives the
 * contacts screen of an AbstractActivity. setMenu has to run first. It stores the activity and
 * ListView, builds one vertical tab per group and selects the first. leftClick then calls
 * setAdapter, which loads that group's contacts into the list. The fields context, listview,
 * lastClick, tag, contacts and showDel carry state between these calls, and doDelete reloads the
 * same group after a confirmed delete.
 */
package com.dalrorex.book.service;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.activity.AddContactActivity;
import com.dalrorex.book.common.AbstractActivity;
import com.dalrorex.book.common.TckUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;

public final class ContactService extends AbstractService {

	private AbstractActivity context;
	private static ContactService bean;
	/**
	 * Each entry maps parent to the group name, color to a rounded background drawable id and
	 * child to default positions; a list index doubles as the View tag of that group's tab.
	 */
	public static List<Map<String, Object>> TAG_LIST = new ArrayList<Map<String, Object>>();
	public static final String[] PROPS = {"id", "position", "name", "mobile", "remark", "createDate", "tag", "editDate"};
	private List<Map<String, Object>> contacts;
	private boolean showDel;
	private String tag;
	private ListView listview;
	/**
	 * Index in TAG_LIST of the highlighted tab, or -1 when no tab has been highlighted yet.
	 */
	private int lastClick = -1;
	
	public static ContactService get() {
		return bean;
	}
	
	static {
		// Runs once at class load, and get() returning bean triggers it, so TAG_LIST is filled
		// before any caller sees the instance.
		ToolUtil tool = ToolUtil.get();
		String[] props = {"parent", "color", "child"};
		TAG_LIST.add(tool.createMap(props, new Object[]{"设计", R.drawable.round_ba8cfc, new String[]{"设计师", "预算员"}}));
		TAG_LIST.add(tool.createMap(props, new Object[]{"施工", R.drawable.round_8bbffd, new String[]{"监理", "施工队长", "水电师傅", "泥瓦师傅", "木工师傅", "油漆师傅"}}));
		TAG_LIST.add(tool.createMap(props, new Object[]{"材料", R.drawable.round_bfed68, new String[]{"橱柜", "瓷砖", "地板", "卫浴", "灯具", "家具"}}));
		TAG_LIST.add(tool.createMap(props, new Object[]{"保洁", R.drawable.round_cebde9, new String[]{"运输师傅", "保洁师傅"}}));
		TAG_LIST.add(tool.createMap(props, new Object[]{"物业", R.drawable.round_67dcbf, new String[]{"物管中心"}}));
		TAG_LIST.add(tool.createMap(props, new Object[]{"房管", R.drawable.round_f9cd62, new String[]{"房管中心"}}));
		TAG_LIST.add(tool.createMap(props, new Object[]{"其它", R.drawable.round_fd8aa6, new String[]{}}));
		//单例
		bean = new ContactService();
	}
	
	/**
	 * data is bound in the order position, name, mobile, remark, editDate, id; tag and createDate
	 * are left unchanged.
	 */
	public void update(Object[] data) {
		try {
			String sql = "update contact set position = ?, name = ?, mobile = ?, remark = ?, editDate = ? where id = ?";
			JdbcUtil.get().manage(sql, data);
		} catch (Exception e) {
			DensityUtil.e(getClass().getName()+".update"+e);
		}
	}
	
	/**
	 * A blank tag lists every contact, otherwise only that group's; rows come newest first by
	 * createDate, and an empty list is returned if the query fails.
	 */
	public List<Map<String, Object>> list(String tag) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			boolean blank = ToolUtil.get().isBlank(tag);
			String sql = "select * from contact "+(blank ? "" : "where tag = ?")+" order by createDate desc";
			Object[] data = blank ? null : new Object[]{tag};
			list = JdbcUtil.get().getMaps(sql, data, PROPS);
		} catch (Exception e) {
			DensityUtil.e(getClass().getName()+".list", e);
		}
		return list;
	}
	
	@Override
	public String getTable() {
		return "contact";
	}

	@Override
	public String[] getProps() {
		return PROPS;
	}
	
	/**
	 * Tabs are made only for groups from index start to the end of TAG_LIST, and the first of them
	 * is selected at once. Sizes drop the fraction: with size[0] 1080 and size[1] 1920, 1080 ×
	 * 0.092 = 99.36 gives width 99 and 1920 × 0.12 = 230.4 gives height 230.
	 */
	public void setMenu(AbstractActivity context, final LinearLayout llMenu, ListView listview, int start) {
		this.context = context;
		this.listview = listview;
		// Reset so the first leftClick below has no earlier tab to restore.
		lastClick = -1;
		Resources res = this.context.getResources();
		int width = TckUtil.size[0].multiply(BigDecimal.valueOf(0.092)).intValue();
		int height = TckUtil.size[1].multiply(BigDecimal.valueOf(0.12)).intValue();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		TextView first = null;
		for (int i = start; i < TAG_LIST.size(); i++) {
			final TextView text = new TextView(this.context);
			text.setLayoutParams(lp);
			text.setGravity(Gravity.CENTER);
			text.setTextColor(res.getColor(R.color.Cffffff));
			text.setTextSize(14);
			int rounded = (Integer) TAG_LIST.get(i).get("color");
			text.setBackgroundDrawable(res.getDrawable(rounded));
			String name = TAG_LIST.get(i).get("parent").toString();
			text.setText(ToolUtil.get().getVerticalStr(name));
			// The Integer index lets leftClick find this tab again with findViewWithTag and look
			// up its group.
			text.setTag(i);
			//监听左边分类
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					leftClick(v, llMenu);
				}
			});
			llMenu.addView(text);
			if (i == start) {
				first = text;
			}
		}
		leftClick(first, llMenu);
	}
	
	//单击左边分类标签
	public void leftClick(View v, LinearLayout llMenu) {
		// Restores the previous tab's own color and white text before moving the highlight;
		// findViewWithTag matches the boxed index set in setMenu.
		if (lastClick >= 0) {
			int rounded = (Integer) TAG_LIST.get(lastClick).get("color");
			TextView text = (TextView) llMenu.findViewWithTag(lastClick);
			text.setBackgroundDrawable(context.getResources().getDrawable(rounded));
			text.setTextColor(context.getResources().getColor(R.color.Cffffff));
		}
		lastClick = Integer.parseInt(v.getTag().toString());
		String tag = TAG_LIST.get(lastClick).get("parent").toString();
		setAdapter(tag);
		//点击后改变颜色
		((TextView) v).setTextColor(0xFF9579FC);
		((TextView) v).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.round_ffffff));
	}
	
	//设置适配器
	public void setAdapter(final String tag) {
		// Kept so doDelete can reload the same group and callers can read it through getTag.
		this.tag = tag;
		contacts = list(tag);
		// id is bound to the delete icon and mobile to the phone icon, so their listeners get the
		// row's id and number; position and name fill the two text views.
		SimpleAdapter sa = new SimpleAdapter(context, contacts, R.layout.item_contact, 
				new String[]{"position", "name", "id", "mobile"}, 
				new int[]{R.id.tvPosition, R.id.tvName, R.id.imageDelete, R.id.imgPhone});
		//自定义绑定数据
		sa.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, final Object data, String textRepresentation) {
				// Returning true for the two icons stops SimpleAdapter's own binding for them;
				// false lets it fill the text views as usual.
				boolean flag = false;
				switch (view.getId()) {
					case R.id.imageDelete:
						flag = true;
						// The delete icon shows only while showDel is set, and carries the id it
						// will delete.
						view.setVisibility(showDel ? View.VISIBLE : View.GONE);
						view.setTag(data);
						view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								doDelete(v.getTag().toString());
							}
						});
						break;
					case R.id.imgPhone:
						flag = true;
						String mobile = (String) data;
						// A blank number shows the record icon and clears any click listener left
						// on a reused row view; in delete mode the phone or record icon is hidden.
						if (ToolUtil.get().isBlank(mobile)) {
							//无号码时显示记录图标
							if (showDel) {
								view.setVisibility(View.GONE);
							}
							((ImageView)view).setImageResource(R.drawable.record);
							view.setOnClickListener(null);
							view.setClickable(false);
						} else {
							//有号码时显示拨号
							if (showDel) {
								view.setVisibility(View.GONE);
							}
							((ImageView)view).setImageResource(R.drawable.iphone);
							view.setTag(data);
							view.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									context.showCallPhone(v.getTag().toString());
								}
							});
						}
						break;
				}
				return flag;
			}
		});
		listview.setAdapter(sa);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// contacts is read at click time, so position indexes the list most recently
				// loaded by setAdapter, and that row's id is passed to AddContactActivity.
				context.jump(AddContactActivity.class, "通讯录", new String[]{"id"}, new Object[]{contacts.get(position).get("id")}, null);
			}
		});
	}
	
	/**
	 * 删除通讯录
	 */
	private void doDelete(final String id) {
		// The delete, the prompt and the reload of the current group run only inside the close
		// listener given to showConfirm.
		TckUtil.showConfirm(context.getString(R.string.confrimDel), context, new TckUtil.DialogCloseListener() {
			public void onClose() {
				delete(id);
				context.prompt("删除成功");
				setAdapter(tag);
			}
		}, null);
	}
	
	public boolean getShowDel() {
		return showDel;
	}

	/**
	 * Read by the row binder whenever rows are bound, so a change shows on the next setAdapter or
	 * rebind.
	 */
	public void setShowDel(boolean showDel) {
		this.showDel = showDel;
	}
	
	public String getTag() {
		return tag;
	}
}
