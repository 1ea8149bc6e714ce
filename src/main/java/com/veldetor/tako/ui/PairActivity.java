/*
 * Edits or creates one question-and-answer pair and posts it to the server. initData picks the
 * mode from the optional "pair" JSON extra: without it a fresh Pair is used and the title reads as
 * adding; with it the pair is parsed and both fields are filled in. On save, onClick checks the
 * two fields, chooses the edit or add URL from pair.id, posts the form through
 * ConnectionNetWorkAsyncTask, and hands the server's reply back to the caller as the "pair" extra.
 */
package com.veldetor.tako.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.Pair;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.veldetor.tako.util.Logger;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PairActivity extends FragmentActivity implements View.OnClickListener  {
	
	private TopBar topbar;
	private TextView tvPairTip;
	private EditText etQuestion, etAnswer;
	private Button btSave;
	/**
	 * Set once by initData. Its id decides edit versus add, and its text is the baseline for the
	 * "nothing changed" check.
	 */
	private Pair pair;

	private void initTopbar() {
		topbar = new TopBar(this, R.id.lt_topbar_pair);
		topbar.setLeftButton(R.drawable.bt_back_bg);
		topbar.setSplit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_activity);
		Config.setMetrics(this);
		initTopbar();
		initView();
		initData();
	}
	
	/**
	 * Must run after initView and initTopbar, since both branches set the title and the edit
	 * branch fills the two EditTexts.
	 */
	private void initData(){
		String jsonPair = getIntent().getStringExtra("pair");
		if(TextUtils.isEmpty(jsonPair)){
			pair = new Pair();
			topbar.setTitle(R.string.str_add_knowledge);
		}else{
			topbar.setTitle(R.string.str_learn_knowledge);
			pair = Pair.createPair(jsonPair);
			etQuestion.setText(pair.question);
			etAnswer.setText(pair.answer);
		}
	}
	
	private void initView(){
		tvPairTip = (TextView)findViewById(R.id.tv_pair_tip);
		AppUtil.setViewSize(tvPairTip, Config.widthPixels, Config.pair_tip_height);
		
		etQuestion = (EditText)findViewById(R.id.et_pair_question);
		AppUtil.setViewSize(etQuestion, Config.widthPixels, Config.pair_question_height);
		
		etAnswer = (EditText)findViewById(R.id.et_pair_answer);
		AppUtil.setViewSize(etAnswer, Config.widthPixels, Config.pair_answer_height);
		
		btSave = (Button)findViewById(R.id.bt_pair_save);
		AppUtil.setViewSize(btSave, Config.widthPixels, Config.pair_bt_height);
		btSave.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_topbar_left:
			finish();
			break;
		case R.id.bt_pair_save:
			final String question = etQuestion.getText().toString();
			String answer = etAnswer.getText().toString();
			if(TextUtils.isEmpty(question)){
				Toast.makeText(PairActivity.this, "问题不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(TextUtils.isEmpty(answer)){
				Toast.makeText(PairActivity.this, "答案不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only a pair with a positive id can end as unchanged; a pair with id 0 or below is
			// posted even when both texts match.
			if(question.equals(pair.question) && answer.equals(pair.answer) && pair.id > 0l){
				Logger.i("nothing changed for this pair.");
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			String url;
			// Example: id 12 posts to the edit URL for 12, while id 0 posts to the add URL and
			// still sends "0" as the id field.
			if(pair.id > 0l){
				url = Config.getPairEditUrl(pair.id);
			}else{
				url = Config.getPairAddUrl();
			}
			List<NameValuePair> nameValuePairs = AppUtil.httpVerifyParams();
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(pair.id)));
			nameValuePairs.add(new BasicNameValuePair("question", question));
			nameValuePairs.add(new BasicNameValuePair("answer", answer));
			Logger.i("url : " + url);
			new ConnectionNetWorkAsyncTask(nameValuePairs, new AsyncTaskInterface() {
				
				@Override
				public void publishResult(Object result) {
					// A null or empty reply ends the screen with RESULT_CANCELED, so the caller
					// adds nothing to its list.
					if(result == null || TextUtils.isEmpty((String)result)){
						setResult(Activity.RESULT_CANCELED);
						finish();
						return;
					}
					// The starting intent is reused as the result; putExtra replaces its incoming
					// "pair" value with the server's reply, which the caller parses with
					// Pair.createPair.
					Intent intent = getIntent();
					intent.putExtra("pair", (String)result);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				
				@Override
				public void beforeExecute() {
					
				}
			}).execute(url, "post"); 
			
			break;
		}
	}

}
