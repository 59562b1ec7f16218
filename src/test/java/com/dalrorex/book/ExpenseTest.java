/*
 * Drives the expense screens of the app end to end under Robolectric, from the home tab through
 * the record list to the record form, and checks what the home overview, the lists and the
 * database show afterwards. Each test calls start() first. openBook() opens the record list from
 * the home tab, and book() fills one RecordActivity form and returns to that list, so later steps
 * read rows and totals from the same screen controller. Amounts are typed as text, and the
 * expected strings fix the two-decimal formatting, percentages and colours the app must produce.
 */
package com.dalrorex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrorex.book.activity.AccountsDetailActivity;
import com.dalrorex.book.activity.RecordActivity;
import com.dalrorex.book.activity.RecordOperateActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.view.PieChart;
import com.dalrorex.book.view.SlideMenu;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics mode makes Bitmap, BitmapFactory and Canvas do real pixel work, which the photo
 * test needs when it decodes the saved JPEG and compares its sides.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpenseTest extends AppTest {

	/** 记一笔 on the home tab. */
	private ActivityController<RecordOperateActivity> openBook() {
		tab(0).findViewById(R.id.btnRecord).performClick();
		// The controller is returned rather than just the activity, because book() and the tests
		// hand it to back() to bring the list forward again after a form closes.
		return open(RecordOperateActivity.class);
	}

	/** Adds a record under the category tag; the amounts of 主材, 人工, 辅料 are typed after their radio buttons. */
	private void book(ActivityController<RecordOperateActivity> screen, String tag, String name, String... amounts) {
		// The category is picked first so that the new record is filed under it; a test that skips
		// this books into whichever category the list starts on.
		tapText(screen.get(), R.id.llMenu, tag);
		screen.get().findViewById(R.id.imageRecord).performClick();
		RecordActivity record = next(RecordActivity.class);
		type(record, R.id.etName, name);
		// radios and fields are parallel arrays: index 0 is 主材, 1 is 人工 and 2 is 辅料, so a fourth
		// amount would run past them and throw.
		int[] radios = { R.id.rbMaterial, R.id.rbArtificial, R.id.rbAssist };
		int[] fields = { R.id.etMaterialAmount, R.id.etArtificial, R.id.etAssist };
		// An empty string still taps its radio button and types nothing, which is how the amounts
		// "", "", "700" reach 辅料 alone.
		for (int i = 0; i < amounts.length; i++) {
			((RadioButton) record.findViewById(radios[i])).performClick();
			// Each amount field is expected to appear only after its radio button is tapped, so
			// the click must come before typing.
			assertEquals(View.VISIBLE, record.findViewById(fields[i]).getVisibility());
			type(record, fields[i], amounts[i]);
		}
		// tvRight saves the form; the activity finishing is the sign that validation passed.
		record.findViewById(R.id.tvRight).performClick();
		assertTrue(record.isFinishing());
		// Back on the list controller, the caller can read the list's rows and 合计 afresh.
		back(screen);
	}

	@Test
	public void budgetIsSetAndTheOverviewShowsTheSpending() {
		start();
		ActivityController<RecordOperateActivity> screen = openBook();
		// 300 主材 + 200 人工 + 700 辅料 make 1200 in all, the figure that every later number on the
		// home tab is derived from.
		book(screen, "拆改", "砸墙", "300", "200");
		book(screen, "水电", "铜芯线", "", "", "700");
		// The main activity is resumed so that the home tab shows the totals after the two
		// bookings.
		resumeMain();
		View home = tab(0);
		assertEquals("总支出：1200.00元", text(home, R.id.tvExpend));
		// The budget is still at its first-start value of 0, so 结余 turns into 超支 and shows 0 −
		// 1200 as a positive amount in red.
		assertEquals("超支：1200.00元", text(home, R.id.tvSurplus));
		assertEquals(Color.RED, ((TextView) home.findViewById(R.id.tvSurplus)).getCurrentTextColor());

		home.findViewById(R.id.tvBack).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Empty text, letters and zero each get the same toast, and the dialog must stay open so
		// the user can correct the amount.
		for (String wrong : new String[] { "", "abc", "0" }) {
			((TextView) dialog.findViewById(R.id.etMoney)).setText(wrong);
			dialog.findViewById(R.id.btnConfirm).performClick();
			assertEquals("预算金额必须是大于0的数字", toast());
			assertTrue(dialog.isShowing());
		}
		((TextView) dialog.findViewById(R.id.etMoney)).setText("1500");
		dialog.findViewById(R.id.btnConfirm).performClick();
		assertFalse(dialog.isShowing());
		// The setting is stored as typed, without the two decimals shown on screen.
		assertEquals("1500", JdbcUtil.get().getSetting("totalMoney"));
		assertEquals("总预算：1500.00元", text(home, R.id.tvTotal));
		// 1500 − 1200 = 300 is left over, so the label switches back to 结余 in the normal dark
		// grey.
		assertEquals("结余：300.00元", text(home, R.id.tvSurplus));
		assertEquals(Color.parseColor("#323232"), ((TextView) home.findViewById(R.id.tvSurplus)).getCurrentTextColor());
		// These are shares of the 1200 total: 300/1200 = 25.00%, 200/1200 = 16.67% and 700/1200 =
		// 58.33%.
		assertEquals("主材:25.00%", text(home, R.id.tvMaterial));
		assertEquals("人工:16.67%", text(home, R.id.tvArtificial));
		assertEquals("辅料:58.33%", text(home, R.id.tvAssist));
		// The pie chart is a child view only once there is spending; the last test finds the
		// holder empty before any booking.
		assertTrue(((ViewGroup) home.findViewById(R.id.piechart)).getChildAt(0) instanceof PieChart);
		assertNotNull(((ImageView) home.findViewById(R.id.imgHistogram)).getDrawable());
	}

	@Test
	public void expensesAreBookedEditedAndDeletedByCategory() {
		start();
		ActivityController<RecordOperateActivity> screen = openBook();
		RecordOperateActivity operate = screen.get();
		// The list opens with the slide menu's main screen not showing, and each tap of the bottom
		// button flips it.
		SlideMenu menu = (SlideMenu) operate.findViewById(R.id.slide_menu);
		assertFalse(menu.isMainScreenShowing());
		operate.findViewById(R.id.bottom_menu_btn).performClick();
		assertTrue(menu.isMainScreenShowing());
		operate.findViewById(R.id.bottom_menu_btn).performClick();
		assertFalse(menu.isMainScreenShowing());
		// The category shown first already holds 7 rows before anything is booked.
		assertEquals(7, ((ListView) operate.findViewById(R.id.listview)).getCount());

		tapText(operate, R.id.llMenu, "水电");
		operate.findViewById(R.id.imageRecord).performClick();
		RecordActivity record = next(RecordActivity.class);
		// Saving with no name is refused with a toast, and the form stays open.
		record.findViewById(R.id.tvRight).performClick();
		assertEquals("费用名称不能为空", toast());
		assertFalse(record.isFinishing());
		type(record, R.id.etName, "铜芯线");
		((RadioButton) record.findViewById(R.id.rbAssist)).performClick();
		type(record, R.id.etAssist, "88.5");
		type(record, R.id.etPhone, "13800000000");
		record.findViewById(R.id.tvDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 0 comes back as 01 in the yyyy-MM-dd label.
		picker.updateDate(2025, 0, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("2025-01-05", text(record, R.id.tvDate));
		record.findViewById(R.id.tvRight).performClick();
		back(screen);
		// 水电 shows its own rows, 6 after this booking. The expected 合计 equals the one booked
		// amount, so the other rows of the category add nothing to it.
		assertEquals(6, ((ListView) operate.findViewById(R.id.listview)).getCount());
		// The row shows two decimals; when the record is reopened, the form shows the stored text
		// 88.5 again.
		assertEquals("88.50", text(row(operate, "name", "铜芯线"), R.id.tvAssist));
		assertEquals("合计：88.50", text(operate, R.id.tvTotal));

		tapRow(operate, "name", "铜芯线");
		record = next(RecordActivity.class);
		assertEquals("88.5", text(record, R.id.etAssist));
		assertEquals("13800000000", text(record, R.id.etPhone));
		assertEquals("2025-01-05", text(record, R.id.tvDate));
		// 11.5 主材 added to 88.5 辅料 gives the 100.00 row amount and 合计.
		type(record, R.id.etMaterialAmount, "11.5");
		record.findViewById(R.id.tvRight).performClick();
		back(screen);
		assertEquals("100.00", text(row(operate, "name", "铜芯线"), R.id.tvAmount));
		assertEquals("合计：100.00", text(operate, R.id.tvTotal));

		// tvRight on the list switches it to edit mode: the label becomes 完成 and each row shows a
		// delete icon.
		operate.findViewById(R.id.tvRight).performClick();
		assertEquals("完成", text(operate, R.id.tvRight));
		View delete = row(operate, "name", "铜芯线").findViewById(R.id.imageDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deletion waits for the confirm dialog. Afterwards position() gives -1 for the name that
		// is no longer listed, and the total drops to 0.00.
		confirm();
		assertEquals(-1, position(operate, "name", "铜芯线"));
		assertEquals("合计：0.00", text(operate, R.id.tvTotal));
	}

	@Test
	public void photosFromAlbumAndCameraAreKeptWithTheRecord() throws Exception {
		start();
		ActivityController<RecordOperateActivity> screen = openBook();
		screen.get().findViewById(R.id.imageRecord).performClick();
		RecordActivity record = next(RecordActivity.class);
		type(record, R.id.etName, "瓷砖");
		record.findViewById(R.id.btnAddImage).performClick();
		// TckUtil.dialog holds the photo source chooser opened by btnAddImage; openPhones picks
		// the album.
		TckUtil.dialog.findViewById(R.id.openPhones).performClick();
		ShadowActivity.IntentForResult album = shadowOf(record).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		// The album is expected under request code 3 and the camera under 4.
		assertEquals(3, album.requestCode);
		// The picked picture is written under FileUtil's root and handed back as a file Uri, the
		// way a gallery app returns its choice.
		File photo = photo(new File(FileUtil.get().getRoot(), "album.jpg").getPath());
		shadowOf(record).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		record.findViewById(R.id.btnAddImage).performClick();
		TckUtil.dialog.findViewById(R.id.openCamera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(record).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(4, camera.requestCode);
		// The camera result carries no data Intent. The picture is written to the path the app put
		// into EXTRA_OUTPUT, and the two thumbnails expected next show that the app reads it from
		// there.
		photo(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(record).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(2, ((ViewGroup) record.findViewById(R.id.llImage)).getChildCount());
		record.findViewById(R.id.tvRight).performClick();
		back(screen);

		tapRow(screen.get(), "name", "瓷砖");
		record = next(RecordActivity.class);
		ViewGroup images = (ViewGroup) record.findViewById(R.id.llImage);
		assertEquals(2, images.getChildCount());
		// Each thumbnail's tag holds the path of the copy the app saved under cache/image, not the
		// picked file.
		String path = images.getChildAt(0).getTag().toString();
		assertTrue(path.startsWith(FileUtil.get().getContextRoot() + "cache/image/"));
		Bitmap saved = BitmapFactory.decodeFile(path);
		// 640 x 320, reduced to the screen and turned a quarter by its EXIF orientation
		assertEquals(saved.getWidth() * 2, saved.getHeight());
		// After turning, the longer side must not exceed TckUtil.size[0].
		assertTrue(saved.getHeight() <= TckUtil.size[0].intValue());

		// Tapping a thumbnail opens the same dialog with its delete button shown; deleting removes
		// both the thumbnail and the saved file.
		images.getChildAt(0).performClick();
		View delete = TckUtil.dialog.findViewById(R.id.deleteImage);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(1, images.getChildCount());
		assertFalse(new File(path).exists());
	}

	/** A 640 x 320 JPEG whose EXIF says it is turned by 90 degrees. */
	private static File photo(String path) throws Exception {
		// createBitmap gives all-zero pixels; only the size and the orientation tag matter here.
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The EXIF tag is written after the stream is closed, because ExifInterface rewrites the
		// finished JPEG file.
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return new File(path);
	}

	@Test
	public void detailListsAllRecordsOrOneCategoryWithTheTotal() {
		start();
		ActivityController<RecordOperateActivity> screen = openBook();
		// 300 主材 plus 700 辅料 make the 1000.00 of the detail total.
		book(screen, "拆改", "砸墙", "300");
		book(screen, "水电", "铜芯线", "", "", "700");
		resumeMain();
		tab(0).findViewById(R.id.tvRight).performClick();
		AccountsDetailActivity detail = next(AccountsDetailActivity.class);
		ListView list = (ListView) detail.findViewById(R.id.listview);
		// The detail list starts on all categories: 78 rows, with the two new records among them.
		assertEquals(78, list.getCount());
		assertEquals("合计：1000.00", text(detail, R.id.tvTotal));
		// Filtering to 水电 leaves 6 rows, including the new one, and 全部 brings back all 78.
		tapText(detail, R.id.llMenu, "水电");
		assertEquals(6, list.getCount());
		assertTrue(position(detail, "name", "铜芯线") >= 0);
		tapText(detail, R.id.llMenu, "全部");
		assertEquals(78, list.getCount());
	}

	@Test
	public void amountsShowWhenPositiveAndAddUpOverTheThreeTypes() {
		start();
		View home = tab(0);
		// Before any booking the shares read 0.00% rather than failing on a zero total, and the
		// pie chart holder has no child.
		assertEquals("主材:0.00%", text(home, R.id.tvMaterial));
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.piechart)).getChildCount());
		ActivityController<RecordOperateActivity> screen = openBook();
		// For the amounts -5, 0 and 12, the row hides the two that are not positive, yet the row
		// total adds all three: -5 + 0 + 12 = 7.
		book(screen, "拆改", "砸墙", "-5", "0", "12");
		View row = row(screen.get(), "name", "砸墙");
		assertEquals("", text(row, R.id.tvMaterial));
		assertEquals("", text(row, R.id.tvArtificial));
		assertEquals("12.00", text(row, R.id.tvAssist));
		assertEquals("7.00", text(row, R.id.tvAmount));
		assertEquals("合计：7.00", text(screen.get(), R.id.tvTotal));
		// isDouble is expected to accept only numbers strictly greater than the bound and to
		// reject null.
		assertTrue(ToolUtil.get().isDouble("0.01", 0));
		assertFalse(ToolUtil.get().isDouble("0.01", 0.01));
		assertFalse(ToolUtil.get().isDouble(null, 0));
	}
}
