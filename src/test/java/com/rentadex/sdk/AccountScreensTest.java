/*
 * Drives the account screens reached from the login form under Robolectric against the test
 * server. These cover register, modify password, bind phone, reset password, the saved-accounts
 * popup and the show/hide password toggle. Each test opens the login screen, types into views
 * found by resource id, clicks, and waits for the expected toast text or a login callback. Tests
 * that need an existing account create it on the server first through registerOnServer.
 */
package com.rentadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentadex.sdk.Util.AccountDatabaseHelper;
import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.fragment.LoginFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountScreensTest extends SdkTestBase {

    @Test
    public void registerScreenMakesAccountAndReturnsToLogin() throws Exception {
        RentaDexActivity activity = openLogin();
        String name = newName();
        // The same name is registered twice: the first pass expects success and the second expects
        // the account-exists toast.
        for (String answer : new String[] {"注册成功!", "帐号已存在"}) {
            click(activity, "rentadex_register_btn_submit");
            type(activity, "rentadex_register_edit_user", name);
            type(activity, "rentadex_register_edit_password", "secret1");
            click(activity, "rentadex_register_btn_register");
            waitForToast(answer);
        }
        // Returning from the register screen fills the login form with the name and password just
        // registered.
        click(activity, "rentadex_register_btn_return");
        assertEquals(name, text(activity, "rentadex_login_edit_user"));
        assertEquals("secret1", text(activity, "rentadex_login_edit_password"));
    }

    @Test
    public void modifyPasswordChecksOldOneAndNewOneLogsIn() throws Exception {
        String name = registerOnServer("secret1");
        RentaDexActivity activity = openLogin();
        click(activity, "rentadex_login_text_modify_password");
        type(activity, "rentadex_modify_edit_user", name);
        // The wrong old password goes first, so the test checks the refusal before the real
        // change.
        type(activity, "rentadex_modify_edit_old_password", "wrong11");
        type(activity, "rentadex_modify_edit_new_password", "secret2");
        click(activity, "rentadex_modify_btn_submit");
        waitForToast("原密码错误");
        type(activity, "rentadex_modify_edit_old_password", "secret1");
        click(activity, "rentadex_modify_btn_submit");
        waitForToast("修改密码成功！");
        // After a successful change the login form holds the new password, and submitting it must
        // produce a login callback.
        assertEquals("secret2", text(activity, "rentadex_login_edit_password"));
        click(activity, "rentadex_login_btn_submit");
        waitFor(() -> !logins.isEmpty());
    }

    @Test
    public void bindPhoneSendsCodeAndBindsWithIt() throws Exception {
        String name = registerOnServer("secret1");
        RentaDexActivity activity = openLogin();
        click(activity, "rentadex_login_bind_telephone");
        type(activity, "rentadex_bind_edit_user", name);
        type(activity, "rentadex_bind_edit_password", "secret1");
        type(activity, "rentadex_edit_telephone", "17712345678");
        click(activity, "rentadex_send_code_btn_submit");
        waitForToast("发送成功");
        // After the code is sent, the send button stays disabled.
        assertFalse(view(activity, "rentadex_send_code_btn_submit").isEnabled());
        String code = server.codeFor(name);
        // Picks a code that is surely wrong: "2222" if the server's code is "1111", otherwise
        // "1111". The test expects the code-timeout toast for a wrong code.
        type(activity, "rentadex_edit_vertify_code", code.equals("1111") ? "2222" : "1111");
        click(activity, "rentadex_bind_btn_submit");
        waitForToast("验证码超时");
        type(activity, "rentadex_edit_vertify_code", code);
        click(activity, "rentadex_bind_btn_submit");
        waitForToast("绑定成功");
    }

    @Test
    public void resetPasswordWithCodeFromBoundPhone() throws Exception {
        String name = registerOnServer("secret1");
        // Binds the phone directly through the SdkCore URL builders, using the code the server
        // issued, so the reset flow has a bound phone to send to.
        request(SdkCore.buildSmsCodeUrl(game, name, "13812345678", "secret1"));
        request(SdkCore.buildBindPhoneUrl(game, name, "13812345678", "secret1", server.codeFor(name)));
        RentaDexActivity activity = openLogin();
        click(activity, "rentadex_login_text_forget_pw");
        type(activity, "rentadex_reset_edit_user", name);
        click(activity, "rentadex_reset_send_code_btn_submit");
        waitForToast("发送成功");
        type(activity, "rentadex_reset_edit_vertify_code", server.codeFor(name));
        type(activity, "rentadex_reset_edit_password", "secret2");
        click(activity, "rentadex_reset_btn_submit");
        waitForToast("设置成功");

        // The old password must now be refused while the name stays in the form. Only the new one
        // logs in.
        type(activity, "rentadex_login_edit_password", "secret1");
        click(activity, "rentadex_login_btn_submit");
        waitForToast("密码错误");
        assertEquals(name, text(activity, "rentadex_login_edit_user"));
        type(activity, "rentadex_login_edit_password", "secret2");
        click(activity, "rentadex_login_btn_submit");
        waitFor(() -> !logins.isEmpty());
    }

    /**
     * The popup shown by the arrow holds a ListView as its content view.
     */
    private static ListView popupList() {
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Builds each row through the adapter and reads its name text, so the order seen is the
     * adapter's order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(
                    ResourceHelper.getResourceId("id", "rentadex_login_list_user_name"))).getText().toString());
        }
        return names;
    }

    @Test
    public void savedAccountsListPicksAndDeletes() throws Exception {
        for (String name : new String[] {"first_1", "second_2", "third_3"}) {
            SdkCore.getInstance().saveAccount(game, name, "pw_" + name);
            // Saves are spaced over a second apart so each row gets a distinct seconds timestamp,
            // which makes the newest-first order deterministic.
            Thread.sleep(1100); // the table keeps the time in seconds
        }
        // Clearing the cached list makes the login screen reload the accounts from the database.
        setField(SdkCore.getInstance(), "accountList", null);
        RentaDexActivity activity = openLogin();
        assertEquals("third_3", text(activity, "rentadex_login_edit_user"));

        click(activity, "rentadex_login_layout_arrow");
        ListView list = popupList();
        assertEquals(List.of("third_3", "second_2", "first_1"), names(list));
        // Row 2 is first_1, the oldest. Picking it fills both name and password.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        assertEquals("first_1", text(activity, "rentadex_login_edit_user"));
        assertEquals("pw_first_1", text(activity, "rentadex_login_edit_password"));

        click(activity, "rentadex_login_layout_arrow");
        list = popupList();
        ListAdapter adapter = list.getAdapter();
        int dele = ResourceHelper.getResourceId("id", "rentadex_login_list_dele");
        // Deletes row 1 (second_2). The list and the database shrink to two, and the chosen
        // first_1 stays in the form.
        adapter.getView(1, null, list).findViewById(dele).performClick();
        assertEquals(List.of("third_3", "first_1"), names(list));
        assertEquals(2, new AccountDatabaseHelper(game).queryAccounts(null, null).size());
        assertEquals("first_1", text(activity, "rentadex_login_edit_user"));

        // Row 1 is now first_1, the account shown in the form. Deleting it moves the form to the
        // remaining third_3 with its password.
        adapter.getView(1, null, list).findViewById(dele).performClick();
        assertEquals("third_3", text(activity, "rentadex_login_edit_user"));
        assertEquals("pw_third_3", text(activity, "rentadex_login_edit_password"));
        assertEquals("third_3", new AccountDatabaseHelper(game).queryAccounts(null, null).get(0).userName);
    }

    @Test
    public void eyeTogglesPasswordAndEveryScreenLeadsBack() throws Exception {
        RentaDexActivity activity = openLogin();
        EditText password = (EditText) view(activity, "rentadex_login_edit_password");
        click(activity, "rentadex_login_layout_eye");
        assertEquals("隐藏", text(activity, "rentadex_login_text_eye"));
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(activity, "rentadex_login_layout_eye");
        assertEquals("显示", text(activity, "rentadex_login_text_eye"));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Each pair is the id of the control that opens a screen, then the id of that screen's
        // return button.
        String[][] screens = {
            {"rentadex_register_btn_submit", "rentadex_register_btn_return"},
            {"rentadex_login_text_modify_password", "rentadex_modify_btn_return"},
            {"rentadex_login_bind_telephone", "rentadex_bind_btn_return"},
            {"rentadex_login_text_forget_pw", "rentadex_reset_btn_return"}};
        for (String[] link : screens) {
            click(activity, link[0]);
            assertFalse(screen(activity) instanceof LoginFragment);
            click(activity, link[1]);
            assertTrue(screen(activity) instanceof LoginFragment);
            click(activity, link[0]);
            // The back key must be consumed, returning true, and lead back to the login form
            // without finishing the activity.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(link[0], screen(activity) instanceof LoginFragment);
        }
        assertFalse(activity.isFinishing());
    }
}
