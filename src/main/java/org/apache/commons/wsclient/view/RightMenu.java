/*
 * Popup list of text items whose rows use the layout and text id stored in ComplexRes, with item
 * clicks sent to the given listener. It is half the screen width from ComplexRes.context.win_size,
 * with a white background; it takes focus and closes when touched outside.
 */
package org.apache.commons.wsclient.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.apache.commons.wsclient.ComplexRes;

/**
 * 类名： RightMenu <br>
 * 功能： 右上角弹出的选项列表 <br>
 */
public class RightMenu extends PopupWindow {

	public RightMenu(Activity activity, AdapterView.OnItemClickListener listener, String[] items) {
		super(activity);
		ListView listView = new ListView(activity);
		listView.setAdapter(new ArrayAdapter<String>(activity, ComplexRes.layout.right_menu_item, ComplexRes.id.tvItem, items));
		listView.setOnItemClickListener(listener);
		setContentView(listView);
		// win_size must be filled before this runs; a 1080-pixel width gives a 540-pixel menu.
		setWidth(ComplexRes.context.win_size[0] / 2);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Setting a background is what lets outside touches dismiss the popup.
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
		setOutsideTouchable(true);
	}
}
