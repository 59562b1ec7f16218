/*
 * Checks MainActivity's first start and its tab navigation. The first test builds the activity
 * itself, checks the settings and seeded data of a fresh database, then checks that the intro
 * follows the welcome delay until it is dismissed. The second test uses start() and checks tab
 * pages, highlighting and swiping.
 */
package com.dalrorex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrorex.book.activity.MainActivity;
import com.dalrorex.book.service.ContactService;
import com.dalrorex.book.service.RecordService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void firstStartCopiesTheDatabaseAndShowsTheIntroOnce() {
		// The activity is built directly so that the welcome and intro appear as they do for a new
		// user.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(DateUtil.get().formatDateStr(new Date()), JdbcUtil.get().getSetting("setupDate"));
		assertEquals("0", JdbcUtil.get().getSetting("totalMoney"));
		assertEquals("1.0", JdbcUtil.get().getSetting("version"));
		List<Map<String, Object>> records = RecordService.get().list("拆改", false);
		assertEquals(7, records.size());
		assertFalse(records.get(0).get("createDate").toString().isEmpty());
		assertEquals(2, ContactService.get().list("设计").size());

		// After 2 seconds the welcome layer is gone and the intro is up.
		idle(2000);
		assertEquals(View.GONE, main.findViewById(R.id.rlWelcome).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rlIndex).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.rlMain).getVisibility());
		main.findViewById(R.id.start).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rlMain).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.rlIndex).getVisibility());

		// A second launch with the same data goes straight to the main layout, so the intro is
		// shown only once.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(2000);
		assertEquals(View.VISIBLE, again.findViewById(R.id.rlMain).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.rlIndex).getVisibility());
	}

	@Test
	public void tabsShowTheirPagesByTapAndBySwipe() {
		start();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		String[] titles = { "家装记账本", "通讯录", "备忘录", "设置" };
		// The tabs are visited out of order so that no check can rely on the page left by the one
		// before.
		for (int i : new int[] { 2, 1, 3, 0 }) {
			View page = tab(i);
			assertEquals(i, pager.getCurrentItem());
			assertEquals(titles[i], text(page, R.id.tvTitle));
			assertHighlighted(i);
		}
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertHighlighted(1);
	}

	private void assertHighlighted(int index) {
		ViewGroup bottom = (ViewGroup) main.findViewById(R.id.lltBottom);
		for (int i = 0; i < bottom.getChildCount(); i++) {
			int color = ((TextView) bottom.getChildAt(i)).getCurrentTextColor();
			// Exactly one bottom label is blue, and all the others are grey.
			assertEquals(i == index ? Color.parseColor("#18B4ED") : Color.parseColor("#969696"), color);
		}
	}

	/**
	 * For a 1000 px wide pager: the finger goes down at x 900, moves ten times by 80 px to 100 and
	 * lifts at 100, all within 110 ms. That is a fast leftward fling to the next page.
	 */
	private static void swipeLeft(View pager) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f, x = pager.getWidth() * 0.9f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.08f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
		idle(1000);
	}
}
