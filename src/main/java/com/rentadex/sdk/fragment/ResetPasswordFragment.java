/*
 * Lets a user reset a password in two steps: sendVerifyCode checks the account name and starts
 * request type 8, then submitReset checks the name, the new password and the code and starts
 * request type 9. onRequestResult turns each reply's ret field into a toast. On a successful reset
 * it stores the credentials and goes back to LoginFragment. A 120-second resend countdown disables
 * the send button and counts from UserAccount.codeSentTime. That value is static and outlives this
 * fragment, so restoreCountdown can resume the countdown when the view is rebuilt.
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

public class ResetPasswordFragment extends BaseFragment {
	protected EditText userNameInput = null;
	protected EditText verifyCodeInput = null;
	protected EditText passwordInput = null;	
	
	/**
	 * Set by startCountdown and cancelled and nulled by stopCountdown, so at most one countdown
	 * timer is held at a time.
	 */
	protected Timer countdownTimer = null;
	protected Button sendCodeButton = null;
	/**
	 * Resend seconds remaining; each timer tick lowers it by one, and it is set to 0 when the
	 * countdown ends.
	 */
	protected int secondsLeft = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = null;
		try{
			rootView =  inflater.inflate(ResourceHelper.getResourceId("layout", "rentadex_reset_password_view"), container, false);
			
			// All three buttons are routed to onClick; the send button is also kept in
			// sendCodeButton so the countdown can relabel and disable it.
			bindClick(rootView, ResourceHelper.getResourceId("id", "rentadex_reset_send_code_btn_submit"));
			bindClick(rootView, ResourceHelper.getResourceId("id", "rentadex_reset_btn_return"));
			bindClick(rootView, ResourceHelper.getResourceId("id", "rentadex_reset_btn_submit"));
			
			userNameInput = (EditText)rootView.findViewById(ResourceHelper.getResourceId("id", "rentadex_reset_edit_user"));
			verifyCodeInput = (EditText)rootView.findViewById(ResourceHelper.getResourceId("id", "rentadex_reset_edit_vertify_code"));
			passwordInput = (EditText)rootView.findViewById(ResourceHelper.getResourceId("id", "rentadex_reset_edit_password"));
			
			sendCodeButton = (Button) rootView.findViewById(ResourceHelper.getResourceId("id", "rentadex_reset_send_code_btn_submit"));
			
			// Prefills the name from the shared account state, then resumes any countdown;
			// restoreCountdown relies on sendCodeButton being found above.
			userNameInput.setText(UserAccount.currentUserName);
			restoreCountdown();
		}catch(Exception e){e.printStackTrace();}
        return rootView;
    }
	
	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			// Ids are resolved by resource name on every click, the same way the buttons were
			// bound in onCreateView.
			if (id == ResourceHelper.getResourceId("id", "rentadex_reset_send_code_btn_submit")){
				sendVerifyCode();
			}else if(id == ResourceHelper.getResourceId("id", "rentadex_reset_btn_submit")){
				submitReset();
			}else if (id == ResourceHelper.getResourceId("id", "rentadex_reset_btn_return")){
				// The return button reuses the back handling and ignores its boolean result.
				isBackIntercepted();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	@Override
	public boolean isBackIntercepted(){
		// Returning true reports the back press as consumed after LoginFragment replaces this one
		// in the rentadex_activity container.
		replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new LoginFragment());
		return true;
	}
	
	public void submitReset(){
		String userName = userNameInput.getText().toString();
		String password = passwordInput.getText().toString();
		String vertifyCode = verifyCodeInput.getText().toString();
		
		// Each validator gets the activity and returns false on bad input, which ends the submit
		// before any request is built.
		if(!SdkCore.isValidLogin(getActivity(), userName, password)){
			return;
		}
		
		if(!SdkCore.isValidCode(getActivity(), vertifyCode)){
			return;
		}
		
		String url = SdkCore.buildBackPasswordUrl(getActivity(), userName, password, vertifyCode);
		if(RentaDexManager.isSdkDebug()) Log.i("RentaDexSdk", "Reset password :" + url);
		startRequest(9, url);
	}
	
	public void sendVerifyCode(){
		String userName = userNameInput.getText().toString();
		if(!SdkCore.isValidAccount(getActivity(), userName)){
			return;
		}
		
		String url = SdkCore.buildResetCodeUrl(getActivity(), userName);
		if(RentaDexManager.isSdkDebug()) Log.i("RentaDexSdk", "Reset Pwd vertify code :" + url);
		startRequest(8, url);
		
		// The send time is kept in whole seconds in static state, so a later restoreCountdown can
		// work out the time left; it is set right after startRequest, whatever the reply turns out
		// to be.
		UserAccount.codeSentTime = (int)(System.currentTimeMillis()/1000);
		secondsLeft = 120;
		startCountdown();
	}
	

	@Override
	public void onRequestResult(int requestType, int resultCode, String resultStr) {
		// Logs every reply when either debug flag is on; only type 8 gets a readable label.
		if(RentaDexManager.isSdkDebug() || RentaDexManager.isDebug()){
			String requestStr = requestType+"";
			if(requestType == 8)
				requestStr = "ResetSendVertifyCode";
			
			String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", 
					requestStr, resultCode, resultStr);
			Log.i("RentaDexSdk", strLog);
		}
		
		if(requestType == 8){
			// A nonzero resultCode stops before any JSON parsing. Otherwise ret picks the message,
			// and unknown values fall through to the last branch. A missing ret or a malformed
			// body throws JSONException, which is only printed.
			if(resultCode != 0){
				Toast.makeText(getActivity(), "发送验证码失败 errorno:"+resultCode, Toast.LENGTH_SHORT).show();
				return;
			}
			
			try{
				JSONObject jsonArg = new JSONObject(resultStr);
				int ret = jsonArg.getInt("ret");
				if(ret == 0){
					Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT).show();					
				}else if(1 == ret){
					Toast.makeText(getActivity(), "参数错误", Toast.LENGTH_SHORT).show();
				}else if(2 == ret){
					Toast.makeText(getActivity(), "账号不存在", Toast.LENGTH_SHORT).show();
				}else if(3 == ret){
					Toast.makeText(getActivity(), "不能重复发送验证码", Toast.LENGTH_SHORT).show();
				}else if(4 == ret){
					Toast.makeText(getActivity(), "短信发送失败", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), "其他错误", Toast.LENGTH_SHORT).show();
				}
			}catch(JSONException e){ e.printStackTrace(); } 
		}
		else if(requestType == 9){
			//重置密码
			if(resultCode != 0){
				Toast.makeText(getActivity(), "重置密码失败 errorno:"+resultCode, Toast.LENGTH_SHORT).show();
				return;
			}
			
			try{
				JSONObject jsonArg = new JSONObject(resultStr);
				int ret = jsonArg.getInt("ret");
				if(ret == 0){					
					// The credentials are read back from the inputs when the reply arrives, so
					// text edited after submitting is what gets saved.
					String userName = userNameInput.getText().toString();
					String password = passwordInput.getText().toString();
										
					UserAccount.currentUserName = userName;
					UserAccount.currentPassword = password;
					SdkCore.getInstance().saveAccount(getActivity(), userName, password);
					Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
					
					replaceFragment(ResourceHelper.getResourceId("id","rentadex_activity") , new LoginFragment());
				}else if(1 == ret){
					Toast.makeText(getActivity(), "参数错误", Toast.LENGTH_SHORT).show();
				}else if(2 == ret){
					Toast.makeText(getActivity(), "超时或者验证码有误", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), "其他错误", Toast.LENGTH_SHORT).show();
				}
			}catch(JSONException e){ e.printStackTrace(); } 
		}
	}
	
	
	/* 恢复页面的时候，如果短信发送重发计时未结束，则继续计时 */
	private void restoreCountdown(){
		if(UserAccount.codeSentTime > 0 ){
			// Example: a code sent 30 seconds ago gives 120 - 30 = 90, and the timer's immediate
			// first tick lowers it to 89 and relabels the button. If 120 or more seconds have
			// passed, the value is zero or negative, so that first tick ends the countdown and
			// clears codeSentTime.
			secondsLeft = 120 - ((int)(System.currentTimeMillis()/1000) - UserAccount.codeSentTime);
			startCountdown();
		}
		else{
			stopCountdown();
		}
	}
	
	private void startCountdown(){
		// Cancelling the earlier timer keeps a second send from decrementing twice per second.
		if(null != countdownTimer){
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		countdownTimer.scheduleAtFixedRate(new TimerTask() {		
			@Override
			public void run() {
				// Each tick runs on the Timer's thread and hands the counter and button work to
				// SdkCore.post rather than doing it there.
				SdkCore.post(new Runnable() {					
					@Override
					public void run() {
						secondsLeft--;
						if(secondsLeft <= 0){
							secondsLeft = 0;
							// Clearing the send time makes later restoreCountdown calls take the
							// stop branch.
							UserAccount.codeSentTime = 0;
							stopCountdown();
							
						}else if(null != sendCodeButton){
							sendCodeButton.setText(secondsLeft+"秒后重发");
							sendCodeButton.setEnabled(false);
						}
					}
				});
			}
		}, 0, 1000);
	}
	
	/**
	 * Also serves as the idle state when no countdown is pending: the button is enabled and shows
	 * its default label.
	 */
	private void stopCountdown() {
		secondsLeft = 0;
		sendCodeButton.setEnabled(true);
		sendCodeButton.setText("发送验证码");
		if(null != countdownTimer){
			countdownTimer.cancel(); 
			countdownTimer = null;
		}
	}
	
	@Override
	public void onDestroy() {
		// Only the timer is stopped; codeSentTime is left as is, so a new instance of this
		// fragment can resume the countdown.
		stopCountdown();
		super.onDestroy();
	}
}
