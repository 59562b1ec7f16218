/*
 * Runs the app's main screen. A welcome image fades out over two seconds, and then either the
 * tabbed main layout or an intro layout is shown. The choice depends on whether the current major
 * version is already stored in the "indexVersion" setting. The main layout is a ViewPager of four
 * fragments with a bottom bar of four TextViews. Tab clicks and page swipes both write bottomIndex
 * and call bottomClick, so the highlighted tab follows the page. onCreate also stores the window
 * size, loads the saved member and starts a server version check.
 */
package com.dalrorex.book.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.fragment.AbstractFragment;
import com.dalrorex.book.fragment.ContactFragment;
import com.dalrorex.book.fragment.HomeFragment;
import com.dalrorex.book.fragment.MemoFragment;
import com.dalrorex.book.fragment.SettingFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.BrowserUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ViewUtil;

/**
 * Implements OnPageChangeListener so that a swipe can update the bottom bar the same way a tab
 * click does.
 */
public class MainActivity extends AbstractActivity implements
		ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	/**
	 * Fixed-size list from Arrays.asList. Its order is the page order and must match the order of
	 * the bottom tabs and of the icon arrays.
	 */
	public List<AbstractFragment> fragmenList;
	private FragmentManager manager;

	private List<TextView> textViews = new ArrayList<TextView>();
	/**
	 * Entry i belongs to bottom child i. The setup loop indexes this array for each child, so a
	 * bottom bar with more than four children would go past the end.
	 */
	private int[] iconNormals = new int[] { R.drawable.home_normal,
											R.drawable.contact_normal,
											R.drawable.memo_normal,
											R.drawable.setting_normal };
	private int[] iconPresseds = new int[] { R.drawable.home_high,
											R.drawable.contact_high,
											R.drawable.memo_high,
											R.drawable.setting_high };

	/**
	 * Index of the selected tab, shared by onClick, onPageSelected and bottomClick.
	 */
	private int bottomIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setAppData();
		ImageView imgWelcome = (ImageView) findView(R.id.imgWelcome);
		// Fades from fully opaque to transparent over 2000 ms, the same length as the delay below,
		// so the welcome layout is hidden just as the fade ends.
		Animation accelerate = new AlphaAnimation(1.0f, 0.0f);
		accelerate.setDuration(2000);
		imgWelcome.startAnimation(accelerate);
		initViewAndListener();

		// The Thread is used only as a Runnable and runs on the main thread through the Handler.
		// The main layout is shown if the intro was already completed for this major version;
		// otherwise the intro layout is shown.
		new Handler().postDelayed(new Thread() {
			@Override
			public void run() {
				findView(R.id.rlWelcome).setVisibility(View.GONE);
				if (isRunIndex()) {
					findView(R.id.rlMain).setVisibility(View.VISIBLE);
				} else {
					findView(R.id.rlIndex).setVisibility(View.VISIBLE);
				}
			}
		}, 2000);
	}

	private void setAppData() {
		// TckUtil.size keeps the window width and height as BigDecimals. It is read for the tab
		// widths here and for image downscaling in RecordActivity, so it must be set before
		// initViewAndListener.
		ComplexRes.context.win_size = ViewUtil.get().getWinSize(this);
		ComplexRes.context.validate = this;
		TckUtil.size = new BigDecimal[] { BigDecimal.valueOf(ComplexRes.context.win_size[0]), BigDecimal.valueOf(ComplexRes.context.win_size[1]) };
		// If the file can't be read, Member.loginer keeps whatever value it had.
		try {
			Member.loginer = (Member) FileUtil.get().turnSerialize(FileUtil.get().getContextRoot() + "memberInfo.app");
		} catch (Exception e) {}
		checkVersion();
	}

	/**
	 * Returns true only when the stored list contains the current major version. For example, a
	 * stored list of "1" and "2" (joined by SPLIT_STR) with version "2.3.0" gives "2", which is
	 * found, so the result is true. A blank setting gives false.
	 */
	private boolean isRunIndex() {
		boolean bool = false;
		String versions = JdbcUtil.get().getSetting("indexVersion");
		if (!toolUtil.isBlank(versions)) {
			// A value without the separator is treated as a one-entry list.
			String[] arrys = versions.indexOf(SPLIT_STR) != -1 ? versions.split(SPLIT_STR)
					: new String[]{ versions };
			// The dot is escaped because split takes a regex, where an unescaped "." matches any
			// character.
			String[] version = ComplexRes.context.version.split("\\.");
			if (toolUtil.isArrHave(arrys, version[0])) {
				bool = true;
			}
		}
		return bool;
	}

	private void initViewAndListener() {
		// The start button has no tag, so onClick sends it to the branch that records the intro as
		// completed.
		findView(R.id.start).setOnClickListener(this);
		viewPager = (ViewPager) findView(R.id.viewPager);
		manager = getSupportFragmentManager();
		fragmenList = Arrays.asList(new AbstractFragment[] { 
				new HomeFragment(), 
				new ContactFragment(), 
				new MemoFragment(), 
				new SettingFragment() });
		viewPager.setAdapter(new MyPagerAdapter(manager, fragmenList));
		viewPager.setOnPageChangeListener(this);

		LinearLayout lltBottom = (LinearLayout) findView(R.id.lltBottom);
		// Each tab gets an equal share of the screen width, for example 1080 px / 4 children = 270
		// px.
		int width = TckUtil.size[0].intValue() / lltBottom.getChildCount();
		String[] strs = new String[] { "主页", "通讯录", "备忘录", "设置" };
		for (int i = 0; i < lltBottom.getChildCount(); i++) {
			TextView textView = (TextView) lltBottom.getChildAt(i);
			textView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			textView.setCompoundDrawablesWithIntrinsicBounds(0, iconNormals[i], 0, 0);
			textView.setText(strs[i]);
			// The tag is the tab index. onClick parses it back to select the matching page.
			textView.setTag(i);
			textView.setOnClickListener(this);
			textViews.add(textView);
		}
		// Highlights the first tab, because bottomIndex starts at 0.
		bottomClick();
	}

	/**
	 * Resets every tab to its normal icon and grey text, then gives only the tab at bottomIndex
	 * the pressed icon and blue text.
	 */
	private void bottomClick() {
		for (int i = 0; i < textViews.size(); i++) {
			textViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, iconNormals[i], 0, 0);
			textViews.get(i).setTextColor(getResources().getColor(R.color.C969696));
		}
		textViews.get(bottomIndex).setCompoundDrawablesWithIntrinsicBounds(0, iconPresseds[bottomIndex], 0, 0);
		textViews.get(bottomIndex).setTextColor(getResources().getColor(R.color.C18B4ED));
	}

	@Override
	public void onClick(View view) {
		// Tagged TextViews are tabs. Any other click is treated as the intro's start button.
		if (view instanceof TextView && view.getTag() != null) {
			bottomIndex = Integer.parseInt(view.getTag().toString());
			// Passing false switches the page without the scroll animation.
			viewPager.setCurrentItem(bottomIndex, false);
			bottomClick();
		} else {
			// Appends the current major version to the stored list. A blank list becomes "3", and
			// "2" becomes "2" + SPLIT_STR + "3". The main layout then replaces the intro, so
			// isRunIndex returns true from the next launch onward.
			String versions = JdbcUtil.get().getSetting("indexVersion");
			versions += toolUtil.isBlank(versions) ? "" : SPLIT_STR;
			String[] version = ComplexRes.context.version.split("\\.");
			versions += version[0];
			JdbcUtil.get().write("indexVersion", versions);
			findView(R.id.rlMain).setVisibility(View.VISIBLE);
			findView(R.id.rlIndex).setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Keeps the bottom bar in step when the user swipes instead of tapping a tab.
		bottomIndex = position;
		bottomClick();
	}

	/**
	 * Sends the local version and device code to /login/version.htm. Only the major parts are
	 * compared: local "2.1" against server "3.0" gives "2" ≠ "3", which opens the APK download
	 * prompt; "2.1" against "2.4" does nothing.
	 */
	private void checkVersion() {
		String clientCode = "";
		try {
			// If the device code can't be read, an empty string is sent.
			clientCode = FileUtil.get().getMobileCode();
		} catch (Exception e) {}
		String[] key = new String[]{ "version", "clientCode" };
		Object[] value = new Object[]{ ComplexRes.context.version, clientCode };
		requestTck("/login/version.htm", web.getParams(key, value), null, new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				String version = json.getKeyData("versionCode").toString();
				String[] code = version.split("\\.");
				String[] str = ComplexRes.context.version.split("\\.");
				if (!str[0].equals(code[0])) {
					new BrowserUtil(ComplexRes.context.validate)
					  .webviewDownload(
						getString(R.string.apk_url), 
						getString(R.string.app_name) + ".apk", 
						"您的应用程序不是最新版本\n是否下载最新版本？");
				}
			}
		}, false, true, 0l);
	}

	/***
	 * 页面刷新
	 */
	public void refreshFragment() {
		// Calls onStartAfter on each fragment whose view is non-null, so fragments not yet created
		// are skipped.
		for (int i = 0; i < TckUtil.getMain().fragmenList.size(); i++) {
			AbstractFragment frm = fragmenList.get(i);
			if (frm.view != null) {
				frm.onStartAfter();
			}
		}
	}

	/**
	 * Fragment适配器
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Replaced by the list passed to the constructor; the initial empty list is not kept.
		 */
		private List<AbstractFragment> fragments = new ArrayList<AbstractFragment>();

		public MyPagerAdapter(FragmentManager fm, List<AbstractFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public AbstractFragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		/**
		 * 更新FragmentList
		 * 
		 * @param arrList
		 */
		public void setFragments(List<AbstractFragment> arrList) {
			// Removes the old fragments from the manager in one transaction and runs it at once.
			// This happens before the list is swapped, so the adapter asks getItem for the new
			// instances instead of reusing ones still in the manager.
			if (this.fragments != null) {
				FragmentTransaction fragmentTransaction = manager.beginTransaction();
				for (AbstractFragment f : this.fragments) {
					fragmentTransaction.remove(f);
				}
				fragmentTransaction.commit();
				manager.executePendingTransactions();
			}

			this.fragments = arrList;
			notifyDataSetChanged();
		}
	}

	/**
	 * Time of the last back press that showed the exit prompt. It starts at 0, so the first press
	 * shows the prompt.
	 */
	private long mExitTime;

	// 按下返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second press within 2000 ms of the prompt exits. A press at t+1500 finishes the
			// activity; a press at t+2500 shows the prompt again and restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Returns true so the back key is consumed and does not also close the activity
			// through the default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
