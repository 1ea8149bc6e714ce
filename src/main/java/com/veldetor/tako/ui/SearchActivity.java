/*
 * Runs a keyword search against the server and shows the results in a list. A search click clears
 * the box, shows a progress bar as the list's empty view and sends a GET with the query. The
 * reply's JSON array feeds a MainAdapter built once in initData; an empty array shows the no-data
 * text, and an empty or unparsable reply hides the spinner with a toast.
 */
package com.veldetor.tako.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.adapter.MainAdapter;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.veldetor.tako.util.ImageFetcher;
import com.veldetor.tako.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchActivity extends FragmentActivity implements
		View.OnClickListener {

	private TopBar topbar;
	private EditText editText;
	private Button btSearch;
	private ListView lvSearchResult;
	private ProgressBar progressBar;
	private TextView tvNoData;

	/**
	 * Kept in a field because the text box is cleared before refreshAdapter reads the query.
	 */
	private String search;
	private MainAdapter adapter;
	private ImageFetcher imageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		// Called before the Config sizes below are read for the image fetcher and adapter.
		Config.setMetrics(this);
		imageFetcher = AppUtil.createImageFetcher(this,
				Config.main_item_img_size);

		initTopbar();
		initView();
	}

	private void initTopbar() {
		topbar = new TopBar(this, R.id.search_topbar);
		topbar.setLeftButton(R.drawable.bt_back_bg);
		topbar.setSplit();
		topbar.setTitle(R.string.str_search);
	}

	private void initView() {
		editText = (EditText) findViewById(R.id.et_search_txt);
		progressBar = (ProgressBar) findViewById(R.id.pb_search_list);
		lvSearchResult = (ListView) findViewById(R.id.lv_search_result);
		tvNoData = (TextView) findViewById(R.id.tv_search_empty);
		btSearch = (Button) findViewById(R.id.bt_search_search);
		initData();
	}

	private void initData() {
		// Built with no data; it is only attached to the list once results arrive.
		adapter = new MainAdapter(this, null);
		adapter.setImageFetcher(imageFetcher);
		adapter.setItemHeight(Config.main_item_height);
		adapter.setItemWidth(Config.widthPixels);

		btSearch.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_topbar_left:
			finish();
			break;
		case R.id.bt_search_search:
			// Hides any no-data message left from the previous search.
			tvNoData.setVisibility(View.GONE);
			search = editText.getText().toString();

			if (TextUtils.isEmpty(search)) {
				Toast.makeText(this, "请输入搜索内容!", Toast.LENGTH_LONG).show();
			} else {
				// Detaching the adapter empties the list, so the progress bar set as its empty
				// view shows while the request runs.
				lvSearchResult.setAdapter(null);
				lvSearchResult.setEmptyView(progressBar);
				editText.setText("");
				refreshAdapter();
			}
			break;
		default:
			break;
		}
	}

	private void refreshAdapter() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("query", search));
		ConnectionNetWorkAsyncTask task = new ConnectionNetWorkAsyncTask(list,
				new AsyncTaskInterface() {

					@Override
					public void publishResult(Object object) {
						String received = (String) object;
						Logger.i("SearchActivity received is " + received);
						// An empty or failed reply, like one that is no JSON array, stops the
						// spinner and is told.
						if (TextUtils.isEmpty(received)) {
							Logger.i("服务器返回错误");
							searchFailed();
							return;
						}
						try {
							JSONArray jsonArray = new JSONArray(received);
							Logger.i("jsonArray length is "
									+ jsonArray.length());
							if (jsonArray.length() == 0) {
								// The progress bar is hidden by hand here because it is still the
								// list's empty view.
								lvSearchResult.setAdapter(null);
								if (progressBar.isShown())
									progressBar.setVisibility(View.GONE);
								tvNoData.setVisibility(View.VISIBLE);
							} else {
								// The same adapter is reused for each search and only its array is
								// replaced.
								adapter.setArray(jsonArray);
								lvSearchResult.setAdapter(adapter);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							searchFailed();
						}
					}

					@Override
					public void beforeExecute() {

					}
				});
		task.execute(Config.getSearchListUrl(), "get");
	}

	/**
	 * The adapter stays detached, so the list remains blank after the toast.
	 */
	private void searchFailed() {
		progressBar.setVisibility(View.GONE);
		Toast.makeText(this, "搜索失败，请重试", Toast.LENGTH_LONG).show();
	}

}
