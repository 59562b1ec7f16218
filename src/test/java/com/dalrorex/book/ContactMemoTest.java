/*
 * Tests the contacts and memo tabs, plus the settings reset, all local with no server started.
 * Contacts are filtered by the category menu llMenu, whose labels are vertical text such as
 * "施\n工". The selected label is drawn in 0xFF9579FC. List rows are found by a map key through
 * AppTest's position and row helpers. Memos are laid out two tiles to a row, newest first. The
 * reset test checks the counts a first start creates: 76 records and 18 contacts with empty names.
 */
package com.dalrorex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrorex.book.activity.AddContactActivity;
import com.dalrorex.book.activity.MemoEditActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.service.ContactService;
import com.dalrorex.book.service.MemoService;
import com.dalrorex.book.service.RecordService;

import java.io.File;
import java.util.Map;

import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContactMemoTest extends AppTest {

	/** Adds a contact under the chosen category from the contacts tab. */
	private void addContact(String tag, String position, String name, String mobile) {
		// Selects the category, fills the add screen and saves. isFinishing() shows the save was
		// accepted, and resumeMain() refreshes the list.
		View page = tab(1);
		tapText(page, R.id.llMenu, tag);
		page.findViewById(R.id.imageRecord).performClick();
		AddContactActivity contact = next(AddContactActivity.class);
		type(contact, R.id.etPosition, position);
		type(contact, R.id.etName, name);
		type(contact, R.id.etPhone, mobile);
		contact.findViewById(R.id.tvRight).performClick();
		assertTrue(contact.isFinishing());
		resumeMain();
	}

	@Test
	public void contactsAreListedByCategoryAddedEditedDialledAndDeleted() {
		start();
		View page = tab(1);
		TextView first = (TextView) ((ViewGroup) page.findViewById(R.id.llMenu)).getChildAt(0);
		assertEquals("设\n计", first.getText().toString());
		assertEquals(0xFF9579FC, first.getCurrentTextColor());
		// The first category is selected at start and lists its 设计师 row.
		assertTrue(position(page, "position", "设计师") >= 0);

		page.findViewById(R.id.imageRecord).performClick();
		AddContactActivity contact = next(AddContactActivity.class);
		contact.findViewById(R.id.tvRight).performClick();
		// Saving without a name only toasts and keeps the screen open.
		assertEquals("姓名不能为空", toast());
		assertFalse(contact.isFinishing());

		addContact("施\n工", "水电师傅", "王工", "13900000000");
		addContact("材\n料", "瓷砖", "李店长", "");
		// The menu is left on 材料 by the last add, so 王工 from 施工 is not listed: the list shows one
		// category at a time.
		assertEquals(-1, position(page, "name", "王工"));
		// A contact without a mobile shows the record icon where a phone icon would be.
		assertEquals(Integer.valueOf(R.drawable.record), imageOf(row(page, "name", "李店长")));
		tapText(page, R.id.llMenu, "施\n工");
		assertEquals(0xFF9579FC, ((TextView) ((ViewGroup) page.findViewById(R.id.llMenu)).getChildAt(1)).getCurrentTextColor());
		assertEquals(-1, position(page, "name", "李店长"));
		View phone = row(page, "name", "王工").findViewById(R.id.imgPhone);
		assertEquals(Integer.valueOf(R.drawable.iphone), imageOf(row(page, "name", "王工")));
		phone.performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The phone icon starts ACTION_DIAL with a tel: URI of the mobile.
		assertEquals("tel:13900000000", dial.getDataString());
		// a row that showed a number, reused for a contact without one, dials nobody
		ListView list = (ListView) page.findViewById(R.id.listview);
		// Draws the 监理 row into the view that held 王工, then taps its phone icon.
		list.getAdapter().getView(position(page, "position", "监理"), row(page, "name", "王工"), list).findViewById(R.id.imgPhone).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		tapRow(page, "name", "王工");
		contact = next(AddContactActivity.class);
		assertEquals("水电师傅", text(contact, R.id.etPosition));
		type(contact, R.id.etName, "王师傅");
		contact.findViewById(R.id.tvRight).performClick();
		resumeMain();
		// Renamed, the contact is no longer found under its old name.
		assertEquals(-1, position(page, "name", "王工"));

		page.findViewById(R.id.tvRight).performClick();
		// tvRight switches to edit mode and shows 完成. In this mode the phone icon is hidden and
		// the delete icon shows.
		assertEquals("完成", text(page, R.id.tvRight));
		View row = row(page, "name", "王师傅");
		assertEquals(View.GONE, row.findViewById(R.id.imgPhone).getVisibility());
		row.findViewById(R.id.imageDelete).performClick();
		TckUtil.dialog.findViewById(R.id.btnCancel).performClick();
		// Cancel in the confirm dialog keeps the contact; only confirm deletes it.
		assertTrue(position(page, "name", "王师傅") >= 0);
		row.findViewById(R.id.imageDelete).performClick();
		confirm();
		assertEquals(-1, position(page, "name", "王师傅"));
		page.findViewById(R.id.tvRight).performClick();
		// A second tap leaves edit mode and hides the delete icons again.
		assertEquals(View.GONE, row(page, "position", "监理").findViewById(R.id.imageDelete).getVisibility());

		// a menu from a later category on: a tap puts the one selected before back to white
		LinearLayout menu = new LinearLayout(main);
		// The menu starts with the category at index 2 selected; tapping child 1 must turn child 0
		// white.
		ContactService.get().setMenu(main, menu, list, 2);
		menu.getChildAt(1).performClick();
		assertEquals(0xFFFFFFFF, ((TextView) menu.getChildAt(0)).getCurrentTextColor());
	}

	private static Integer imageOf(View row) {
		// Gives the resource id the icon's drawable was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.imgPhone)).getDrawable()).getCreatedFromResId();
	}

	/** Adds a memo from the memo tab. */
	private void addMemo(String content) {
		tab(2).findViewById(R.id.btnAdd).performClick();
		MemoEditActivity memo = next(MemoEditActivity.class);
		type(memo, R.id.txtContent, content);
		memo.findViewById(R.id.tvRight).performClick();
		assertTrue(memo.isFinishing());
		resumeMain();
	}

	/** The memo tiles, newest first. */
	private ViewGroup tile(int i) {
		ViewGroup rows = (ViewGroup) main.fragmenList.get(2).view.findViewById(R.id.listMemo);
		// Tile i sits in row i / 2 at column i % 2; for example tile 3 is row 1, column 1.
		return (ViewGroup) ((ViewGroup) rows.getChildAt(i / 2)).getChildAt(i % 2);
	}

	@Test
	public void memosAreShownNewestFirstAddedEditedAndDeleted() throws Exception {
		start();
		View page = tab(2);
		page.findViewById(R.id.btnAdd).performClick();
		MemoEditActivity memo = next(MemoEditActivity.class);
		memo.findViewById(R.id.tvRight).performClick();
		assertEquals("内容不能为空", toast());
		assertFalse(memo.isFinishing());

		addMemo("买瓷砖");
		// createDate is kept to the second
		Thread.sleep(1000);
		addMemo("约水电师傅");
		// Two memos fill a single row.
		assertEquals(1, ((ViewGroup) page.findViewById(R.id.listMemo)).getChildCount());
		assertEquals("约水电师傅", text(tile(0), R.id.txtContent));
		assertEquals("买瓷砖", text(tile(1), R.id.txtContent));
		assertFalse(text(tile(1), R.id.txtDate).isEmpty());

		// Tapping a tile's content opens it for editing.
		tile(1).findViewById(R.id.txtContent).performClick();
		memo = next(MemoEditActivity.class);
		assertEquals("买瓷砖", text(memo, R.id.txtContent));
		type(memo, R.id.txtContent, "买地砖");
		memo.findViewById(R.id.tvRight).performClick();
		resumeMain();
		assertEquals("买地砖", text(tile(1), R.id.txtContent));

		// Delete icons show only in edit mode.
		assertEquals(View.GONE, tile(0).findViewById(R.id.imgDel).getVisibility());
		page.findViewById(R.id.tvRight).performClick();
		assertEquals("完成", text(page, R.id.tvRight));
		tile(0).findViewById(R.id.imgDel).performClick();
		confirm();
		assertEquals(1, MemoService.get().list().size());
		assertEquals("买地砖", text(tile(0), R.id.txtContent));
		// The remaining memo moves to tile 0 and keeps its delete icon, since edit mode is still
		// on.
		assertEquals(View.VISIBLE, tile(0).findViewById(R.id.imgDel).getVisibility());
	}

	@Test
	public void resetBringsBackTheFirstStartRowsAfterTheConfirm() throws Exception {
		start();
		addContact("施\n工", "监理", "赵工", "");
		addMemo("量房");
		JdbcUtil.get().write("totalMoney", "5000");
		// The record carries an amount of 10, so a total of zero after reset shows it is gone.
		RecordService.get().add(new Object[] { "r1", "水电", "电箱", "10", "", "", "", "", "[]", "", "", "2020-01-01 00:00:00", "2020-01-01 00:00:00" });
		// A file at the image path should be deleted by the reset.
		File photo = new File(FileUtil.get().getImgPath());
		photo.createNewFile();
		View settings = tab(3);

		settings.findViewById(R.id.tvResume).performClick();
		TckUtil.dialog.findViewById(R.id.btnCancel).performClick();
		// Cancel leaves the memo and the budget as they were.
		assertEquals(1, MemoService.get().list().size());
		assertEquals("5000", JdbcUtil.get().getSetting("totalMoney"));

		settings.findViewById(R.id.tvResume).performClick();
		confirm();
		// Confirmed, the reset restores the first-start rows. The records have a zero total, the
		// 18 contacts have empty names, memos are gone and the budget is "0". The memo page and
		// the budget text are redrawn, and the app's notice dialog shows.
		assertEquals(76, RecordService.get().list(null, false).size());
		assertEquals(0, RecordService.get().getTotal().signum());
		assertEquals(18, ContactService.get().list(null).size());
		for (Map<String, Object> contact : ContactService.get().list(null)) {
			assertEquals("", contact.get("name"));
		}
		assertEquals(0, MemoService.get().list().size());
		assertEquals("0", JdbcUtil.get().getSetting("totalMoney"));
		assertFalse(photo.exists());
		assertEquals(0, ((ViewGroup) main.fragmenList.get(2).view.findViewById(R.id.listMemo)).getChildCount());
		assertEquals("总预算：0.00元", text(main.fragmenList.get(0).view, R.id.tvTotal));
		assertTrue(TckUtil.dialog.isShowing());
	}
}
