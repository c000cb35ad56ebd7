/*
 * Shows the order amount and description, lets the user pick a payment channel, then fetches a
 * signed payment order from the server and passes it to the chosen channel. Tapping submit resets
 * retryCount and calls requestSign, whose reply arrives in onRequestResult. Failed requests are
 * retried, and successful ones are routed by payType to one of three handle methods. The Alipay
 * path runs PayTask off the main thread and delivers its result through payHandler, which reports
 * success or failure to RentaDexManager.payCallback. The yeepay path stores the returned URL in
 * the static WebViewFragment.defaultUrl and then starts RentaDexPayActivity.
 */
package com.rentadex.sdk.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.RentaDexPayActivity;
import com.rentadex.sdk.RentaDexPayCallback;
import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.alipay.AuthResult;
import com.rentadex.sdk.alipay.PayResult;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayFragment extends BaseFragment {
	// 1 = ali, 10 = weixin, 20/21 = yeepay
	protected int payType = TYPE_ALI;
	/**
	 * Row views kept so onClick can move the selection highlight between them.
	 */
	protected View aliLayout = null;
	protected View weixinLayout = null;
	
	/**
	 * Tag of the latest sign request; requestSign bumps it before each send so onRequestResult can
	 * drop replies to earlier attempts.
	 */
	protected int requestCode = 100000;
	/**
	 * Number of sign requests sent since the last submit tap; onRequestResult stops retrying once
	 * it reaches 10.
	 */
	protected int retryCount = 0;
	
	private static final int TYPE_ALI = 1;
	/**
	 * Used here only for the support check in onCreateView; the weixin row stores 10 in payType.
	 */
	private static final int TYPE_WEIXIN = 2;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        dismissOnResult = false;
        View result = null;
        try {
            // Every view is found by ResourceHelper resource name; if inflation or a lookup
            // throws, the catch below prints it and the method returns whatever result holds,
            // which can be null.
            result = inflater.inflate(ResourceHelper.getResourceId("layout", "rentadex_pay_view"), container, false);
            bindClick(result, ResourceHelper.getResourceId("id", "rentadex_pay_btn_return"));
            bindClick(result, ResourceHelper.getResourceId("id", "rentadex_pay_btn_submit"));
            
            bindClick(result, ResourceHelper.getResourceId("id", "rentadex_pay_layout_ali"));
            bindClick(result, ResourceHelper.getResourceId("id", "rentadex_pay_layout_weixin"));
            
            aliLayout = result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_layout_ali"));
            weixinLayout = result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_layout_weixin"));
            
            TextView text = (TextView) result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_text_money"));
            // Amount and description come from static SdkCore fields, so they show whatever
            // SdkCore held when this view was built.
            text.setText(SdkCore.payMoney + "元");
            
            text = (TextView) result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_text_goods"));
            text.setText(SdkCore.payDesc);
            
            // check pay support
            if (!SdkCore.getInstance().isPayTypeSupported(TYPE_ALI))
            {
                // An unsupported channel hides both its row and the divider line that goes with
                // it.
                View layout = result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_layout_ali"));
                layout.setVisibility(View.GONE);
                layout = result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_line_ali"));
                layout.setVisibility(View.GONE);
            }
            
            if (!SdkCore.getInstance().isPayTypeSupported(TYPE_WEIXIN))
            {
                View layout = result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_layout_weixin"));
                layout.setVisibility(View.GONE);
                layout = result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_line_weixin"));
                layout.setVisibility(View.GONE);
            }
            
            // The union row is checked against type 21, a value onRequestResult treats as a yeepay
            // channel.
            if (!SdkCore.getInstance().isPayTypeSupported(21))
            {
            	View layout = result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_layout_union"));
                layout.setVisibility(View.GONE);
                layout = result.findViewById(ResourceHelper.getResourceId("id", "rentadex_pay_line_union"));
                layout.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
	
    @Override
    public void onClick(View v) 
    {
    	try {
	        final int id = v.getId();
	        
	        if (id == ResourceHelper.getResourceId("id", "rentadex_pay_btn_return")) {
	        	// Return closes the whole host activity, not just this fragment.
	        	getActivity().finish();
	        }
	        else if (id == ResourceHelper.getResourceId("id", "rentadex_pay_btn_submit")) {
	        	// The wait dialog stays up across retries; onRequestResult dismisses it on success
	        	// or after the last failed attempt.
	        	showWait("发起支付中...", "");
	        	// Reset so each submit gets a fresh budget of 10 attempts.
	        	retryCount = 0;
	        	requestSign();
	        }
	        else if (id == ResourceHelper.getResourceId("id", "rentadex_pay_layout_ali")) {
	        	// Selecting a row only changes payType and the highlight; nothing is requested
	        	// until submit.
	        	payType = TYPE_ALI;
	        	aliLayout.setBackgroundResource(ResourceHelper.getResourceId("drawable", "rentadex_pay_select_bg_x"));
	        	weixinLayout.setBackgroundColor(Color.TRANSPARENT);
	        }
	        else if (id == ResourceHelper.getResourceId("id", "rentadex_pay_layout_weixin")) {
	        	// Stores 10, which onRequestResult routes to handleHeepaySignResult.
	        	payType = 10;
	        	aliLayout.setBackgroundColor(Color.TRANSPARENT);
	        	weixinLayout.setBackgroundResource(ResourceHelper.getResourceId("drawable", "rentadex_pay_select_bg_x"));
	        }
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void requestSign()
    {
    	// Incrementing before sending makes this request the only one onRequestResult will accept;
    	// starting from 100000, after two attempts the accepted tag is 100002.
    	requestCode = requestCode + 1;
		retryCount = retryCount + 1;
    	
    	// payType is read at each send, including automatic retries.
    	String url = SdkCore.buildPayUrl(getActivity(), payType);
    	
    	if (RentaDexManager.isSdkDebug()) {
    		Log.i("RentaDexSdk", "SignUrl:" + url);
    	}
    	startRequest(requestCode, url);
    }
	
    @Override
	public void onRequestResult(int requestType, final int resultCode, final String resultStr)
	{
		// Drops replies from superseded requests.
		if (requestType != requestCode) {
			return;
		}
		
		if (RentaDexManager.isSdkDebug() || RentaDexManager.isDebug())
		{
			String strLog = String.format("payType:%d, requestType:%d, resultCode:%d, resultStr:%s", payType, requestType, resultCode, resultStr);
			Log.i("RentaDexSdk", strLog);
		}
		
		// A non-zero resultCode means the request itself failed. Trace: submit sets retryCount to
		// 0, the first send makes it 1, and each failure resends while it is below 10, so the
		// tenth failure shows the toast and stops after 10 sends in all.
		if (0 != resultCode) {
			if (retryCount < 10) {
				requestSign();
			}
			else {
				Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT)
					.show();
				if (RentaDexManager.isDebug()) {
					Log.i("RentaDexSdk", "获取签名失败 " + resultStr);
				}
				
				dismissWait();
			}
			return;
		}

		// Dismissed before parsing, so a malformed body or a ret other than 0 still closes the
		// wait dialog.
		dismissWait();
		// Any payType other than 1, 10, 20 or 21 ends here with no further action.
		if (TYPE_ALI == payType) {
			handleAliSignResult(resultStr);
		}
		else if (10 == payType) {
			handleHeepaySignResult(resultStr);
		}
		else if ((20 == payType) || (21 == payType)) {
			handleYeepaySignResult(resultStr);
		}
	}
	
	public void handleAliSignResult(final String resultStr) 
	{
		try {
			// A body that cannot be parsed, or lacks ret, throws JSONException, which is only
			// printed.
			JSONObject arg = new JSONObject(resultStr);
			int ret = arg.getInt("ret");

			if (0 == ret) 
			{
				if (!arg.has("data") || (arg.getJSONObject("data") == null)) {
					Log.e("RentaDexSdk", "ali sign callback data empty!");
					return;
				}
				JSONObject data = arg.getJSONObject("data");
				
				if (!data.has("pay_info") || (data.getString("pay_info") == null)) {
					Log.e("RentaDexSdk", "ali sign callback data arg empty!");
					return;
				}
				// pay_info is passed unchanged to PayTask.payV2 as the order string.
				String payArg = data.getString("pay_info");
				
				if (RentaDexManager.isSdkDebug()) {
					Log.i("RentaDexSdk", "AliSignInfo:" + payArg);
				}

				// 调起支付宝支付，结果交给payHandler
				final PayTask payTask = new PayTask(getActivity());
				// payV2 blocks until the Alipay flow ends, so it runs on a new thread; the result
				// map is posted to payHandler as message 1, so the toast and callback run on the
				// handler's thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, String> payResult = payTask.payV2(payArg, true);
						payHandler.sendMessage(payHandler.obtainMessage(1, payResult));
					}
				}).start();
			}
			else {
				// When ret is not 0 the server's msg is shown; a missing msg throws and is only
				// printed.
				Toast.makeText(getActivity(), "获取签名失败:" + arg.getString("msg"), Toast.LENGTH_SHORT)
					.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void handleHeepaySignResult(final String resultStr) 
	{
		try {
			JSONObject arg = new JSONObject(resultStr);
			int ret = arg.getInt("ret");

			if (0 == ret)
			{
				// Each of data, token_id, agent_id and order_id must be present, otherwise the
				// method logs and returns.
				if (!arg.has("data") || (arg.getJSONObject("data") == null)) {
					Log.e("RentaDexSdk", "heepay sign callback data empty!");
					return;
				}
				JSONObject data = arg.getJSONObject("data");
				
				if (!data.has("token_id") || (data.getString("token_id") == null)) {
					Log.e("RentaDexSdk", "heepay sign callback data token_id empty!");
					return;
				}
				if (!data.has("agent_id") || (data.getString("agent_id") == null)) {
					Log.e("RentaDexSdk", "heepay sign callback data agent_id empty!");
					return;
				}
				if (!data.has("order_id") || (data.getString("order_id") == null)) {
					Log.e("RentaDexSdk", "heepay sign callback data order_id empty!");
					return;
				}
				
				String tokenId = data.getString("token_id");
				String billNo = data.getString("order_id");
				
				if (RentaDexManager.isSdkDebug()) {
					Log.i("RentaDexSdk", "HeepaySignInfo tokenId:" + tokenId + " billNo:" + billNo);
				}
			}
			else {
				Toast.makeText(getActivity(), "获取签名失败:" + arg.getString("msg"), Toast.LENGTH_SHORT)
					.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void handleYeepaySignResult(final String resultStr) 
	{
		try {
			JSONObject arg = new JSONObject(resultStr);
			int ret = arg.getInt("ret");

			if (0 == ret) {
				if (!arg.has("data") || (arg.getJSONObject("data") == null)) {
					Log.e("RentaDexSdk", "yeepay sign callback data empty!");
					return;
				}
				JSONObject data = arg.getJSONObject("data");
				
				if (!data.has("pay_url") || (data.getString("pay_url") == null)) {
					Log.e("RentaDexSdk", "yeepay sign callback data pay_url empty!");
					return;
				}
				// defaultUrl is a static field, and it is assigned before RentaDexPayActivity is
				// started below.
				WebViewFragment.defaultUrl = data.getString("pay_url");
				
				if (RentaDexManager.isSdkDebug()) {
					Log.i("RentaDexSdk", "yeepay pay_url:" + WebViewFragment.defaultUrl);
				}
	 
			    getActivity().startActivity(new Intent(getActivity().getBaseContext(), RentaDexPayActivity.class));
			}
			else {
				Toast.makeText(getActivity(), "获取签名失败:" + arg.getString("msg"), Toast.LENGTH_SHORT)
					.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * this fragment; message 1 carries an Alipay pay result map and message 2 an auth result map.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler payHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
			{
				PayResult payResult = new PayResult((Map<String,String>)msg.obj);
				String resultStatus = payResult.getResultStatus();
				Log.i("RentaDexSdk", "PayResult : " + payResult.toString());
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
					
					RentaDexManager.payCallback(RentaDexPayCallback.SUCCEED, "SUCCESS");
				} else {
					// Every status other than "9000", null included, reports FAIL.
					Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
					
					RentaDexManager.payCallback(RentaDexPayCallback.FAIL, "FAIL");
				}
				break;
			}
			case 2: {
				// 支付宝返回此次授权操作的结果
				AuthResult authResult = new AuthResult((Map<String,String>)msg.obj, true);
				String resultStatus = authResult.getResultStatus();
				Log.i("RentaDexSdk", "AuthResult : " + authResult.toString());
				// 判断resultStatus 为“9000”且result_code
				// 为“200”则代表授权成功
				if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
					Toast.makeText(
							getActivity(),
							"授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							getActivity(),
							"授权失败" + String.format("authCode:%s", authResult.getAuthCode()),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Other message codes are ignored.
			default:
				break;
			}
		}
	};
}
