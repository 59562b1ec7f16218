/*
 * Shows the contact list screen by inflating its layout and handing the menu container and list
 * view to the ContactService singleton, which fills the list for a tag. Delete mode is a flag kept
 * in the service, so the title-bar button text and the list are both rebuilt from it on every
 * create, start and toggle.
 */
package com.dalrorex.book.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.activity.AddContactActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.service.ContactService;

/**
 * 联系人
 * 
 */
public class ContactFragment extends AbstractFragment {
	private TextView tvTitle, tvRight;
	private ListView listview;
	private LinearLayout llMenu;
	private ImageView imageRecord;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_contact, container, false);
		initView();
		ContactService.get().setMenu(TckUtil.getMain(), llMenu, listview, 0);
		// The first load uses the parent value of the first TAG_LIST entry; onStart then reloads
		// using the tag the service currently holds.
		ContactService.get().setAdapter(ContactService.TAG_LIST.get(0).get("parent").toString());
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		onStartAfter();
	}

	@Override
	public void onStartAfter() {
		ContactService.get().setAdapter(ContactService.get().getTag());
	}

	private void initView() {
		view.findViewById(R.id.tvBack).setVisibility(View.GONE);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText("通讯录");
		tvRight = (TextView) view.findViewById(R.id.tvRight);
		tvRight.setOnClickListener(this);
		// The label shows 完成 while delete mode is on and 编辑 otherwise, the same rule edit()
		// applies after a toggle.
		tvRight.setText(ContactService.get().getShowDel() ? "完成" : "编辑");
		listview = (ListView) view.findViewById(R.id.listview);
		llMenu = (LinearLayout) view.findViewById(R.id.llMenu);
		imageRecord = (ImageView) view.findViewById(R.id.imageRecord);
		imageRecord.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:// 编辑按钮
			edit();
			break;
		case R.id.imageRecord:// 添加按钮
			TckUtil.getMain().jump(AddContactActivity.class, tvTitle.getText().toString(), null, null, null);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置是否可删除
	 */
	private void edit() {
		// The shared flag is flipped first so that the label and the reloaded adapter both see the
		// new state.
		ContactService.get().setShowDel(!ContactService.get().getShowDel());
		tvRight.setText(ContactService.get().getShowDel() ? "完成" : "编辑");
		ContactService.get().setAdapter(ContactService.get().getTag());
	}

}
