package com.rentadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.rentadex.sdk.Util.AccountDatabaseHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.UserAccount;
import com.rentadex.sdk.fragment.LoginFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTestBase {

    @Test
    public void loginWithNameAndPasswordCallsBackAndSavesAccount() throws Exception {
        String name = registerOnServer("secret1");
        RentaDexActivity activity = openLogin();
        assertTrue(screen(activity) instanceof LoginFragment);
        assertTrue(view(activity, "rentadex_login_edit_user") instanceof EditText);
        assertTrue(view(activity, "rentadex_login_edit_password") instanceof EditText);
        assertTrue(view(activity, "rentadex_login_btn_submit") instanceof Button);

        type(activity, "rentadex_login_edit_user", name);
        type(activity, "rentadex_login_edit_password", "secret1");
        click(activity, "rentadex_login_btn_submit");
        waitFor(() -> !logins.isEmpty());

        LoginCallBackData data = logins.get(0);
        assertEquals(name, data.username);
        assertTrue(data.userId.matches("\\d+"));
        assertFalse(data.sessionId.isEmpty());
        assertEquals(data.userId, UserAccount.token);
        assertTrue(activity.isFinishing());

        List<UserAccount> saved = new AccountDatabaseHelper(game).queryAccounts(null, null);
        assertEquals(1, saved.size());
        assertEquals(name, saved.get(0).userName);
        assertTrue(saved.get(0).isLogin);
        assertNotEquals("secret1", saved.get(0).password);
        assertEquals("secret1", saved.get(0).getPassword());
    }

    @Test
    public void loginShowsServerAnswersAndChecksNameFirst() throws Exception {
        String name = registerOnServer("secret1");
        RentaDexActivity activity = openLogin();
        type(activity, "rentadex_login_edit_user", name);
        type(activity, "rentadex_login_edit_password", "wrong11");
        click(activity, "rentadex_login_btn_submit");
        waitForToast("密码错误");
        type(activity, "rentadex_login_edit_user", newName());
        click(activity, "rentadex_login_btn_submit");
        waitForToast("账号不存在");
        type(activity, "rentadex_login_edit_user", "abc");
        click(activity, "rentadex_login_btn_submit");
        assertEquals("帐号不能小于6位", ShadowToast.getTextOfLatestToast());
        assertNull("no request", field(screen(activity), "pendingListener"));
        assertTrue(logins.isEmpty());
    }

    @Test
    public void savedAccountMarkedLoggedInLogsInByItself() throws Exception {
        String name = registerOnServer("secret1");
        SdkCore.getInstance().saveAccount(game, name, "secret1", true);
        setField(SdkCore.getInstance(), "accountList", null);
        RentaDexActivity activity = openLogin();
        waitFor(() -> !logins.isEmpty());
        assertEquals(name, logins.get(0).username);
        assertNull(view(activity, "rentadex_login_edit_user"));
    }

    @Test
    public void fastRegisterMakesSavesAndLogsInAnAccount() throws Exception {
        RentaDexActivity activity = openLogin();
        click(activity, "rentadex_fast_register_btn_submit");
        waitFor(() -> !logins.isEmpty());
        String name = logins.get(0).username;
        assertEquals(name, server.lastRequest("/HxSDK/login").get("name"));
        assertTrue(SdkCore.getInstance().findAccount(game, name).isLogin);
    }

    @Test
    public void logoutCallsBackAndStopsAutoLogin() throws Exception {
        String name = registerOnServer("secret1");
        boolean[] loggedOut = {false};
        RentaDexManager.setLogoutCallback(() -> loggedOut[0] = true);
        loginAs(name, "secret1");
        RentaDexManager.logout(game);
        assertTrue(loggedOut[0]);
        assertEquals("", UserAccount.token);
        List<UserAccount> saved = new AccountDatabaseHelper(game).queryAccounts(null, null);
        assertEquals(1, saved.size());
        assertEquals(name, saved.get(0).userName);
        assertFalse(saved.get(0).isLogin);

        // the game starts again: the login screen shows the saved account instead of logging in
        UserAccount.userId = "";
        setField(SdkCore.getInstance(), "accountList", null);
        RentaDexActivity activity = openLogin();
        assertEquals(name, text(activity, "rentadex_login_edit_user"));
        assertEquals(1, logins.size());
    }
}
