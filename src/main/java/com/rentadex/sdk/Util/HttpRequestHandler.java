/*
 * Handler that runs each HTTPS POST synchronously on the Looper it is given. A message carries the
 * request type in what, the URL under "url" and the callback in obj. The host is resolved through
 * HttpDNS, and when an address comes back the request goes to that IP with the original name in
 * the Host header, and the certificate is checked against that name. The result is posted through
 * SdkCore.post and reaches the callback only if the callback is still in the static pending set.
 * unregisterCallback removes it, so screens that have closed are skipped.
 */
package com.rentadex.sdk.Util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rentadex.sdk.RentaDexManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpRequestHandler extends Handler {
	/**
	 * Shared by performRequest and the hostname verifier, which reads its Host header during the
	 * handshake.
	 */
	private HttpsURLConnection connection = null;

	/**
	 * The looper decides which thread performRequest runs on.
	 */
	HttpRequestHandler(Looper looper) {
		super(looper);
	}

	// 待返回数据处理的的网络连接列表，用于在activity被关闭后安全地忽略对已关闭窗口的操作。
	private static ReentrantLock requestLock = new ReentrantLock();
	private static HashSet<SdkCore.Callback> pendingCallbacks = new HashSet<SdkCore.Callback>();

	/**
	 * After removal, any result still queued for this callback is dropped by the check in the
	 * posted runnable.
	 */
	public static void unregisterCallback(SdkCore.Callback callback) {
		requestLock.lock();
		pendingCallbacks.remove(callback);
		requestLock.unlock();
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		Bundle data = msg.getData();
		String url = data.getString("url");
		SdkCore.Callback callback = (SdkCore.Callback) msg.obj;

		performRequest(msg.what, url, callback);
	}

	public void performRequest(final int requestType, String strUrl,
			final SdkCore.Callback callback) {
		requestLock.lock();
		// Registered before the request starts, so an unregister made while the request is running
		// still wins.
		pendingCallbacks.add(callback);
		requestLock.unlock();

		String resultStr = "";
		// Stays -1 on an exception or a non-200 response; only a 200 response sets it to 0.
		int resultCode = -1;
		connection = null;

		try {
			URL url = new URL(strUrl);

			// Opening a URLConnection does not connect, so this one can be replaced below without
			// any network traffic; it is used as is only when HttpDNS returns no address.
			connection = (HttpsURLConnection) url.openConnection();

            // 通过阿里云HTTPDNS解析域名
			String ip = RentaDexManager.getHttpdns().getIpByHostAsync(url.getHost());
			Log.d("RentaDexSdk",
					"Get IP: " + ip + " for host: " + url.getHost()+" from HTTPDNS successfully!");

			// A null address keeps the original host URL.
			if (ip != null) {
				// 通过HTTPDNS获取IP成功，进行URL替换和HOST头设置
				strUrl = strUrl.replaceFirst(url.getHost(), ip);

				connection = (HttpsURLConnection) new URL(strUrl).openConnection();

                // Lets the server route by name and gives the verifier the name to check.
                connection.setRequestProperty("Host", url.getHost());
            }
            // 设置访问的SSL证书host.
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostName, SSLSession sslSession) {
                    // The Host header is set only on the IP path; otherwise the URL's own host is
                    // checked.
                    String host = connection.getRequestProperty("Host");
                    if(host == null) {
                        host = connection.getURL().getHost();
                    }
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
                }
            });

			// The 5000 ms limit covers connecting only.
			connection.setConnectTimeout(5000); // 设置连接超时时间
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);// 是否自动处理302跳转
			connection.setRequestMethod("POST");// 设置请求方法

			// getInputStream throws for 4xx and 5xx responses, so those end in catch with code -1
			// and an empty string.
			InputStreamReader in = new InputStreamReader(
					connection.getInputStream());
			int responseCode = connection.getResponseCode();

			// 响应码为200视为请求网络成功
			if (responseCode == 200) {
				resultCode = 0;

				BufferedReader buffReader = new BufferedReader(in);
				String strTempBuff = null;
				resultStr = "";

				while ((strTempBuff = buffReader.readLine()) != null) {
					// Lines are joined with no separators.
					resultStr += strTempBuff;

				}
			} else {
				Log.e("RentaDexSdk", "request net error 错误码：" + responseCode);
				resultStr = "错误码：" + responseCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("RentaDexSdk", "request connect fail " + e.getMessage());
		} finally {
			// Runs on success and on failure, so the connection is released either way.
			if (connection != null) {
				// 释放连接
				connection.disconnect();
				connection = null;
			}

		}

		// Final copies are needed for use inside the anonymous Runnable.
		final int finalResultCode = resultCode;
		final String finalResultStr = resultStr;

		// 将返回信息在主线程中抛出
		SdkCore.post(new Runnable() {
			public void run() {
				// With a null callback the posted task does nothing.
				if (callback != null) {
					requestLock.lock();

					// The check and the removal happen under the lock, so each registration
					// delivers at most one result.
					if (pendingCallbacks.contains(callback)) {
						pendingCallbacks.remove(callback);
						// The lock is released before onResult, so other threads can add or remove
						// callbacks while the callback runs.
						requestLock.unlock();

						callback.onResult(requestType, finalResultCode,
								finalResultStr);
					} else {
						requestLock.unlock();
					}
				}
			}
		});
	}
}
