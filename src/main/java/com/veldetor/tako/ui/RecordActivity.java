/*
 * Shows two lists of records, "from user" and "to user", one at a time under two tab buttons. Each
 * list has its own RecordAdapter, and both share one progress bar as their empty view. The field
 * url holds the selected endpoint, and isToUser says which list is shown. refreshAdapter fetches
 * only when the shown list has no adapter. An adapter is set only after a non-empty answer, so a
 * loaded tab keeps its rows when the user switches away and back. The refresh button clears both
 * lists to force a new fetch.
 */
package com.veldetor.tako.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.adapter.RecordAdapter;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.veldetor.tako.util.ImageFetcher;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class RecordActivity extends FragmentActivity implements View.OnClickListener{

	private Button btToUser;
	private Button btFromUser;
	private String url;
	private ListView lvContentFrom;
	private ListView lvContentTo;
	private ProgressBar progressBar;
	private RecordAdapter adapterFrom;
	private RecordAdapter adapterTo;
	private TopBar topbar;
	private TextView tvNoData;
	private ImageFetcher mImageFetcher;
	/**
	 * onClick must set this before switchUserType runs, because refreshAdapter and the result
	 * callback pick their list from this field.
	 */
	private boolean isToUser = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_activity);
		int image_icon_size = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageFetcher = AppUtil.createImageFetcher(this, image_icon_size);
		
		initView();
		initData();
	}

	private void initData() {
		
		// Both lists start without adapters so that the first refreshAdapter call fetches.
		lvContentFrom.setAdapter(null);
		lvContentTo.setAdapter(null);
		
		adapterTo = new RecordAdapter(this,mImageFetcher);
		adapterFrom = new RecordAdapter(this,mImageFetcher);
	
		lvContentFrom.setEmptyView(progressBar);
		lvContentTo.setEmptyView(progressBar);
		btFromUser.setBackgroundResource(R.drawable.list_type_pressed_bg);
		// The screen opens on the "from" tab and loads it at once. isToUser is still false here.
		url = Config.getFromUserListUrl();
		refreshAdapter();
		btToUser.setBackgroundResource(R.drawable.list_type_bg);
	}

	private void initTopbar() {
		topbar = new TopBar(this, R.id.topbar_record);
		topbar.setLeftButton(R.drawable.bt_back_bg);
		topbar.setSplit();
		topbar.setTitle(R.string.str_person_record);
		topbar.setRightButton(R.string.str_refresh, R.drawable.bt_refresh_selector);
	}

	private void initView() {
		
		btToUser = (Button) findViewById(R.id.bt_record_touser);
		btFromUser = (Button) findViewById(R.id.bt_record_fromuser);
		lvContentFrom = (ListView) findViewById(R.id.lv_record_list_from);
		lvContentTo = (ListView) findViewById(R.id.lv_record_list_to);
		progressBar = (ProgressBar) findViewById(R.id.pb_record_list);
		tvNoData = (TextView) findViewById(R.id.tv_record_empty);
		
		initTopbar();
		
		btToUser.setOnClickListener(this);
		btFromUser.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.bt_record_fromuser:
			isToUser = false;
			switchUserType(Config.getFromUserListUrl());
			break;
		case R.id.bt_record_touser:
			isToUser = true;
			switchUserType(Config.getToUserListUrl());
			break;
		case R.id.bt_topbar_left:
			this.finish();
			break;
		case R.id.bt_topbar_right:
			tvNoData.setVisibility(View.GONE);
			setListViewAdapterNull();
			refreshAdapter();
			break;
		default:
			break;
		}
	}
	private void switchUserType(String selected_url){
		// Tapping the tab that is already selected only hides the no-data text. Its url is
		// unchanged, so nothing is fetched again.
		tvNoData.setVisibility(View.GONE);
		if (!url.equals(selected_url)) {
			url = selected_url;
			refreshAdapter();
			// This local is derived again from the URL. It drives only the button backgrounds and
			// list visibility below.
			boolean isToUser = selected_url.equals(Config.getToUserListUrl());
			btToUser.setBackgroundResource(isToUser? R.drawable.list_type_pressed_bg
					 : R.drawable.list_type_bg);
			btFromUser.setBackgroundResource(isToUser ? R.drawable.list_type_bg
					 : R.drawable.list_type_pressed_bg);
			
			lvContentTo.setVisibility(isToUser ? View.VISIBLE : View.GONE);
			lvContentFrom.setVisibility(isToUser ? View.GONE: View.VISIBLE);
		}
	
	}
	private void refreshAdapter() {
		
		setListViewVisible();
		
		// A null adapter means the list has not loaded, or was cleared by an empty answer, a JSON
		// error or refresh. Only then is a request sent, as a GET to url with the
		// AppUtil.httpVerifyParams list.
		if (isToUser? lvContentTo.getAdapter()==null : lvContentFrom.getAdapter() == null) {//刷新数据
			List<NameValuePair> list = AppUtil.httpVerifyParams();
			final boolean requestedToUser = isToUser;
			new ConnectionNetWorkAsyncTask(list, new AsyncTaskInterface() {
				public void beforeExecute() {
				}
				public void publishResult(Object result) {
					// The records of a tab that was left while they loaded are dropped; that tab
					// loads again when it is next shown.
					if (requestedToUser != isToUser) {
						return;
					}
					String str = (String) result;
					try {
						setListViewVisible();
						
						// An empty body, an empty array and unparsable JSON all end the same way.
						// Both lists lose their adapters and "no data" is shown, so the other tab
						// fetches again when next shown.
						if (AppUtil.isEmpty(str)) {
							setListViewAdapterNull();
							tvNoData.setVisibility(View.VISIBLE);
						}else{
							JSONArray jsonArray = new JSONArray(str);
							if (jsonArray.length()==0) {
								setListViewAdapterNull();
								tvNoData.setVisibility(View.VISIBLE);
							}else if (isToUser) {
								// The adapter gets the URL its rows came from along with the
								// parsed array.
								adapterTo.setUrl(url);
								adapterTo.setJsonArray(jsonArray);
								lvContentTo.setAdapter(adapterTo);
							}else{
								adapterFrom.setUrl(url);
								adapterFrom.setJsonArray(jsonArray);
								lvContentFrom.setAdapter(adapterFrom);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						setListViewAdapterNull();
						tvNoData.setVisibility(View.VISIBLE);
					}
					// The progress bar is the lists' empty view, so it is hidden after every answer.
					if (progressBar != null && progressBar.isShown()) {
						progressBar.setVisibility(View.GONE);
					}
					
				}
			}).execute(url, "get");
		}
	}
	
	/**
	 * Visibility always follows isToUser, so it must be set before this runs.
	 */
	private void setListViewVisible(){
		lvContentTo.setVisibility(isToUser ? View.VISIBLE : View.GONE);
		lvContentFrom.setVisibility(isToUser ? View.GONE: View.VISIBLE);
	}
	private void setListViewAdapterNull(){
		lvContentTo.setAdapter(null);
		lvContentFrom.setAdapter(null);
	}
}
