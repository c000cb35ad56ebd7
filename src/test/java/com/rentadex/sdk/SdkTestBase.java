package com.rentadex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.UserAccount;
import com.rentadex.stubs.PlatformServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** Plays the game's part: a plain activity that calls RentaDexManager, and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class SdkTestBase {
    protected static final String APP_ID = "1001";
    protected static final String APP_KEY = "test-app-key";
    protected static PlatformServer server;

    protected Activity game;
    protected final List<LoginCallBackData> logins = new ArrayList<>();
    protected final RentaDexLoginCallback loginCallback = (code, desc, data) -> {
        if (code == 0) logins.add(data);
    };

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = PlatformServer.start(443, System.getProperty("stub.keystore"),
                    System.getProperty("stub.storepass"), APP_KEY, new int[] {2, 10});
        }
    }

    /** Each test starts as a freshly started game process. */
    @Before
    public void resetSdk() throws Exception {
        RentaDexManager.s_isInit = false;
        RentaDexManager.s_loginCallback = null;
        RentaDexManager.s_payCallback = null;
        RentaDexManager.s_logoutCallback = null;
        UserAccount.currentUserName = UserAccount.currentPassword = UserAccount.token = "";
        UserAccount.serverId = UserAccount.roleId = UserAccount.roleName = UserAccount.roleLevel = "";
        UserAccount.isLoggedIn = false;
        UserAccount.codeSentTime = 0;
        SdkCore sdk = SdkCore.getInstance();
        Timer timer = field(sdk, "timer");
        if (timer != null) timer.cancel();
        HandlerThread http = field(sdk, "handlerThread");
        if (http != null) http.quit();
        for (String name : new String[] {"timer", "accountList", "payTypeSet", "httpHandler", "handlerThread"}) {
            setField(sdk, name, null);
        }
        setField(sdk, "configLoaded", false);
        setField(sdk, "reportSent", false);
        setField(sdk, "aliveElapsed", 590000L);
        PayTask.answerPaidForTest(false);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) throws Exception {
        return (T) declared(target, name).get(target);
    }

    protected static void setField(Object target, String name, Object value) throws Exception {
        declared(target, name).set(target, value);
    }

    private static Field declared(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
            }
        }
    }

    protected static String newName() {
        return "t_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most about 15 seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the activity that the SDK last asked Android to start. */
    protected <T extends Activity> T openStarted(Class<T> type) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null
                && intent.getComponent().getClassName().equals(type.getName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected RentaDexActivity openLogin() {
        RentaDexManager.init(game, APP_ID, APP_KEY, true);
        RentaDexManager.login(game, loginCallback);
        return openStarted(RentaDexActivity.class);
    }

    protected static Fragment screen(Activity activity) {
        idle();
        return activity.getFragmentManager().findFragmentByTag("flag");
    }

    protected static View view(Activity activity, String id) {
        return activity.findViewById(ResourceHelper.getResourceId("id", id));
    }

    protected static String text(Activity activity, String id) {
        return ((android.widget.TextView) view(activity, id)).getText().toString();
    }

    protected static void type(Activity activity, String id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    protected static void click(Activity activity, String id) {
        view(activity, id).performClick();
        idle();
    }

    /** Sends a request through the SDK and returns the server's answer. */
    protected static String request(String url) throws InterruptedException {
        String[] answer = new String[1];
        SdkCore.sendRequest(0, url, (type, code, result) -> answer[0] = result);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    protected String registerOnServer(String password) throws InterruptedException {
        String name = newName();
        RentaDexManager.init(game, APP_ID, APP_KEY, true);
        assertTrue(request(SdkCore.buildRegisterUrl(game, name, password)).contains("\"ret\":0"));
        return name;
    }

    /** Logs in through the login screen, as a player types it. */
    protected LoginCallBackData loginAs(String name, String password) throws InterruptedException {
        RentaDexActivity activity = openLogin();
        type(activity, "rentadex_login_edit_user", name);
        type(activity, "rentadex_login_edit_password", password);
        click(activity, "rentadex_login_btn_submit");
        waitFor(() -> !logins.isEmpty());
        return logins.get(logins.size() - 1);
    }
}
