/*
 * Hosts either the login screen or the pay screen in a single activity. The choice comes from
 * SdkCore.activityType, which RentaDexManager.login and pay set just before they start this
 * activity. Any value other than ACTIVITY_TYPE_LOGIN, including ACTIVITY_TYPE_PAY, shows
 * PayFragment. The fragment is added under the tag "flag", and onKeyDown looks it up by that tag
 * so a BaseFragment can take over the back key.
 */
package com.rentadex.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;

import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.fragment.BaseFragment;
import com.rentadex.sdk.fragment.LoginFragment;
import com.rentadex.sdk.fragment.PayFragment;

public class RentaDexActivity extends Activity {
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The package name is stored before any resource lookup below, so both lookups run with it
        // already set.
        super.onCreate(savedInstanceState);

        // 初始化包名路径
        ResourceHelper.setPackageName(getPackageName());

        // 设置视图界面
        this.setContentView(ResourceHelper.getResourceId("layout",
                "rentadex_activity"));

        // 重建（如旋转屏幕）时已恢复原有界面，不再添加
        if (savedInstanceState != null) {
            // On recreation the fragment manager has already restored the tagged fragment, so
            // adding another would stack a second copy in the container.
            return;
        }

        // 根据启动参数确定要启动的界面类型
        if (RentaDexManager.ACTIVITY_TYPE_LOGIN == SdkCore.activityType) {
            // 如果要显示登陆界面
            getFragmentManager()
                    .beginTransaction()
                    .add(ResourceHelper.getResourceId("id", "rentadex_activity"),
                            new LoginFragment(), "flag").commit();
        } else {
            // 如果显示支付界面
            getFragmentManager()
                    .beginTransaction()
                    .add(ResourceHelper.getResourceId("id", "rentadex_activity"),
                            new PayFragment(), "flag").commit();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     * 处理返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The tag must match the one used in onCreate; if nothing carries it, fragment is null
            // and the back key gets default handling.
            Fragment fragment = getFragmentManager().findFragmentByTag("flag");

            // 只有父类是BaseFragment的窗口才处理返回键
            if (fragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) fragment;

                // 窗口是否拦截返回键
                if (baseFragment.isBackIntercepted()) {
                    // Returning true consumes the back press, so the activity stays open and the
                    // fragment decides what back means.
                    return true;
                }
            }
        }
        // Reached for every other key, and for back when the fragment does not intercept it.
        return super.onKeyDown(keyCode, event);
    }
}
