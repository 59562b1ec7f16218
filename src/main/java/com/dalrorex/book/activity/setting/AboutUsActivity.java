/*
 * A static "about" screen that shows the app name with its version and turns the phone, website,
 * email and QR-code rows into actions. The phone, website and email rows each take their target
 * from the row's own displayed text. The QR-code row renders the app's download link into a square
 * image inside a dialog. That dialog is stored in the shared TckUtil.dialog slot, so TckUtil's
 * closing helpers act on it.
 */
package com.dalrorex.book.activity.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;
import com.dalrorex.book.common.TckUtil;

import java.math.BigDecimal;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.util.CodeUtil;
import org.apache.commons.wsclient.util.DensityUtil;

@SuppressLint("InflateParams")
public class AboutUsActivity extends AbstractActivity {
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		setTopTitle("关于我们", null);
		((TextView) findView(R.id.txtVersion)).setText(getString(R.string.app_name) + " V" + ComplexRes.context.version);
		// Each listener reads the tapped TextView itself, so changing a row's text in the layout
		// changes where the action goes.
		findView(R.id.tvPhone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCallPhone(getText((TextView) v));
			}
		});
		findView(R.id.tvWebsite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBrowser("http://" + getText((TextView) v), null, true);
			}
		});
		findView(R.id.tvEmail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto: URI asks the system for an email app only,
				// addressed to the displayed text.
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getText((TextView) v))));
			}
		});
		findView(R.id.tvQRcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQRcode();
			}
		});
	}

	private void showQRcode() {
		View view = getLayoutInflater().inflate(R.layout.dialog_code, null);
		Bitmap bitmap;
		try {
			// TckUtil.size must be filled before this runs. The QR side is 65% of size[0],
			// truncated: for 1080 that is 702.
			int size = TckUtil.size[0].multiply(BigDecimal.valueOf(0.65)).intValue();
			bitmap = CodeUtil.get().createCode(getResources().getString(R.string.apk_url), size);
			((ImageView) view.findViewById(R.id.ivQRCode)).setImageBitmap(bitmap);
		} catch (Exception e) {
			// When code generation fails, the ImageView stays empty but the dialog below is still
			// shown.
			DensityUtil.e("fail");
		}
		// Storing the dialog in the shared static lets TckUtil.closeDialog or a later showLoading
		// dismiss it.
		TckUtil.dialog = new Dialog(this, R.style.dialogstyle);
		TckUtil.dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TckUtil.dialog.setCanceledOnTouchOutside(true);
		TckUtil.dialog.show();
	}
}
