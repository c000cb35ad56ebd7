package com.rentadex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.rentadex.sdk.RentaDexActivity;
import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.fragment.LoginFragment;
import com.rentadex.sdk.fragment.PayFragment;
import com.rentadex.stubs.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the example under Robolectric as the host: starts the stand-in server (holding the account
 * player_one with password secret123), the game activity and
 * each activity that the SDK asks for, and plays the player (name and password from -Dplayer.name
 * and -Dplayer.password; fast register when no name is given; Alipay on the pay screen).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleRunner {
    private int toastsSeen = 0;

    @Test
    public void play() throws Exception {
        PlatformServer server = PlatformServer.start(443, System.getProperty("stub.keystore"),
                System.getProperty("stub.storepass"), GameActivity.APP_KEY, new int[] {1, 10});
        server.addAccount("player_one", "secret123");
        try {
            Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            boolean loginTried = false;
            for (int i = 0; i < 3000 && !GameActivity.loggedOut; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                if (printToasts() && loginTried) {
                    return; // the login screen's message: nothing more happens
                }
                Intent intent = shadowOf(game).getNextStartedActivity();
                if (intent == null) {
                    continue;
                }
                Activity screen = Robolectric.buildActivity(RentaDexActivity.class, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                Object fragment = screen.getFragmentManager().findFragmentByTag("flag");
                if (fragment instanceof LoginFragment) {
                    String name = System.getProperty("player.name", "");
                    if (name.isEmpty()) {
                        System.out.println("example: tapping fast register");
                        click(screen, "rentadex_fast_register_btn_submit");
                    } else {
                        System.out.println("example: logging in as " + name);
                        ((EditText) find(screen, "rentadex_login_edit_user")).setText(name);
                        ((EditText) find(screen, "rentadex_login_edit_password"))
                                .setText(System.getProperty("player.password", ""));
                        click(screen, "rentadex_login_btn_submit");
                    }
                    loginTried = true;
                } else if (fragment instanceof PayFragment) {
                    loginTried = false;
                    System.out.println("example: paying with Alipay");
                    click(screen, "rentadex_pay_layout_ali");
                    click(screen, "rentadex_pay_btn_submit");
                }
            }
        } finally {
            printToasts();
            server.stop();
        }
    }

    private static android.view.View find(Activity screen, String id) {
        return screen.findViewById(ResourceHelper.getResourceId("id", id));
    }

    private static void click(Activity screen, String id) {
        find(screen, id).performClick();
    }

    /** Prints the latest toast if one was shown since the last call; true if there was one. */
    private boolean printToasts() {
        if (ShadowToast.shownToastCount() == toastsSeen) {
            return false;
        }
        toastsSeen = ShadowToast.shownToastCount();
        System.out.println("example: toast " + ShadowToast.getTextOfLatestToast());
        return true;
    }
}
