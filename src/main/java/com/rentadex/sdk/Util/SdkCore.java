/*
 * Holds the SDK's process-wide state in static fields and a singleton instance. collectDeviceInfo
 * reads package and device details once, then starts a daemon timer that every 10 seconds posts
 * startSdk to the main handler; startSdk fetches config until it loads and sends start and alive
 * reports. The build*Url methods assemble key/value arrays, which buildSignedQuery sorts and
 * signs. sendRequest queues each URL as a Message, with the Callback as its object, to an
 * HttpRequestHandler on a lazily started background thread. The saved-account list is loaded
 * lazily from AccountDatabaseHelper, newest first, and is kept in step with the database on save
 * and remove.
 */
package com.rentadex.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.rentadex.sdk.RentaDexManager;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCore {
	
	public final static String CONF_URL				= "https://url/sdk/conf.php";
	public final static String LOGIN_URL			= "https://sdk.vendor.example/HxSDK/login";
	public final static String REGISTER_URL			= "https://sdk.vendor.example/player/register";
	public final static String ONE_KEY_REGISTER_URL	= "https://sdk.vendor.example/one_key/register";
	public final static String RESET_PASSWORD_URL	= "https://sdk.vendor.example/reset/password";
	public final static String PAY_URL				= "https://sdk.vendor.example/order/payUrl";
	public final static String LOG_EVENT_URL		= "https://url/log/event.php";
	public final static String SMS_CODE_URL			= "https://sdk.vendor.example/Message/code";
	public final static String BIND_PHONE_URL		= "https://sdk.vendor.example/bind/phone";
	public final static String RESET_CODE_URL		= "https://sdk.vendor.example/reset/code";
	public final static String BACK_PASSWORD_URL	= "https://sdk.vendor.example/back/password";
	public static final String SELF_GENERATE_TIP = "自己生成一个";
	
	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;
	public static final int CODE_8 = 8;
	public static final int CODE_9 = 9;
	
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_3 = 3;
	
	public static final int CODE_10 = 10;
	public static final int CODE_20 = 20;
	public static final int CODE_21 = 21;

	public static int activityType = 0;
	
	/**
	 * The payment fields below are read only by buildPayUrl, so they must be set before it is
	 * called.
	 */
	public static double payMoney = 0.0;
	public static String payDesc = "";
	public static String appOrderId = "";
	public static String appData = "";
	public static String packageName = "";
	public static String versionCode = "";
	public static String versionName = "";
	/**
	 * Filled from the application meta-data keys yytag1 to yytag4 and sent with most requests and
	 * reports.
	 */
	public static String tag1 = "";
	public static String tag2 = "";
	public static String tag3 = "";
	public static String tag4 = "";
	/**
	 * Built in collectDeviceInfo; getDeviceId returns it, so it is empty until that method has
	 * run.
	 */
	public static String deviceUuid = "";
	public static String imei = "";
	public static String simSerial = "";
	public static String androidId = "";
	
	private static SdkCore instance = new SdkCore();
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class, and
	 * post runs runnables on that thread.
	 */
	private static final Handler mainHandler = new Handler();
	
	private HandlerThread handlerThread = null;
	private HttpRequestHandler httpHandler = null;
	private List<UserAccount> accountList = null;
	/**
	 * Stays null until the config loads; while it is null, isPayTypeSupported accepts every type.
	 */
	private HashSet<Integer> payTypeSet = null;
	private boolean configLoaded = false;
	
	private static final long ALIVE_INTERVAL_MS = 600000; // 10 min
	private boolean reportSent = false;
	private Timer timer = null;
	private long initialDelay = 10000; // 10 seconds
	/**
	 * Starts at 590000 so that the first 10-second tick brings it to 600000, which makes an alive
	 * report due at once if a user token exists.
	 */
	private long aliveElapsed = ALIVE_INTERVAL_MS - initialDelay;
	
	public static SdkCore getInstance() {
		return instance;
	}
	
	public void collectDeviceInfo(Activity activity) {
		// The timer acts as a once-only guard: repeat calls after the first do nothing.
		if (this.timer == null) {
			try {
				packageName = activity.getPackageName();
				PackageManager pkgMgr = activity.getPackageManager();
				PackageInfo pkgInfo = pkgMgr.getPackageInfo(packageName, 0);		
				versionCode = String.valueOf(pkgInfo.versionCode);
				versionName = pkgInfo.versionName;
				ApplicationInfo appInfo = pkgMgr.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
					tag1 = appInfo.metaData.getString("yytag1", "");
					tag2 = appInfo.metaData.getString("yytag2", "");
					tag3 = appInfo.metaData.getString("yytag3", "");
					tag4 = appInfo.metaData.getString("yytag4", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            
			try {
                // A missing permission or service leaves imei and simSerial at their previous
                // values. Appending "" turns a null result into the text "null".
                TelephonyManager tm = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId() + "";
                simSerial = tm.getSimSerialNumber() + "";
			} catch (Exception e) {
				e.printStackTrace();
			}
            androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) + "";
            // The high 64 bits come from the android id hash. The low bits combine the imei hash,
            // shifted left 32, with the SIM serial hash.
            deviceUuid = new UUID(androidId.hashCode(), ((long) imei.hashCode() << 32) | simSerial.hashCode()).toString();

			// 定时拉取配置、发送启动上报和存活上报
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					post(new Runnable() {
						@Override
						public void run() {
							// Runs on the main handler thread. It counts elapsed time in 10-second
							// steps toward the alive interval before each startSdk.
							aliveElapsed += initialDelay;
							startSdk();
						}
					});
				}
			}, initialDelay, initialDelay);
		}
	}
	
	public static void post(Runnable runnable) {
		mainHandler.post(runnable);
	}
	
	/**
	 * With length 4, minNum is 1000 and maxNum 10000, so the result is randNum % 9000 + 1000,
	 * which lies in 1000..9999.
	 */
	public static String randomDigits(int length) {
		long minNum = 1;
		for (int i = 1; i < length; ++i) {
			minNum *= 10;
		}
		long maxNum = minNum * 10;
		
		long randNum = random.nextLong();
		if (randNum < 0) {
			randNum = -randNum;
		}
		randNum = (randNum % (maxNum - minNum)) + minNum;
		
		return "" + randNum;
	}
	
	/**
	 * 验证用户名的合法性
	 * @param userName 用户名
	 */
    public static boolean isValidUserName(String userName) {
    	if (userName == null) {
    		return false;
    	}
    	
    	int length = userName.length();
    	for (int i = 0; i < length; ++i) {
    		int intChar = userName.charAt(i);
    		
    		// Only ASCII digits, letters and underscore pass. An empty string passes too, because
    		// the loop never runs.
    		if ((intChar >= '0' && intChar <= '9') || (intChar >= 'a' && intChar <= 'z') || (intChar >= 'A' && intChar <= 'Z') || intChar == '_') {
    			continue;
    		} else {
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * 
     * 判断手机号输入正确与否
     * @param telephone 手机号
     */
    public static boolean isValidPhone(Activity activity, String telephone) {
		// Accepts exactly 11 digits whose first digit is 1 and second is 3 to 9, for example
		// 13912345678.
		Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
		Matcher m = p.matcher(telephone);
		if (!m.matches()) {
			Toast.makeText(activity, "手机号输入有误", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
    
    /**
     * 
     * 判断验证码输入正确与否
     * @param code 验证码
     */
    public static boolean isValidCode(Activity activity, String code) {
    	// Only the length is checked, so any four characters pass.
    	if (code.length() != 4) {
	    	Toast.makeText(activity, "验证码是4位", Toast.LENGTH_SHORT).show();
	    	return false;
    	}
    	return true;
    }
    
    /**
     * 
     * 判断登录用户名、密码格式正确与否
     * @param userName  用户名
     * @param password 密码
     */
    public static boolean isValidLogin(Activity activity, String userName, String password) {
    	// Because of short-circuiting, the password is checked and toasted only after the account
    	// passes.
    	if (isValidAccount(activity, userName) && isValidPassword(activity, password)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
	/**
	 * 
	 * 判断用户名输入正确与否
	 * 
	 * @param userName
	 *            用户名
	 */
    public static boolean isValidAccount(Activity activity, String userName) {
    	// Checks run in order and return at the first failure, so the user sees at most one toast.
    	if (userName.length() < 6) {
	    	Toast.makeText(activity, "帐号不能小于6位", Toast.LENGTH_SHORT).show();
	    	return false;
    	}
    	
    	if (userName.length() > 32)
    	{
	    	Toast.makeText(activity, "帐号不能大于32位", Toast.LENGTH_SHORT).show();
	    	return false;
    	}
    	
    	if (!isValidUserName(userName)) {
	    	Toast.makeText(activity, "帐号只能是数字、字母、下划线", Toast.LENGTH_SHORT).show();
	    	return false;
    	}
    	
    	return true;
    }
    
	/**
	 * 
	 * 判断密码输入正确与否
	 * @param password 密码
	 */
    public static boolean isValidPassword(Activity activity, String password) {
    	
    	if (password.length() < 6) {	    	
	    	Toast.makeText(activity, "密码不能小于6位", Toast.LENGTH_SHORT).show();
	    	return false;
    	}
    	
    	if (password.length() > 32) {	    	
	    	Toast.makeText(activity, "密码不能大于32位", Toast.LENGTH_SHORT).show();
	    	return false;
    	}
    	
    	return true;
    }

	/**
     * 获取设备id
     */
    public static String getDeviceId(Activity activity) {
    	return deviceUuid;
    }
	
	/**
	 * 生成token
	 * 先使用md5 加密用户登录密码，时间拼接加密后的密码，再次md5加密生成token
	 */
	public static String buildToken(String password, String time) {
		// token = md5(md5(password) + time); the server can rebuild it from the stored hash and
		// the time sent in the query.
		String passwordMd5 = Md5Util.md5(password);
		return Md5Util.md5(passwordMd5 + time);
	}
	
	/**
	 * 生成包含签名的查询字符串
	 * @param argArr 查询参数
	 * @return 查询字符串
	 */
	public static String buildSignedQuery(String[] argArr) {
    	// 长度要为偶数
    	int len = argArr.length;
    	// An odd-length array has a key with no value, so it yields "" and the URL ends with a
    	// bare "?".
    	if (len % 2 != 0) {
    		return "";
    	}
    	
		// 排序
		TreeMap<String, String> map = new TreeMap<String, String>();
		// TreeMap orders keys alphabetically, so the argument order in callers does not matter. A
		// repeated key keeps its last value.
		for (int i = 0; i < len - 1; i += 2) {
			map.put(argArr[i], argArr[i + 1]);
		}
		
		// 建立待签名的url
		String ret = "";
		String sign = "";
		try {
			Set<String> keys = map.keySet();
			for (String key : keys) {
				String value = map.get(key);
				
				if (ret.equals("")) {
					// Values are URL-encoded in the query, but the raw values are concatenated
					// into sign.
					ret += key + "=" + URLEncoder.encode(value, "UTF-8");
				} else {
					ret += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
				}
				
				sign += value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 生成签名串
		ret += "&sign=" + Md5Util.md5(sign + RentaDexManager.getAppKey());
		
		return ret;
	}
	
	public static String buildLoginUrl(Activity activity, String userName, String password) {
		// A timestamp in seconds; the same value goes into both the token and the time parameter,
		// so the two match.
		String time = "" + (System.currentTimeMillis() / 1000); // s级别的时间戳
		String token = buildToken(password, time);
		if (RentaDexManager.isSdkDebug()) {
			Log.i("GameSdk", "token:"+token);		
		}
		// 签名在这个排序表上进行处理
		String[] argArr = { "ver", "1", "app_id", RentaDexManager.getAppId(), "device", getDeviceId(activity), "name", userName, "tag1", tag1, "tag2", tag2, "tag3", tag3, "tag4", tag4, "time", time, "token", token };
		// 生产带签名的url
		String url = LOGIN_URL + "?" + buildSignedQuery(argArr);
		return url;
	}
	
	/**
	 * The only parameters are app, device, tags and time; the account is created on the server
	 * side.
	 */
	public static String buildOneKeyRegisterUrl(Activity activity) {
		// 签名在这个排序表上进行处理
		String[] argArr = { "ver", "1", "app_id", RentaDexManager.getAppId(), "device", getDeviceId(activity), "tag1", tag1, "tag2", tag2, "tag3", tag3, "tag4", tag4, "time", String.valueOf(System.currentTimeMillis() / 1000) };
		// 生产带签名的url
		String url = ONE_KEY_REGISTER_URL + "?" + buildSignedQuery(argArr);
		return url;
	}
	
	/**
	 * 生成注册账户的url
	 * @param userName 用户名
	 * @param password 密码
	 */
	public static String buildRegisterUrl(Activity activity, String userName, String password) {
		// 签名在这个排序表上进行处理
		String[] argArr = { "ver", "1", "app_id", RentaDexManager.getAppId(), "device", getDeviceId(activity), "name", userName, "passwd", Md5Util.md5(password), "tag1", tag1, "tag2", tag2, "tag3", tag3, "tag4", tag4, "time", String.valueOf(System.currentTimeMillis() / 1000) };
		// 生产带签名的url
		String url = REGISTER_URL + "?" + buildSignedQuery(argArr);
		return url;
	}
	
	public static String buildResetPasswordUrl(Activity activity, String userName, String oldPassword, String newPassword) {
		// 时间s
		String time = "" + (System.currentTimeMillis() / 1000);
		// md5
		String data = Md5Util.md5(newPassword);
		// token
		String token = buildToken(oldPassword, time);
		// 待签名的参数表
		String[] argArr = { "ver", "1", "app_id", RentaDexManager.getAppId(), "data", data, "device", getDeviceId(activity), "name", userName, "time", time, "token", token, "type", "passwd" };
		// 生成带签名的url
		String url = RESET_PASSWORD_URL + "?" + buildSignedQuery(argArr);
		return url;
	}
	
	public static String buildSmsCodeUrl(Activity activity, String userName, String telephone, String password) {
		String passwd = Md5Util.md5(password);
		// 构建待签名参数表
		String[] argArr = { "ver", "1", "app_id", RentaDexManager.getAppId(), "passwd", passwd, "device", getDeviceId(activity), "name", userName, "phone", telephone};
		// 生产带签名的url		
		String url = SMS_CODE_URL + "?" + buildSignedQuery(argArr);
		
		return url;
	}
	
	public static String buildResetCodeUrl(Activity activity, String userName) {
		// 构建待签名参数表
		String[] argArr = { "ver", "1", "app_id", RentaDexManager.getAppId(), "device", getDeviceId(activity), "name", userName};
		// 生产带签名的url		
		String url = RESET_CODE_URL + "?" + buildSignedQuery(argArr);
	
		return url;
	}
	
	public static String buildBindPhoneUrl(Activity activity, String userName, String telephone, String password, String vertifyCode) {
		String passwd = Md5Util.md5(password);
		// 构建待签名参数表
		String[] argArr = { "ver", "1", "app_id", RentaDexManager.getAppId(), "passwd", passwd, "device", getDeviceId(activity), "name", userName, "phone", telephone, "code", vertifyCode};
		// 生产带签名的url		
		String url = BIND_PHONE_URL + "?" + buildSignedQuery(argArr);
		
		return url;
	}
	
	public static String buildBackPasswordUrl(Activity activity, String userName, String password, String vertifyCode) {
		String passwd = Md5Util.md5(password);
		// 构建待签名参数表
		String[] argArr = { "ver", "1", "app_id", RentaDexManager.getAppId(), "passwd", passwd, "device", getDeviceId(activity), "name", userName, "code", vertifyCode};
		// 生产带签名的url		
		String url = BACK_PASSWORD_URL + "?" + buildSignedQuery(argArr);
		
		return url;
	}
	
	public static String buildPayUrl(Activity activity, int payType) {
		// Uses the static payment fields and UserAccount.token as user_id. money is formatted by
		// String.valueOf(double), so 6 becomes "6.0".
		String[] argArr = { "ver", "1", "app_data", appData, "app_id", RentaDexManager.getAppId(), "app_order_id", appOrderId, "desc", payDesc, "device", getDeviceId(activity), "money", String.valueOf(payMoney), "pay_type", String.valueOf(payType), "server_id", UserAccount.serverId, "tag1", tag1, "tag2", tag2, "tag3", tag3, "tag4", tag4, "time", String.valueOf(System.currentTimeMillis() / 1000), "user_id", UserAccount.token };
		String url = PAY_URL + "?" + buildSignedQuery(argArr);
		return url;
	}
	
	public List<UserAccount> getAccounts(Context context) {
		// The list is loaded once, newest last_time first, and later kept in step by saveAccount
		// and removeAccount.
		if (accountList == null) {
			AccountDatabaseHelper sqlHelper = new AccountDatabaseHelper(context);
			accountList = sqlHelper.queryAccounts(null, "last_time DESC");
		}
		return accountList;
	}
	
	public UserAccount findAccount(Context context, String userName) {
		getAccounts(context);
		for (UserAccount data : accountList) {
			if (data.userName.equals(userName)) {
				return data;
			}
		}
		return null;
	}
	
	public void saveAccount(Context context, String userName, String srcPassword) {
		saveAccount(context, userName, srcPassword, false);
	}
	
	/**
	 * An existing account is updated in place and keeps its list position. A new one goes to the
	 * front with recordId = highest id + 1; ids 1, 3, 2 give 4. When the list is full, the last
	 * entry, the oldest by load order, is evicted from both the list and the database.
	 */
	public void saveAccount(Context context, String userName, String srcPassword, boolean isLogin) {
		getAccounts(context);
		String time = "" + (System.currentTimeMillis() / 1000);
		UserAccount userData = null;
		int maxId = 0;
		
		for (UserAccount data : accountList) {
			if (userData == null && data.userName.equals(userName)) {
				userData = data;
				userData.setPassword(srcPassword);
				userData.isLogin = isLogin;
				userData.lastTime = time;
			}
			if (data.recordId > maxId) {
				maxId = data.recordId;
			}
		}
		AccountDatabaseHelper sqlHelper = new AccountDatabaseHelper(context);
		if (userData == null) {
			// The eviction check comes before the insert, so the list never grows past
			// MAX_ACCOUNTS.
			if (accountList.size() >= AccountDatabaseHelper.MAX_ACCOUNTS) {
				UserAccount removeData = accountList.remove(accountList.size() - 1);
				if (removeData != null) {
					sqlHelper.deleteAccount(removeData.recordId);
				}
			}
			userData = new UserAccount();
			userData.recordId = maxId + 1;
			userData.userName = userName;
			userData.setPassword(srcPassword);
			userData.isLogin = isLogin;
			userData.lastTime = time;
			accountList.add(0, userData);
		}
		sqlHelper.saveAccount(userData);
	}
	
	public void removeAccount(Context context, String userName) {
		getAccounts(context);
		for (Iterator<UserAccount> iterator = accountList.iterator(); iterator.hasNext();) {
			UserAccount data = iterator.next();
			if (data.userName.equals(userName)) {
				// Removing through the list rather than the iterator is followed by break, so the
				// loop does not go on after the list changes.
				accountList.remove(data);
				AccountDatabaseHelper sqlHelper = new AccountDatabaseHelper(context);
				sqlHelper.deleteAccount(data.recordId);
				break;
			}
		}
	}
	
	/**
	 * The URL travels in the Bundle under "url", requestType in what and the callback in obj, for
	 * HttpRequestHandler to read.
	 */
	public static void sendRequest(int requestType, String strUrl, Callback callback) {
		Message msg = Message.obtain();
		Bundle data = new Bundle();
		data.putString("url", strUrl);
		msg.setData(data);
		msg.what = requestType;
		msg.obj = callback;
		getInstance().getHttpHandler().sendMessage(msg);
	}

	/**
	 * The background thread and handler are created on first use and reused for every request
	 * after that.
	 */
	public HttpRequestHandler getHttpHandler() {
		if (httpHandler == null) {
			if (handlerThread == null) {
				handlerThread = new HandlerThread("http");
				handlerThread.start();
			}
			httpHandler = new HttpRequestHandler(handlerThread.getLooper());
		}
		return httpHandler;
	}
	
	public void startSdk() {
		fetchConfig();
		reportEvent(false);
	}
	
	public void fetchConfig() {
		try {
			// Skipped once loaded. Otherwise it is retried on every timer tick until a response
			// passes all the checks below.
			if (!configLoaded) {
				final String[] argArr = { "ver", "1", "app_id", RentaDexManager.getAppId(), "device", deviceUuid, "pkg_name", packageName, "pkg_ver", versionCode, "user_id",UserAccount.token, "time", String.valueOf(System.currentTimeMillis() / 1000) };
				String url = CONF_URL + "?" + buildSignedQuery(argArr);
				
				sendRequest(CODE_0, url, new SdkCore.Callback() {
					@Override
					public void onResult(int requestType, int resultCode, String resultStr) {
						// A transport failure, a nonzero ret, or a missing data or pay_type_list
						// leaves configLoaded false, so the next tick tries again.
						if (resultCode != CODE_0) {
							return;
						}
						try {
							JSONObject jsonArg = new JSONObject(resultStr);
							int ret = jsonArg.getInt("ret");
							if (ret != CODE_0) {
								return;
							}
							// 解析json data值
							if (!jsonArg.has("data") || jsonArg.getJSONObject("data") == null) {
								Log.e("GameSdk", "get config callback data empty!");
								return;
							}
							JSONObject jsonData = jsonArg.getJSONObject("data");
							// 解析支付方式列表
							if (!jsonData.has("pay_type_list") || jsonData.getJSONArray("pay_type_list") == null) {
								Log.e("GameSdk", "get config callback data arg empty!");
								return;
							}
							// payTypeSet is replaced rather than merged, so only the types in this
							// response are supported.
							configLoaded = true;
							payTypeSet = new HashSet<Integer>();
							
							JSONArray typeList = jsonData.getJSONArray("pay_type_list");
							for (int i = 0; i< typeList.length(); i++) {
								payTypeSet.add(typeList.getInt(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reportEvent(boolean isForce) {
		int reportVersion = 1;
		try {
			// The start report is resent on each tick until one request returns CODE_0 and sets
			// reportSent.
			if (!reportSent) {
				// Tab-separated fields in a fixed order: tags, device uuid, OS, release, model,
				// package, version code and name, SDK version, imei, android id and SIM serial.
				String data = String.format("start\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
					tag1, tag2, tag3, tag4, deviceUuid, "Android", android.os.Build.VERSION.RELEASE, android.os.Build.MODEL, packageName, versionCode, versionName, RentaDexManager.SDK_VERSION,
					imei, androidId, simSerial);
				String url = LOG_EVENT_URL + "?ver=" + reportVersion + "&data=" + URLEncoder.encode(data, "UTF-8");
				
				sendRequest(CODE_5, url, new SdkCore.Callback() {
					@Override
					public void onResult(int requestType, int resultCode, String resultStr) {
						if (resultCode == CODE_0) {
							reportSent = true;
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// 存活上报：强制上报，或间隔已到且已有用户
			if (!isForce) {
				// Without force, an alive report goes out only when at least 600000 ms have built
				// up and a user token is set. Until then, elapsed time keeps growing.
				if (!(aliveElapsed >= ALIVE_INTERVAL_MS && !UserAccount.token.equals(""))) {
					return;
				}	
			}
			// Reset before sending, so the next timed alive report is due 60 ticks (600 s) later,
			// whether or not this one succeeds.
			aliveElapsed = 0;
			String data = String.format("alive\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
				tag1, tag2, tag3, tag4, deviceUuid, UserAccount.token, UserAccount.serverId, UserAccount.roleId, UserAccount.roleName, UserAccount.roleLevel);
			String url = LOG_EVENT_URL + "?ver=" + reportVersion + "&data=" + URLEncoder.encode(data, "UTF-8");
			
			// No callback is given, so the alive report's result is ignored.
			sendRequest(CODE_5, url, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isPayTypeSupported(int payType) {
		if (payTypeSet == null) {
			return true;
		}
		return payTypeSet.contains(payType);
	}
	
	/**
	 * Receives the requestType that was sent, a resultCode where CODE_0 means success to the
	 * callers here, and the response body.
	 */
	public interface Callback {
		public void onResult(int requestType, int resultCode, String resultStr);
	}
}
