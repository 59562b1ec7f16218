package com.dalrorex.book;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrorex.book.activity.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as a user does and walks its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<MainActivity> app;
	protected MainActivity main;

	/** Starts MainActivity, lets the 2 s welcome pass and taps the intro's start button when it shows. */
	protected MainActivity start() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		main = app.get();
		idle(2000);
		if (main.findViewById(R.id.rlIndex).getVisibility() == View.VISIBLE) {
			main.findViewById(R.id.start).performClick();
		}
		return main;
	}

	protected static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Taps tab i and gives its page's view. */
	protected View tab(int i) {
		((ViewGroup) main.findViewById(R.id.lltBottom)).getChildAt(i).performClick();
		idle(0);
		return main.fragmenList.get(i).view;
	}

	/** The screen the last tap started, built and shown. */
	protected <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The main screen comes back to the front after another screen closed. */
	protected void resumeMain() {
		app.pause().stop().restart().resume();
		idle(0);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
