/*
 * Shows a list of saved accounts, one row per map, by inflating the given row layout and copying
 * map values into its text views. Each row's delete view removes that account from SdkCore storage
 * and from the list, then refreshes the list. When the removed account is the current user and a
 * LoginFragment is open, that fragment refills its fields.
 */
package com.rentadex.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentadex.sdk.Util.ResourceHelper;
import com.rentadex.sdk.Util.SdkCore;
import com.rentadex.sdk.Util.UserAccount;
import com.rentadex.sdk.fragment.LoginFragment;

import java.util.List;
import java.util.Map;

public class AccountListAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so a row removed here also disappears from the caller's list.
	 */
	private List<Map<String,Object>> accounts;
	
	private int layoutId;
	/**
	 * flagKeys[i] is the map key whose value goes into the view with id viewIds[i], so viewIds
	 * must be at least as long as flagKeys.
	 */
	private String flagKeys[];
	private int viewIds[];
	
	private Context context;
	
	
	
	public AccountListAdapter(Context context,List<Map<String,Object>> list, int layoutID,String flag[], int itemIDs[]){
		this.context = context;
		inflater = LayoutInflater.from(context);
		accounts = list;
		layoutId = layoutID;
		flagKeys = flag;
		viewIds = itemIDs;
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(layoutId, null);
		
		int dataSize = flagKeys.length;
		
		// Only TextViews are filled, and each value is cast to String, so a non-String value
		// throws ClassCastException.
		for(int i=0;i<dataSize;i++){
			View view = convertView.findViewById(viewIds[i]);
			if(view instanceof TextView){
				TextView tv = (TextView)view;
				tv.setText((String)accounts.get(position).get(flagKeys[i]));
			}
		}
		
		View deleView = convertView.findViewById(ResourceHelper.getResourceId("id","rentadex_login_list_dele"));
		if(deleView!=null) {
			deleView.setOnClickListener(new OnClickListener(){
				public void onClick(View view){
					Map<String, Object> account = accounts.get(position);
					// A missing user-name entry becomes the text "null" through String.valueOf.
					String userName = String.valueOf(account.get("rentadex_login_list_user_name"));    
					SdkCore.getInstance().removeAccount(context, userName);   
					
					accounts.remove(position);
					
					notifyDataSetChanged();
					
					if(UserAccount.currentUserName.equals(userName)&& LoginFragment.instance != null)
						LoginFragment.instance.fillLastAccount();
				}
			});
		}
			
		return convertView;
	}		

}
