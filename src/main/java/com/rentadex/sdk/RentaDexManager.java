/*
 * Static entry point that a game calls to initialise the SDK, log in, pay, log out and report role
 * data. init must run first, because login and pay only log an error and return while s_isInit is
 * false. login and pay store the caller's callback in a static slot, set SdkCore.activityType and
 * then start RentaDexActivity. That activity reads the type to pick its screen, and results come
 * back through loginCallback and payCallback, which forward to whichever callback was stored last.
 * Login state is read from the static fields of UserAccount, where an empty token means not logged
 * in.
 */
package com.rentadex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.UserAccount;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * SDK管理类，提供SDK管理和控制功能
 * 
 *
 */
public class RentaDexManager {

	/** 登录接口标识 */
	public static int ACTIVITY_TYPE_LOGIN = 0;
	/** 支付接口标识 */
	public static int ACTIVITY_TYPE_PAY = 1;

	/** SDK版本字符串 */
	public static String SDK_VERSION = "1.0.1";// SDK版本号

	/** 是否初始过 */
	protected static boolean s_isInit = false;
	/** 是否是调试状态 */
	protected static boolean s_isDebug = true;
	/** 是否是调试状态(SDK使用) */
	protected static boolean s_isSdkDebug = true;
	/** 实例 */
	protected static RentaDexManager s_instance = new RentaDexManager();
	/** app的id和key */
	protected static String s_appId = "YOUR_APP_ID";
	/**
	 * Replaced by the appKey argument the first time init runs.
	 */
	protected static String s_appKey = "YOUR_APP_KEY";
	/**
	 * Used only in init, as the account ID passed to HttpDns.getService.
	 */
	protected static String s_httpdnsAccount="YOUR_HTTPDNS_ACCOUNT_ID";//阿里云HttpDNS申请的accountid

	/** 登陆回调接口 */
	protected static RentaDexLoginCallback s_loginCallback = null;
	/** 支付回调结口 */
	protected static RentaDexPayCallback s_payCallback = null;
	/** 登出回调结口 */
	protected static RentaDexLogoutCallback s_logoutCallback = null;

	/**
	 * 获取实例
	 * 
	 * @return 调用管理器实例
	 */
	public static RentaDexManager getInstance() {
		// Created eagerly when the class loads; every member shown is static, so the instance
		// carries no state of its own.
		return s_instance;
	}

	/**
	 * 是否在调试状态
	 * 
	 * @return 是否调试
	 */
	public static boolean isDebug() {
		// Starts as true and is overwritten by init's debug argument; in this class it only gates
		// the success log in init.
		return s_isDebug;
	}

	/**
	 * 是否在调试状态(SDK使用)
	 * 
	 * @return 是否调试
	 */
	public static boolean isSdkDebug() {
		// No method in this class assigns it, so it keeps its initial value here.
		return s_isSdkDebug;
	}

	/**
	 * 获取appid
	 * 
	 * @return appId
	 */
	public static String getAppId() {
		return s_appId;
	}

	/**
	 * 获取app的key
	 * 
	 * @return appKey
	 */
	public static String getAppKey() {
		return s_appKey;
	}

	/**
	 * 获取SDK版本号
	 * 
	 * @return sdk version
	 */
	public static String getVersion() {
		return SDK_VERSION;
	}

    //阿里云HTTPDNS用于域名解析的服务类
    private static HttpDnsService httpdns = null;

    public static HttpDnsService getHttpdns() {
        // Null until init runs. HttpRequestHandler calls methods on it directly, so a request made
        // before init throws inside its try block and reports result code -1.
        return httpdns;
    }

    /**
	 * SDK初始化
	 * 
	 * @param activity
	 *            游戏主界面的activity
	 * @param appId
	 *            游戏的appId
	 * @param appKey
	 *            游戏的appKey
	 * @param debug
	 *            是否是调试状态
	 */
	public static void init(Activity activity, String appId, String appKey,
			boolean debug) {
		// 如果已经初始化过，则不再初始化
		if (s_isInit) {
			// A second call changes nothing, including appId, appKey and debug, so the values from
			// the first call stay in effect.
			return;
		}

        //初始化httpdns，解决后续公网请求的域名解析问题
        httpdns = HttpDns.getService(activity.getApplicationContext(), s_httpdnsAccount);
        //设置预解析的域名
        httpdns.setPreResolveHosts(new ArrayList<String>(Arrays.asList("sdk.vendor.example")));

        // The flag is set before the device info is collected, so a failure in collectDeviceInfo
        // still leaves the SDK marked as initialised.
        s_isInit = true;
		s_appId = appId;
		s_appKey = appKey;
		s_isDebug = debug;

		SdkCore.getInstance().collectDeviceInfo(activity);

		if (s_isDebug) {
			Log.i("RentaDexSdk", "init sdk succ!");
		}
	}

	/**
	 * SDK登录
	 * 
	 * @param activity
	 *            游戏主界面的activity
	 * @param callback
	 *            登陆结果的回调接口
	 */
	public static void login(final Activity activity,
			RentaDexLoginCallback callback) {
		// 检查是否已经初始化过，没有的话，直接返回
		if (!s_isInit) {
			// Before init the login screen never opens and the callback is never stored or run.
			Log.e("RentaDexSdk", "login fail: not init sdk!");
			return;
		}

		// 检查主窗口是否为空，为空的话直接返回
		if (activity == null) {
			Log.e("RentaDexSdk", "activity is null");
			return;
		}

		// 保存回调接口，在回调发生的时候调用
		s_loginCallback = callback;

		// 设置接口标志以便在启动Activity时区分登陆和支付使用
		SdkCore.activityType = ACTIVITY_TYPE_LOGIN;

        Context context=activity.getBaseContext();

        // 启动Activity
        if (context != null) {
            Intent intent = new Intent(context, RentaDexActivity.class);
            if (intent != null) {
                // Returns at once; the login result arrives later through loginCallback.
                activity.startActivity(intent);
            }
        } else {
            Log.e("RentaDexSdk", "context is null");
        }
    }

	/**
	 * 登出账户
	 * 
	 * @param activity
	 *            游戏主界面的activity
	 */
	public static void logout(Activity activity) {
		// An empty token means nobody is logged in, so the call does nothing and the logout
		// callback does not fire.
		if ((!UserAccount.token.equals(""))) {
			// The current user name and password are saved locally before the session token is
			// cleared.
			SdkCore.getInstance().saveAccount(activity, UserAccount.currentUserName,
					UserAccount.currentPassword);

			UserAccount.token = "";
			UserAccount.isLoggedIn = false;

			// Fires after token and isLoggedIn are cleared, so the listener already sees the
			// logged-out state.
			logoutCallback();
		}
	}

	/**
	 * 设置登出回调接口
	 * 
	 * @param callback
	 *            RentaDexLogoutCallback
	 */
	public static void setLogoutCallback(RentaDexLogoutCallback callback) {
		// A single slot: a later call replaces the earlier listener, and null disables the
		// notification.
		s_logoutCallback = callback;
	}

	/**
	 * 调用支付功能
	 * 
	 * @param activity
	 *            游戏主界面的activity
	 * @param money
	 *            支付金额，单位是分，支付金额不能小于1分钱
	 * @param goodsName
	 *            商品名，必须有值
	 * @param userOrderId
	 *            订单ID，不能为空
	 * @param userData
	 *            客户自定义数据
	 * @param callback
	 *            支付结果回调接口
	 */
	public static void pay(Activity activity, double money, String goodsName,
			String userOrderId, String userData, RentaDexPayCallback callback) {
		// 检查是否已初始化
		if (!s_isInit) {
			Log.e("RentaDexSdk", "pay fail: not init sdk!");
			return;
		}

		// 检查是否已登陆
		if (UserAccount.token.equals("")) {
			Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}

		// 检查充值金额不能小于1分钱
		if (money < 1) {
			// money is in fen, so for example 0.5 is rejected here while 1 is the smallest
			// accepted amount.
			Toast.makeText(activity, "支付金额不能小于1分钱", Toast.LENGTH_SHORT)
					.show();
			Log.e("RentaDexSdk", "pay fail: money must be more than 0!");
			return;
		}

		// 检查商品名
		if (goodsName.equals("")) {
			Log.e("RentaDexSdk", "pay fail: goodsName empty!");
			return;
		}

		if (userOrderId.equals("")) {
			Log.e("RentaDexSdk", "pay fail: userOrderId empty!");
			return;
		}

		// 传递支付信息
		SdkCore.payMoney = money / 100.0;
		SdkCore.payDesc = goodsName;
		SdkCore.appOrderId = userOrderId;
		SdkCore.appData = userData;

		// 保存回调接口
		s_payCallback = callback;

		// 设置接口标志以便在启动Activity时区分登陆和支付使用
		SdkCore.activityType = ACTIVITY_TYPE_PAY;

		// 打开支付Activity
		Intent intent = new Intent(activity.getBaseContext(),
				RentaDexActivity.class);

		// 启动Activity
		activity.startActivity(intent);
	}

	/**
	 * 调用登陆回调
	 * 
	 * @param code
	 *            登陆结果
	 * @param desc
	 *            结果描述
	 * @param userInfo
	 *            用户身份凭证 用户ID,sessionId
	 */
	public static void loginCallback(int code, String desc,
			LoginCallBackData userInfo) {
		// Only the callback stored by the most recent login receives the result; without one the
		// result is only logged.
		if (s_loginCallback != null) {
			s_loginCallback.run(code, desc, userInfo);
		} else {
			Log.e("RentaDexSdk", "s_loginCallback empty!");
		}
	}

	/**
	 * 调用支付回调
	 * 
	 * @param code
	 *            支付结果
	 * @param desc
	 *            结果描述
	 */
	public static void payCallback(int code, String desc) {
		// With no stored pay callback the result is dropped without a log entry.
		if (s_payCallback != null) {
			s_payCallback.onPayResult(code, desc);
		}
	}

	/**
	 * 调用登出回调
	 */
	public static void logoutCallback() {
		if (s_logoutCallback != null) {
			s_logoutCallback.run();
		}
	}

	/**
	 * 设置用户信息
	 * 
	 * @param serverId
	 *            区服ID，或者区服名
	 * @param roleId
	 *            角色ID
	 * @param roleName
	 *            角色名
	 * @param roleLevel
	 *            角色等级
	 */
	public static void setUserInfo(String serverId, String roleId,
			String roleName, String roleLevel) {
		UserAccount.serverId = serverId;
		UserAccount.roleId = roleId;
		UserAccount.roleName = roleName;
		UserAccount.roleLevel = roleLevel;

		// Runs after all four role fields are assigned, so the report sees the new values.
		SdkCore.getInstance().reportEvent(true);
	}
}
