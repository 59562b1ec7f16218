/*
 * Password step shared by password reset and sign-up. It reads title, phone, sign, code and id
 * from the intent. Id "2" sets new-password labels and posts to /login/findPwd.htm, and id "3"
 * posts to /login/register.htm. Both send the same four parameters. On success the response goes
 * to initMemberServer, SuccessActivity opens, and this screen finishes. With any other id the
 * button checks for a blank password but sends nothing.
 */
package com.dalrorex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;

/**
 * @类名：RegisterPass<br>
 * @功能描述：登记密码<br>
 *        <p>
 */
public class RegisterPass extends AbstractActivity
{
	private TextView tvError;

	private EditText etPassWord;

	private TextView tvPass;

	private Button btnCommit;

	private String id, sign, phone, code;

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalrorex.book.common.AbstractActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_pass);
		setTopTitle(getIntent().getStringExtra("title"), null);
		tvError = (TextView) findView(R.id.tvError);
		tvPass = (TextView) findView(R.id.tvPass);
		etPassWord = (EditText) findView(R.id.etPassWord);
		btnCommit = (Button) findView(R.id.btnCommit);
		phone = getIntent().getStringExtra("phone");
		sign = getIntent().getStringExtra("sign");
		code = getIntent().getStringExtra("code");
		// Id is read from the intent and used here without a null check, so the caller must always
		// pass it; it picks the labels here and the endpoint on submit.
		id = getIntent().getStringExtra("id");
		if (id.equals("2"))
		{
			tvPass.setText("新密码");
			etPassWord.setHint("请输入新密码");
		}
		else
		{
			tvPass.setText("密码");
			etPassWord.setHint("请输入密码");
		}

		btnCommit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// The blank check runs on the raw text, before URL encoding.
				String password = etPassWord.getText().toString();
				if (toolUtil.isBlank(password))
				{
					tvError.setText(getString(R.string.password_blank));
					tvError.setVisibility(View.VISIBLE);
				}
				else
				{
					try
					{
						// Encoding keeps special characters from breaking the parameter string;
						// for example "a&b" becomes "a%26b".
						password = URLEncoder.encode(password, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						// UTF-8 is always supported on Java, so this branch is not reached in
						// practice; if it were, the password would be sent unencoded.
						DensityUtil.e("utf");
					}
					// 修改密码
					if (id.equals("2"))
					{
						// Same parameters as the sign-up branch; only the endpoint differs.
						final String param =
							web.getParams(new String[] { "mobile", "sign", "code", "pwd" }, new Object[] { phone, sign, code, password });
						requestTck("/login/findPwd.htm", param, "正在提交数据....", new ResponseListener()
						{
							@Override
							public void onSuccess(Json json)
							{
								if (json.getSuccess())
								{
									// The response is handed to initMemberServer before leaving;
									// finish() then removes this screen from the back stack.
									initMemberServer(json);
									jump(SuccessActivity.class, "设置", null, null, null);
									finish();
								}
								else
								{
									tvError.setVisibility(View.VISIBLE);
									tvError.setText(json.getMessage());
								}
							}
						}, false, false, 0L);
					}
					else if (id.equals("3"))// 登记
					{
						final String param =
							web.getParams(new String[] { "mobile", "sign", "code", "pwd" }, new Object[] { phone, sign, code, password });
						requestTck("/login/register.htm", param, "正在提交数据....", new ResponseListener()
						{
							@Override
							public void onSuccess(Json json)
							{
								if (json.getSuccess())
								{
									initMemberServer(json);
									jump(SuccessActivity.class, "设置", null, null, null);
									finish();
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
			}
		});
	}
}
