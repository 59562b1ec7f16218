/*
 * Form for adding or editing a record through RecordService. It holds a name, three amount fields,
 * phone, date, remark and a list of images. A radio group shows one amount field at a time. Images
 * come from the album or camera through a bottom dialog; they are downscaled to the screen size,
 * rotated, saved as PNG and tracked in imageArray, with a thumbnail in llImage tagged by its path.
 * Tapping a thumbnail reopens the dialog with a delete option. The open dialog is shared through
 * the static TckUtil.dialog, which later steps dismiss.
 */
package com.dalrorex.book.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.service.RecordService;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.ImageUtil;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"NewApi", "InflateParams"})
public class RecordActivity extends AbstractActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private EditText etName;
	private EditText etMaterialAmount;
	private EditText etArtificial;
	private EditText etAssist;
	private EditText etPhone;
	private TextView tvDate;
	private EditText etRemark;
	private RadioGroup rgbtn;
	private LinearLayout llImage;
	private Button btnAddImage;
	private ImageView imageDefault;
	// JSON array of {"local": path, "server": ""} objects, saved as a string in the row's image
	// column. It is set by initData, which must run before any image is added or the record is
	// saved.
	private JSONArray imageArray;
	// A blank id means a new record; a non-blank id means the existing row is updated.
	private String id;
	// Its tag holds the path of the image the dialog was opened for, or null when adding an image.
	private TextView deleteImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		// initView must run first, because initData writes into the views it looks up.
		initView();
		initData();
	}

	private void initData() {
		try {
			id = getIntent().getStringExtra("id");
			if (!toolUtil.isBlank(id)) {
				Map<String, Object> map = RecordService.get().one(id);
				String name = (String)map.get("name");
				etName.setText(name);
				// Moves the cursor to the end of the loaded text.
				etName.setSelection(name.length());
				// A stored amount is shown only when toolUtil.isDouble accepts it with 0.01.
				// Otherwise the field stays empty with the hint "0.00".
				String ma = toolUtil.isDouble((String) map.get("material"), 0.01)
						? map.get("material").toString()
						: "";
				etMaterialAmount.setText(ma);
				etMaterialAmount.setHint("0.00");
				etMaterialAmount.setSelection(ma.length());
				String ar = toolUtil.isDouble((String) map.get("artificial"),
						0.01) ? map.get("artificial").toString() : "";
				etArtificial.setText(ar);
				etArtificial.setHint("0.00");
				etArtificial.setSelection(ar.length());
				String as = toolUtil.isDouble((String) map.get("assist"), 0.01)
						? map.get("assist").toString()
						: "";
				etAssist.setText(as);
				etAssist.setHint("0.00");
				etAssist.setSelection(as.length());
				etPhone.setText((String) map.get("phone"));
				String date = (String) map.get("noteDate");
				// A record with no stored date shows today's date.
				tvDate.setText(toolUtil.isBlank(date)
						? dateUtil.formatDateStr(new Date())
						: date);
				etRemark.setText((String) map.get("remark"));
				// Rebuilds one thumbnail per stored image from its local file.
				imageArray = new JSONArray(map.get("localImages").toString());
				for (int i = 0; i < imageArray.length(); i++) {
					String localPath = imageArray.getJSONObject(i).getString("local");
					addImage(ImageUtil.get().getFileBitmap(localPath), localPath);
				}
			} else {
				// A new record starts with today's date and no images.
				tvDate.setText(dateUtil.formatDateStr(new Date()));
				imageArray = new JSONArray();
			}
		} catch (Exception e) {
			// Any failure is logged, and fields already filled keep their values.
			DensityUtil.e(getClass().getName() + ".onCreate", e);
		}
	}

	/** 页面初始化 */
	private void initView() {
		setTopTitle("我要记账", "保存");
		etName = (EditText) findView(R.id.etName);
		etMaterialAmount = (EditText) findView(R.id.etMaterialAmount);
		etArtificial = (EditText) findView(R.id.etArtificial);
		etAssist = (EditText) findView(R.id.etAssist);
		etPhone = (EditText) findView(R.id.etPhone);
		tvDate = (TextView) findView(R.id.tvDate);
		etRemark = (EditText) findView(R.id.etRemark);
		rgbtn = (RadioGroup) findView(R.id.rgbtn);
		llImage = (LinearLayout) findView(R.id.llImage);
		btnAddImage =(Button) findView(R.id.btnAddImage);
		imageDefault = (ImageView) findView(R.id.imageDefault);
		imageDefault.setOnClickListener(this);

		tvDate.setOnClickListener(this);
		btnAddImage.setOnClickListener(this);
		// The listener is registered before rbMaterial is checked, so checking it runs
		// onCheckedChanged and hides the other two amount fields.
		rgbtn.setOnCheckedChangeListener(this);
		((RadioButton) findView(R.id.rbMaterial)).setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio button's tag is an index into this array. Tag "1", for example, shows
		// etArtificial and hides the other two fields.
		EditText[] edits = new EditText[] {etMaterialAmount, etArtificial, etAssist};
		for (int i = 0; i < edits.length; i++) {
			int tag = Integer.parseInt(findView(checkedId).getTag().toString());
			edits[i].setVisibility(tag == i ? View.VISIBLE : View.GONE);
		}
	}

	/** 选择图片 */
	private void showDialog(String local) {
		View view = getLayoutInflater().inflate(R.layout.dialog_up_photo, null);
		TextView btnOpenPhones = (TextView) view.findViewById(R.id.openPhones);
		TextView btnOpenCamera = (TextView) view.findViewById(R.id.openCamera);
		deleteImage = (TextView) view.findViewById(R.id.deleteImage);
		btnOpenPhones.setOnClickListener(this);
		btnOpenCamera.setOnClickListener(this);
		deleteImage.setOnClickListener(this);

		// "取消" 按钮 的事件监听
		view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TckUtil.dialog.cancel();
			}
		});

		// Delete is offered only for an existing image. Its tag carries the path to the
		// deleteImage branch of onClick.
		deleteImage.setVisibility(local == null ? View.GONE : View.VISIBLE);
		deleteImage.setTag(local);
		// Replaces the shared dialog. selectImageAfter, the delete branch and the cancel button
		// act on this instance.
		TckUtil.dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		TckUtil.dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window win = TckUtil.dialog.getWindow();
		win.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.x = 0;
		// Setting y to the display height with full width places the dialog at the bottom of the
		// screen.
		lp.y = getWindowManager().getDefaultDisplay().getHeight();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		TckUtil.dialog.onWindowAttributesChanged(lp);
		TckUtil.dialog.setCanceledOnTouchOutside(true);
		TckUtil.dialog.show();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		// Saving needs a non-blank name. An update puts the id last as the key. An insert starts
		// with a new UUID and RecordService.getTag(), leaves the eighth value empty, and uses now
		// for both the created and updated time.
		case R.id.tvRight: // 保存
			if (toolUtil.isBlank(getText(etName))) {
				prompt("费用名称不能为空");
			} else {
				String now = DateUtil.get().formatDateTimeStr(new Date());
				if (!toolUtil.isBlank(id)) {
					Object[] row = new Object[] {
						getText(etName),
						getText(etMaterialAmount),
						getText(etArtificial),
						getText(etAssist),
						getText(etPhone),
						imageArray.toString(),
						getText(etRemark),
						getText(tvDate),
						now,
						id
					};
					RecordService.get().update(row);
					prompt("修改成功！");
					finish();
				} else {
					Object[] row = new Object[] {
						UUID.randomUUID().toString(),
						RecordService.get().getTag(),
						getText(etName),
						getText(etMaterialAmount),
						getText(etArtificial),
						getText(etAssist),
						getText(etPhone),
						"",
						imageArray.toString(),
						getText(etRemark),
						getText(tvDate),
						now,
						now
					};
					RecordService.get().add(row);
					prompt("保存成功！");
					finish();
				}
			}
			break;
		case R.id.tvDate: // 时间
			// The date dialog writes the chosen date back into tvDate.
			dateUtil.showDateDialog(tvDate, getText(tvDate), this);
			break;
		case R.id.openPhones:
			// The album and camera choosers return through onActivityResult with ACT_RESULT_ALBUM
			// or ACT_RESULT_CAMERA.
			showAlbumChooser();
			break;
		case R.id.openCamera:
			showCameraChooser();
			break;
		case R.id.deleteImage: // 删除图片
			try {
				// Rebuilds imageArray without the entry whose local path matches the tag. It then
				// removes the matching thumbnail, deletes the file, and shows the placeholder
				// again if no images are left.
				JSONArray arr = new JSONArray();
				for (int i = 0; i < imageArray.length(); i++) {
					String path = imageArray.getJSONObject(i).getString("local");
					if (!view.getTag().equals(path)) {
						arr.put(imageArray.getJSONObject(i));
					}
				}
				imageArray = arr;
				for (int i = 0; i < llImage.getChildCount(); i++) {
					ImageView image = (ImageView) llImage.getChildAt(i);
					if (view.getTag().equals(image.getTag())) {
						llImage.removeViewAt(i);
					}
				}
				FileUtil.get().deleteFolder(view.getTag().toString());
				imageDefault.setVisibility(imageArray.length() > 0 ? View.GONE : View.VISIBLE);
				TckUtil.dialog.dismiss();
			} catch (Exception e) {}
			break;
		case R.id.imageDefault:
		case R.id.btnAddImage: // 打开对话框
			showDialog(null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored, and the dialog stays open.
		if(resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				// The album's result resolves the file from the returned content URI. The camera's
				// picture is read from TEMP_IMG under the file root.
				case ACT_RESULT_ALBUM:
					selectImageAfter(FileUtil.get().getFile(this, data.getData()));
					break;
				case ACT_RESULT_CAMERA:
					selectImageAfter(new File(FileUtil.get().getRoot() + "/" + TEMP_IMG));
					break;
				default:
					break;
				}
			} catch(Exception e) {
				DensityUtil.e(getClass().getName() + ".onActivityResult", e);
			}
		}
	}

	// Dismisses the dialog and downscales the picture to the screen dimensions in TckUtil.size. It
	// rotates the picture by the angle ImageUtil reports for the source file and saves it as PNG
	// at a new path. The server field starts empty.
	private void selectImageAfter(File file) throws Exception {
		TckUtil.dialog.dismiss();
		Bitmap bitMap = ImageUtil.get().getFileBitmap(file.getAbsolutePath());
		bitMap = ImageUtil.get().reduce(bitMap, TckUtil.size[0].intValue(), TckUtil.size[1].intValue(), true);
		bitMap = ImageUtil.get().rotate(bitMap, ImageUtil.get().getAngle(file.getAbsolutePath()));
		String localPath = FileUtil.get().getImgPath();
		FileUtil.get().saveBitmap(bitMap, localPath, Bitmap.CompressFormat.PNG);
		JSONObject json = new JSONObject();
		json.put("local", localPath);
		json.put("server", "");
		imageArray.put(json);
		addImage(bitMap, localPath);
	}

	private void addImage(Bitmap bitMap, String localPath) {
		// The placeholder is hidden once imageArray is non-empty. selectImageAfter adds the JSON
		// entry before calling this method so the check sees the new image.
		imageDefault.setVisibility(imageArray.length() > 0 ? View.GONE : View.VISIBLE);
		ImageView view = new ImageView(this);
		LinearLayout.LayoutParams vls = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Leaves a 20 px gap above each thumbnail.
		vls.setMargins(0, 20, 0, 0);
		view.setLayoutParams(vls);
		view.setImageBitmap(bitMap);
		view.setTag(localPath);
		// Passing the path opens the dialog with delete enabled for this image.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(v.getTag().toString());
			}
		});
		llImage.addView(view);
	}

}
