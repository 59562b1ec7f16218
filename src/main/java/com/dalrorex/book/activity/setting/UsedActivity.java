/*
 * Shows the bundled terms-of-service text: it reads the raw resource as UTF-8 into the single
 * TextView of the shared text layout.
 */
package com.dalrorex.book.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;

import java.io.InputStream;

import org.apache.commons.wsclient.util.FileUtil;

public class UsedActivity extends AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.txt);
		setTopTitle("服务条款", null);
		InputStream open = getResources().openRawResource(R.raw.used);
		try {
			// A read failure is swallowed, which leaves the page blank apart from its title.
			String txt = FileUtil.get().readFile(open, "UTF-8", 1, true);
			((TextView) findView(R.id.tvTxt)).setText(txt);
		} catch (Exception e) {
		}
	}
}
