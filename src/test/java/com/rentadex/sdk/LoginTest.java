package com.rentadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.rentadex.sdk.Util.AccountDatabaseHelper;
import com.rentadex.sdk.Util.UserAccount;
import com.rentadex.sdk.fragment.LoginFragment;

import java.util.List;

import org.junit.Test;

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
}
