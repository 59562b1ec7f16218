/*
 * Starts password recovery by proving ownership of a phone number with an SMS code, using the
 * register layout. getCode validates the number and runs DensityUtil.sendCode. Its begin callback
 * stores the server sign, while timing and end run the countdown on tvCode. verifyCode posts sign
 * and code to /login/checkCode.htm. Only when the reply's result flag is true does it open
 * RegisterPass with the collected values and finish.
 */
package com.dalrorex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;

/**
 * 
 * @ClassName: ForgetPassWordActivity
 * @Description: 忘记密码
 * 
 */
public class ForgetPassWordActivity extends AbstractActivity {
	/**
	 * 控件
	 */
	private EditText etPhone, etCode;
	private TextView tvTitle, tvCode, tvError, tvSendMessage;
	private Button btnCommit;
	/**
	 * 参数
	 */
	private String sign, phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setTopTitle("忘记密码", null);
		// tvTitle is read again in verifyCode and forwarded as the "title" extra.
		tvTitle = (TextView) findView(R.id.tvTitle);
		tvCode = (TextView) findView(R.id.tvCode);
		etPhone = (EditText) findView(R.id.etPhone);
		etCode = (EditText) findView(R.id.etCode);
		btnCommit = (Button) findView(R.id.btnCommit);
		tvError = (TextView) findView(R.id.tvCodeError);
		tvSendMessage = (TextView) findView(R.id.tvSendMessage);
		btnCommit.setOnClickListener(this);
		tvCode.setOnClickListener(this);
	}

	/**
	 * 获取验证码
	 */
	private void getCode() {
		tvError.setVisibility(View.GONE);
		phone = etPhone.getText().toString();
		if (toolUtil.isBlank(phone)) {
			tvError.setText(getString(R.string.phone_blank));
			tvError.setVisibility(View.VISIBLE);
			return;
		}
		// The format check runs only after the blank check, so an empty field shows phone_blank
		// rather than phone_error.
		if (!isMobile(phone, true, false, null)) {
			tvError.setText(getString(R.string.phone_error));
			tvError.setVisibility(View.VISIBLE);
			return;
		}
		DensityUtil.sendCode(phone, 1, true, this, new DensityUtil.SendCodeListener() {
			@Override
			public void after(DensityUtil.SendCodeStatus status, Json json) {
				if (status == DensityUtil.SendCodeStatus.fail) {
					tvError.setText(json.getMessage());
					tvError.setVisibility(View.VISIBLE);
				} else if (status == DensityUtil.SendCodeStatus.begin) {
					// The sign is kept in a field because verifyCode, run from a later click, must
					// send it with the code.
					sign = (String) json.getKeyData("result");
					tvError.setVisibility(View.GONE);
					tvSendMessage.setVisibility(View.VISIBLE);
					tvSendMessage.setText(getString(R.string.promt_sendCode, encryptPhone(phone)));
					// Disabling tvCode during the countdown blocks a second request until the end
					// state turns it back on.
					tvCode.setEnabled(false);
					tvCode.setTextColor(getResources().getColor(R.color.C969696));
					tvCode.setText(DensityUtil.sendCodeSecond + "S");
				} else if (status == DensityUtil.SendCodeStatus.timing) {
					tvCode.setText(DensityUtil.sendCodeSecond + "S");
				} else if (status == DensityUtil.SendCodeStatus.end) {
					tvCode.setEnabled(true);
					tvCode.setTextColor(getResources().getColor(R.color.Cffffff));
					tvCode.setText(getString(R.string.get_code));
				}
			}
		});
	}

	/**
	 * 检验验证码
	 */
	private void verifyCode() {
		tvError.setVisibility(View.GONE);
		// Only the code is checked here; the phone field is not re-validated, and sign is whatever
		// the latest begin callback stored.
		final String code = etCode.getText().toString();
		if (toolUtil.isBlank(code)) {
			tvError.setText(getString(R.string.code_blank));
			tvError.setVisibility(View.VISIBLE);
			return;
		}
		final String[] keyArray = { "sign", "code" };
		Object[] valueArray = { sign, code };
		String params = web.getParams(keyArray, valueArray);
		requestTck("/login/checkCode.htm", params, "正在提交数据....", new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				if (json.getSuccess()) {
					// There are two levels of outcome: getSuccess covers the request itself, while
					// the boolean result says whether the code matched. A false result shows a
					// fixed message instead of the server's.
					boolean result = (Boolean) json.getKeyData("result");
					if (result) {
						// Extras pair by position: "id" gets "2", "title" the page title, "phone"
						// the current phone field, then "sign" and "code".
						jump(RegisterPass.class, null, new String[] { "id", "title", "phone", "sign", "code" }, new Object[] { "2", getText(tvTitle), getText(etPhone), sign, code }, null);
						// finish drops this screen, so going back from RegisterPass skips it.
						finish();
					} else {
						tvError.setVisibility(View.VISIBLE);
						tvError.setText("验证码有误！");
					}
				} else {
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(json.getMessage());
				}
			}
		}, false, false, 0L);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.tvCode:
			getCode();
			break;
		case R.id.btnCommit:
			verifyCode();

			break;
		default:
			break;
		}
	}
}
