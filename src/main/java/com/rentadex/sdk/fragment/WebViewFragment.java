/*
 * Builds a full-screen page in code: a vertical white LinearLayout holds a return button above a
 * WebView. The WebView loads the static defaultUrl each time the fragment starts. Links clicked in
 * the page load in the same WebView, with JavaScript enabled and caching off. The return button
 * finishes the hosting activity, and onDestroy tears down the WebView before dropping the
 * references.
 */
package com.rentadex.sdk.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.rentadex.sdk.Util.ResourceHelper;

public class WebViewFragment extends BaseFragment {
	/**
	 * Public and static, and read by onStart each time the fragment starts, so any value assigned
	 * before then is what loads.
	 */
	public static String defaultUrl = "http://www.baidu.com";
	
	protected WebView webView = null;
	protected LinearLayout rootLayout = null;
	
	@SuppressLint("setJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = null;
		try{
			LayoutParams layoutParamsRoot = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			layoutParamsRoot.gravity = Gravity.CENTER_HORIZONTAL;
			
			rootLayout = new LinearLayout(getActivity());
			rootLayout.setLayoutParams(layoutParamsRoot);
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			rootLayout.setBackgroundColor(Color.WHITE);
			
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.LEFT;
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;
			Button btnReturn = new Button(getActivity());
			btnReturn.setBackgroundResource(ResourceHelper.getResourceId("drawable", "rentadex_btn_return"));
			btnReturn.setLayoutParams(layoutParams);
			btnReturn.setOnClickListener(this);
			rootLayout.addView(btnReturn);
			
			// The WebView is built on the application context, not directly on the activity.
			webView = new WebView(getActivity().getApplicationContext());
			rootLayout.addView(webView);
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Loading the URL here and returning true keeps link navigation inside this
					// WebView instead of handing it to the system.
					view.loadUrl(url);
					return true;
				}
			});	
			

			WebSettings settings = webView.getSettings();
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setJavaScriptEnabled(true);
			
			rootView = rootLayout;
		}catch(Exception e){e.printStackTrace();}

        return rootView;
    }
	
	@Override
	public void onStart() {
		// Runs on every start, so coming back to this fragment reloads defaultUrl from the
		// beginning.
		webView.loadUrl(defaultUrl);
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		// The WebView is detached from its parent before stopLoading and destroy, and both fields
		// are nulled afterwards.
		rootLayout.removeAllViews();
		webView.stopLoading();
		webView.removeAllViews();
		webView.destroy();
		
		rootLayout = null;
		webView = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// The return button is the only view given this listener, so a click closes the whole
		// activity, not just this fragment.
		getActivity().finish();
	}
}
