package com.rentadex.sdk;

/**
 * 支付结果回调接口
 *
 */
public interface RentaDexPayCallback {
    public static final int SUCCEED = 0;// 支付成功
    public static final int FAIL = -1;// 支付失败

    /**
     * 支付结果回调方法
     *
     * @param code 支付结果
     * @param desc 描述
     */
    public void onPayResult(int code, String desc);
}
