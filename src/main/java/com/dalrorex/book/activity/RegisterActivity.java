/*
 * First step of sign-up: checks the phone number, has DensityUtil.sendCode send a verification
 * code, and follows its states through a listener. The sign returned when sending begins is stored
 * in a field. The commit button then sends that sign and the typed code to the server. A confirmed
 * code opens RegisterPass with id "3", the title, the phone, the sign and the code. The sign is
 * null until a send reaches the begin state, so getCode has to succeed before verifyCode can send
 * a usable sign.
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
 * @类名：RegisterActivity<br>
 * @功能描述：用户注册<br>
 *        <p>
 */
public class RegisterActivity extends AbstractActivity
{
	private TextView tvTitle;

	private EditText etPhone, etCode;

	private TextView tvCode, tvError, tvSendMessage;

	private Button btnCommit;

	private String phone;

	/**
	 * Set from the "result" key when code sending reaches the begin state; verifyCode sends it
	 * together with the code.
	 */
	private String sign;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setTopTitle("新用户注册", null);
		initView();
	}

	private void initView()
	{
		tvTitle = (TextView) findView(R.id.tvTitle);
		etPhone = (EditText) findView(R.id.etPhone);
		etCode = (EditText) findView(R.id.etCode);
		tvCode = (TextView) findView(R.id.tvCode);
		tvCode.setVisibility(View.VISIBLE);
		btnCommit = (Button) findView(R.id.btnCommit);
		tvError = (TextView) findView(R.id.tvCodeError);
		tvSendMessage = (TextView) findView(R.id.tvSendMessage);
		tvCode.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
	}

	/**
	 * 获取验证码
	 */
	private void getCode()
	{
		// Hides the previous error first, so only the outcome of this attempt is shown.
		tvError.setVisibility(View.GONE);
		phone = etPhone.getText().toString();
		if (toolUtil.isBlank(phone))
		{
			tvError.setText(getString(R.string.phone_blank));
			tvError.setVisibility(View.VISIBLE);
		}
		else
		{
			if (!isMobile(phone, true, false, null))
			{
				tvError.setText(getString(R.string.phone_error));
				tvError.setVisibility(View.VISIBLE);
			}
			else
			{
				// The listener is called once per state change: fail, begin, timing (each
				// countdown step) and end.
				DensityUtil.sendCode(phone, 0, true, this, new DensityUtil.SendCodeListener()
				{

					@Override
					public void after(DensityUtil.SendCodeStatus status, Json json)
					{
						// On failure the server message is shown and commit stays disabled until a
						// later timing or end state.
						if (status == DensityUtil.SendCodeStatus.fail)
						{
							tvError.setText(json.getMessage());
							tvError.setVisibility(View.VISIBLE);
							btnCommit.setEnabled(false);
						}
						else if (status == DensityUtil.SendCodeStatus.begin)
						{
							// Keeps the sign for verifyCode, shows the message built from
							// encryptPhone(phone), and greys out the code button while the
							// countdown runs.
							sign = (String) json.getKeyData("result");
							tvError.setVisibility(View.GONE);
							tvSendMessage.setVisibility(View.VISIBLE);
							tvSendMessage.setText(getString(R.string.promt_sendCode, encryptPhone(phone)));
							tvCode.setEnabled(false);
							tvCode.setTextColor(getResources().getColor(R.color.C969696));
							tvCode.setText(DensityUtil.sendCodeSecond + "S");
						}
						else if (status == DensityUtil.SendCodeStatus.timing)
						{
							// Each tick enables commit and shows the seconds left from
							// DensityUtil.sendCodeSecond.
							btnCommit.setEnabled(true);
							tvCode.setText(DensityUtil.sendCodeSecond + "S");
						}
						else if (status == DensityUtil.SendCodeStatus.end)
						{
							// When the countdown ends the code button can be tapped again, with
							// its colour and label restored.
							tvCode.setEnabled(true);
							btnCommit.setEnabled(true);
							tvCode.setTextColor(getResources().getColor(R.color.Cffffff));
							tvCode.setText(getString(R.string.get_code));
						}
					}
				});
			}
		}
	}

	/**
	 * 验证验证码
	 */
	private void verifyCode()
	{
		// Clears any earlier error before the new check.
		tvError.setVisibility(View.GONE);
		final String code = etCode.getText().toString();
		if (toolUtil.isBlank(code))
		{
			tvError.setText(getString(R.string.code_blank));
			tvError.setVisibility(View.VISIBLE);
		}
		else
		{
			// Sends the sign stored by getCode with the typed code, so the server can match the
			// code to the send that produced it.
			final String params = web.getParams(new String[] { "sign", "code" }, new Object[] { sign, code });
			requestTck("/login/checkCode.htm", params, "正在提交数据....", new ResponseListener()
			{

				@Override
				public void onSuccess(Json json)
				{
					// Two checks: getSuccess false means the request was rejected and its message
					// is shown, while a false "result" means the code did not match.
					if (json.getSuccess())
					{
						// id "3" makes RegisterPass label the field "密码" and post to the register
						// endpoint.
						if ((Boolean) json.getKeyData("result"))
							jump(RegisterPass.class, null, new String[] { "id", "title", "phone", "sign", "code" },
								new Object[] { "3", getText(tvTitle), getText(etPhone), sign, code }, null);
						else
						{
							tvError.setVisibility(View.VISIBLE);
							tvError.setText("验证码有误！");
						}
					}
					else
					{
						tvError.setVisibility(View.VISIBLE);
						tvError.setText(json.getMessage());
					}
				}
			}, false, false, 0L);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tvCode:
				getCode();
				break;
			case R.id.tvCodeLogin:
				jump(CodeLoginActivity.class, null, null, null, null);
				break;
			case R.id.btnCommit:
				verifyCode();
				break;
			default:
				break;
		}
	}
}
