package com.dalrorex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrorex.book.activity.LoginActivity;
import com.dalrorex.book.activity.MainActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.service.ContactService;
import com.dalrorex.book.service.MemoService;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.wsclient.entity.Member;
import org.junit.AfterClass;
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
	/** The server stand-in of stubs/, on the address root_url names, and its folder. */
	protected static Process server;
	/**
	 * Each test class gets its own folder, set by startServer.
	 */
	protected static File folder;
	/**
	 * Replaced whenever a new MainActivity is opened, so the tab helpers always act on the latest
	 * one.
	 */
	protected ActivityController<MainActivity> app;
	protected MainActivity main;

	/** Starts MainActivity, lets the 2 s welcome pass and taps the intro's start button when it shows. */
	protected MainActivity start() {
		// what a process keeps in memory starts anew with each test
		Member.loginer = null;
		// The services are singletons that outlive a test; a delete mode left on by one test would
		// carry into the next.
		ContactService.get().setShowDel(false);
		MemoService.get().setShowDel(false);
		app = Robolectric.buildActivity(MainActivity.class).setup();
		main = app.get();
		idle(2000);
		// The intro shows only when rlIndex is visible; otherwise there is nothing to tap.
		if (main.findViewById(R.id.rlIndex).getVisibility() == View.VISIBLE) {
			main.findViewById(R.id.start).performClick();
			idle(0);
		}
		return main;
	}

	/** Starts the server stand-in with the latest version it offers. */
	protected static void startServer(String latest) throws Exception {
		// nanoTime keeps each class's outbox and files apart from those of an earlier run.
		folder = new File("target/server-" + System.nanoTime());
		// Port 18080 must match the URLs the tests use; inheritIO puts the server's output in the
		// test log.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BookServer.java", "18080", latest, folder.getPath()).inheritIO().start();
		// Polls at most 301 times, 100 ms apart (about 30 s), then rethrows the last connection
		// error.
		for (int i = 0;; i++) {
			try {
				new Socket("localhost", 18080).close();
				return;
			} catch (IOException e) {
				if (i == 300)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// Waits for the process to end so the port is free before the next class starts its
			// own server.
			server.waitFor();
			server = null;
		}
	}

	/** The code the stand-in "sent" to the mobile. */
	protected static String code(String mobile) throws Exception {
		// Takes the first 6 digits after 验证码：. A missing file throws; with no match, group()
		// throws.
		Matcher matcher = Pattern.compile("验证码：(\\d{6})").matcher(new String(Files.readAllBytes(new File(folder, "outbox/" + mobile + ".sms").toPath()), "UTF-8"));
		matcher.find();
		return matcher.group(1);
	}

	/** 设置 → 登录/注册 */
	protected static LoginActivity openLogin(MainActivity main) {
		main.fragmenList.get(3).view.findViewById(R.id.BtnLogin).performClick();
		return next(LoginActivity.class);
	}

	/** Logs in with the password; gives the login screen. */
	protected LoginActivity logIn(String mobile, String password) throws Exception {
		tab(3);
		final LoginActivity login = openLogin(main);
		type(login, R.id.etPhone, mobile);
		type(login, R.id.etPassWord, password);
		login.findViewById(R.id.BtnLogin).performClick();
		// Returns on either outcome: accepted (finishing) or refused (error shown).
		until(() -> login.isFinishing() || login.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
		return login;
	}

	/** Runs the main looper until the server's answer has done what done looks for. */
	protected static void until(Callable<Boolean> done) throws Exception {
		// At most 200 rounds of 25 ms (about 5 s of real time); each round runs whatever the
		// answers posted to the main looper.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			idle(0);
		}
		assertTrue(done.call());
	}

	/** The screen that the server's answer started. */
	protected static <T extends Activity> T await(Class<T> cls) throws Exception {
		// Only peeks, so next() can still take the intent.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next(cls);
	}

	protected static void idle(long millis) {
		// Advances the looper clock, so delayed tasks such as the 2 s welcome run without real
		// waiting.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Taps tab i and gives its page's view. */
	protected View tab(int i) {
		((ViewGroup) main.findViewById(R.id.lltBottom)).getChildAt(i).performClick();
		idle(0);
		return main.fragmenList.get(i).view;
	}

	/** The screen the last tap started, built and shown. */
	protected static <T extends Activity> T next(Class<T> cls) {
		return open(cls).get();
	}

	protected static <T extends Activity> ActivityController<T> open(Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Takes the started intent off the queue; a different screen fails here, and no started
		// screen fails with a NullPointerException.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** A screen comes back to the front after the one it started closed. */
	protected static void back(ActivityController<?> screen) {
		// Replays the lifecycle of returning to the front, so the screen's onRestart and onResume
		// run.
		screen.pause().stop().restart().resume();
		idle(0);
	}

	/** Taps the child of the group that shows the text. */
	protected static void tapText(Object screen, int groupId, String text) {
		ViewGroup group = (ViewGroup) root(screen).findViewById(groupId);
		for (int i = 0; i < group.getChildCount(); i++) {
			// Matches the whole text exactly, line breaks included, as in "施\n工".
			if (group.getChildAt(i) instanceof TextView && text.equals(((TextView) group.getChildAt(i)).getText().toString())) {
				group.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** The position of the row whose column key holds value in the list, -1 when it isn't there. */
	protected static int position(Object screen, String key, String value) {
		ListView list = (ListView) root(screen).findViewById(R.id.listview);
		// Each adapter item is a Map; value must not be null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) {
				return i;
			}
		}
		return -1;
	}

	/** That row as the list draws it. */
	protected static View row(Object screen, String key, String value) {
		ListView list = (ListView) root(screen).findViewById(R.id.listview);
		// The row must be present; position gives -1 otherwise.
		return list.getAdapter().getView(position(screen, key, value), null, list);
	}

	protected static void tapRow(Object screen, String key, String value) {
		int position = position(screen, key, value);
		((ListView) root(screen).findViewById(R.id.listview)).performItemClick(row(screen, key, value), position, position);
	}

	/** Confirms the app's own confirm dialog (TckUtil.showConfirm). */
	protected static void confirm() {
		TckUtil.dialog.findViewById(R.id.btnConfirm).performClick();
		idle(0);
	}

	/** The main screen comes back to the front after another screen closed. */
	protected void resumeMain() {
		app.pause().stop().restart().resume();
		idle(0);
	}

	protected static String text(Object screen, int id) {
		return ((TextView) root(screen).findViewById(id)).getText().toString();
	}

	protected static void type(Object screen, int id, String text) {
		((TextView) root(screen).findViewById(id)).setText(text);
	}

	/** An activity's window or a view. */
	protected static View root(Object screen) {
		return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
	}

	/** Whether the app's notice (TckUtil.showSuccess) shows the text. */
	protected static boolean notice(String text) {
		ArrayList<View> found = new ArrayList<View>();
		// No dialog, or a hidden one, counts as not showing the text.
		if (TckUtil.dialog != null && TckUtil.dialog.isShowing()) {
			TckUtil.dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		}
		return !found.isEmpty();
	}

	protected static String toast() {
		// Only the latest toast is read; an earlier one is overwritten.
		return ShadowToast.getTextOfLatestToast();
	}
}
