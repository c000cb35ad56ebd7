/*
 * Checks the login screen against the test server. It covers a name-and-password login, the
 * server's error answers and the local length check, automatic login from a saved account marked
 * logged in, fast register, logout, and two fragment-lifecycle cases. Login callbacks gather in
 * logins, and saved accounts are read back from the account database to check what was stored. A
 * simulated game restart clears UserAccount.currentUserName and SdkCore's cached accountList
 * before opening the login screen again.
 */
package com.rentadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import com.rentadex.sdk.Util.AccountDatabaseHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.UserAccount;
import com.rentadex.sdk.fragment.LoginFragment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTestBase {

    @Test
    public void loginWithNameAndPasswordCallsBackAndSavesAccount() throws Exception {
        // Mounts external storage so the check at the end would find the database file if it were
        // written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        // The user id is all digits and equals UserAccount.token after the login.
        assertTrue(data.userId.matches("\\d+"));
        assertFalse(data.sessionId.isEmpty());
        assertEquals(data.userId, UserAccount.token);
        assertTrue(activity.isFinishing());

        List<UserAccount> saved = new AccountDatabaseHelper(game).queryAccounts(null, null);
        assertEquals(1, saved.size());
        assertEquals(name, saved.get(0).userName);
        assertTrue(saved.get(0).isLogin);
        // The stored password differs from the typed one, while getPassword gives the typed one
        // back.
        assertNotEquals("secret1", saved.get(0).password);
        assertEquals("secret1", saved.get(0).getPassword());
        // shared storage is readable by other apps: the accounts stay in the app's own files
        assertFalse(new File(Environment.getExternalStorageDirectory(), "haoxinsdk/db/rentadex_sdk.db").exists());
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
        // "abc" fails the local six-character check, so the toast appears at once, no request is
        // pending and no login callback arrives.
        type(activity, "rentadex_login_edit_user", "abc");
        click(activity, "rentadex_login_btn_submit");
        assertEquals("帐号不能小于6位", ShadowToast.getTextOfLatestToast());
        assertNull("no request", field(screen(activity), "pendingListener"));
        assertTrue(logins.isEmpty());
    }

    @Test
    public void savedAccountMarkedLoggedInLogsInByItselfOrShowsFormWhenRejected() throws Exception {
        String name = registerOnServer("secret1");
        // The saved password is wrong, so the automatic login is refused and the form shows
        // instead.
        SdkCore.getInstance().saveAccount(game, name, "oldpass1", true);
        setField(SdkCore.getInstance(), "accountList", null);
        RentaDexActivity activity = openLogin();
        // rejected: the login form shows, filled in, for the player to correct
        waitForToast("密码错误");
        assertTrue(LoginFragment.instance == screen(activity)); // the saved-accounts list refills this one
        assertEquals(name, text(activity, "rentadex_login_edit_user"));
        type(activity, "rentadex_login_edit_password", "secret1");
        click(activity, "rentadex_login_btn_submit");
        waitFor(() -> !logins.isEmpty());

        // the game starts again: the saved account logs in by itself
        UserAccount.currentUserName = "";
        setField(SdkCore.getInstance(), "accountList", null);
        activity = openLogin();
        waitFor(() -> logins.size() == 2);
        assertEquals(name, logins.get(1).username);
        // No login form view exists, because the automatic login succeeded without showing it.
        assertNull(view(activity, "rentadex_login_edit_user"));
    }

    @Test
    public void fastRegisterMakesSavesAndLogsInAnAccount() throws Exception {
        RentaDexActivity activity = openLogin();
        // With a wrong app key the server refuses the signature, and the fast-register error toast
        // carries its answer.
        RentaDexManager.s_appKey = "wrong-key"; // the server answers without account and password
        click(activity, "rentadex_fast_register_btn_submit");
        waitForToast("其他错误:bad sign");
        RentaDexManager.s_appKey = APP_KEY;
        click(activity, "rentadex_fast_register_btn_submit");
        waitFor(() -> !logins.isEmpty());
        String name = logins.get(0).username;
        // The fast-registered name is the one sent to the server's login path.
        assertEquals(name, server.lastRequest("/HxSDK/login").get("name"));
        assertTrue(SdkCore.getInstance().findAccount(game, name).isLogin);
    }

    @Test
    public void logoutCallsBackAndStopsAutoLogin() throws Exception {
        String name = registerOnServer("secret1");
        // A one-element array lets the lambda set a flag the test can read.
        boolean[] loggedOut = {false};
        RentaDexManager.setLogoutCallback(() -> loggedOut[0] = true);
        loginAs(name, "secret1");
        RentaDexManager.logout(game);
        assertTrue(loggedOut[0]);
        assertEquals("", UserAccount.token);
        List<UserAccount> saved = new AccountDatabaseHelper(game).queryAccounts(null, null);
        assertEquals(1, saved.size());
        assertEquals(name, saved.get(0).userName);
        // Logout keeps the saved account but clears its logged-in mark and the token, so the next
        // start shows the form instead of logging in.
        assertFalse(saved.get(0).isLogin);

        // the game starts again: the login screen shows the saved account instead of logging in
        UserAccount.currentUserName = "";
        setField(SdkCore.getInstance(), "accountList", null);
        RentaDexActivity activity = openLogin();
        assertEquals(name, text(activity, "rentadex_login_edit_user"));
        assertEquals(1, logins.size());
    }

    @Test
    public void leavingScreenWhileWaitingClosesWaitDialog() throws Exception {
        RentaDexActivity activity = openLogin();
        type(activity, "rentadex_login_edit_user", newName());
        type(activity, "rentadex_login_edit_password", "secret1");
        // performClick without waiting leaves the request pending, so the wait dialog is still
        // showing.
        view(activity, "rentadex_login_btn_submit").performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        view(activity, "rentadex_register_btn_submit").performClick();
        // Runs the pending fragment switch now, so the dialog's state after leaving the login form
        // can be checked.
        activity.getFragmentManager().executePendingTransactions();
        assertFalse(wait.isShowing());
    }

    @Test
    public void recreatedScreenIsNotAddedTwice() throws Exception {
        RentaDexManager.init(game, APP_ID, APP_KEY, true);
        RentaDexManager.login(game, loginCallback);
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<RentaDexActivity> controller = Robolectric.buildActivity(RentaDexActivity.class, intent).setup();
        controller.recreate();
        idle();
        // After recreate, the fragment manager must hold exactly one fragment.
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
    }
}
