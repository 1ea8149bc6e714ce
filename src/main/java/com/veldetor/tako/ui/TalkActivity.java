/*
 * Runs a chat screen: messages are shown in a list through TalkAdapter, typed text is sent to a
 * talk endpoint and the reply is appended, and older history is paged in by pulling the list down.
 * onCreate reads the chat partner from the "user" extra into the static Config.TO_USER_ID. It then
 * picks the history endpoint and the bubble sides from the "tofrom" extra. History requests send
 * lastId, which parserJsonArray advances after each page. refreshState stays true from a pull
 * until its response arrives, so further pulls are ignored meanwhile.
 */
package com.veldetor.tako.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.adapter.TalkAdapter;
import com.veldetor.tako.entity.User;
import com.veldetor.tako.entity.UserInfo;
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
import org.json.JSONObject;

public class TalkActivity extends FragmentActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, View.OnTouchListener {
	private Button bt_talk_send;
	private EditText et_talk_input;
	private TalkAdapter adapter;
	private User user;
	private ListView lv_talk_list;
	private TopBar topBar;
	private ImageFetcher mImageFetcher;
	private View listHeader;
	private ImageView iv_list_header;
	private RelativeLayout rl_list_wrap;
	private Animation animation;
	/**
	 * History endpoint chosen in onCreate from the "tofrom" extra; it defaults to the
	 * history-to-user endpoint.
	 */
	private String historyUrl;
	/**
	 * True puts the current user's questions on the right ("r_") and answers on the left ("l_");
	 * false swaps the sides.
	 */
	private boolean isInitiative;
	/**
	 * Id of the last record of the latest history page, sent as last_id for the next one; 0 means
	 * nothing is loaded yet, so the next response replaces the adapter's list.
	 */
	private int lastId=0;//数据库中ID；

    /**
     * First visible list position from onScroll; 0 means the header row is at the top.
     */
    private int firstItem;
	private boolean currentScrollState, refreshState;//true 刷新
	/**
	 * Y of the last ACTION_DOWN and ACTION_UP, compared by onTouch to detect a pull.
	 */
	private float perPositionY, aftPositionY;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_activity);
		int image_icon_size = getResources().getDimensionPixelSize(
				R.dimen.image_icon_size);
		mImageFetcher = AppUtil.createImageFetcher(this, image_icon_size);
		// initView must run first, since initListHeader hands the header image the animation that
		// initView loads.
		initView();
		initListHeader();
		String strUser = getIntent().getStringExtra("user");
		if (TextUtils.isEmpty(strUser)) {
			Config.TO_USER_ID= UserInfo.USER_ID;
			topBar.setTitle(R.string.str_talk_title);
			user = User.CURRENT_USER;
		} else {
			// A partner with an empty id, or the current user's own id, falls back to the default
			// conversation; otherwise its id becomes the target and its nickname the title.
			user = User.createUser(strUser);

			//对方无ID或就是自己时，按默认对话处理
			if(AppUtil.isEmpty(user.id) || user.id.equals(User.CURRENT_USER.id)){
				Config.TO_USER_ID= UserInfo.USER_ID;
				topBar.setTitle(R.string.str_talk_title);

			}else {
				Config.TO_USER_ID = user.id;
				Logger.i("TalkActivity getIntent  to Userid is  "+Config.TO_USER_ID);
				topBar.setTitle(user.nickname);
			}

		}
		// Runs after user is resolved, because the adapter is built with it.
		initData();//绑定数据

		String url = getIntent().getStringExtra("tofrom");
		Logger.i("TalkActivity getIntent url is "+url);
		// Calling equals on the config value keeps a missing "tofrom" extra (null) from throwing;
		// it then reaches the last branch, which loads no history until the user pulls.
		if (Config.getFromUserListUrl().equals(url)) {
			Logger.i("跟我聊天页面过来");
			historyUrl = Config.getHistoryFromUser();
			isInitiative = false;
			getHistory(0);
		} else if(Config.getToUserListUrl().equals(url)){
			Logger.i("从主页面，从个人资料页面过来");
			historyUrl = Config.getHistoryToUser();
			isInitiative = true;
			getHistory(0);
		}else {
			historyUrl = Config.getHistoryToUser();
			isInitiative = true;
		}
	}
	
	private void initListHeader() {
		listHeader = View.inflate(this, R.layout.listview_header, null);
		rl_list_wrap = (RelativeLayout) listHeader.findViewById(R.id.rl_list_wrap);
		iv_list_header = (ImageView) listHeader.findViewById(R.id.iv_list_header);
		iv_list_header.setAnimation(animation);
	}
	
	private void initData(){
		// The header is added before setAdapter, which ListView required before Android 4.4; its
		// content stays hidden until a history request starts.
		lv_talk_list.addHeaderView(listHeader);
		rl_list_wrap.setVisibility(View.GONE);
		if (user == null){
			user = User.CURRENT_USER;
		}
		adapter = new TalkAdapter(this, mImageFetcher, user);
		lv_talk_list.setAdapter(adapter);
		bt_talk_send.setOnClickListener(this);
		lv_talk_list.setOnScrollListener(this);
		lv_talk_list.setOnTouchListener(this);
	}

	
	private void initView() {
		
		bt_talk_send = (Button) findViewById(R.id.bt_talk_send);
		et_talk_input = (EditText) findViewById(R.id.et_talk_input);
		lv_talk_list = (ListView) findViewById(R.id.lv_talk_list);
		topBar = new TopBar(this, R.id.topbar_talk);
		topBar.setLeftButton(R.drawable.bt_back_bg);
		topBar.setSplit();
		topBar.setRightButton(R.string.str_data, R.drawable.bt_perinfo_selector);

		animation = AnimationUtils.loadAnimation(this, R.anim.refresh );
		// Plays forward then backward, repeating 6 times after the first run.
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(6);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_talk_send://发送给ta
				String question = et_talk_input.getText().toString();
				// Blank input is ignored; otherwise the text appears at once as a right-side
				// "r_txt" bubble and the field is cleared before the request goes out.
				if (!AppUtil.isEmpty(question)) {
					JSONObject jsonObject=new JSONObject();
					AppUtil.put(jsonObject,"action","r_txt");
					AppUtil.put(jsonObject, "message", question);
					adapter.addItem(jsonObject);
					et_talk_input.setText("");
					sendQuestionAndGetAnswer(question);


				}
				break;
			case R.id.bt_topbar_left:
				finish();
				break;
			case R.id.bt_topbar_right:
				AppUtil.gotoActivity(this, ProfileActivity.class, "user",
						user.toString());
				break;
			default:
				break;
		}
		
	}
	
	private void getHistory(int last_id) {
		

		
		// Base verification parameters, extended with the page cursor and the current user's
		// openid.
		List<NameValuePair> list = AppUtil.httpVerifyParams();
		list.add(new BasicNameValuePair("last_id", String.valueOf(last_id)));
		list.add(new BasicNameValuePair("openid", User.CURRENT_USER.openid));
		
		new ConnectionNetWorkAsyncTask(list,
				new AsyncTaskInterface() {

					@Override
					public void beforeExecute() {
						rl_list_wrap.setVisibility(View.VISIBLE); // 显示头

						if (animation != null) {
							animation.start();
							animation.setRepeatMode(Animation.REVERSE);

							iv_list_header.setAnimation(animation);
						} 
					}
					
					@Override
					public void publishResult(Object obj) {
						
                        // The spinner stops and refreshState clears on every outcome, so a failed
                        // request can be retried by pulling again.
                        if (animation != null)
                        {
                        	 animation.cancel();
                        }
						
						rl_list_wrap.setVisibility(View.GONE);
						refreshState = false;
						if(obj==null){

							Toast.makeText(TalkActivity.this, "网络状况不佳，获取消息失败",
									Toast.LENGTH_LONG).show();
							return ;
						}
						
						try {

							JSONArray jsonArray = new JSONArray((String) obj);
							// An empty array means no older history; the shown list is kept.
							if ( jsonArray.length() == 0 ){
								Toast.makeText(TalkActivity.this, "已经没有更多数据了", Toast.LENGTH_SHORT).show();
								return;
							}
							// lastId still holds its pre-parse value here, so it is 0 only for the
							// first page, which replaces the list.
							if (lastId==0){
								adapter.clearJsonObjectList();
							}

							adapter.addHistory(parserJsonArray(jsonArray));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				}).execute(historyUrl, "get");
	}
	/**
	 * 封装解析函数
	 * */
	private ArrayList<JSONObject> parserJsonArray(JSONArray jsonArray) {
		// Each record yields a question item and an answer item; inserting them at 0 and 1 puts
		// each later record's pair ahead of earlier ones, so records [A, B] become [qB, aB, qA,
		// aA].
		ArrayList<JSONObject> jsonList = null;
		try {
			jsonList=new ArrayList<JSONObject>();
			int len =jsonArray.length();
			String q;
			String a;
			if (isInitiative){//主动聊天 q=ask a answer
				 q = "r_";
				 a ="l_";
			}else {//被动跟我聊天
				 q = "l_";
				 a ="r_";
			}
			JSONObject questionItem;
			JSONObject obj;
			for (int i= 0; i<len;i++){
			questionItem=new JSONObject();
			 obj =jsonArray.optJSONObject(i);
				//问题数据
				AppUtil.put(questionItem, "message", obj.optString("question"));
				AppUtil.put(questionItem, "action", q + "txt");
				jsonList.add(0, questionItem);
				//回复数据
				JSONObject answerItem=new JSONObject();
			    // Answer action is the side prefix plus the record's action; e.g. with
			    // isInitiative, {"question":"hi","action":"txt","message":"hello","id":7} gives a
			    // "r_txt" item "hi", then a "l_txt" item "hello" with param "", and sets lastId to
			    // 7.
			    AppUtil.put(answerItem, "action", a +obj.optString("action"));
				AppUtil.put(answerItem, "message", obj.optString("message"));
				AppUtil.put(answerItem, "param", obj.optString("param"));
				jsonList.add(1, answerItem);
				// Ends as the id of the array's last record; a missing id gives 0.
				lastId = obj.optInt("id");

				}


		} catch (Exception e) {
			// On any exception the items built so far are still returned.
			e.printStackTrace();
		}	
		return jsonList;
	}
	/**
	 * 封装问问题网络请求
	 * @param questions
	 */
	private void sendQuestionAndGetAnswer(String... questions) {
		List<NameValuePair> params=new ArrayList<NameValuePair>();

		// Only the first argument is sent.
		params.add(new BasicNameValuePair("question",questions[0]));

		new ConnectionNetWorkAsyncTask(params, new AsyncTaskInterface() {
			@Override
			public void beforeExecute() {

			}
			@Override
			public void publishResult(Object object) {

				if (object == null) {
					Toast.makeText(TalkActivity.this, "网络状况不佳，获取消息失败", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject((String) object);
					String action = jsonObject.optString("action");
					Logger.i("回复类型是l_" + action);
					// Prefixing "l_" places the reply on the left, e.g. action "txt" becomes
					// "l_txt".
					jsonObject.putOpt("action", "l_" + action);
					adapter.addItem(jsonObject);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).execute(Config.getTalkUrl(), "get");

	}

	/**
	 * listviewheader拉刷新
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_FLING) {
			currentScrollState = true;
		}
	 
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstItem = firstVisibleItem;
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if(MotionEvent.ACTION_DOWN==event.getAction()){
			perPositionY = event.getY();
		}
		
		if(MotionEvent.ACTION_UP==event.getAction() && !refreshState){
			aftPositionY = event.getY();
			
			// A downward drag over 50 px triggers a load, e.g. down at y=100 and up at y=180 gives
			// 80; it only fires when the list is empty or its header is at the top.
			if( aftPositionY - perPositionY > 50 ){
				if( adapter.isEmpty() || firstItem == 0)
				{
					// 获取当前页之前的历史
					getHistory(lastId);
					// Set after the call; publishResult runs later on the UI thread and clears it.
					refreshState = true;
				}				
			}
		}
		
		// Returning false leaves the event to the ListView, so normal scrolling still works.
		return false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		adapter.notifyDataSetChanged();
	}

}
