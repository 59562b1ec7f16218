/*
 * Base class for the app's screens. It wires the Validate hooks for the loading dialog and the
 * forced-logout notice to TckUtil's shared dialog. It also gives subclasses helpers for the title
 * bar, for navigation that passes a back-button label, for image pick, capture and crop requests,
 * and for storing the logged-in member. Between screens, jump writes a "from" extra that
 * setTopTitle in the next activity reads back as the back button's text.
 */
package com.dalrorex.book.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.activity.MainActivity;

import java.io.File;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.view.Validate;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public abstract class AbstractActivity extends Validate implements View.OnClickListener {
	public static final String TEMP_IMG = "temp.png";
	public static final String SPLIT_STR = "Φ";
	public static final int ACT_RESULT_ALBUM = 3;// 相册
	public static final int ACT_RESULT_CAMERA = 4;// 相机
	public static final int ACT_RESULT_CUT_IMG = 5;// 裁剪

	// Hides the soft keyboard whenever the screen stops, so it does not stay up over the next
	// activity.
	@Override
	protected void onStop() {
		super.onStop();
		viewUtil.hideKeyboard(this);
	}

	@Override
	public void showCustomDialog() {
		TckUtil.showLoading(this);
	}

	@Override
	public void closeCustomDialog() {
		TckUtil.closeDialog();
	}

	// Once the user acknowledges the notice or it times out, the user is sent back to
	// MainActivity.
	@Override
	public void singleLogin() {
		TckUtil.showSuccess("您的账号已在其它设备登录，被迫下线！", this, new TckUtil.DialogCloseListener() {
			@Override
			public void onClose() {
				jump(MainActivity.class, null, null, null, null);
			}
		});
	}

	public Bitmap resBitmap(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}

	@Override
	public void onClick(View v) {
	}

	// Masks only 11-character numbers by keeping the first 3 and last 4 characters: "13812345678"
	// becomes "138****5678". Any other length, blank text or null comes back unchanged.
	protected String encryptPhone(String phone) {
		if (!toolUtil.isBlank(phone) && phone.length() == 11) {
			phone = phone.substring(0, 3) + "****" + phone.substring(7, phone.length());
		}
		return phone;
	}

	public void showAlbumChooser() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, ACT_RESULT_ALBUM);
	}

	// The camera writes its full-size photo to temp.png under FileUtil's root, and the result
	// arrives with ACT_RESULT_CAMERA; the caller must read the image from that file.
	public void showCameraChooser() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtil.get().getRoot() + "/" + TEMP_IMG)));
			startActivityForResult(intent, ACT_RESULT_CAMERA);
		} catch (Exception e) {
			DensityUtil.e("showCameraChooser");
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param file
	 * @param max
	 */
	public void showCutImg(File file, int max) {
		// Asks the system crop activity for a square max-by-max image, returned in the result
		// intent under request code ACT_RESULT_CUT_IMG.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		intent.putExtra("crop", true);
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", max);
		intent.putExtra("outputY", max);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, ACT_RESULT_CUT_IMG);
	}

	public void resetTotal() {
	}

	// Opens cla and sets the "from" extra, which the target's setTopTitle shows on its back
	// button. The label is the first of: to, this screen's current title, or R.string.back.
	public void jump(Class<?> cla, String to, String[] par, Object[] val, Integer requestCode) {
		String from = "";
		String title = getText((TextView) findView(R.id.tvTitle));
		if (toolUtil.isBlank(to)) {
			if (!toolUtil.isBlank(title)) {
				from = title;
			} else {
				from = getString(R.string.back);
			}
		} else {
			from = to;
		}
		Intent intent = new Intent(this, cla);
		intent.putExtra("from", from);
		// Extras are added only when both arrays exist and have the same length; otherwise all of
		// them are dropped silently. Every value is sent as a String, and null becomes "".
		if (par != null && val != null && par.length == val.length) {
			for (int i = 0; i < par.length; i++) {
				intent.putExtra(par[i], val[i] != null ? val[i].toString() : "");
			}
		}
		// With a null requestCode no result comes back; with any number, the result arrives in
		// onActivityResult with that code.
		if (requestCode == null) {
			startActivity(intent);
		} else {
			startActivityForResult(intent, requestCode);
		}
	}

	// Must be called after setContentView, because it looks up tvBack, tvTitle and tvRight in the
	// inflated layout.
	public void setTopTitle(String txtLeft, String txtRight) {
		((Button) findView(R.id.tvBack)).setText(getIntent().getStringExtra("from"));
		((TextView) findView(R.id.tvTitle)).setText(txtLeft);
		// Right-button taps go to this activity's onClick, which is empty here; subclasses
		// override it to handle the button.
		findView(R.id.tvRight).setOnClickListener(this);
		((TextView) findView(R.id.tvRight)).setText(toolUtil.isBlank(txtRight) ? "" : txtRight);
		findView(R.id.tvRight).setVisibility(toolUtil.isBlank(txtRight) ? View.GONE : View.VISIBLE);
	}

	// Reads the "result" object of a login reply into Member.loginer and saves it to
	// memberInfo.app.
	public void initMemberServer(Json json) {
		try {
			JSONObject jobj = (JSONObject) json.getKeyData("result");
			// If parsing throws, Member.loginer keeps its old value. If only the save fails, the
			// new member is in memory but not on disk.
			Member.loginer = (Member) EntityUtil.get().jsonToBean(jobj, Member.class);
			FileUtil.get().serialize(FileUtil.get().getContextRoot() + "memberInfo.app", Member.loginer);
		} catch (Exception e) {
			DensityUtil.e(getClass().getName() + ".initMemberServer", e);
		}
	}
}
