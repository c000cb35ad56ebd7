/*
 * Acts as the game side of the SDK: onCreate initialises it, registers a logout callback, then
 * starts a login. The rest runs as a chain of callbacks. A successful login sets role info and
 * starts a 60-gem pay order, and the pay callback logs out, which fires the logout callback and
 * sets loggedOut. Each step is started from the previous step's callback, so the order is fixed,
 * and a failed login stops the chain there.
 */
package com.rentadex.example;

import android.app.Activity;
import android.os.Bundle;

import com.rentadex.sdk.RentaDexLoginCallback;
import com.rentadex.sdk.RentaDexManager;

/**
 * The game's part: init, login, then role info and a pay order after a login, and logout after the
 * pay callback. Each callback is written to standard output.
 */
public class GameActivity extends Activity {
    public static final String APP_ID = "demo-app";
    public static final String APP_KEY = "demo-key";
    /**
     * volatile so that a write made in the logout callback is seen by whichever thread polls the
     * flag, such as ExampleRunner's loop.
     */
    public static volatile boolean loggedOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RentaDexManager.init(this, APP_ID, APP_KEY, true);
        RentaDexManager.setLogoutCallback(() -> {
            System.out.println("example: logout callback");
            loggedOut = true;
        });
        RentaDexManager.login(this, (code, desc, user) -> {
            System.out.println("example: login callback code=" + code + " desc=" + desc
                    + (user == null ? "" : " userId=" + user.userId + " sessionId=" + user.sessionId
                    + " username=" + user.username));
            // On any code other than SUCCEED, nothing more happens: no role info, no pay and no
            // logout.
            if (code != RentaDexLoginCallback.SUCCEED) {
                return;
            }
            RentaDexManager.setUserInfo("server1", "role42", "Hero", "10");
            // The order id adds the current millis so each run sends a new id. The amount is in
            // fen, so 600 shows as 6.0 yuan on the pay screen.
            RentaDexManager.pay(this, 600, "60 gems", "order-" + System.currentTimeMillis(), "from the example",
                    (payCode, payDesc) -> {
                        System.out.println("example: pay callback code=" + payCode + " desc=" + payDesc);
                        RentaDexManager.logout(this);
                    });
        });
    }
}
