/*
 * Screen for binding a phone number to an account. The user enters user name, password and phone,
 * asks for an SMS verification code (request type 6), then submits that code to bind (request type
 * 7); the integer "ret" in the server's JSON reply is shown as a toast. After a code is sent, the
 * send button stays disabled for a 120-second countdown driven by a java.util.Timer. The send time
 * is kept in UserAccount.codeSentTime, so a recreated screen resumes the remaining wait. Both the
 * return button and back swap in LoginFragment.
 */
package com.rentadex.sdk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.UserAccount;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneFragment extends BaseFragment {

	protected EditText userNameInput = null;
	protected EditText telephoneInput = null;
	protected EditText verifyCodeInput = null;
	protected EditText passwordInput = null;
	
	protected Timer countdownTimer = null;
	protected Button sendCodeButton = null;
	/**
	 * Seconds left before another code may be requested; 0 means the send button is enabled.
	 */
	protected int countdownSeconds = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		View rootView = null;

		try {
			// Any exception while inflating or wiring is printed and swallowed, and the method
			// returns whatever rootView holds, which may be null.
			rootView = inflater.inflate(ResourceHelper.getResourceId("layout",
					"rentadex_bind_telephone_view"), container, false);

			bindClick(rootView, ResourceHelper.getResourceId("id", "rentadex_send_code_btn_submit"));
			bindClick(rootView, ResourceHelper.getResourceId("id", "rentadex_bind_btn_return"));
			bindClick(rootView, ResourceHelper.getResourceId("id", "rentadex_bind_btn_submit"));

			userNameInput = (EditText) rootView.findViewById(ResourceHelper.getResourceId(
							"id", "rentadex_bind_edit_user"));
			telephoneInput = (EditText) rootView.findViewById(ResourceHelper.getResourceId(
							"id", "rentadex_edit_telephone"));
			verifyCodeInput = (EditText) rootView.findViewById(ResourceHelper.getResourceId(
							"id", "rentadex_edit_vertify_code"));
			passwordInput = (EditText) rootView.findViewById(ResourceHelper.getResourceId(
							"id", "rentadex_bind_edit_password"));
			sendCodeButton = (Button) rootView.findViewById(ResourceHelper.getResourceId(
							"id", "rentadex_send_code_btn_submit"));
			
			// The boxes are filled with the current account, so its password is sent unless edited.
			userNameInput.setText(UserAccount.currentUserName);
			passwordInput.setText(UserAccount.currentPassword);
			
			// Must run after sendCodeButton is looked up, because both countdown paths write to
			// that button.
			restoreCountdown();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return rootView;
	}
	
	@Override
	public void onClick(View v) 
	{
		try {
			int id = v.getId();
			
			if (id == ResourceHelper.getResourceId("id", "rentadex_send_code_btn_submit"))
			{
				sendVerifyCode();
			}
			else if (id == ResourceHelper.getResourceId("id", "rentadex_bind_btn_submit"))
			{
				submitBind();
			}
			else if (id == ResourceHelper.getResourceId("id", "rentadex_bind_btn_return"))
			{
				// The return value is ignored here; the call only swaps in LoginFragment.
				isBackIntercepted();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isBackIntercepted()
	{
		// Replaces the SDK container with a fresh LoginFragment and reports the back press as
		// handled.
		replaceFragment(ResourceHelper.getResourceId("id","rentadex_activity"), new LoginFragment());  
		return true;
	}
	
	public void submitBind()
	{
		String userName = userNameInput.getText().toString();
		String telephone = telephoneInput.getText().toString();
		String password = passwordInput.getText().toString();
		String vertifyCode = verifyCodeInput.getText().toString();
		
		// 验证输入
		if (!SdkCore.isValidLogin(getActivity(), userName, password))
			return;

		// The checks run login, then code, then phone; the first one that fails ends the method
		// with no request sent.
		if (!SdkCore.isValidCode(getActivity(), vertifyCode))
			return;
		
		if (!SdkCore.isValidPhone(getActivity(), telephone))
			return;
		
		String strUrl = SdkCore.buildBindPhoneUrl(
				getActivity(), userName, telephone, password, vertifyCode);

		if (RentaDexManager.isSdkDebug())
			Log.i("RentaDexSdk", "bind phone :" + strUrl);
		
		// 7: 绑定手机请求
		startRequest(7, strUrl);	
	}
	
	public void sendVerifyCode()
	{
		String userName = userNameInput.getText().toString();
		String telephone = telephoneInput.getText().toString();
		String password = passwordInput.getText().toString();
		
		// 验证输入
		if (!SdkCore.isValidLogin(getActivity(), userName, password))
			return;
		
		if (!SdkCore.isValidPhone(getActivity(), telephone))
			return;
		
		String strUrl = SdkCore.buildSmsCodeUrl(
				getActivity(), userName, telephone, password);
		if (RentaDexManager.isSdkDebug())
			Log.i("RentaDexSdk", "Send code :" + strUrl);
		
		// 6: 发送验证码请求
		startRequest(6, strUrl);
		
		// The send time in seconds is kept in UserAccount.codeSentTime so a new instance can work
		// out the remaining wait.
		UserAccount.codeSentTime = (int) (System.currentTimeMillis() / 1000);	
		// The countdown starts as soon as the request goes out, before any reply, so a failed send
		// still locks the button. Example: with 120 set here, the first tick fires at once and the
		// button shows 119.
		countdownSeconds = 120;
		startCountdown();
	}

	@Override
	public void onRequestResult(int requestType, int resultCode, String resultStr) {
		
		if(RentaDexManager.isSdkDebug() || RentaDexManager.isDebug()){
			String requestStr = requestType + "";
			if(requestType == 6)
				requestStr = "sendVertifyCode";
			String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", requestStr, resultCode, resultStr);
			
			Log.i("RentaDexSdk", strLog);
		}
		
		
		
		// A nonzero resultCode is shown with its number and the body is not parsed. Otherwise the
		// body must be JSON with an integer "ret"; a parse failure is only printed, and no toast
		// appears.
		if(requestType == 6){
			if(resultCode!=0){
				Toast.makeText(getActivity(), "发送验证码失败 errorno:"+resultCode, Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
				JSONObject jsonArg = new JSONObject(resultStr);
				int ret = jsonArg.getInt("ret");
				if(ret == 0){
					Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT).show();
				}
				else if(1 == ret){
					Toast.makeText(getActivity(), "账号已绑定手机号", Toast.LENGTH_SHORT).show();
				}
				else if(2 == ret){
					Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_SHORT).show();
				}
				else if(3 == ret){
					Toast.makeText(getActivity(), "手机号非法", Toast.LENGTH_SHORT).show();
				}
				else if(4 == ret){
					Toast.makeText(getActivity(), "重复发送短信", Toast.LENGTH_SHORT).show();
				}
				else if(5 == ret){
					Toast.makeText(getActivity(), "短信发送失败", Toast.LENGTH_SHORT).show();
				}
				else if(-1 == ret){
					Toast.makeText(getActivity(), "参数错误",Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getActivity(), "其他错误", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(requestType == 7){
			// The ret codes differ from the send-code request: here 1 means a bad request and -1
			// means the account already has a phone.
			if(resultCode!=0){
				Toast.makeText(getActivity(), "绑定手机失败 errorno:"+resultCode, Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
				JSONObject jsonArg = new JSONObject(resultStr);
				int ret = jsonArg.getInt("ret");
				if(ret == 0){
					Toast.makeText(getActivity(), "绑定成功", Toast.LENGTH_SHORT).show();
				}
				else if(1 == ret){
					Toast.makeText(getActivity(), "非法请求，参数错误", Toast.LENGTH_SHORT).show();
				}
				else if(2 == ret){
					Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_SHORT).show();
				}
				else if(3 == ret){
					Toast.makeText(getActivity(), "手机号非法", Toast.LENGTH_SHORT).show();
				}
				else if(4 == ret){
					Toast.makeText(getActivity(), "验证码超时", Toast.LENGTH_SHORT).show();
				}
				else if(-1 == ret){
					Toast.makeText(getActivity(), "该账号已绑定手机号",Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getActivity(), "其他错误", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void restoreCountdown() {
		// A zero codeSentTime means no countdown is running. Example: code sent at 1000 s, reopened
		// at 1030 s gives 120 - 30 = 90 seconds left.
		if (UserAccount.codeSentTime > 0) {
			int currentTime = (int) (System.currentTimeMillis() / 1000);
			countdownSeconds = 120 - (currentTime - UserAccount.codeSentTime);
			// A send long past still starts the timer; its first tick brings the count to 0 or
			// below and resets the button.
			startCountdown();
		} else {
			resetCountdown();
		}
	}
	
	private void startCountdown() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		// Timer tasks run on the Timer's own thread, so each tick hands the decrement and button
		// update to SdkCore.post. A delay of 0 makes the first tick immediate, then one follows
		// each second.
		countdownTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				SdkCore.post(new Runnable() {
					
					@Override
					public void run() {
						--countdownSeconds;
						if (countdownSeconds <= 0) {
							countdownSeconds = 0;
							// Clearing codeSentTime stops a later instance from restoring a finished
							// countdown.
							UserAccount.codeSentTime = 0;
							resetCountdown();
						} else {
							if (sendCodeButton != null) {
								sendCodeButton.setText(countdownSeconds + "秒后重发");
								sendCodeButton.setEnabled(false);
							}
						}
					}
				});
			}
		}, 0, 1000);
	}
	
	private void resetCountdown() {
		countdownSeconds = 0;
		sendCodeButton.setEnabled(true);
		sendCodeButton.setText("发送验证码");

		// Cancelling stops further ticks. codeSentTime is left unchanged here, so a screen closed
		// mid-countdown is resumed by the next instance.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the timer before the base class dismisses the wait dialog and unregisters the
		// pending request callback.
		resetCountdown();
		
		super.onDestroy();
	}
}
