/*
 * Shows a change-password form prefilled with the shared current user name and password, checks
 * the input, and sends a password change request tagged as request type 4. The response comes back
 * through onRequestResult. On success it stores the new password in the shared UserAccount fields
 * and the saved accounts, then returns to a new LoginFragment. Errors are reported in toasts, and
 * both the back button and the form's return button go back to a LoginFragment.
 */
package com.rentadex.sdk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordFragment extends BaseFragment {
    protected EditText userNameEdit = null;
    protected EditText oldPasswordEdit = null;
    protected EditText newPasswordEdit = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View modifyView = null;
        try {
            modifyView = inflater.inflate(ResourceHelper.getResourceId("layout", "rentadex_modify_password_view"), container,
                    false);
            bindClick(modifyView, ResourceHelper.getResourceId("id", "rentadex_modify_btn_return"));
            bindClick(modifyView, ResourceHelper.getResourceId("id", "rentadex_modify_btn_submit"));
            userNameEdit = (EditText) modifyView.findViewById(ResourceHelper.getResourceId("id", "rentadex_modify_edit_user"));
            oldPasswordEdit = (EditText) modifyView.findViewById(ResourceHelper.getResourceId("id",
                    "rentadex_modify_edit_old_password"));
            newPasswordEdit = (EditText) modifyView.findViewById(ResourceHelper.getResourceId("id",
                    "rentadex_modify_edit_new_password"));

            // Prefills from the shared fields, so a user coming from the login screen only needs
            // to type the new password.
            userNameEdit.setText(UserAccount.currentUserName);
            oldPasswordEdit.setText(UserAccount.currentPassword);
        } catch (Exception e) {
            // Failures during inflation are only printed, and the returned view may then be null.
            e.printStackTrace();
        }

        return modifyView;
    }

    @Override
    public void onClick(View v) {
        try {
            int viewId = v.getId();
            if (viewId == ResourceHelper.getResourceId("id", "rentadex_modify_btn_submit")) {
                this.modifyPassword();
            } else if (viewId == ResourceHelper.getResourceId("id", "rentadex_modify_btn_return")) {
                // The return button reuses the back handling, and its true result is ignored here.
                this.isBackIntercepted();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isBackIntercepted() {
        // Always swaps in a fresh LoginFragment and returns true, so the back press goes no
        // further.
        this.replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new LoginFragment());
        return true;
    }

    public void modifyPassword() {
        String userName = this.userNameEdit.getText().toString();
        String oldPassword = this.oldPasswordEdit.getText().toString();
        String newPassword = this.newPasswordEdit.getText().toString();
        // The checks run in order: identical passwords, then the user name and old password
        // through isValidLogin, then the new password through isValidPassword. Any failure stops
        // before a request is built, and only the identical-password case shows a toast here.
        if (oldPassword.equals(newPassword)) {
            Toast.makeText(getActivity(), "新密码不能和旧密码相同！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!SdkCore.isValidLogin(this.getActivity(), userName, oldPassword)) {
            return;
        }
        if (!SdkCore.isValidPassword(this.getActivity(), newPassword))
            return;

        String url = SdkCore.buildResetPasswordUrl(this.getActivity(), userName, oldPassword, newPassword);
        if (RentaDexManager.isSdkDebug()) {
            Log.i("RentaDexSdk", "modify password:" + userName);
        }
        // Request type 4 is the only type onRequestResult acts on; other types are logged and
        // ignored.
        this.startRequest(4, url);
        showWait("修改密码中...", "");
    }

    @Override
    public void onRequestResult(int requestType, int resultCode, String resultStr) {
        if (RentaDexManager.isSdkDebug() || RentaDexManager.isDebug()) {
            String requestStr = requestType + "";
            if (requestType == 4) {
                requestStr = "update";
            }
            String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s",
                    requestStr, resultCode, resultStr);
            Log.i("RentaDexSdk", strLog);
        }
        if (requestType != 4) {
            return;
        }

        if (resultCode != 0) {
            Toast.makeText(getActivity(), "修改密码失败 " + resultStr,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonArg = new JSONObject(resultStr);
            int ret = jsonArg.getInt("ret");
            if (ret == 0) {
                // The values are read from the form again when the response arrives, not captured
                // when the request was sent, so edits made while waiting are what get saved.
                String userName = this.userNameEdit.getText().toString();
                String password = this.newPasswordEdit.getText().toString();
                //更新当前账号密码
                UserAccount.currentUserName = userName;
                UserAccount.currentPassword = password;
                SdkCore.getInstance().saveAccount(getActivity(), userName, password);

                Toast.makeText(getActivity(), "修改密码成功！", Toast.LENGTH_SHORT).show();
                // The new LoginFragment prefills from the updated shared values.
                this.replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new LoginFragment());
            } else if (-1 == ret) {
                // ret -1 and -2 get fixed messages. Other codes show msg, and a missing msg throws
                // JSONException, which is only printed.
                Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT).show();
            } else if (-2 == ret) {
                Toast.makeText(getActivity(), "原密码错误", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "修改密码失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
