/*
 * Activity that only hosts a WebViewFragment. It sets the resource package name first, inflates
 * its layout, then adds the fragment tagged "flag" into the layout's container.
 */
package com.rentadex.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.fragment.WebViewFragment;

public class RentaDexPayActivity extends Activity {
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化包名路径
        ResourceHelper.setPackageName(getPackageName());

        // 设置视图界面
        this.setContentView(ResourceHelper.getResourceId("layout", "RentaDex_pay_activity"));

        // 新建views并置于activity中
        getFragmentManager()
                .beginTransaction()
                .add(ResourceHelper.getResourceId("id", "RentaDex_pay_activity"), new WebViewFragment(),
                        "flag").commit();
    }
}
