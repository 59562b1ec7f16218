/*
 * Tests the settings tab's cloud features against the local server: backup, restore, reset and
 * export by mail. member() registers a fresh mobile straight through the server's HTTP endpoints,
 * then logs it in through the app, so each test runs logged in. backup() and restore() drive their
 * dialogs and wait for the app's notice. files() counts what the server keeps in its files folder,
 * which shows how many uploads a backup made.
 */
package com.dalrorex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrorex.book.activity.LoginActivity;
import com.dalrorex.book.service.ContactService;
import com.dalrorex.book.service.DatabaseService;
import com.dalrorex.book.service.MemoService;
import com.dalrorex.book.service.RecordService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics gives real pixels, so the PNG saved and later decoded keeps its width of 8.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest extends AppTest {
	/**
	 * NOW fills the create and update date columns of the rows the tests insert.
	 */
	private static final String ROOT = "http://localhost:18080", NOW = "2025-01-05 08:00:00";

	@BeforeClass
	public static void server() throws Exception {
		startServer("1.0");
	}

	private static String get(String path) throws Exception {
		return new String(new URL(ROOT + path).openStream().readAllBytes(), "UTF-8");
	}

	/** A member registered at the stand-in, logged in through the app. */
	private void member(String mobile) throws Exception {
		// The sendCode answer carries a sign in its "result" field, which register.htm needs back
		// together with the code the server wrote to the outbox.
		Matcher sign = Pattern.compile("\"result\":\"(\\w+)\"").matcher(get("/login/sendCode.htm?type=0&mobile=" + mobile));
		sign.find();
		get("/login/register.htm?pwd=pw1234&mobile=" + mobile + "&sign=" + sign.group(1) + "&code=" + code(mobile));
		assertTrue(logIn(mobile, "pw1234").isFinishing());
		// The login screen has just closed, so the main screen is resumed before tabs are tapped.
		resumeMain();
	}

	private static int files() {
		String[] files = new File(folder, "files").list();
		// list() gives null while the server has not yet made the folder, which counts as 0 files.
		return files == null ? 0 : files.length;
	}

	/** 备份到云端 under the remark name; the answer's notice is awaited. */
	private void backup(String name, String answer) throws Exception {
		tab(3).findViewById(R.id.tvToCloud).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.etMoney)).setText(name);
		dialog.findViewById(R.id.btnConfirm).performClick();
		until(() -> notice(answer));
	}

	/** 从云端获取, then a tap on the backup of that name. */
	private void restore(String name) throws Exception {
		tab(3).findViewById(R.id.tvToGet).performClick();
		// The list dialog fills in only after the server answers, so this waits until lltList
		// exists.
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lltList) != null);
		ViewGroup list = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lltList);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			// Each row's first text is the backup name. Every row with that name is tapped, after
			// checking its second text is not empty.
			if (name.equals(((TextView) row.getChildAt(0)).getText().toString())) {
				assertTrue(((TextView) row.getChildAt(1)).getText().length() > 0);
				row.performClick();
			}
		}
		until(() -> notice("数据恢复成功"));
	}

	@Test
	public void loggedOutTheCloudOpensTheLoginAndOfflineItSaysSo() throws Exception {
		start();
		int[] rows = { R.id.tvToCloud, R.id.tvExport, R.id.tvToGet };
		for (int id : rows) {
			tab(3).findViewById(id).performClick();
			// Logged out, each of the three cloud rows opens the login screen; next() asserts that
			// it was LoginActivity.
			next(LoginActivity.class);
		}
		member("13700000001");
		// With no active network the app answers each row with a toast instead of calling the
		// server.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (int id : rows) {
			tab(3).findViewById(id).performClick();
			assertEquals("找不到可用的网络连接", toast());
		}
	}

	@Test
	public void backupResetAndRestoreGiveBackTheDataAndThePhoto() throws Exception {
		start();
		member("13700000002");
		String photo = FileUtil.get().getImgPath();
		FileUtil.get().saveBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), photo, Bitmap.CompressFormat.PNG);
		// r1 points to the saved photo with an empty server name, so the first backup must upload
		// it.
		RecordService.get().add(new Object[] { "r1", "水电", "铜芯线", "120", "30", "", "", "", "[{\"local\":\"" + photo + "\",\"server\":\"\"}]", "", "2025-01-05", NOW, NOW });
		RecordService.get().add(new Object[] { "r2", "地面", "地砖", "", "400", "", "13800000000", "", "[]", "客厅", "2025-01-06", NOW, NOW });
		ContactService.get().add(new Object[] { "c1", "监理", "赵工", "13900000000", "", NOW, "施工", NOW });
		ContactService.get().add(new Object[] { "c2", "瓷砖", "钱老板", "", "", NOW, "材料", NOW });
		MemoService.get().add(new Object[] { "m1", "量房", NOW, NOW });
		MemoService.get().add(new Object[] { "m2", "买灯", NOW, NOW });
		JdbcUtil.get().write("totalMoney", "8000");
		int before = files();
		backup("第一次 & 客厅", "备份成功");
		// The first backup adds two files, the photo and the data.
		assertEquals(before + 2, files());

		// Reset plus confirm empties the data, so the restore below must bring everything back.
		tab(3).findViewById(R.id.tvResume).performClick();
		confirm();
		assertNull(RecordService.get().one("r1"));
		assertEquals(0, MemoService.get().list().size());

		restore("第一次 & 客厅");
		// 78 is the 76 rows a reset leaves plus r1 and r2. Likewise, 20 contacts below is the
		// reset's 18 plus c1 and c2.
		assertEquals(78, RecordService.get().list(null, false).size());
		assertEquals("铜芯线", RecordService.get().one("r1").get("name"));
		assertEquals("客厅", RecordService.get().one("r2").get("remark"));
		assertEquals("赵工", ContactService.get().one("c1").get("name"));
		assertEquals(20, ContactService.get().list(null).size());
		assertEquals(2, MemoService.get().list().size());
		assertEquals("8000", JdbcUtil.get().getSetting("totalMoney"));
		assertEquals("总预算：8000.00元", text(tab(0), R.id.tvTotal));
		// The photo comes back after the data, so this waits for the local entry; the decoded
		// width of 8 matches the 8×4 bitmap saved above.
		until(() -> RecordService.get().one("r1").get("localImages").toString().contains("local"));
		JSONObject image = new JSONArray(RecordService.get().one("r1").get("localImages").toString()).getJSONObject(0);
		assertEquals(8, BitmapFactory.decodeFile(image.getString("local")).getWidth());

		// the photo has its server name now, so only the data goes up again
		backup("第二次", "备份成功");
		// Only one file is added this time, the data.
		assertEquals(before + 3, files());
	}

	@Test
	public void exportChecksTheAddressRemembersItAndMailsTheData() throws Exception {
		start();
		member("13700000003");
		MemoService.get().add(new Object[] { "m1", "量房", NOW, NOW });
		tab(3).findViewById(R.id.tvExport).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("请输入邮箱地址", text(dialog.getWindow().getDecorView(), R.id.txtDialogTitle));
		((TextView) dialog.findViewById(R.id.etMoney)).setText("owner@");
		dialog.findViewById(R.id.btnConfirm).performClick();
		assertEquals("非法的邮箱地址", toast());
		assertTrue(dialog.isShowing());
		((TextView) dialog.findViewById(R.id.etMoney)).setText("owner@example.com");
		dialog.findViewById(R.id.btnConfirm).performClick();
		until(() -> notice("已发送到邮箱"));
		// The server writes each mail to an outbox file named by the address.
		String mail = new String(Files.readAllBytes(new File(folder, "outbox/owner@example.com.mail").toPath()), "UTF-8");
		assertTrue(mail.contains("owner@example.com") && mail.contains("量房"));

		tab(3).findViewById(R.id.tvExport).performClick();
		View again = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// A second export asks to confirm the remembered address and fills it in.
		assertEquals("请确认邮箱地址", text(again, R.id.txtDialogTitle));
		assertEquals("owner@example.com", text(again, R.id.etMoney));
	}

	@Test
	public void nothingGoesUpWithoutDataAndATotalThatIsNoNumberKeepsTheBudget() throws Exception {
		start();
		member("13700000004");
		tab(3).findViewById(R.id.tvToGet).performClick();
		// Before any backup, the cloud list answers with the notData notice.
		until(() -> notice(main.getString(R.string.notData)));
		DatabaseService.get().clear();
		int before = files();
		backup("空", main.getString(R.string.notData));
		// With the database cleared, the backup shows notData and uploads nothing.
		assertEquals(before, files());

		String path = FileUtil.get().getContextRoot() + "bad.txt";
		FileUtil.get().createFile(path);
		// Builds a backup by hand whose total "未定" is not a number, while its memo list holds m9.
		FileUtil.get().write(path, "{\"records\":\"[]\",\"contacts\":\"[]\",\"memos\":\"[{\\\"id\\\":\\\"m9\\\",\\\"content\\\":\\\"旧备忘\\\"}]\",\"total\":\"未定\"}");
		String name = new JSONObject(FileUtil.get().upload(ROOT + "/other/takeFileTck.htm", path)).getJSONObject("data").getString("filename");
		// The uploaded file is registered at the server as the backup "bad", using the logged-in
		// member's session.
		new WebUtil(ROOT + "/bookBackup/in.htm", 0, "GET", "UTF-8").request("name=bad&fileName=" + name, Member.loginer.session, false);
		JdbcUtil.get().write("totalMoney", "300");
		restore("bad");
		// The budget set just before stays 300, while the memo from the same file is restored.
		assertEquals("300", JdbcUtil.get().getSetting("totalMoney"));
		assertEquals("旧备忘", MemoService.get().one("m9").get("content"));
	}
}
