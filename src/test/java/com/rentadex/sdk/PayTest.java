/*
 * Tests the pay flow after a login: argument checks in RentaDexManager.pay, the pay screen's text
 * and method choice, the Alipay result reaching the pay callback, and the sign-request failure
 * path. It also covers the reports the SDK sends to the server. eventsBefore records the server's
 * event count before each test, so reported only matches events sent during that test. Pay
 * callbacks gather in pays as "code desc" strings.
 */
package com.rentadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.fragment.WebViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends SdkTestBase {
    private final List<String> pays = new ArrayList<>();
    private final RentaDexPayCallback payCallback = (code, desc) -> pays.add(code + " " + desc);
    private int eventsBefore;

    @Before
    public void countEvents() {
        eventsBefore = server.events().size();
    }

    private LoginCallBackData loginNew() throws Exception {
        return loginAs(registerOnServer("secret1"), "secret1");
    }

    private RentaDexActivity openPay(String orderId) {
        RentaDexManager.pay(game, 600, "60 gems", orderId, "extra", payCallback);
        return openStarted(RentaDexActivity.class);
    }

    /**
     * Events are tab-separated lines, matched by prefix against the events sent since the test
     * began.
     */
    private boolean reported(String prefix) {
        return server.events().stream().skip(eventsBefore).anyMatch(event -> event.startsWith(prefix));
    }

    @Test
    public void initTimerSendsReportsAndConfigHidesUnlistedPayMethods() throws Exception {
        LoginCallBackData user = loginNew();
        // the timer's first run, ten seconds after init
        waitFor(() -> !SdkCore.getInstance().isPayTypeSupported(1));
        waitFor(() -> reported("start\t\t\t\t\t" + SdkCore.deviceUuid + "\tAndroid\t")
                && reported("alive\t\t\t\t\t" + SdkCore.deviceUuid + "\t" + user.userId));

        RentaDexActivity pay = openPay("order-1");
        // Alipay's row and divider are hidden, WeChat's row shows and UnionPay's row is hidden.
        assertEquals(View.GONE, view(pay, "rentadex_pay_layout_ali").getVisibility());
        assertEquals(View.GONE, view(pay, "rentadex_pay_line_ali").getVisibility());
        assertEquals(View.VISIBLE, view(pay, "rentadex_pay_layout_weixin").getVisibility());
        assertEquals(View.GONE, view(pay, "rentadex_pay_layout_union").getVisibility());
    }

    @Test
    public void payIsRefusedBeforeInitOrLoginAndForBadArguments() throws Exception {
        RentaDexManager.pay(game, 600, "60 gems", "order-2", "", payCallback);
        assertNull(shadowOf(game).getNextStartedActivity());
        RentaDexManager.init(game, APP_ID, APP_KEY, true);
        RentaDexManager.pay(game, 600, "60 gems", "order-2", "", payCallback);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        loginNew();
        // Amounts are in fen: 0.001 and 0.5 are under one fen and are refused with a toast, as are
        // an empty goods name and an empty order id.
        RentaDexManager.pay(game, 0.001, "60 gems", "order-2", "", payCallback);
        assertEquals("支付金额不能小于1分钱", ShadowToast.getTextOfLatestToast());
        RentaDexManager.pay(game, 600, "", "order-2", "", payCallback);
        RentaDexManager.pay(game, 600, "60 gems", "", "", payCallback);
        RentaDexManager.pay(game, 0.5, "60 gems", "order-2", "", payCallback);
        assertEquals("支付金额不能小于1分钱", ShadowToast.getTextOfLatestToast());
        // None of the refused calls started an activity.
        assertNull(shadowOf(game).getNextStartedActivity());
        // money is in fen: a part of a fen is not cut off
        RentaDexManager.pay(game, 1.5, "60 gems", "order-2", "", payCallback);
        // 1.5 fen is stored as 0.015 yuan, keeping the fraction.
        assertEquals(0.015, SdkCore.payMoney, 1e-9);
    }

    @Test
    public void initKeepsAndroidIdWhenPhoneStateIsDenied() throws Exception {
        SdkCore.androidId = SdkCore.deviceUuid = "";
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        RentaDexManager.init(game, APP_ID, APP_KEY, true);
        assertEquals("a1b2c3d4", SdkCore.androidId);
        assertFalse(SdkCore.getDeviceId(game).isEmpty());
    }

    @Test
    public void alipayAnswerReachesPayCallback() throws Exception {
        LoginCallBackData user = loginNew();
        RentaDexActivity pay = openPay("order-3");
        assertEquals("6.0元", text(pay, "rentadex_pay_text_money"));
        assertEquals("60 gems", text(pay, "rentadex_pay_text_goods"));
        // The last method clicked wins, so Alipay is sent as pay_type 1.
        click(pay, "rentadex_pay_layout_weixin");
        click(pay, "rentadex_pay_layout_ali");
        click(pay, "rentadex_pay_btn_submit");
        waitFor(() -> pays.size() == 1);
        // By default the Alipay stub answers with a failure, giving code -1 and the failed-payment
        // toast.
        assertEquals("-1 FAIL", pays.get(0));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        Map<String, String> sign = server.lastRequest("/order/payUrl");
        assertEquals("order-3", sign.get("app_order_id"));
        assertEquals("6.0", sign.get("money"));
        assertEquals("60 gems", sign.get("desc"));
        assertEquals("extra", sign.get("app_data"));
        assertEquals("1", sign.get("pay_type"));
        assertEquals(user.userId, sign.get("user_id"));

        // Makes the next Alipay answer a success, so the second submit gives "0 SUCCESS".
        PayTask.answerPaidForTest(true);
        click(pay, "rentadex_pay_btn_submit");
        waitFor(() -> pays.size() == 2);
        assertEquals("0 SUCCESS", pays.get(1));
    }

    @Test
    public void failedSignRequestIsRetriedTenTimes() throws Exception {
        loginNew();
        RentaDexActivity pay = openPay("order-4");
        // With the server down the sign request fails. The test expects the failure toast,
        // requestCode at 100010 and no pay callback.
        server.stop();
        try {
            click(pay, "rentadex_pay_btn_submit");
            waitForToast("获取签名失败 ");
            assertEquals(100010, (int) field(screen(pay), "requestCode"));
            assertTrue(pays.isEmpty());
        } finally {
            // Restarts the server in finally so later steps still have one, even when an assertion
            // failed.
            server = null;
            startServer();
        }
    }

    @Test
    public void setUserInfoSendsAliveReportWithRole() throws Exception {
        LoginCallBackData user = loginNew();
        RentaDexManager.setUserInfo("s1", "r1", "Hero", "10");
        // The role fields come after the user id in the same alive line.
        waitFor(() -> reported("alive\t\t\t\t\t" + SdkCore.deviceUuid + "\t" + user.userId + "\ts1\tr1\tHero\t10"));
    }

    @Test
    public void payPageShowsUrlAndReturnCloses() throws Exception {
        // The static default URL must be set before the activity is built so the page loads it.
        WebViewFragment.defaultUrl = "https://sdk.vendor.example/pay/page";
        RentaDexPayActivity page = Robolectric.buildActivity(RentaDexPayActivity.class).setup().get();
        ViewGroup root = (ViewGroup) screen(page).getView();
        // Child 1 of the root is the WebView and child 0 is the return control, which finishes the
        // activity.
        assertEquals(WebViewFragment.defaultUrl, shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
        root.getChildAt(0).performClick();
        assertTrue(page.isFinishing());
    }
}
