/*
 * Shows the bookkeeping record list with a slide-out menu and hands the list, the menu and the
 * total to the shared RecordService instance. A click on the record image opens RecordActivity,
 * and the menu button opens or closes the SlideMenu. The right title text switches RecordService
 * between its two delete-display states. onStart sets that state back to 0 and rebinds the
 * adapter, so every return to this screen leaves edit mode.
 */
package com.dalrorex.book.activity;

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
 * @类名：RecordOperateActivity<br>
 * @功能描述：记账操作<br>
 *          <p>
 */
public class RecordOperateActivity extends AbstractActivity
{

	private SlideMenu slideMenu;// 侧滑菜单区域

	private TextView tvRight;

	private ListView listview;

	private LinearLayout llMenu;

	private ImageView imageRecord;

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalrorex.book.common.AbstractActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_operate);
		setTopTitle("记账", "编辑");
		tvRight = (TextView) findView(R.id.tvRight);
		slideMenu = (SlideMenu) findView(R.id.slide_menu);
		ImageView menuImg = (ImageView) findView(R.id.bottom_menu_btn);
		menuImg.setOnClickListener(this);
		listview = (ListView) findView(R.id.listview);
		llMenu = (LinearLayout) findView(R.id.llMenu);
		imageRecord = (ImageView) findView(R.id.imageRecord);
		imageRecord.setOnClickListener(this);
		// Runs only after llMenu and listview are looked up, because both views are passed to
		// RecordService.
		RecordService.get().setMenu(this, llMenu, listview, 1);
		// 29% of TckUtil.size[0], truncated to an int; for example 1080 × 0.29 = 313.2 gives 313.
		int width = TckUtil.size[0].multiply(BigDecimal.valueOf(0.29)).intValue();
		// Scrolls the slide menu horizontally by -width over a duration of 300, then marks screen
		// 0 as current.
		slideMenu.getmScroller().startScroll(0, 0, -width, 0, 300);
		slideMenu.setmCurrentScreen(0);
	}

	/**
	 * Hook that RecordService can call when the total changes; it prefixes "合计：" to the total
	 * formatted with TckUtil.format.
	 */
	@Override
	public void resetTotal()
	{
		((TextView) findView(R.id.tvTotal)).setText("合计：" + TckUtil.format.format(RecordService.get().getTotal()));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// State 0 hides the delete controls; it is set before setAdapter so the rebuilt rows use
		// it.
		RecordService.get().setShowDel(0);
		RecordService.get().setAdapter(RecordService.get().getTag());
		resetTotal();
		tvRight.setText("编辑");
	}

	private void edit()
	{
		// Picks the label from the state before it is flipped on the next line; swapping these two
		// lines would show the wrong label.
		tvRight.setText(RecordService.get().getShowDel() == 0 ? "完成" : "编辑");
		RecordService.get().setShowDel(RecordService.get().getShowDel() == 0 ? 1 : 0);
		// Rebuilds the adapter with the current tag so the rows show or hide delete controls for
		// the new state.
		RecordService.get().setAdapter(RecordService.get().getTag());
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.imageRecord:
				jump(RecordActivity.class, null, null, null, null);
				break;
			case R.id.bottom_menu_btn:
				// Opens the menu when the main screen shows and closes it otherwise, so the same
				// button toggles it.
				if (slideMenu.isMainScreenShowing())
					slideMenu.openMenu();
				else
					slideMenu.closeMenu();
				break;

			case R.id.tvRight:
				edit();
				break;
			default:
				break;
		}
	}
}
