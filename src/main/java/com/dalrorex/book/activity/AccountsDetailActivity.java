/*
 * Shows the account-detail screen, a record list beside a sliding side menu with a total line.
 * onCreate wires the views and hands the menu layout and list to the shared RecordService
 * singleton. Each onStart then calls setAdapter and re-reads the total from the same service.
 */
package com.dalrorex.book.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.service.RecordService;
import com.dalrorex.book.view.SlideMenu;

import java.math.BigDecimal;

/**
 * 
 * @ClassName: AccountsDetailActivity
 * @Description: 账目明细
 * 
 */
@SuppressLint({ "ResourceAsColor", "NewApi" })
public class AccountsDetailActivity extends AbstractActivity {
	/**
	 * 左侧滑动菜单
	 */
	private SlideMenu slideMenu;
	/**
	 * 列表
	 */
	private ListView listview;
	private LinearLayout llMenu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_detail);
		// initView must run before the RecordService calls below, because llMenu and listview stay
		// null until it assigns them.
		initView();
		RecordService.get().setShowDel(0);
		RecordService.get().setMenu(this, llMenu, listview, 0);
		// The scroll distance is 29% of the first entry of TckUtil.size, truncated to an int; for
		// example 1080 gives 313.2, so 313.
		int left = TckUtil.size[0].multiply(BigDecimal.valueOf(0.29)).intValue();
		// Scrolls from the origin by -left horizontally over 300 ms, then marks screen 0 as
		// current.
		this.slideMenu.getmScroller().startScroll(0, 0, -left, 0, 300);
		this.slideMenu.setmCurrentScreen(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each start, not only the first, so coming back from another screen repeats the
		// adapter call and refreshes the total text.
		RecordService.get().setAdapter("");
		TextView tvTotal=(TextView) findView(R.id.tvTotal);
		tvTotal.setText("合计："+TckUtil.format.format(RecordService.get().getTotal()));
	}
	/**
	 * 初始化页面元素
	 */
	private void initView() {
		setTopTitle("账目明细", null);
		this.slideMenu = (SlideMenu) findViewById(R.id.slide_menu);
		ImageView menuImg = (ImageView) findViewById(R.id.bottom_menu_btn);
		menuImg.setOnClickListener(this);
		listview=(ListView) findView(R.id.listview);
		llMenu=(LinearLayout) findView(R.id.llMenu);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bottom_menu_btn:
			// One button toggles the menu: it opens it while the main screen shows and closes it
			// otherwise.
			if (this.slideMenu.isMainScreenShowing()) {
				this.slideMenu.openMenu();
			} else {
				this.slideMenu.closeMenu();
			}
			break;
		}
	}
}
