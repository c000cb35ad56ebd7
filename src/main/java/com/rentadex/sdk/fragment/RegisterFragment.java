/*
 * Collects a user name and password, sends a registration request and, on success, stores the
 * account and returns to LoginFragment. submitRegister checks the input with SdkCore.isValidLogin
 * and then sends the request under type 3. onRequestResult handles only that type and branches on
 * the ret field of the JSON reply. Both the return button and the back key go through
 * isBackIntercepted, which swaps in a new LoginFragment.
 */
package com.rentadex.sdk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment {
	/**
	 * Read twice: once when sending and again when a successful reply arrives.
	 */
	protected EditText userNameInput = null;
	protected EditText passwordInput = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View result = null;
        try {
            // If inflation or a lookup throws, the error is printed and result or the input fields
            // may be left null.
            result = inflater.inflate(ResourceHelper.getResourceId("layout", "rentadex_register_view"), container, false);
            bindClick(result, ResourceHelper.getResourceId("id", "rentadex_register_btn_register"));
            bindClick(result, ResourceHelper.getResourceId("id", "rentadex_register_btn_return"));
            
            userNameInput = (EditText) result.findViewById(ResourceHelper.getResourceId("id", "rentadex_register_edit_user"));
        	passwordInput = (EditText) result.findViewById(ResourceHelper.getResourceId("id", "rentadex_register_edit_password"));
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
	        
	        if (id == ResourceHelper.getResourceId("id", "rentadex_register_btn_register")) {
	        	submitRegister();
	        }
	        else if (id == ResourceHelper.getResourceId("id", "rentadex_register_btn_return")) {
	        	// Reuses the back-key handling to return to the login screen.
	        	isBackIntercepted();
	        }
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override 
    public boolean isBackIntercepted() 
    {
    	replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new LoginFragment()); 
    	return true;
    }
    
    public void submitRegister()
    {
    	String userName = userNameInput.getText().toString();
    	String password = passwordInput.getText().toString();
    	
    	// Invalid input returns before any request is sent or any wait dialog is shown.
    	if (!SdkCore.isValidLogin(getActivity(), userName, password)) {
    		return;
    	}
    	String url = SdkCore.buildRegisterUrl(getActivity(), userName, password);
		if (RentaDexManager.isSdkDebug()) {
			Log.i("RentaDexSdk", "register:" + url);
		}
		// 3 = register request
		startRequest(3, url);
		// The wait dialog is shown after the request has been started.
		showWait("注册中...", null);
    }
	
    @Override
	public void onRequestResult(int requestType, int resultCode, String resultStr)
	{
		if (RentaDexManager.isSdkDebug() || RentaDexManager.isDebug())
		{
			String requestStr = "" + requestType;
			// Type 3 is logged by name; any other type is logged by its number.
			if (requestType == 3) {
				requestStr = "register";
			}
			String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", requestStr, resultCode, resultStr);
			Log.i("RentaDexSdk", strLog);
		}
		
		// Replies for any other request type are ignored.
		if (requestType == 3) {
			if (0 == resultCode)
			{
				try {
					JSONObject arg = new JSONObject(resultStr);
					int ret = arg.getInt("ret");

					if (0 == ret) {
						// The fields are read again at reply time, not the values that were sent,
						// and are stored both in the UserAccount statics and through saveAccount
						// before switching to LoginFragment.
						String userName = userNameInput.getText().toString();
				    	String password = passwordInput.getText().toString();
						UserAccount.currentUserName = userName;
						UserAccount.currentPassword = password;
						SdkCore.getInstance().saveAccount(getActivity(), userName, password);
						Toast.makeText(getActivity(), "注册成功!", Toast.LENGTH_SHORT)
							.show();
						replaceFragment(ResourceHelper.getResourceId("id", "rentadex_activity"), new LoginFragment());
					}
					else if (1 == ret) {
						Toast.makeText(getActivity(), "帐号已存在", Toast.LENGTH_SHORT)
							.show();
					}
					else {
						Toast.makeText(getActivity(), "注册失败:" + arg.getString("msg"), Toast.LENGTH_SHORT)
							.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// A failed request shows the raw result string.
				Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT)
					.show();
			}
		}
	}
}
