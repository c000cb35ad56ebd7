/*
 * Base for the SDK's screens: it routes bound clicks to a single onClick, sends HTTP requests
 * through SdkCore with one pending callback, and shows a modal wait dialog with an optional cancel
 * button. startRequest stores its callback in pendingListener. When a result arrives, the callback
 * clears that field, hides the wait dialog if dismissOnResult is set, and passes the result to
 * onRequestResult, which subclasses override. Cancelling the wait or destroying the fragment
 * unregisters the pending callback from HttpRequestHandler.
 */
package com.rentadex.sdk.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.rentadex.sdk.Util.HttpRequestHandler;
import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.SdkCore.Callback;

public class BaseFragment extends Fragment implements OnClickListener {
	
	// 显示等待窗时用到的屏
	protected Dialog progressDialog = null;
	// 等待窗上的文本提示控件
	protected TextView waitText = null;
	
	// 收到结果后是否自动隐藏等待提示窗	
	protected boolean dismissOnResult = true;					
	
	// 存放当前请求的返回callback，取消或销毁时注销该callback
	protected Callback pendingListener = null;
	
	@Override
	public void onDestroy()
	{
		dismissWait();
		waitText = null;
				
		// A request still in flight has its callback unregistered before the fragment is
		// destroyed.
		if (pendingListener != null)
		{
			HttpRequestHandler.unregisterCallback(pendingListener);
			pendingListener = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Needs the fragment to be attached, because getActivity() returns null otherwise.
	 */
	public FragmentTransaction transaction()
	{
		return getActivity().getFragmentManager().beginTransaction();
	}
	
	public void replaceFragment(int layoutId, Fragment fragment)
	{
		// Every fragment placed this way is added under the same tag "flag".
		transaction().replace(layoutId, fragment, "flag").commit();
	}
	
	public void bindClick(View rootView, int id)
	{
		View view = rootView.findViewById(id);
		view.setOnClickListener(this);
	}
	
	public void onClick(View v)
	{
		
	}
	
	public boolean isBackIntercepted()
	{
		return false;
	}
	
	/**
	 * Only one callback is kept, so a newer request unregisters the older one's callback before
	 * replacing it.
	 */
	public void startRequest(final int requestType, String strUrl)
	{
		if(pendingListener != null)
		{
			HttpRequestHandler.unregisterCallback(pendingListener);
		}
		pendingListener = new Callback()
		{
			@Override
			public void onResult(int requestType, int resultCode,
					String resultStr) {
				
				// Cleared first, so the request no longer counts as pending even if the handler
				// below throws; such exceptions are printed and go no further.
				pendingListener = null;
				
				try
				{
					if (dismissOnResult)
						dismissWait();
					BaseFragment.this.onRequestResult(requestType, resultCode, resultStr);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		
		SdkCore.sendRequest(requestType, strUrl, pendingListener);
	}
	
	public void onRequestResult(int requestType, int resultCode, String resultStr)
	{
		
	}
		
	public void showWait(String desc, String btnText)
	{
		dismissWait();
		
		progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(ResourceHelper.getResourceId("layout","rentadex_wait_view"), null);

		waitText = (TextView)view.findViewById(ResourceHelper.getResourceId("id","rentadex_wait_text"));	
		
		waitText.setTextSize(10);		
		// A null or empty desc shows the default text, passed as a resource id so that
		// setText(int) loads the string resource.
		if (desc == null || desc.equals(""))
		{
			waitText.setText(ResourceHelper.getResourceId("string", "rentadex_wait_desc"));
		}
		else
		{
			waitText.setText(desc);
		}
		
		Button btnCancel = (Button)view.findViewById(ResourceHelper.getResourceId("id", "rentadex_wait_btn_cancel"));
		// A null btnText hides the cancel button, an empty string shows it with the default label,
		// and any other text is used as the label.
		if (btnText == null)
		{
			btnCancel.setVisibility(View.GONE);
		}
		else
		{
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setTextSize(10);
			if (btnText.equals(""))
			{
				btnCancel.setText(ResourceHelper.getResourceId("string", "rentadex_wait_btn_text"));
			}
			else
			{
				btnCancel.setText(btnText);
			}
			btnCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissWait();
					
					// If a subclass returns true from onWaitCancel, the request stays alive;
					// otherwise its callback is unregistered.
					if (!onWaitCancel(v) && pendingListener != null)
					{
						HttpRequestHandler.unregisterCallback(pendingListener);
						pendingListener = null;
					}
					
				}
			});
		}
		
		progressDialog.setContentView(view);
		// The dialog is not cancelable, so the back key does not close it; only the cancel button,
		// dismissWait, or a result with dismissOnResult set will.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	public void dismissWait()
	{
		if(progressDialog != null)
		{
			waitText = null;
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * The default returns false, so cancelling the wait also drops the pending request.
	 */
	public boolean onWaitCancel(View v)
	{
		return false;
	}
}
