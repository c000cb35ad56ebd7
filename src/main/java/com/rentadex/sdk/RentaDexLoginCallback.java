package com.rentadex.sdk;

/**
 * 登录结果回调接口
 *
 */
public interface RentaDexLoginCallback {
    public static final int SUCCEED = 0;// 成功
    public static final int FAIL = -1;// 失败

    /**
     * 登录结果回调方法
     *
     * @param code     登录结果
     * @param desc     描述
     * @param userInfo 用户信息
     */
    public void run(int code, String desc, LoginCallBackData userInfo);
}
