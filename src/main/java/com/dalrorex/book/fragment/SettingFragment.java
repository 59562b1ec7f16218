/*
 * Settings screen that routes taps to other screens, logout, a version check, and backup and
 * restore of the local book data against a server. Backup starts in toCloud or showEmail. Each
 * opens a dialog whose confirm button tag tells onClick whether the text is a backup name or an
 * export email. Then commitData snapshots records, contacts, memos and the total,
 * UploadImageThread uploads images and a JSON text file off the main thread, and
 * uploadImageHandler submits the returned file name. Restore runs download, then doDownload, then
 * DownloadImageThread. The dialog, etMoney, email, name and the snapshot lists are shared fields,
 * so each step reads what the previous one stored.
 */
package com.dalrorex.book.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.activity.LoginActivity;
import com.dalrorex.book.activity.UpdatePassWordActivity;
import com.dalrorex.book.activity.setting.AboutUsActivity;
import com.dalrorex.book.activity.setting.AdviceActivity;
import com.dalrorex.book.activity.setting.ManagementActivity;
import com.dalrorex.book.activity.setting.PrivacyActivity;
import com.dalrorex.book.activity.setting.UsedActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.service.AbstractService;
import com.dalrorex.book.service.ContactService;
import com.dalrorex.book.service.DatabaseService;
import com.dalrorex.book.service.MemoService;
import com.dalrorex.book.service.RecordService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.BrowserUtil;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置
 */
@SuppressLint({ "HandlerLeak", "NewApi", "InflateParams" })
public class SettingFragment extends AbstractFragment {

    // Views bound in initView; all of them except tvTitle, tvCheckUp and tvVersion send their taps
    // to onClick, which switches on the view id.
    private TextView tvTitle, tvRight, tvManagement, tvToCloud, tvExport, tvToGet, tvResume, tvAdvice, tvServes,
            tvPrivacy, tvAbout, tvCheckUp, tvVersion;
    private RelativeLayout rlCheckUp;
    private Button BtnLogin;

    // 底部弹出弹窗
    private Dialog dialog;
    // Input field of whichever dialog was built last, the backup name one or the export email one;
    // onClick reads it on confirm, so each dialog builder reassigns it.
    private EditText etMoney;

    // Each backup flow sets only one of these; the other keeps its previous value, which is null
    // before any flow and empty after a successful submit. Both are sent URL-encoded with the
    // backup.
    private String email, name;
    // Snapshot taken by commitData; UploadImageThread rewrites each record's image entries in
    // place before serialising, and the submit callback clears all three lists.
    private List<Map<String, Object>> records, contacts, memos;
    // Parsed from the stored totalMoney string in commitData, which needs that setting to be a
    // numeric string because new BigDecimal throws otherwise.
    private BigDecimal total;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the framework adds the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.fragment_setting, container, false);
        initView();
        return view;
    }

    // Binds the rows, hides the shared back arrow and makes this fragment the click listener for
    // every tappable row.
    private void initView() {
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvRight = (TextView) view.findViewById(R.id.tvRight);
        tvTitle.setText("设置");
        view.findViewById(R.id.tvBack).setVisibility(View.GONE);
        tvManagement = (TextView) view.findViewById(R.id.tvManagement);
        tvToCloud = (TextView) view.findViewById(R.id.tvToCloud);
        tvExport = (TextView) view.findViewById(R.id.tvExport);
        tvToGet = (TextView) view.findViewById(R.id.tvToGet);
        tvResume = (TextView) view.findViewById(R.id.tvResume);
        tvAdvice = (TextView) view.findViewById(R.id.tvAdvice);
        tvServes = (TextView) view.findViewById(R.id.tvServes);
        tvPrivacy = (TextView) view.findViewById(R.id.tvPrivacy);
        tvAbout = (TextView) view.findViewById(R.id.tvAbout);
        rlCheckUp = (RelativeLayout) view.findViewById(R.id.rlCheckUp);
        tvCheckUp = (TextView) view.findViewById(R.id.tvCheckUp);
        tvVersion = (TextView) view.findViewById(R.id.tvVersion);

        BtnLogin = (Button) view.findViewById(R.id.BtnLogin);

        tvRight.setOnClickListener(this);
        tvManagement.setOnClickListener(this);
        tvToCloud.setOnClickListener(this);
        tvExport.setOnClickListener(this);
        tvToGet.setOnClickListener(this);
        tvResume.setOnClickListener(this);
        tvAdvice.setOnClickListener(this);
        tvServes.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        rlCheckUp.setOnClickListener(this);
        BtnLogin.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        onStartAfter();
    }

    // Login button label and right-hand link follow Member.loginer; the link is empty when nobody
    // is logged in, and onClick ignores taps on it in that state.
    @Override
    public void onStartAfter() {
        BtnLogin.setText(Member.loginer == null ? "登录/注册" : "退出登录");
        tvRight.setText(Member.loginer == null ? "" : "修改密码");
    }

    // Sends the installed version and the device code to the version endpoint, whose version key
    // is a boolean meaning the client is current. When false, the user is offered the APK download
    // in a web view. When true, the server's versionCode is shown and the row is marked up to
    // date.
    private void checkVersion() {
        try {
            String[] keys = { "version", "clientCode" };
            Object[] values = { ComplexRes.context.version, FileUtil.get().getMobileCode() };
            TckUtil.getMain().requestTck("/login/version.htm", WebUtil.get().getParams(keys, values), null,
                    new ResponseListener() {
                        @Override
                        public void onSuccess(Json json) {
                            // The cast unboxes the key's value, so the response must carry a
                            // Boolean there.
                            if (!(boolean) json.getKeyData("version")) {
                                new BrowserUtil(ComplexRes.context.validate).webviewDownload(
                                        getString(R.string.apk_url),
                                        getString(R.string.app_name) + ".apk", "您的应用程序不是最新版本\n是否下载最新版本？");
                            } else {
                                tvVersion.setText(json.getKeyData("versionCode").toString() + "  ");
                                tvCheckUp.setText("版本更新(已经是最新版本)");
                                TckUtil.showSuccess("已经是最新版本", TckUtil.getMain(), null);
                            }
                        }
                    }, false, true, 0);
        } catch (Exception e1) {
            // Only the class and method name are logged; the exception itself is dropped.
            DensityUtil.e(getClass().getName() + "checkVersion");
        }
    }

    // Single dispatcher for the settings rows and for the cancel and confirm buttons of the
    // dialogs from showEmail and toCloud, which also register this fragment as listener.
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.BtnLogin:
            // Logged out users go to the login screen. Logging out deletes the saved member file,
            // clears the static loginer and resets both labels to what onStartAfter shows when
            // logged out.
            if (Member.loginer == null) {
                TckUtil.getMain().jump(LoginActivity.class, tvTitle.getText().toString(), null, null, null);
            } else {
                // A failed delete is swallowed so that logout still clears the in-memory login.
                try {
                    FileUtil.get().deleteFolder(FileUtil.get().getContextRoot() + "memberInfo.app");
                } catch (Exception e) {
                }
                Member.loginer = null;
                BtnLogin.setText("登录/注册");
                tvRight.setText("");
            }
            break;
        case R.id.btnCancel:
            dialog.dismiss();
            break;
        case R.id.btnConfirm:
            // toCloud tags the confirm button 0 and showEmail tags it 1. With tag 0, any text
            // becomes the backup name. With tag 1, the text is used only if it passes the email
            // check; it is then saved under exportEmail for next time. Otherwise the dialog stays
            // open with a prompt.
            if (view.getTag().equals(0)) {
                dialog.dismiss();
                name = TckUtil.getMain().getText(etMoney);
                commitData();
            } else {
                if (TckUtil.getMain().isEmail(TckUtil.getMain().getText(etMoney), true, false, null)) {
                    dialog.dismiss();
                    email = TckUtil.getMain().getText(etMoney);
                    JdbcUtil.get().write("exportEmail", email);
                    commitData();
                } else {
                    TckUtil.getMain().prompt("非法的邮箱地址");
                    return;
                }
            }
            break;
        case R.id.tvRight:
            // Matches the empty link text while logged out; the link text is passed to the
            // password screen as its title.
            if (Member.loginer == null)
                return;
            TckUtil.getMain().jump(UpdatePassWordActivity.class, tvTitle.getText().toString(), new String[] { "title" },
                    new Object[] { tvRight.getText().toString() }, null);
            break;
        case R.id.tvManagement:
            TckUtil.getMain().jump(ManagementActivity.class, tvTitle.getText().toString(), null, null, null);
            break;
        case R.id.tvToCloud:
            // All three cloud actions need a login and a network connection, checked by isNext
            // before any dialog or request.
            if (isNext())
                toCloud();
            break;
        case R.id.tvExport:
            if (isNext())
                showEmail();
            break;
        case R.id.tvToGet:
            if (isNext())
                download();
            break;
        case R.id.tvResume:
            // Reset is purely local, so it has no login or network gate.
            doResume();
            break;
        case R.id.tvAdvice:
            TckUtil.getMain().jump(AdviceActivity.class, tvTitle.getText().toString(), null, null, null);
            break;
        case R.id.tvServes:
            TckUtil.getMain().jump(UsedActivity.class, tvTitle.getText().toString(), null, null, null);
            break;
        case R.id.tvPrivacy:
            TckUtil.getMain().jump(PrivacyActivity.class, tvTitle.getText().toString(), null, null, null);
            break;
        case R.id.tvAbout:
            TckUtil.getMain().jump(AboutUsActivity.class, tvTitle.getText().toString(), null, null, null);
            break;
        case R.id.rlCheckUp:
            checkVersion();
            break;
        }
    }

    // Export dialog prefilled with the address saved under exportEmail; the title asks the user to
    // enter an address when none is saved and to confirm it otherwise.
    private void showEmail() {
        if (!isNext())
            return;
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
        String export = JdbcUtil.get().getSetting("exportEmail");
        String title = "请" + (ToolUtil.get().isBlank(export) ? "输入" : "确认") + "邮箱地址";
        ((TextView) view.findViewById(R.id.txtDialogTitle)).setText(title);
        TextView btnConfirm = (TextView) view.findViewById(R.id.btnConfirm);
        btnConfirm.setText("确定");
        btnConfirm.setTag(1);
        etMoney = (EditText) view.findViewById(R.id.etMoney);
        // Both dialogs cap their input at 50 characters.
        etMoney.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        etMoney.setText(export);
        etMoney.setHint("在此输入邮箱地址");
        // Puts the cursor after the prefilled address, which needs getSetting to return a non-null
        // string.
        etMoney.setSelection(export.length());
        etMoney.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // A new dialog is built on every call and stored in the shared field that the cancel and
        // confirm branches dismiss.
        dialog = new Dialog(getActivity(), R.style.dialogstyle);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnConfirm).setOnClickListener(this);

        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void doResume() {
        // Runs only after the user confirms. initData runs after clear so the seeded defaults are
        // not wiped, then cached images are deleted and the host refreshes its fragments to show
        // the empty state.
        TckUtil.showConfirm("该操作将会清空所有数据\n您确定要继续吗？", TckUtil.getMain(), new TckUtil.DialogCloseListener() {
            @Override
            public void onClose() {
                // 1.0清空数据库
                DatabaseService.get().clear();
                // 2.0 初始化数据
                DatabaseService.get().initData();
                // 3.0清除缓存文件
                FileUtil.get().deleteFolder(FileUtil.get().getContextRoot() + "/cache/image/");
                TckUtil.getMain().refreshFragment();
                TckUtil.showSuccess("已经恢复到初始值", TckUtil.getMain(), null);

            }
        }, null);
    }

    private void commitData() {
        // Only the local lists are read here; the network work happens in UploadImageThread.
        this.records = RecordService.get().list(null, false);
        this.contacts = ContactService.get().list(null);
        this.memos = MemoService.get().list();

        total = new BigDecimal(JdbcUtil.get().getSetting("totalMoney"));

        // The no-data message appears only when all three lists are empty and the total is zero.
        // For example, no records, contacts or memos with a total of 500 still uploads a backup,
        // and a stored 0.00 counts as zero.
        if (records.size() == 0 && contacts.size() == 0 && memos.size() == 0 && total.doubleValue() == 0) {
            TckUtil.showSuccess(getString(R.string.notData), TckUtil.getMain(), null);
        } else {
            // The loading dialog opened here is closed by uploadImageHandler, which the upload
            // thread always messages.
            TckUtil.showLoading(TckUtil.getMain());
            new UploadImageThread().start();
        }
    }

    // Backup name dialog. Tag 0 makes onClick take the text as name without any check and go
    // straight to commitData.
    private void toCloud() {
        if (!isNext())
            return;
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
        ((TextView) view.findViewById(R.id.txtDialogTitle)).setText("请填写一个备注名称");
        TextView btnConfirm = (TextView) view.findViewById(R.id.btnConfirm);
        btnConfirm.setText("确定");
        btnConfirm.setTag(0);
        etMoney = (EditText) view.findViewById(R.id.etMoney);
        etMoney.setInputType(InputType.TYPE_CLASS_TEXT);
        etMoney.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        etMoney.setHint("在此填写一个备注名称");
        dialog = new Dialog(getActivity(), R.style.dialogstyle);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnConfirm).setOnClickListener(this);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Sends the user to the login screen when nobody is logged in, or prompts when there is no
    // network. It returns true only when both checks pass.
    private boolean isNext() {
        if (Member.loginer == null) {
            TckUtil.getMain().jump(LoginActivity.class, tvTitle.getText().toString(), null, null, null);
            return false;
        }
        if (!WebUtil.get().isNet()) {
            TckUtil.getMain().prompt("找不到可用的网络连接");
            return false;
        }
        return true;
    }

    private void download() {
        // Asks the part endpoint for the available backups and shows them as tappable rows in a
        // dialog; each row's tag holds the backup id passed to doDownload.
        TckUtil.getMain().requestTck("/bookBackup/part.htm", null, "正在加载数据....", new ResponseListener() {
            @Override
            public void onSuccess(Json resultJson) {
                try {
                    JSONArray array = (JSONArray) resultJson.getKeyData("result");
                    // An empty result shows the no-data message instead of an empty dialog.
                    if (array.length() == 0) {
                        TckUtil.showSuccess(getString(R.string.notData), TckUtil.getMain(), null);
                        return;
                    }
                    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_backup, null);
                    LinearLayout lltList = (LinearLayout) view.findViewById(R.id.lltList);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // One listener serves every row. It reads the id from the tapped row's tag, so
                    // that tag's string form must parse as a long.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            doDownload(Long.parseLong(view.getTag().toString()));
                        }
                    };
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        String name = json.getString("name");
                        // createDate is parsed with the shared date-time format and displayed in
                        // another; a parse failure on any row abandons the whole dialog through
                        // the catch below.
                        Date date = DateUtil.get().formatDateTime().parse(json.getString("createDate"));
                        LinearLayout llline = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        llline.setLayoutParams(layoutParams);
                        llline.setGravity(Gravity.CENTER);
                        llline.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_back_rect));
                        llline.setOrientation(LinearLayout.HORIZONTAL);
                        llline.setTag(json.get("id"));
                        TextView tvName = new TextView(getActivity());
                        tvName.setLayoutParams(params);
                        tvName.setText(name);
                        tvName.setTextSize(15f);
                        tvName.setPadding(0, 0, 40, 0);
                        TextView text = new TextView(TckUtil.getMain());
                        text.setLayoutParams(params);
                        text.setText(DateUtil.get().formatDateTimeJieStr(date));
                        text.setTextSize(15f);
                        text.setPadding(0, 12, 0, 12);
                        llline.setOnClickListener(listener);
                        llline.addView(tvName);
                        llline.addView(text);
                        lltList.addView(llline);
                    }
                    dialog = new Dialog(getActivity(), R.style.dialog);
                    // The dialog is 75% of TckUtil.size[0], truncated by intValue; for example,
                    // 1080 gives 810.
                    int width = TckUtil.size[0].multiply(BigDecimal.valueOf(0.75)).intValue();
                    dialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                    dialog.show();
                } catch (Exception e) {
                    DensityUtil.e(SettingFragment.class.getName() + ".download", e);
                    return;
                }
            }
        }, false, true, 0);
    }

    // Restores one backup. Existing image files are mapped first, the tables are cleared and
    // refilled from the response, the total is restored, and DownloadImageThread fills in the
    // record images.
    private void doDownload(long id) {
        String url = "/bookBackup/out.htm";
        String params = "backupId=" + id;
        TckUtil.getMain().requestTck(url, params, "正在加载数据....", new ResponseListener() {
            @Override
            public void onSuccess(Json resultJson) {
                try {
                    // 已经存在的图片
                    Map<String, String> haveImages = new HashMap<String, String>();
                    List<Map<String, Object>> list = RecordService.get().list(null, false);
                    for (int i = 0; i < list.size(); i++) {
                        // localImages holds a JSON array of objects with local and server keys.
                        // Entries without a server name cannot match anything in a backup, so they
                        // are skipped.
                        JSONArray array = new JSONArray(list.get(i).get("localImages").toString());
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject json = array.getJSONObject(j);
                            String serverName = json.getString("server");
                            if (ToolUtil.get().isBlank(serverName))
                                continue;
                            haveImages.put(serverName, json.getString("local"));
                        }
                    }
                    // clear() also sets the budget to 0; it is kept here for a backup without a numeric total.
                    String budget = JdbcUtil.get().getSetting("totalMoney");
                    // 清空表数据
                    DatabaseService.get().clear();

                    JSONObject result = (JSONObject) resultJson.getKeyData("result");
                    // 保存数据
                    JSONArray array = result.getJSONArray("records");
                    // The records array is kept because DownloadImageThread later reads each
                    // record's id and images from it.
                    saveDatas(array, RecordService.get());
                    saveDatas(result.getJSONArray("contacts"), ContactService.get());
                    saveDatas(result.getJSONArray("memos"), MemoService.get());
                    String total = result.getString("total");
                    // The backup's total is written only when it is non-blank and numeric;
                    // otherwise the budget read before clearing is written back.
                    if (!ToolUtil.get().isBlank(total) && ToolUtil.get().isDouble(total, 0.0)) {
                        JdbcUtil.get().write("totalMoney", total);
                    } else {
                        JdbcUtil.get().write("totalMoney", budget);
                    }
                    // 开始下载图片
                    new DownloadImageThread(array, haveImages).start();
                    TckUtil.showSuccess(resultJson.getMessage(), TckUtil.getMain(), null);
                    TckUtil.getMain().refreshFragment();
                } catch (Exception e) {
                    DensityUtil.e(SettingFragment.class.getName() + ".doDownload", e);
                    return;
                }
            }
        }, false, true, 0);
    }

    // Maps each JSON object to the column order from the service's getProps and adds it as a row.
    // A property the object lacks becomes an empty string instead of failing the row. For example,
    // with props id, name and remark and an object without remark, the values are id, name and "".
    @SuppressWarnings("unchecked")
    private void saveDatas(JSONArray array, AbstractService service) throws Exception {
        String[] props = service.getProps();
        for (int i = 0; i < array.length(); i++) {
            Object[] values = new Object[props.length];
            for (int j = 0; j < props.length; j++) {
                try {
                    values[j] = array.getJSONObject(i).get(props[j]);
                } catch (Exception e) {
                    values[j] = "";
                }
            }
            service.add(values);
        }
    }

    /**
     * 上传完成后提交备份数据
     */
    private Handler uploadImageHandler = new Handler() {
        // Runs on the looper of the thread that built the fragment. It always closes the loading
        // dialog, and a blank file name means the upload thread failed, so nothing is submitted.
        public void handleMessage(Message msg) {
            TckUtil.closeDialog();
            String fileName = msg.getData().getString("fileName");
            if (ToolUtil.get().isBlank(fileName))
                return;
            // Sends the uploaded text file's name with the email and name to the backup endpoint,
            // which builds the backup from that file.
            String params = WebUtil.get().getParams(new String[] { "fileName", "email", "name" },
                    new Object[] { fileName, Uri.encode(email), Uri.encode(name) });
            String url = "/bookBackup/in.htm";
            TckUtil.getMain().requestTck(url, params, "正在提交数据....", new ResponseListener() {
                @Override
                public void onSuccess(Json resultJson) {
                    // 清空数据
                    records.clear();
                    contacts.clear();
                    memos.clear();
                    email = "";
                    name = "";
                    TckUtil.showSuccess(resultJson.getMessage(), TckUtil.getMain(), null);
                }
            }, false, true, 0);
        }
    };

    /**
     * 上传图片的线程
     */
    private class UploadImageThread extends Thread {
        // 上传图片到文件服务器
        public void run() {
            // fileName stays empty unless the final text upload succeeds, and the finally block
            // always posts it, which is how the handler learns of a failure.
            String fileName = "";
            try {
                String uploadUrl = getString(R.string.root_url) + "/other/takeFileTck.htm";
                // Images with no server name yet are uploaded and take the returned filename;
                // already uploaded ones keep their server name. The names are joined with commas
                // into images and localImages is dropped, so the backup holds only server names.
                // For example, a.jpg plus a blank entry that uploads as b.jpg gives "a.jpg,b.jpg".
                for (int i = 0; i < records.size(); i++) {
                    String serverNames = "";
                    JSONArray array = new JSONArray(records.get(i).get("localImages").toString());
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject json = array.getJSONObject(j);
                        String serverName = json.getString("server");
                        String local = json.getString("local");
                        if (ToolUtil.get().isBlank(serverName)) {
                            JSONObject jsonObj = new JSONObject(FileUtil.get().upload(uploadUrl, local));
                            // When the upload reports no success, serverName stays blank and is
                            // still appended.
                            if (jsonObj.getBoolean("success")) {
                                JSONObject data = jsonObj.getJSONObject("data");
                                serverName = data.getString("filename");
                            }
                        }
                        serverNames = serverNames + (ToolUtil.get().isBlank(serverNames) ? "" : ",") + serverName;
                    }
                    records.get(i).put("images", serverNames);
                    records.get(i).remove("localImages");
                }

                // 上传数据文本文件
                EntityUtil util = EntityUtil.get();
                // The text file is one JSON object with these four keys: the three lists
                // serialised by EntityUtil and the total snapshot.
                String[] keys = new String[] { "records", "contacts", "memos", "total" };
                Object[] values = new Object[] { util.toJson(records), util.toJson(contacts), util.toJson(memos),
                        total };
                String info = util.toJson(ToolUtil.get().createMap(keys, values));
                String filePath = FileUtil.get().getContextRoot() + "/book.txt";
                FileUtil.get().createFile(filePath);
                FileUtil.get().write(filePath, info);
                JSONObject jsonObj = new JSONObject(FileUtil.get().upload(uploadUrl, filePath));
                fileName = jsonObj.getJSONObject("data").getString("filename");
            } catch (Exception e) {
                DensityUtil.e(SettingFragment.class.getName() + ".UploadImageThread", e);
            } finally {
                Bundle bundle = new Bundle();
                bundle.putString("fileName", fileName);
                Message message = new Message();
                message.setData(bundle);
                uploadImageHandler.sendMessage(message);
            }
        }
    }

    /**
     * 下载图片
     * 
     */
    private class DownloadImageThread extends Thread {
        /**
         * Server names mapped to local paths for images already on the device, collected by
         * doDownload before clearing.
         */
        private Map<String, String> haveImages;
        /**
         * Records array of the restored backup; each element's images value is a comma-separated
         * list of server names.
         */
        private JSONArray array;

        public DownloadImageThread(JSONArray array, Map<String, String> haveImages) {
            this.array = array;
            this.haveImages = haveImages;
        }

        // 从服务器下载缺少的图片
        public void run() {
            // For each restored record, images is split into server names. A known local path from
            // haveImages is reused; otherwise the image is downloaded to a new path from
            // getImgPath. The local and server pairs are stored as the record's localImages, the
            // shape doDownload reads, so a later restore reuses these files.
            try {
                for (int i = 0; i < array.length(); i++) {
                    String images = array.getJSONObject(i).getString("images");
                    String[] urlArr = new String[] {};
                    if (!ToolUtil.get().isBlank(images)) {
                        // With no comma the value is a single name and is wrapped as a one-element
                        // array.
                        if (images.indexOf(",") != -1) {
                            urlArr = images.split(",");
                        } else {
                            urlArr = new String[] { images };
                        }
                    }
                    JSONArray localArray = new JSONArray();
                    for (int j = 0; j < urlArr.length; j++) {
                        String filePath = haveImages.get(urlArr[j]);
                        if (ToolUtil.get().isBlank(filePath)) {// 下载图片
                            // The request appends @, TckUtil.size[0] and w to the image URL.
                            String url = getString(R.string.img_url) + urlArr[j] + "@" + TckUtil.size[0] + "w";
                            filePath = FileUtil.get().getImgPath();
                            FileUtil.get().saveUrlFile(url, filePath);
                        }
                        JSONObject json = new JSONObject();
                        json.put("local", filePath);
                        json.put("server", urlArr[j]);
                        localArray.put(json);
                    }
                    // 保存到本地数据库
                    RecordService.get()
                            .editLocalImages(array.getJSONObject(i).getString("id"), localArray.toString());
                }
            } catch (Exception e) {
                // An exception ends the loop, so later records are not updated.
                DensityUtil.e(SettingFragment.class.getName() + ".DownloadImageThread", e);
            }
        }
    }
}
