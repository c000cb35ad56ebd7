package com.rentadex.sdk;

/**
 * 登出结果回调接口
 *
 */
public interface RentaDexLogoutCallback {
    /**
     * 登出回调方法
     */
    public void run();
}
