/*
 * Drives the SDK's login screen. On creation it loads the first saved account into the shared
 * UserAccount static fields when none is in memory. It then either sends a login request at once,
 * if that account is marked logged in, or inflates the form with the fields prefilled. Clicks
 * start a login (request type 1) or a one-key registration (type 2), open other fragments, toggle
 * password masking or show a dropdown of saved accounts. onRequestResult routes type 1 to
 * onLoginResult and type 2 to onRegisterResult. A successful registration leads into login, and a
 * successful login saves the account, finishes the activity and reports through
 * RentaDexManager.loginCallback.
 */
package com.rentadex.sdk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.LoginCallBackData;
import com.rentadex.sdk.RentaDexLoginCallback;
import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.UserAccount;
import com.rentadex.sdk.adapter.AccountListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Points at the most recently created login fragment. It is set in onCreateView and cleared in
     * onDestroy only while it still points at this instance.
     */
    public static LoginFragment instance = null;

    protected EditText userNameEdit = null;
    protected EditText passwordEdit = null;
    protected PopupWindow userNamePopup = null;
    protected TextView showPasswordText = null;
    protected boolean passwordVisible = false;

    /**
     * Counts one-key registration retries after the server answers ret 1. The fast-register button
     * resets it to 0, and onRegisterResult caps it at 10.
     */
    protected int retryCount = 0;
    protected String userName = "";
    protected String password = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        View loginView = null;
        try {
            /**
             * 内存中没有账号信息时，读取已保存的第一个账号
             */
            if (UserAccount.currentUserName.equals("")) {
                List<UserAccount> accounts = SdkCore.getInstance().
                        getAccounts(getActivity());
                if (accounts.size() > 0) {
                    UserAccount account = accounts.get(0);
                    UserAccount.currentUserName = account.userName;
                    UserAccount.currentPassword = account.getPassword();
                    // The saved logged-in flag is copied too, so a first saved account marked
                    // logged in takes the auto-login branch below.
                    UserAccount.isLoggedIn = account.isLogin;
                }
            }

            //如果已经登录，自动登录
            if (UserAccount.isLoggedIn) {
                // Auto-login inflates no form, so this method returns null and userNameEdit stays
                // null. onRequestResult relies on that null to tell an auto-login from a manual
                // one and to show the form if the login does not finish the activity.
                this.login(UserAccount.currentUserName, UserAccount.currentPassword);
            } else {
                loginView = inflater.inflate(ResourceHelper.getResourceId("layout", "rentadex_login_view"), container, false);
                bindClick(loginView, ResourceHelper.getResourceId("id", "rentadex_login_btn_submit"));
                bindClick(loginView, ResourceHelper.getResourceId("id", "rentadex_register_btn_submit"));
                bindClick(loginView, ResourceHelper.getResourceId("id", "rentadex_login_text_modify_password"));
                bindClick(loginView, ResourceHelper.getResourceId("id", "rentadex_login_layout_arrow"));
                bindClick(loginView, ResourceHelper.getResourceId("id", "rentadex_login_layout_eye"));
                bindClick(loginView, ResourceHelper.getResourceId("id", "rentadex_login_bind_telephone"));
                bindClick(loginView, ResourceHelper.getResourceId("id", "rentadex_login_text_forget_pw"));
                bindClick(loginView, ResourceHelper.getResourceId("id", "rentadex_fast_register_btn_submit"));
                userNameEdit = (EditText) loginView.findViewById(ResourceHelper.getResourceId("id", "rentadex_login_edit_user"));
                passwordEdit = (EditText) loginView.findViewById(ResourceHelper.getResourceId("id",
                        "rentadex_login_edit_password"));
                showPasswordText = (TextView) loginView.findViewById(ResourceHelper.getResourceId("id", "rentadex_login_text_eye"));
                // Prefills from the shared fields, which hold either the first saved account or
                // whatever another fragment last stored there.
                userNameEdit.setText(UserAccount.currentUserName);
                passwordEdit.setText(UserAccount.currentPassword);
            }
        } catch (Exception e) {
            // Any failure here, such as a missing resource id, is only printed. The method then
            // returns whatever view was built so far, possibly null.
            e.printStackTrace();
        }
        return loginView;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points here, so destroying an older
        // fragment after a newer one has taken over leaves the newer reference in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Updates both the shared current user name and the form field. It expects userNameEdit to be
     * non-null, which holds only for a fragment that inflated the form.
     */
    public void setUserName(String userName) {
        UserAccount.currentUserName = userName;
        this.userNameEdit.setText(userName);
    }

    public void setPassword(String password) {
        UserAccount.currentPassword = password;
        passwordEdit.setText(password);
    }

    @Override
    public void onClick(View v) {
        try {
            int viewId = v.getId();
            if (viewId == ResourceHelper.getResourceId("id", "rentadex_login_btn_submit")) {    //登录
                this.login(userNameEdit.getText().toString(), passwordEdit.getText().toString());
            } else if (viewId == ResourceHelper.getResourceId("id", "rentadex_register_btn_submit")) {    //注册
                this.replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new RegisterFragment());
            } else if (viewId == ResourceHelper.getResourceId("id", "rentadex_login_text_modify_password")) {    //修改登录密码
                this.replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new ModifyPasswordFragment());
            } else if (viewId == ResourceHelper.getResourceId("id", "rentadex_login_layout_arrow")) {        //下拉列表按钮
                this.showUserNamePopup();
            } else if (viewId == ResourceHelper.getResourceId("id", "rentadex_login_layout_eye")) {        //显示密码按钮
                // Flips the flag and switches between plain and masked text, changing the label
                // text to match.
                this.passwordVisible = !this.passwordVisible;
                if (this.passwordVisible) {
                    this.showPasswordText.setText("隐藏");
                    this.passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    this.showPasswordText.setText("显示");
                    this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                this.passwordEdit.postInvalidate();
            } else if (viewId == ResourceHelper.getResourceId("id", "rentadex_login_bind_telephone")) {
                this.replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new BindPhoneFragment());
            } else if (viewId == ResourceHelper.getResourceId("id", "rentadex_login_text_forget_pw")) {
                this.replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new ResetPasswordFragment());
            } else if (viewId == ResourceHelper.getResourceId("id", "rentadex_fast_register_btn_submit")) {
                // A user-started registration gets a fresh retry budget, so earlier automatic
                // retries don't count against it.
                this.retryCount = 0;
                this.autoRegister();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void login(String userName, String password) {
        // When the credentials fail the local check, the account is still saved with its logged-in
        // flag false, and no request is sent.
        if (!SdkCore.isValidLogin(this.getActivity(), userName, password)) {
            SdkCore.getInstance().saveAccount(getActivity(),
                    userName, password, false);
            return;
        }
        if (RentaDexManager.isSdkDebug()) {
            Log.i("RentaDexSdk", "userName:" + userName + " ; password:******");
        }

        String url = SdkCore.buildLoginUrl(getActivity(), userName, password);
        if (RentaDexManager.isSdkDebug()) {
            Log.i("RentaDexSdk", "login:" + userName);
        }

        // Request type 1 marks a login, and onRequestResult uses it to route the response to
        // onLoginResult.
        this.startRequest(1, url);
        showWait("登录中..", null);
    }

    public void autoRegister() {
        String url = SdkCore.buildOneKeyRegisterUrl(getActivity());
        if (RentaDexManager.isSdkDebug()) {
            Log.i("RentaDexSdk", "auto register:" + url);
        }
        // Request type 2 routes the response to onRegisterResult, which may call back here to
        // retry.
        this.startRequest(2, url);
        showWait("正在注册..", "");
    }

    public void showUserNamePopup() {
        List<UserAccount> accounts = SdkCore.getInstance().
                getAccounts(getActivity());
        int userCount = accounts.size();
        // With no saved accounts no popup is shown.
        if (userCount <= 0)
            return;

        List<Map<String, Object>> itemDatas = new ArrayList<Map<String, Object>>();
        Map<String, Object> item = null;

        for (UserAccount data : accounts) {
            item = new HashMap<String, Object>();
            // Each row map keeps the record id under "id" and the name under the key that the
            // adapter binds to the row's text view.
            item.put("id", data.recordId);
            item.put("rentadex_login_list_user_name", data.userName);
            itemDatas.add(item);
        }

        AccountListAdapter adapter = new AccountListAdapter(
                getActivity(),
                itemDatas,
                ResourceHelper.getResourceId("layout", "rentadex_login_user_item"),
                new String[]{"rentadex_login_list_user_name"},
                new int[]{ResourceHelper.getResourceId("id", "rentadex_login_list_user_name")});
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setBackgroundColor(Color.WHITE);

        float density = getActivity().getResources().getDisplayMetrics().density;
        // Each row gets 32 dp, and the height shows at most five rows. For example, density 2 and
        // 7 accounts give 64 px times 5 = 320 px, and the list scrolls for the rest.
        int popSize = (int) (32 * density);

        // The anchor is looked up on the activity rather than on this fragment's view, so the form
        // must be attached. The popup width matches that row so the dropdown lines up under it.
        View baseView = getActivity().findViewById(ResourceHelper.getResourceId("id", "rentadex_login_layout_user"));
        userNamePopup = new PopupWindow(getActivity());
        userNamePopup.setContentView(listView);
        userNamePopup.setWidth(baseView.getWidth());
        userNamePopup.setHeight(popSize * (userCount > 5 ? 5 : userCount));
        // Focusable together with outside-touchable lets a tap outside the popup close it.
        userNamePopup.setFocusable(true);
        userNamePopup.setTouchable(true);
        userNamePopup.setOutsideTouchable(true);
        userNamePopup.showAsDropDown(baseView, 0, 0);
    }

    /**
     * 自动填充已保存的第一个账号
     */
    public void fillLastAccount() {
        List<UserAccount> accounts = SdkCore.getInstance().
                getAccounts(getActivity());
        if (accounts.size() > 0) {
            UserAccount account = accounts.get(0);
            this.setUserName(account.userName);
            this.setPassword(account.getPassword());
        } else {
            this.setUserName("");
            this.setPassword("");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks count only while a popup is open. After one selection the popup is dismissed and
        // the reference is dropped.
        if (this.userNamePopup != null) {
            TextView userNameText = (TextView) view.
                    findViewById(ResourceHelper.getResourceId("id", "rentadex_login_list_user_name"));
            if (userNameText != null) {
                // Looks the account up by the name shown in the row rather than by position. If no
                // saved account matches, the fields stay unchanged but the popup still closes.
                UserAccount data = SdkCore.getInstance().findAccount(getActivity(),
                        userNameText.getText().toString());
                if (data != null) {
                    setUserName(data.userName);
                    setPassword(data.getPassword());
                }
            }

            this.userNamePopup.dismiss();
            this.userNamePopup = null;
        }
    }

    @Override
    public void onRequestResult(int requestType, int resultCode, String resultStr) {
        // Logs the raw response, body included, when either debug flag is set.
        if (RentaDexManager.isSdkDebug() || RentaDexManager.isDebug()) {
            String requestStr = requestType + "";
            if (requestType == 1) {
                requestStr = "login";
            } else if (requestType == 2) {
                requestStr = "auto register";
            }
            String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s",
                    requestStr, resultCode, resultStr);
            Log.i("RentaDexSdk", strLog);
        }
        if (requestType == 1) {
            onLoginResult(resultCode, resultStr);
            // 自动登录失败时显示登录界面，以便重新输入
            if (userNameEdit == null && !getActivity().isFinishing()) {
                UserAccount.isLoggedIn = false;
                this.replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new LoginFragment());
            }
        } else if (requestType == 2) {
            onRegisterResult(resultCode, resultStr);
        }
    }

    public void onLoginResult(int resultCode, String resultStr) {
        // A non-zero resultCode skips JSON parsing and shows resultStr as is in the toast.
        if (resultCode != 0) {
            Toast.makeText(getActivity(), "未知错误 " + resultStr, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject jsonArg = new JSONObject(resultStr);
            int ret = jsonArg.getInt("ret");
            if (ret == 0) {
                // Missing data, user_id or session_id is only logged. No toast or callback
                // follows.
                if (!jsonArg.has("data") || jsonArg.getJSONObject("data") == null) {
                    Log.e("RentaDexSdk", "login callback data empty!");
                    return;
                }
                JSONObject json = jsonArg.getJSONObject("data");
                if (!json.has("user_id") || json.getString("user_id") == null
                        || !json.has("session_id") || json.getString("session_id") == null) {
                    Log.e("RentaDexSdk", "login callback data arg empty!");
                    return;
                }
                // The server's user_id is stored as the shared token and later passed on as the
                // callback's userId.
                UserAccount.token = json.getString("user_id");

                String userName = "";
                // On auto-login there are no form fields, so the credentials come from the shared
                // values that login was called with.
                if (userNameEdit == null) {
                    userName = UserAccount.currentUserName;
                } else {
                    userName = userNameEdit.getText().toString();
                }
                String password = "";
                if (passwordEdit == null) {
                    password = UserAccount.currentPassword;
                } else {
                    password = passwordEdit.getText().toString();
                }
                UserAccount.currentUserName = userName;
                UserAccount.currentPassword = password;
                // Saved with the logged-in flag true, so onCreateView logs in automatically when
                // it reads this as the first saved account.
                SdkCore.getInstance().saveAccount(getActivity(), userName, password, true);

                // The activity is finished before the callback fires, and the isFinishing check in
                // onRequestResult depends on this order.
                getActivity().finish();

                // 登录成功，通知回调
                LoginCallBackData data = new LoginCallBackData();
                data.userId = UserAccount.token;
                data.sessionId = json.getString("session_id");
                data.username = userName;
                RentaDexManager.loginCallback(RentaDexLoginCallback.SUCCEED, "succeed", data);
            } else if (-1 == ret) {
                Toast.makeText(getActivity(), "账号不存在", Toast.LENGTH_SHORT).show();
            } else if (-2 == ret) {
                Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "其他错误：" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册结果回调函数
     */
    public void onRegisterResult(int resultCode, String resultStr) {
        if (resultCode != 0) {
            Toast.makeText(getActivity(), "注册失败 " + resultStr,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonArg = new JSONObject(resultStr);
            int ret = jsonArg.getInt("ret");
            // optString gives an empty string when account or password is absent, so reading them
            // before checking ret throws nothing.
            String userName = jsonArg.optString("account");
            String password = jsonArg.optString("password");
            if (ret == 0) {
                //注册成功，并自动登录
                SdkCore.getInstance().saveAccount(getActivity(),
                        userName, password);

                // The form is filled before login is called because onLoginResult takes the
                // credentials from the edit fields, not from the arguments passed to login.
                setUserName(userName);
                setPassword(password);
                this.login(userName, password);
            } else if (1 == ret) {
                // ret 1 starts another one-key registration. With retryCount starting at 0, one
                // click sends at most 11 requests (the first plus 10 retries) before the toast is
                // shown.
                if (this.retryCount < 10) {
                    this.retryCount++;
                    this.autoRegister();
                } else {
                    Toast.makeText(getActivity(), "账号已经注册", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Any other ret shows msg, and a missing msg throws JSONException, which is only
                // printed.
                Toast.makeText(getActivity(), "其他错误:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
