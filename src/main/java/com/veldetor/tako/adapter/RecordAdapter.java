/*
 * Binds a JSONArray of record entries (question, nickname, age, gender, picture URL) to
 * record_item rows. Each row's check button opens TalkActivity with the entry's JSON under "user"
 * and the adapter's url under "tofrom". Data is replaced through setJsonArray or spliced in
 * through addItem, and both end in notifyDataSetChanged. With the two-argument constructor
 * jsonArray stays null until setJsonArray is called, and getCount and addItem read it, so it must
 * be set before the list is shown.
 */
package com.veldetor.tako.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.ui.TalkActivity;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ImageFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordAdapter extends BaseAdapter{
    private Context context;
    private JSONArray jsonArray;
    private ImageFetcher imageFetcher;
    /**
     * Read when the button is clicked, not when the row is bound, so a later setUrl also affects
     * rows already on screen.
     */
    private String url;

    public RecordAdapter(Context context, ImageFetcher imageFetcher){
        this.context = context;
        this.imageFetcher = imageFetcher;
    }

    public RecordAdapter(Context context, JSONArray jsonArray, ImageFetcher imageFetcher) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.imageFetcher = imageFetcher;
    }

    public void setJsonArray(JSONArray jsonArray){
        this.jsonArray = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * Puts the given entries at index, before the entries that stood there.
     */
    public void addItem(int index,JSONArray jsonArray) {
        // A new array is built because JSONArray has no insert-at-index. Example: existing [a, b,
        // c], index 1 and new [x, y] give [a, x, y, b, c]; index 0 prepends, and an index equal to
        // the length appends.
        JSONArray merged = new JSONArray();
        for (int i = 0; i < index; i++) merged.put(this.jsonArray.opt(i));
        for (int i = 0; i < jsonArray.length(); i++) merged.put(jsonArray.opt(i));
        for (int i = index; i < this.jsonArray.length(); i++) merged.put(this.jsonArray.opt(i));
        setJsonArray(merged);
    }

    public void setUrl(String url){
        this.url = url;
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when get throws, such as for an out-of-range position, since the exception
        // is only printed.
        Object obj = null;
        try {
            obj = jsonArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // The entry is read before any inflation, and the cast assumes each entry is a
            // JSONObject.
            final JSONObject json = (JSONObject) jsonArray.get(position);
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.record_item, null);
                createViewHolder(convertView);
            }
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.tvQuestion.setText(json.optString("question"));
            viewHolder.tvNickname.setText(json.optString("nickname"));

            String age = AppUtil.getAge(json);
            viewHolder.tvGender_age.setText(age);
            if(json.optBoolean("gender")){
                viewHolder.tvGender_age.setBackgroundResource(R.drawable.gender_male);
            }else{
                viewHolder.tvGender_age.setBackgroundResource(R.drawable.gender_female);
            }

            String imageUrl = json.optString("user_profile_img");
            // Without a picture URL the default picture follows the entry's gender flag.
            if(AppUtil.isEmpty(imageUrl)){
                if(json.optBoolean("gender")){
                    viewHolder.img.setImageResource(R.drawable.user_img_male);
                }else{
                    viewHolder.img.setImageResource(R.drawable.user_img_female);
                }
            }else{
                // imageFetcher comes from the constructor and must be non-null for entries that
                // have a picture URL.
                imageFetcher.loadImage(imageUrl, viewHolder.img);
            }

            // Set on every bind so a recycled row opens the chat for the entry it now shows, not
            // one bound earlier.
            viewHolder.btCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("user", json.toString());
                    intent.putExtra("tofrom", url);
                    intent.setClass(context, TalkActivity.class);
                    context.startActivity(intent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private void createViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        int img_size = Config.main_item_img_size;
        viewHolder.tvNickname = (TextView) convertView.findViewById(R.id.tv_record_item_nickname);
        viewHolder.tvQuestion = (TextView)convertView.findViewById(R.id.tv_record_item_talk);
        viewHolder.btCheck = (Button) convertView.findViewById(R.id.bt_record_item_check);
        viewHolder.img = (ImageView) convertView.findViewById(R.id.iv_record_item_icon);
        viewHolder.tvGender_age = (TextView) convertView.findViewById(R.id.tv_record_item_gender_age);
        // The label is sized at 50:80 by 17:80 of the picture size; an img_size of 80 gives 50 by
        // 17, and 120 gives 75 by 25 because 2040 / 80 truncates 25.5.
        AppUtil.setViewSize(viewHolder.tvGender_age, img_size * 50 / 80, img_size * 17 / 80);
        convertView.setTag(viewHolder);
    }

    private static class ViewHolder{
        ImageView img;
        TextView tvNickname;
        TextView tvGender_age;
        TextView tvQuestion;
        Button btCheck;
    }
}
