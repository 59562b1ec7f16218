/*
 * Logs a user in with a phone number and a one-time SMS code, reusing the register layout with its
 * button relabelled. Tapping tvCode validates the number and calls DensityUtil.sendCode, whose
 * listener reports fail, begin, timing and end. The begin state stores the server's sign, and the
 * other states drive a countdown on tvCode. Tapping btnCommit posts mobile, sign and code to
 * /login/loginMobile.htm, so login relies on the sign kept by the latest begin callback. On
 * success it passes the reply to initMemberServer and opens MainActivity.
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
 * @ClassName: CodeLoginActivity
 * @Description: 验证码登录
 * 
 */
public class CodeLoginActivity extends AbstractActivity {
	/**
	 * 控件
	 */
	private EditText etPhone, etCode;
	private TextView tvCode, tvError, tvSendMessage;
	private Button btnCommit;
	/**
	 * 参数
	 */
	private String sign, phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The title comes from the caller's "title" extra; LoginActivity passes the text of its
		// code-login link.
		setTopTitle(getIntent().getStringExtra("title"), null);
		initView();
	}

	/**
	 * 初始化页面控件
	 */
	private void initView() {
		etPhone = (EditText) findView(R.id.etPhone);
		etCode = (EditText) findView(R.id.etCode);
		tvCode = (TextView) findView(R.id.tvCode);
		btnCommit = (Button) findView(R.id.btnCommit);
		tvError = (TextView) findView(R.id.tvCodeError);
		tvSendMessage = (TextView) findView(R.id.tvSendMessage);
		btnCommit.setText("登录");
		// 添加监听
		tvCode.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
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
					// Keeps the server's sign for this request; login sends it back together with
					// the typed code.
					sign = (String) json.getKeyData("result");
					tvError.setVisibility(View.GONE);
					tvSendMessage.setVisibility(View.VISIBLE);
					tvSendMessage.setText(getString(R.string.promt_sendCode, encryptPhone(phone)));
					// tvCode is disabled for the whole countdown, so no second code can be
					// requested until the end state enables it again.
					tvCode.setEnabled(false);
					tvCode.setTextColor(getResources().getColor(R.color.C969696));
					tvCode.setText(DensityUtil.sendCodeSecond + "S");
				} else if (status == DensityUtil.SendCodeStatus.timing) {
					// Each timing tick only refreshes the label from DensityUtil.sendCodeSecond.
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
	 * 登录
	 */
	private void login() {
		// login checks only that phone and code are not blank; unlike getCode it does not check
		// the number format.
		String phone = getText(etPhone);
		String code = getText(etCode);
		if (toolUtil.isBlank(phone)) {
			tvError.setVisibility(View.VISIBLE);
			tvError.setText(getString(R.string.phone_blank));
			return;
		}
		if (toolUtil.isBlank(code)) {
			tvError.setVisibility(View.VISIBLE);
			tvError.setText(getString(R.string.code_blank));
			return;
		}
		final String[] keyArray = { "mobile", "sign", "code" };
		Object[] valueArray = { phone, sign, code };
		String params = web.getParams(keyArray, valueArray);
		requestTck("/login/loginMobile.htm", params, "正在提交数据....", new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				if (json.getSuccess()) {
					// Success opens MainActivity and finishes, so pressing back does not return to
					// this screen.
					initMemberServer(json);
					jump(MainActivity.class, null, null, null, null);
					finish();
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
			login();
			break;
		case R.id.tvRight:
			// This case has no break and falls through to default, which only breaks.
			jump(RegisterActivity.class, null, null, null, null);
		default:
			break;
		}
	}
}
