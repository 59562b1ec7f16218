package com.dalrorex.book.activity.setting;

import android.os.Bundle;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;

/**
 * Settings screen titled "管理" that only shows a fixed layout.
 */
public class ManagementActivity extends AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The text is the app's introduction, set in the layout.
		setContentView(R.layout.activity_management);
		setTopTitle("管理", null);
	}
}
