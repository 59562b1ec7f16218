/*
 * Logs in with a phone number and password. The field is prefilled from the local setting
 * "lastLoginer", which is written back after a successful /login/login.htm call. Links open code
 * login (passing the link text as its title) and the forgotten-password screen, and the top-right
 * action opens registration.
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
import org.apache.commons.wsclient.util.JdbcUtil;

/**
 * 
 * @ClassName: LoginActivity
 * @Description: 账号登录
 * 
 */
public class LoginActivity extends AbstractActivity {
    /**
     * 控件
     */
    private TextView tvCodeLogin, tvForget, tvError;
    private EditText etPhone, etPassWord;
    private Button BtnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTopTitle("登录", "注册");
        // 控件初始化
        tvCodeLogin = (TextView) findView(R.id.tvCodeLogin);
        tvForget = (TextView) findView(R.id.tvForget);
        BtnLogin = (Button) findView(R.id.BtnLogin);
        etPhone = (EditText) findView(R.id.etPhone);
        // Prefills the last phone that logged in; that setting is written only in login's success
        // branch.
        etPhone.setText(JdbcUtil.get().getSetting("lastLoginer"));
        etPassWord = (EditText) findView(R.id.etPassWord);
        tvError = (TextView) findView(R.id.tvError);
        // 添加监听
        tvCodeLogin.setOnClickListener(this);
        tvForget.setOnClickListener(this);
        BtnLogin.setOnClickListener(this);

    }

    /**
     * 登录
     */
    private void login() {
        // phone is final because the success listener writes it to lastLoginer.
        final String phone = getText(etPhone);
        String password = getText(etPassWord);
        if (toolUtil.isBlank(phone)) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(getString(R.string.phone_blank));
            return;
        }
        if (toolUtil.isBlank(password)) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(getString(R.string.password_blank));
            return;
        }
        try {
            // The password is URL-encoded as UTF-8 before it goes into params; for example "a b&c"
            // becomes "a+b%26c". If encoding throws, the raw password is sent.
            password = URLEncoder.encode(password, "UTF-8");
        } catch (Exception e) {
        }
        // The server reads the phone under the key "name", not "mobile".
        final String[] keyArray = { "name", "pwd" };
        Object[] valueArray = { phone, password };
        String params = web.getParams(keyArray, valueArray);
        requestTck("/login/login.htm", params, "正在提交数据....", new ResponseListener() {
            @Override
            public void onSuccess(Json json) {
                if (json.getSuccess()) {
                    initMemberServer(json);
                    JdbcUtil.get().write("lastLoginer", phone);
                    // Unlike code login, success only finishes and returns to the screen that
                    // started this one, without opening MainActivity.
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
        case R.id.tvCodeLogin:
            jump(CodeLoginActivity.class, null, new String[] { "title" }, new Object[] { getText(tvCodeLogin) }, null);
            break;
        case R.id.tvForget:
            jump(ForgetPassWordActivity.class, null, null, null, null);
            break;
        case R.id.BtnLogin:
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
