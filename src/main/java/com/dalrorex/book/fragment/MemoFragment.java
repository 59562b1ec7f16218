/*
 * Shows memos as a two-column grid of notes built by hand inside a LinearLayout. The grid is
 * rebuilt from MemoService.list() on every start, delete and edit-mode toggle. Delete mode is a
 * flag held by MemoService; it sets the button label and whether each note's delete icon shows. A
 * single onClick handles note views, which it tells apart by their tags, as well as the add and
 * edit buttons.
 */
package com.dalrorex.book.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.activity.MemoEditActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.service.MemoService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.JdbcUtil;

/**
 * 备忘录
 * 
 */
public class MemoFragment extends AbstractFragment {
	private TextView tvTitle, tvRight;
	private LinearLayout listMemo;
	/**
	 * Delete icons of the notes now on screen; the list is cleared and refilled along with the
	 * grid.
	 */
	private List<ImageView> imgDels = new ArrayList<ImageView>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_memo, container, false);
		view.findViewById(R.id.tvBack).setVisibility(View.GONE);
		this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		this.tvTitle.setText("备忘录");
		this.tvRight = (TextView) view.findViewById(R.id.tvRight);
		tvRight.setText(MemoService.get().getShowDel() ? "完成" : "编辑");
		this.listMemo = (LinearLayout) view.findViewById(R.id.listMemo);
		this.tvRight.setOnClickListener(this);// 上面编辑按钮
		view.findViewById(R.id.btnAdd).setOnClickListener(this);// +添加备忘录
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		this.onStartAfter();
	}

	@Override
	public void onStartAfter() {
		this.initData();
	}

	private void initData() {
		// Removing the old rows first keeps repeated starts from stacking duplicate notes.
		this.listMemo.removeAllViews();
		this.imgDels.clear();
		int[] background = { R.drawable.memo1, R.drawable.memo2, R.drawable.memo3 };
		TextView textView;
		LinearLayout layout = null;
		ImageView imgDel;
		RelativeLayout item;
		List<Map<String, Object>> list = MemoService.get().list();
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each note is a square 97% of half the first TckUtil.size value, so 1000 gives 485.
		int size = TckUtil.size[0].divide(BigDecimal.valueOf(2)).multiply(BigDecimal.valueOf(0.97)).intValue();
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(size, size);
		for (int i = 0; i < list.size(); i++) {
			// Even indexes start a new horizontal row, so notes 0 and 1 share a row and 2 and 3
			// share the next; an odd count leaves one note on the last row.
			if (i % 2 == 0) {
				layout = new LinearLayout(TckUtil.getMain());
				layout.setLayoutParams(params);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				this.listMemo.addView(layout);
			}
			item = (RelativeLayout) View.inflate(TckUtil.getMain(), R.layout.item_memo, null);
			item.setLayoutParams(itemParams);
			// Backgrounds cycle through the three drawables, so note 3 reuses the first.
			item.setBackgroundResource(background[i % background.length]);
			layout.addView(item);
			// 设置内容和时间
			textView = (TextView) item.findViewById(R.id.txtContent);
			textView.setOnClickListener(this);
			// The memo id is stored as the tag, and onClick relies on it to tell note views apart
			// from the add and edit buttons.
			textView.setTag(list.get(i).get("id"));
			textView.setText(list.get(i).get("content").toString());
			// A date that fails to parse leaves the date text unset instead of stopping the grid.
			try {
				Date date = DateUtil.get().formatDateTime().parse(list.get(i).get("editDate").toString());
				((TextView) item.findViewById(R.id.txtDate)).setText(DateUtil.get().formatDateTimeJieStr(date));
			} catch (Exception e) {
			}
			// 删除按钮
			imgDel = (ImageView) item.findViewById(R.id.imgDel);
			imgDel.setTag(list.get(i).get("id"));
			imgDel.setOnClickListener(this);
			imgDel.setVisibility(MemoService.get().getShowDel() ? View.VISIBLE : View.GONE);
			this.imgDels.add(imgDel);
		}
	}

	@Override
	public void onClick(final View view) {
		// Tagged ImageViews are delete icons and tagged TextViews are note contents; untagged
		// views fall through to the id checks.
		if (view.getTag() != null && view instanceof ImageView) {
			TckUtil.showConfirm(this.getString(R.string.confrimDel), TckUtil.getMain(), new TckUtil.DialogCloseListener() {

				@Override
				public void onClose() {
					try {
						// After confirmation the memo row is deleted by id and the grid is
						// rebuilt; a failure is ignored and leaves the grid as it was.
						JdbcUtil.get().delById("memo", view.getTag());
						TckUtil.getMain().prompt("删除成功");
						MemoFragment.this.initData();
					} catch (Exception e) {
					}
				}
			}, null);
		} else if (view.getTag() != null && view instanceof TextView) {
			// Opening an existing note passes its id under the key id, while the add button below
			// passes none.
			TckUtil.getMain().jump(MemoEditActivity.class, this.tvTitle.getText().toString(), new String[] { "id" }, new Object[] { view.getTag() }, null);
		} else if (view.getId() == R.id.btnAdd) {
			TckUtil.getMain().jump(MemoEditActivity.class, this.tvTitle.getText().toString(), null, null, null);
		} else if (view.getId() == R.id.tvRight) {
			MemoService.get().setShowDel(!MemoService.get().getShowDel());
			this.tvRight.setText(MemoService.get().getShowDel() ? "完成" : "编辑");
			this.initData();
		}
	}
}
