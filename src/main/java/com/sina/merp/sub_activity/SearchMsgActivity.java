/*
 * Shows a search screen over app entries cached in shared preferences, filters them as the user
 * types, and opens the chosen entry. onCreate wires the views and, only when the "haveCache" flag
 * reads "yes", calls loadStorageInfo to parse the cached JSON into m_listInfoData and attach it to
 * the adapter. The text watcher then filters that adapter, or restores the full list once the
 * query is empty. A tapped entry is routed by substrings of its URL: a VPN screen, a toast, or a
 * message to the shared ViewHandler that shows the URL in a web view. The cancel button and the
 * back key both hide the keyboard and finish with the same slide-out animation.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SearchAppAdapter;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vpn.VpnActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMsgActivity extends MerpActivity implements AdapterView.OnItemClickListener{

	private ImageView clear_img;
	private InputMethodManager inputMethodManager;
	private TextView titlebar_text_cancel;
	private ListView list_search;
	private EditText query;
	 /**
	  * Stays null until loadStorageInfo runs, and then holds only entries from groups after the
	  * first one.
	  */
	 private  ArrayList<HomeInfo> m_listInfoData = null;
	 private SearchAppAdapter searchAppAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_app);
		
		titlebar_text_cancel =(TextView) this.findViewById(R.id.titlebar_text_cancel);
		list_search= (ListView) this.findViewById(R.id.search_list);
		query = (EditText) findViewById(R.id.query);
		clear_img	= (ImageView) findViewById(R.id.search_clear);
		clear_img.setVisibility(View.INVISIBLE);
		list_search.setVisibility(View.INVISIBLE);
		list_search.setOnItemClickListener(this);
		
		// The list is still null at this point; loadStorageInfo supplies the parsed entries later
		// through setChannnelLst.
		searchAppAdapter	= new SearchAppAdapter(this, 1, m_listInfoData);
		
		query.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s) {
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Example: typing "a" filters the adapter on "a" and shows the list and clear
				// icon; deleting back to "" hands the whole list back to the adapter, hides both
				// views and hides the keyboard.
				if(s.length()>0){
					searchAppAdapter.getFilter().filter(s.toString());
					list_search.setVisibility(View.VISIBLE);
					clear_img.setVisibility(View.VISIBLE);
				}else{
					searchAppAdapter.setChannnelLst(m_listInfoData);
					list_search.setVisibility(View.INVISIBLE);
					clear_img.setVisibility(View.INVISIBLE);
					hideSoftKeyboard(query);
				}
			}

			});
			
			clear_img.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Clearing the text fires onTextChanged with length 0, and that branch does
					// all the hiding.
					query.getText().clear();
				}
			});
			
		titlebar_text_cancel.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	hideSoftKeyboard(query);
            	finish();
        		overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            }  
        });  
		
		
		SharedPreferences settings = DataController.getSharedPreferences(MerpApplication.getContext());
		// Without the cache flag, loadStorageInfo never runs and the list view never gets an
		// adapter.
		if(settings.getString("haveCache", "no").equals("yes")){
			loadStorageInfo(settings);
			}
		
		
		
		}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so focus and the keyboard come back each time.
		showTextSoftInput();
		}
	
	public void showTextSoftInput() {

		query.requestFocus();
		WindowManager.LayoutParams params = aty.getWindow().getAttributes();
		// Skipped when the window already asks for a visible soft input.
		if (params.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE){
			// show the keyboard after a short delay so the window is ready for input
			new Thread(new Runnable() {
				public void run() {
					try {
						// Waits 500 ms on a background thread, then asks the input method service
						// to show the keyboard for the query field.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					InputMethodManager imm = (InputMethodManager) MerpApplication.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(query,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}).start();
		}
	}

   
	/**
	 * Expects a JSON array of groups, each with a "list" array of entries, and maps the tal_*,
	 * type_* and isnew fields of each entry into a HomeInfo of type "0". Example: groups of 4, 2
	 * and 5 entries keep 7 entries. If parsing throws a JSONException, the trace is printed and
	 * the adapter is left untouched; this includes the fallback "default", which is not a JSON
	 * array.
	 */
	private void loadStorageInfo(SharedPreferences settings){
		
		
		if (m_listInfoData != null)

			m_listInfoData.clear();


		// A fresh list replaces the old one, so repeated loads do not append duplicates.
		m_listInfoData = new ArrayList<HomeInfo>();

			String strlist = settings.getString("appMoreInfo", "default");
			
			try {
				JSONArray jsonArr = new JSONArray(strlist);

			for (int index = 0; index < jsonArr.length(); index++) {

				JSONObject jsonEach = (JSONObject) jsonArr.get(index);
				
				JSONArray list = jsonEach.optJSONArray("list");
				
				for(int i=0 ;i<list.length();i++){
					
					JSONObject jsonEach1 = (JSONObject) list.get(i);
					
					String Id = jsonEach1.optString("tal_id");
					
					String Name = jsonEach1.optString("tal_name");

					String Img_Url = jsonEach1.optString("tal_picurl");

					String Url = jsonEach1.optString("tal_url");

					String Type_Id = jsonEach1.optString("type_id");

				    String Type_Name = jsonEach1.optString("type_name");

					int IsNew=jsonEach1.optInt("isnew");
					
					HomeInfo homeInfo = new HomeInfo();
					
					homeInfo.setId(Id);

					homeInfo.setName(Name);
					
					homeInfo.setImg_ur(Img_Url);

					homeInfo.setUrl(Url);
					
					homeInfo.setIsNew(IsNew);
					
					homeInfo.setType_id(Type_Id);
					
					homeInfo.setType_name(Type_Name);
					
					homeInfo.setType("0");

					
					// entries of the first group are not searchable
					if(index>0){
						m_listInfoData.add(homeInfo);
					}
				
				}
				
			}
			// The adapter is attached to the list view only after the whole array has parsed.
			searchAppAdapter.setChannnelLst(m_listInfoData);
			list_search.setAdapter(searchAppAdapter);
			searchAppAdapter.notifyDataSetChanged();
			}catch (JSONException e) {
			e.printStackTrace();
			}
	}

	
	public void hideSoftKeyboard(){
		Activity aty		=	AppManager.create().topActivity();
		if( aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN ){
			if( aty.getCurrentFocus() != null )
				inputMethodManager.hideSoftInputFromWindow( aty.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * Uses the top activity from AppManager to check the soft input state, fetches the input
	 * method service on first use, and hides the keyboard through the given view's window token.
	 */
	public void hideSoftKeyboard(View view){
		Activity aty		=	AppManager.create().topActivity();
		if( aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN ){
			if( aty.getCurrentFocus() != null ){
				if( inputMethodManager==null )
					inputMethodManager = (InputMethodManager)MerpApplication.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
				inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(),0);
			}
		}
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
		// Requiring repeat count 0 means a held back key finishes the screen only once.
		if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
			hideSoftKeyboard(query);
			finish();
    		overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
		    return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The entry is read from the list's own adapter at the tapped position.
		HomeInfo info	= (HomeInfo) parent.getAdapter().getItem(position);
		String url 			= info.getUrl();
		
		if(url!=null){
			// The checks run in order, so a URL containing both "globalVpn" and "bus" opens the
			// VPN screen.
			if(url.contains("globalVpn")){
				Intent intent = new Intent(this, VpnActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
				
				
			}else{
				 // When the URL contains "palmnews" and CommonUtils reports the news package
				 // missing, only a toast is shown and nothing opens.
				 if((url.contains("palmnews"))&&(!CommonUtils.isNewsPkgInstalled())){
						ToastUtils.show(MerpApplication.getContext(), "请安装新浪新闻");
					}else{			
						  if(url.contains("bus")){
							// The map SDK is initialized before a URL containing "bus" is shown.
							SDKInitializer.initialize(MerpApplication.getContext());
						}
						// The web view is requested by sending the URL as the message object to
						// the ViewHandler singleton; this screen stays open underneath.
						Message msg = ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url);
						msg.sendToTarget();
					}
				
			}
			
			
		}
		

		
	}
}
