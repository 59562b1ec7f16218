/*
 * Creates or edits one memo. With an "id" extra, the memo's content is loaded through MemoService
 * and saving edits that row. Without one, saving adds a row keyed by a random UUID. Blank content
 * only shows a prompt; a successful save finishes the activity.
 */
package com.dalrorex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;
import com.dalrorex.book.service.MemoService;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.wsclient.util.DateUtil;

public class MemoEditActivity extends AbstractActivity {

	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo_edit);
		setTopTitle("备忘录信息", "保存");
		id = getIntent().getStringExtra("id");
		if (!toolUtil.isBlank(id)) {
			Map<String, Object> map = MemoService.get().one(id);
			((TextView) findView(R.id.txtContent)).setText(map.get("content").toString());
		}
	}

	@Override
	public void onClick(View view) {
		String content = getText((TextView)findView(R.id.txtContent));
		if (toolUtil.isBlank(content)) {
			prompt("内容不能为空");
		} else {
			String now = DateUtil.get().formatDateTimeStr(new Date());
			if (!toolUtil.isBlank(id)) {
				// Edit order is content, updated time, id; the id comes last as the row key.
				MemoService.get().edit(new Object[]{ content, now, id });
			} else {
				// New rows use the same timestamp for creation and update time.
				MemoService.get().add(new Object[]{ UUID.randomUUID().toString(), content, now, now });
			}
			finish();
		}
	}

}
