/*
 * Two-phase password change on one screen, reusing the register-password layout. The tvPass label
 * holds the phase. While it reads "旧密码", submit sends the encoded password to
 * /member/checkPwd.htm; a true "result" stores it in oldPassWord, relabels the field "新密码" and
 * clears it. The next submit sends oldPass and newPass to /member/passwd.htm and opens
 * SuccessActivity on success.
 */
package com.dalrorex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;

import java.net.URLEncoder;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;

/**
 * @类名：UpdatePassWordActivity<br>
 * @功能描述：修改密码<br>
 *        <p>
 */
public class UpdatePassWordActivity extends AbstractActivity
{
	private TextView tvError;

	private EditText etPassWord;

	private TextView tvPass;

	private Button btnCommit;

	//旧密码验证<br>
	private String oldPassWord;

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
		tvPass.setText("旧密码");
		etPassWord.setHint("请输入旧密码");
		btnCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			// The input is URL-encoded in UTF-8 before the blank check; empty input encodes to an
			// empty string, so the check still catches it.
			final String password = URLEncoder.encode(getText(etPassWord), "UTF-8");
			if (toolUtil.isBlank(password))
			{
				tvError.setText(getString(R.string.password_blank));
				tvError.setVisibility(View.VISIBLE);
			}
			else
			{
				// The phase is read from the label set at start and changed after a correct old
				// password.
				if ("旧密码".equals(tvPass.getText()))
				{
					final String param = web.getParams(new String[] { "pwd" }, new Object[] { password });
					requestTck("/member/checkPwd.htm", param, "正在提交数据....", new ResponseListener()
					{
						@Override
						public void onSuccess(Json json)
						{
							if (json.getSuccess())
							{
								if ((Boolean) json.getKeyData("result"))
								{
									// Stores the encoded value, which the second phase sends as
									// oldPass.
									oldPassWord = password;
									tvPass.setText("新密码");
									etPassWord.setHint("请输入新密码");
									etPassWord.setText("");
									tvError.setVisibility(View.GONE);
								}
								else
								{
									tvError.setVisibility(View.VISIBLE);
									tvError.setText("密码有误！");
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
				else
				{
					final String param = web.getParams(new String[] { "oldPass", "newPass" }, new Object[] { oldPassWord, password });
					requestTck("/member/passwd.htm", param, "正在提交数据....", new ResponseListener()
					{
						@Override
						public void onSuccess(Json json)
						{
							if (json.getSuccess())
							{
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
		catch (Exception e)
		{
			// Any exception during submit is only logged; the screen and its phase stay unchanged.
			DensityUtil.e(getClass().getName() + ".onClick", e);
		}
	}
}
