/*
 * Static UI helpers shared by all screens: loading, confirm and success dialogs, plus a bar chart
 * drawn to a Bitmap. All of the dialogs share one static dialog slot, and so does
 * AboutUsActivity's QR dialog; closeDialog dismisses whichever dialog was stored last. Each
 * size-dependent layout is a fraction of size[0], so size must be assigned before showSuccess,
 * histogram or a QR dialog is used.
 */
package com.dalrorex.book.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.activity.MainActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;

@SuppressLint("InflateParams")
public final class TckUtil {
	/**
	 * Holds the last dialog shown by any helper; closeDialog dismisses it but does not clear it.
	 */
	public static Dialog dialog;// 弹框
	/**
	 * Is null until assigned elsewhere; only size[0] is read here, and each use multiplies it by a
	 * fixed fraction.
	 */
	public static BigDecimal[] size;
	public static DecimalFormat format = new DecimalFormat("0.00");

	// 显示加载中
	public static void showLoading(Context context) {
		// Only one loading dialog exists at a time: a dialog that is still showing is dismissed
		// before the new one replaces it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		// With a null context, the slot is left null and nothing is shown.
		if (context != null) {
			View view = View.inflate(context, R.layout.dialog_loading, null);
			dialog = new Dialog(context, R.style.loading);
			dialog.setContentView(view);
			dialog.show();
		}
	}

	// 关闭弹框
	public static void closeDialog() {
		// Safe to call repeatedly, because an already dismissed or never created dialog is
		// ignored.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 显示确认提示语
	 * */
	public static void showConfirm(String msg, final AbstractActivity activity, final DialogCloseListener listener, final DialogCancelListener cancelListener) {
		// Both buttons close the shared dialog first and then call their listener if it is
		// present; a touch outside dismisses it without calling either listener.
		View view = activity.getLayoutInflater().inflate(R.layout.comfirm_dialog, null);
		TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
		tvMessage.setText(msg);
		Button tv = (Button) view.findViewById(R.id.btnCancel);
		tv.setText("取消");
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
				if (cancelListener != null) {
					cancelListener.onCancel();
				}
			}
		});
		tv = (Button) view.findViewById(R.id.btnConfirm);
		tv.setText("确定");
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
				if (listener != null) {
					listener.onClose();
				}
			}
		});

		// The dialog is full width and as tall as its content.
		dialog = new Dialog(activity, R.style.dialogstyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 显示操作成功
	 * */
	public static void showSuccess(String msg, final AbstractActivity activity, final DialogCloseListener listener) {
		// Padding is 5% and the message width 66.6% of size[0], both truncated: for 1080 they are
		// 54 and 719.
		int p = size[0].multiply(BigDecimal.valueOf(0.05)).intValue();
		int w = size[0].multiply(BigDecimal.valueOf(0.666)).intValue();
		LinearLayout layout = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);
		layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_white_corners));
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(p, p, p, p);

		ImageView imageView = new ImageView(activity);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(imageParams);
		imageView.setImageResource(R.drawable.success);
		layout.addView(imageView);

		TextView tv = new TextView(activity);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(textParams);
		tv.setPadding(0, p, 0, 0);
		tv.setTextColor(activity.getResources().getColor(R.color.C323232));
		tv.setTextSize(14f);
		tv.setText(msg);
		tv.setGravity(Gravity.CENTER);
		layout.addView(tv);

		// The local copy lets the delayed task dismiss this exact dialog even after the shared
		// slot points elsewhere.
		final Dialog success = new Dialog(activity, R.style.dialog);
		dialog = success;
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// Auto-closes after three seconds and then runs the listener, even if the user already
		// dismissed it; a newer dialog opened in that time stays open.
		Handler handler = new Handler();
		handler.postDelayed(new Thread() {
			@Override
			public void run() {
				success.dismiss();
				if (listener != null) {
					listener.onClose();
				}
			}
		}, 3000);
	}

	/**
	 * Draws one vertical bar per map, using its "value" (a number) and "color" (an int as text),
	 * with bar heights scaled so that the largest value fills h - 40 pixels. Returns null for a
	 * null or empty list.
	 */
	public static Bitmap histogram(List<Map<String, Object>> list, int w, int h) {
		if (list == null || list.size() == 0) {
			return null;
		}
		// The gap p is 11% of size[0], and the n bars share what remains after n + 1 gaps. For w =
		// 600, n = 3, p = 30: rectW = (600 - 120) / 3 = 160.
		int p = size[0].multiply(BigDecimal.valueOf(0.11)).intValue();
		int rectW = (w - (list.size() + 1) * p) / list.size();
		float[] res = new float[list.size()];
		for (int i = 0; i < list.size(); i++) {
			res[i] = Float.parseFloat(list.get(i).get("value").toString());
		}
		// 降序排列，res[0] 为最大值
		for (int i = 0; i < res.length; i++) {
			for (int j = 0; j < res.length; j++) {
				if (res[i] > res[j]) {
					float f = res[i];
					res[i] = res[j];
					res[j] = f;
				}
			}
		}
		Resources resources = getMain().getResources();
		// 40 pixels are left above the tallest bar, so its value label still fits.
		BigDecimal max = BigDecimal.valueOf(h - 40);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(resources.getColor(R.color.Cb6b6b6));
		paint.setStrokeWidth(1);
		// 画左边线
		canvas.drawLine(1, 0, 1, h - 1, paint);
		// 画底线
		canvas.drawLine(1, h - 2, w, h - 2, paint);
		for (int i = 0; i < list.size(); i++) {
			Paint barPaint = new Paint();
			// Each bar is a line stroked rectW wide, so it spans rectW / 2 on either side of
			// currX.
			barPaint.setColor(Integer.parseInt(list.get(i).get("color").toString()));
			barPaint.setStrokeWidth(rectW);
			String str = format.format(Double.parseDouble(list.get(i).get("value").toString()));
			// The label and the height both use the value rounded to two decimals, so the bar
			// matches its printed number.
			BigDecimal currV = BigDecimal.valueOf(Float.parseFloat(str));
			BigDecimal maxV = BigDecimal.valueOf(res[0]);
			// The height is value / max, cut to 4 decimals, times h - 40; a largest value of 0 or
			// less makes every bar 0. For h = 240 with values 50 and 100, the bars are 100 and 200
			// pixels tall.
			int currH = (res[0] > 0 ? currV.divide(maxV, 4, BigDecimal.ROUND_DOWN) : BigDecimal.ZERO).multiply(max).intValue();
			// The centre of bar i is (rectW + p) * i + p + rectW / 2; with the example above that
			// gives 110, 300 and 490.
			int currX = (rectW + p) * i + p + rectW / 2;
			// 画柱条数据
			canvas.drawLine(currX, h - currH - 1, currX, h - 1, barPaint);
			Paint textPaint = new Paint();
			textPaint.setColor(resources.getColor(R.color.C969696));
			float scale = resources.getDisplayMetrics().density;
			textPaint.setTextSize(12 * scale);
			int txtW = (int) Layout.getDesiredWidth(str, 0, str.length(), new TextPaint(textPaint));
			// The label is centred over the bar and drawn 7 pixels above its top.
			canvas.drawText(str, currX - txtW / 2 - 2, h - currH - 7, textPaint);
		}
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bitmap;
	}

	public static MainActivity getMain() {
		return (MainActivity) ComplexRes.context.validate;
	}

	public interface DialogCancelListener {
		public void onCancel();
	}

	public interface DialogCloseListener {
		public void onClose();
	}
}
