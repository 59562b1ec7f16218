/*
 * Drives the account screens through Robolectric against the local server that AppTest starts. The
 * tests cover registering with an SMS code, logging in by password or by code, resetting and
 * changing the password, a second login ending the first, and sending feedback. Each test calls
 * start() for a fresh MainActivity. Screens are chained by taking the intent the last tap started
 * (next) or by waiting for the one a server answer starts (await). All tests of the class share
 * one server started in @BeforeClass, so each test uses its own mobile: a number registered once
 * stays registered for the rest of the class.
 */
package com.dalrorex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dalrorex.book.activity.CodeLoginActivity;
import com.dalrorex.book.activity.ForgetPassWordActivity;
import com.dalrorex.book.activity.LoginActivity;
import com.dalrorex.book.activity.MainActivity;
import com.dalrorex.book.activity.RegisterActivity;
import com.dalrorex.book.activity.RegisterPass;
import com.dalrorex.book.activity.SuccessActivity;
import com.dalrorex.book.activity.UpdatePassWordActivity;
import com.dalrorex.book.activity.setting.AdviceActivity;
import com.dalrorex.book.common.TckUtil;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.util.FileUtil;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {

	@BeforeClass
	public static void server() throws Exception {
		// Runs once before any test of the class; AppTest's @AfterClass stops the process again.
		// "1.0" is passed as the latest version the server offers.
		startServer("1.0");
	}

	/** Asks for a code to the mobile, waits for it and sends it back. */
	private static void sendCode(final Activity screen, String mobile) throws Exception {
		type(screen, R.id.etPhone, mobile);
		screen.findViewById(R.id.tvCode).performClick();
		// The send message shows only after the server has answered the code request, and code()
		// reads the outbox file the server writes for that mobile, so the code is read only after
		// this wait.
		until(() -> screen.findViewById(R.id.tvSendMessage).getVisibility() == View.VISIBLE);
		type(screen, R.id.etCode, code(mobile));
		screen.findViewById(R.id.btnCommit).performClick();
	}

	/** The success screen's 立即返回 leads to a new main screen. */
	private void backToMain(SuccessActivity success) {
		success.findViewById(R.id.tvFastBacK).performClick();
		// open() asserts that the tap started MainActivity and builds a new one from that intent;
		// app and main are replaced so later tab() and openLogin() calls act on the new screen.
		// The 2000 ms idle lets the welcome pass, as in start().
		app = open(MainActivity.class);
		main = app.get();
		idle(2000);
	}

	/**
	 * Registers through the UI: settings tab, login, the register link, SMS code, password,
	 * success screen, then back to main. The member stays logged in afterwards.
	 */
	private void register(String mobile, String password) throws Exception {
		tab(3);
		openLogin(main).findViewById(R.id.tvRight).performClick();
		sendCode(next(RegisterActivity.class), mobile);
		RegisterPass pass = await(RegisterPass.class);
		type(pass, R.id.etPassWord, password);
		pass.findViewById(R.id.btnCommit).performClick();
		backToMain(await(SuccessActivity.class));
	}

	/**
	 * When logged in, the settings tab's BtnLogin logs out. The asserts check three things: the
	 * in-memory member is cleared, the saved memberInfo.app file is deleted, and the button shows
	 * the login text again.
	 */
	private void logOut() {
		tab(3).findViewById(R.id.BtnLogin).performClick();
		assertNull(Member.loginer);
		assertFalse(new File(FileUtil.get().getContextRoot() + "memberInfo.app").exists());
		assertEquals("登录/注册", text(tab(3), R.id.BtnLogin));
	}

	@Test
	public void registerSendsACodeChecksItThenSetsThePassword() throws Exception {
		start();
		tab(3);
		openLogin(main).findViewById(R.id.tvRight).performClick();
		final RegisterActivity register = next(RegisterActivity.class);
		register.findViewById(R.id.tvCode).performClick();
		assertEquals(register.getString(R.string.phone_blank), text(register, R.id.tvCodeError));
		type(register, R.id.etPhone, "12345");
		register.findViewById(R.id.tvCode).performClick();
		assertEquals(register.getString(R.string.phone_error), text(register, R.id.tvCodeError));
		// No outbox file for "12345" shows that a malformed number never reaches the server.
		assertFalse(new File(folder, "outbox/12345.sms").exists());

		type(register, R.id.etPhone, "13800000001");
		register.findViewById(R.id.tvCode).performClick();
		until(() -> register.findViewById(R.id.tvSendMessage).getVisibility() == View.VISIBLE);
		assertEquals(register.getString(R.string.promt_sendCode, "138****0001"), text(register, R.id.tvSendMessage));
		// The countdown starts at 60S with the button disabled; idling 1000 ms on the main looper
		// moves it to 59S.
		assertEquals("60S", text(register, R.id.tvCode));
		assertFalse(register.findViewById(R.id.tvCode).isEnabled());
		idle(1000);
		assertEquals("59S", text(register, R.id.tvCode));
		register.findViewById(R.id.btnCommit).performClick();
		assertEquals(register.getString(R.string.code_blank), text(register, R.id.tvCodeError));
		// Picks a wrong code that cannot equal the real one: if the sent code is 111111 it types
		// 222222, otherwise 111111.
		type(register, R.id.etCode, code("13800000001").equals("111111") ? "222222" : "111111");
		register.findViewById(R.id.btnCommit).performClick();
		// The wrong code is checked by the server, so the error text arrives only after its
		// answer, hence until() rather than a direct assert.
		until(() -> "验证码有误！".equals(text(register, R.id.tvCodeError)));
		type(register, R.id.etCode, code("13800000001"));
		register.findViewById(R.id.btnCommit).performClick();

		RegisterPass pass = await(RegisterPass.class);
		assertEquals("密码", text(pass, R.id.tvPass));
		pass.findViewById(R.id.btnCommit).performClick();
		assertEquals(pass.getString(R.string.password_blank), text(pass, R.id.tvError));
		type(pass, R.id.etPassWord, "abc123");
		pass.findViewById(R.id.btnCommit).performClick();
		backToMain(await(SuccessActivity.class));
		// A finished registration leaves the new member logged in, with the settings button turned
		// into the log-out button.
		assertEquals("13800000001", Member.loginer.mobile);
		assertEquals("退出登录", text(tab(3), R.id.BtnLogin));

		logOut();
		openLogin(main).findViewById(R.id.tvRight).performClick();
		final RegisterActivity again = next(RegisterActivity.class);
		type(again, R.id.etPhone, "13800000001");
		again.findViewById(R.id.tvCode).performClick();
		// The number is already registered, so the server refuses a new code. The error shows and
		// the send message stays GONE.
		until(() -> again.findViewById(R.id.tvCodeError).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, again.findViewById(R.id.tvSendMessage).getVisibility());
	}

	@Test
	public void logInWithPasswordOrCodeLastsUntilLogOut() throws Exception {
		start();
		register("13800000002", "abc123");
		logOut();
		LoginActivity login = openLogin(main);
		login.findViewById(R.id.BtnLogin).performClick();
		assertEquals(login.getString(R.string.phone_blank), text(login, R.id.tvError));
		type(login, R.id.etPhone, "13800000002");
		login.findViewById(R.id.BtnLogin).performClick();
		assertEquals(login.getString(R.string.password_blank), text(login, R.id.tvError));
		// logIn returns once the screen is finishing or shows an error; here the error carries the
		// server's message for a wrong password.
		login = logIn("13800000002", "wrong");
		assertEquals("用户名或密码错误", text(login, R.id.tvError));
		assertTrue(logIn("13800000002", "abc123").isFinishing());
		assertEquals("13800000002", Member.loginer.mobile);

		// the next start is still logged in
		Member.loginer = null;
		// loginer was cleared first, so the member seen after this fresh MainActivity comes from
		// what the app saved at login, not from memory.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("13800000002", Member.loginer.mobile);

		logOut();
		login = openLogin(main);
		// After a log-out the login screen offers the last mobile again.
		assertEquals("13800000002", text(login, R.id.etPhone));
		login.findViewById(R.id.tvCodeLogin).performClick();
		final CodeLoginActivity code = next(CodeLoginActivity.class);
		// This number was never registered, so asking for a code ends in the error text instead of
		// a sent code.
		type(code, R.id.etPhone, "13900000009");
		code.findViewById(R.id.tvCode).performClick();
		until(() -> code.findViewById(R.id.tvCodeError).getVisibility() == View.VISIBLE);
		code.findViewById(R.id.btnCommit).performClick();
		assertEquals(code.getString(R.string.code_blank), text(code, R.id.tvCodeError));
		sendCode(code, "13800000002");
		// A correct code logs in and opens a MainActivity; await fails if no screen is started.
		await(MainActivity.class);
		assertEquals("13800000002", Member.loginer.mobile);
	}

	@Test
	public void forgottenPasswordIsResetThenChanged() throws Exception {
		start();
		register("13800000003", "old111");
		logOut();
		openLogin(main).findViewById(R.id.tvForget).performClick();
		sendCode(next(ForgetPassWordActivity.class), "13800000003");
		RegisterPass pass = await(RegisterPass.class);
		// The same RegisterPass screen serves the reset path, labelled "新密码" here instead of "密码"
		// as in registration.
		assertEquals("新密码", text(pass, R.id.tvPass));
		type(pass, R.id.etPassWord, "new222");
		pass.findViewById(R.id.btnCommit).performClick();
		backToMain(await(SuccessActivity.class));
		logOut();
		// A login that fails leaves the login screen open, so isFinishing() false proves the old
		// password no longer works.
		assertFalse(logIn("13800000003", "old111").isFinishing());
		assertTrue(logIn("13800000003", "new222").isFinishing());

		// The login screen has closed, so the main screen is resumed before its settings tab is
		// used; when logged in, tvRight opens the password change.
		resumeMain();
		tab(3).findViewById(R.id.tvRight).performClick();
		final UpdatePassWordActivity update = next(UpdatePassWordActivity.class);
		type(update, R.id.etPassWord, "wrong");
		update.findViewById(R.id.btnCommit).performClick();
		until(() -> "密码有误！".equals(text(update, R.id.tvError)));
		type(update, R.id.etPassWord, "new222");
		update.findViewById(R.id.btnCommit).performClick();
		// The correct current password turns the same screen into the new-password step, seen by
		// its label changing.
		until(() -> "新密码".equals(text(update, R.id.tvPass)));
		type(update, R.id.etPassWord, "new333");
		update.findViewById(R.id.btnCommit).performClick();
		backToMain(await(SuccessActivity.class));
		logOut();
		assertTrue(logIn("13800000003", "new333").isFinishing());
	}

	@Test
	public void aSecondLoginElsewhereEndsTheFirst() throws Exception {
		start();
		register("13800000004", "abc123");
		// Logs the same member in directly at the server's login URL, as another device would;
		// only the request matters, so the stream is closed unread.
		new URL("http://localhost:18080/login/login.htm?name=13800000004&pwd=abc123").openStream().close();
		tab(3).findViewById(R.id.tvRight).performClick();
		UpdatePassWordActivity update = next(UpdatePassWordActivity.class);
		type(update, R.id.etPassWord, "abc123");
		update.findViewById(R.id.btnCommit).performClick();
		// The app's next server call, checking the current password, is answered as an ended
		// session. The app clears loginer, shows its dialog and deletes the saved member file.
		// After 3000 ms it starts a MainActivity.
		until(() -> Member.loginer == null);
		assertTrue(TckUtil.dialog.isShowing());
		assertFalse(new File(FileUtil.get().getContextRoot() + "memberInfo.app").exists());
		idle(3000);
		assertNotNull(next(MainActivity.class));
	}

	@Test
	public void feedbackIsKeptByTheServer() throws Exception {
		start();
		tab(3).findViewById(R.id.tvAdvice).performClick();
		final AdviceActivity advice = next(AdviceActivity.class);
		advice.findViewById(R.id.tvRight).performClick();
		assertEquals("内容不能为空！", toast());
		// The content holds an "&", so the final check shows the text crosses the request intact
		// and lands verbatim in the server's UTF-8 feedback.txt.
		type(advice, R.id.etAdvice, "希望能导出表格&图片");
		advice.findViewById(R.id.tvRight).performClick();
		until(() -> advice.isFinishing());
		assertEquals("操作成功", toast());
		assertTrue(new String(Files.readAllBytes(new File(folder, "feedback.txt").toPath()), "UTF-8").contains("希望能导出表格&图片"));
	}
}
