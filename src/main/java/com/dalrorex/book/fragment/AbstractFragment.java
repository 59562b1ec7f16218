/*
 * Base for the tab fragments: holds the inflated root view and requires a refresh hook after
 * start.
 */
package com.dalrorex.book.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 自定义标签抽象类
 * 
 */
public abstract class AbstractFragment extends Fragment implements View.OnClickListener {
	public View view;

	abstract public void onStartAfter();

	@Override
	public void onClick(View view) {

	}
}
