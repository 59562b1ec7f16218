/*
 * A feedback form: the title bar's right-hand "提交" button sends the typed text to the server and
 * closes the screen once the server accepts it.
 */
package com.dalrorex.book.activity.setting;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;

public class AdviceActivity extends AbstractActivity implements View.OnClickListener {
	private EditText etAdvice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);
		setTopTitle("意见反馈", "提交");
		etAdvice = (EditText) findView(R.id.etAdvice);
	}

	/**
	 * setTopTitle registers this activity as the right button's click listener, so a tap on "提交"
	 * arrives here.
	 */
	@Override
	public void onClick(View view) {
		String content = etAdvice.getText().toString();
		if (toolUtil.isBlank(content)) {
			prompt("内容不能为空！");
		} else {
			// The text is URI-encoded before it goes into the request parameters, so spaces, '&'
			// and non-ASCII characters reach the server intact.
			String param = web.getParams(new String[] { "content" }, new Object[] { Uri.encode(content) });
			requestTck("/login/proposal.htm", param, "正在提交数据....", new ResponseListener() {
				@Override
				public void onSuccess(Json json) {
					// When the reply is not successful, nothing is shown here and the screen stays
					// open with the text kept.
					if (json.getSuccess()) {
						prompt("操作成功");
						finish();
					}
				}
			}, false, false, 0);
		}
	}
}
