/*
 * Lists the user's question-and-answer pairs fetched from the server and lets the user add, edit
 * or delete them. onCreate builds the adapter and starts loadPairsFromServer. The adapter is
 * attached to the ListView only when data arrives, or later in onActivityResult when the first
 * pair comes back. Tapping a row or the add button opens PairActivity for a result, and a
 * RESULT_OK reply is parsed and handed to the adapter. A long press removes a pair from the
 * adapter and then posts the delete; a pair with id 0 gets a message instead.
 */
package com.veldetor.tako.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.adapter.PairListAdapter;
import com.veldetor.tako.entity.Pair;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.veldetor.tako.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class PairListActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private TopBar topbar;
	private ListView lvPairs;
	private TextView empty;
	private PairListAdapter pairListAdapter;
	/**
	 * Non-null only while a load is running: beforeExecute creates it and publishResult dismisses
	 * and clears it.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_list_activity);
		Config.setMetrics(this);
		initTopbar();
		lvPairs = (ListView)findViewById(R.id.lv_pair_list);
		empty = (TextView)findViewById(R.id.tv_pair_list_empty);
		lvPairs.setOnItemClickListener(this);
		lvPairs.setOnItemLongClickListener(this);
		pairListAdapter = new PairListAdapter(this);
		loadPairsFromServer();
	}
	
	private void initTopbar(){
		topbar = new TopBar(this, R.id.topbar_pair_list);
		topbar.setLeftButton(R.drawable.bt_back_bg);
		topbar.setSplit();
		topbar.setTitle(R.string.str_my_knowledge);
		topbar.setRightButton(R.string.str_add, R.drawable.bt_pairlist_add_selector);
	}
	
	private void loadPairsFromServer(){
		Logger.i("请求网络数据，加载问答对内容");
		List<NameValuePair> nameValuePairs = AppUtil.httpVerifyParams();
		new ConnectionNetWorkAsyncTask(nameValuePairs, new AsyncTaskInterface() {
			
			@Override
			public void publishResult(Object result) {
				// Dismissed before the response is checked, so the dialog closes on a filled reply
				// and on an empty one alike.
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				String response = (String)result;
				if(!TextUtils.isEmpty(response)){
					ArrayList<Pair> pairs = Pair.convertList(response);
					// The adapter is attached here rather than in onCreate, so the list stays
					// unbound until at least one pair is parsed.
					if(pairs != null && pairs.size() != 0){
						pairListAdapter.setPairs(pairs);
						empty.setVisibility(View.GONE);
						lvPairs.setAdapter(pairListAdapter);
					}
				}else{
					// A null or empty response shows the empty TextView and registers it as the
					// list's empty view.
					Logger.e("服务器没有返回问答对数据");
					empty.setVisibility(View.VISIBLE);
					lvPairs.setEmptyView(empty);
				}
			}
			
			@Override
			public void beforeExecute() {
				// The null check keeps a second load from stacking another dialog. Because the
				// dialog is cancelable, the user can dismiss it while the request carries on.
				if(mProgressDialog == null){
					mProgressDialog = new ProgressDialog(PairListActivity.this);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setTitle("请等待");
					mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
					mProgressDialog.setMessage("正在加载内容...");
					mProgressDialog.show();
				}
			}
		}).execute(Config.getPairListUrl(), "get"); 
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_topbar_left:
			finish();
			break;
		case R.id.bt_topbar_right:
			Intent intent = new Intent();
			intent.setClass(this, PairActivity.class);
			// Request code 1 is shared with onItemClick, and onActivityResult does not check it,
			// so adds and edits come back through the same path.
			startActivityForResult(intent, 1);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK reply goes to addPair, which updates the row with the pair's id or
		// question and adds the others as new rows.
		if(resultCode == Activity.RESULT_OK){
			String jsonPair = data.getStringExtra("pair");
			Logger.i("from pair activity: " + jsonPair);
			Pair pair = Pair.createPair(jsonPair);
			// If the first load found nothing, the adapter was never attached. A count of 0
			// attaches it and hides the empty text before the first pair is added.
			if(pairListAdapter.getCount() == 0){
				empty.setVisibility(View.GONE);
				lvPairs.setAdapter(pairListAdapter);
			}
			pairListAdapter.addPair(pair);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Pair pair = (Pair)pairListAdapter.getItem(position);
		Intent intent = new Intent();
		// pair.toString() supplies the string that PairActivity reads from the "pair" extra and
		// parses with Pair.createPair.
		intent.putExtra("pair", pair.toString());
		intent.setClass(this, PairActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		final Pair pair = (Pair)pairListAdapter.getItem(position);
		// The message calls an id 0 pair system-provided. Both dialog buttons only dismiss the
		// dialog, so nothing is removed.
		if(pair.id == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("此知识为系统提供无法删除，不过您可以修改为您认为合适的答案")
					.setPositiveButton(R.string.str_confirm, new 
						DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.str_cancel, new 
					DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			builder.show();
		}else{
			new AlertDialog.Builder(this).setMessage(R.string.delete_pair_tip)
					.setPositiveButton(
							R.string.str_continue,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The row leaves the adapter before the request is sent, and
									// publishResult ignores the reply, so the row stays gone
									// whatever the server answers. The id for the URL comes from
									// the removed pair.
									Pair p = pairListAdapter.removePair(position);
									List<NameValuePair> nameValuePairs = AppUtil.httpVerifyParams();
									new ConnectionNetWorkAsyncTask(nameValuePairs, new AsyncTaskInterface() {
										
										@Override
										public void publishResult(Object result) {
										}
										
										@Override
										public void beforeExecute() {
											
										}
									}).execute(Config.getPairDeleteUrl(p.id), "post");
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}



}
