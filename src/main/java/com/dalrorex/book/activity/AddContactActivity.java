/*
 * Edits one contact or creates a new one through the ContactService singleton. initData reads an
 * optional "id" extra, and a non-blank id fills the form from that record. The top-right save
 * action then updates that record; with no id it inserts a new row keyed by a random UUID.
 */
package com.dalrorex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;
import com.dalrorex.book.service.ContactService;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.wsclient.util.DateUtil;

/**
 * 
 * @ClassName: AddContactActivity
 * @Description: 添加联系人
 * 
 */
public class AddContactActivity extends AbstractActivity implements View.OnClickListener {
	private EditText etPosition, etName, etPhone, etRemark;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcontact);
		setTopTitle("联系人信息", "保存");
		etPosition = (EditText) findView(R.id.etPosition);
		etName = (EditText) findView(R.id.etName);
		etPhone = (EditText) findView(R.id.etPhone);
		etRemark = (EditText) findView(R.id.etRemark);
		initData();
	}

	private void initData() {
		// A blank or missing id means create mode; the value stays in the field so onClick can
		// choose between update and insert.
		id = getIntent().getStringExtra("id");
		if (!toolUtil.isBlank(id)) {
			Map<String, Object> map = ContactService.get().one(id);
			etPosition.setText((String) map.get("position"));
			etName.setText((String) map.get("name"));
			etPhone.setText((String) map.get("mobile"));
			etRemark.setText((String) map.get("remark"));
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.tvRight:
			// Name is the only required field; blank position, phone and remark are saved as they
			// are.
			if (toolUtil.isBlank(getText(etName))) {
				prompt("姓名不能为空");
				return;
			}
			// One timestamp string fills every time slot of the row, so an insert gets the same
			// value twice.
			String date = DateUtil.get().formatDateTimeStr(new Date());
			if (!toolUtil.isBlank(id)) {
				// The arrays are positional. The update array ends with the id, while the insert
				// array below starts with a new UUID and adds the service tag before a second copy
				// of the date. Reordering entries changes which column each value lands in.
				Object[] values = { getText(etPosition), getText(etName), getText(etPhone), getText(etRemark), date, id };
				ContactService.get().update(values);
				prompt("修改成功！");
				finish();
				return;
			}
			Object[] values = { UUID.randomUUID().toString(), getText(etPosition), getText(etName), getText(etPhone), getText(etRemark), date, ContactService.get().getTag(), date };
			ContactService.get().add(values);
			prompt("保存成功！");
			finish();
			break;
		}
	}
}
