/*
 * Binds a JSONArray of user objects to rows built from user_list_item, each showing a picture,
 * nickname, distance text and an age label whose background marks gender. getView inflates a row
 * only when no recycled view is passed in, sizes it to itemWidth and itemHeight, and caches its
 * child views in a ViewHolder tag; setData then fills that holder for the position. When an
 * entry's id equals User.CURRENT_USER's id, the picture URL, nickname, distance and age come from
 * that current-user object instead of the JSON entry. Picture and talk-button clicks go through
 * gotoActivity. setImageFetcher must be called before any row with a picture URL is bound, because
 * loadImage is called on it.
 */
package com.veldetor.tako.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.User;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.ui.LoginActivity;
import com.veldetor.tako.ui.ProfileActivity;
import com.veldetor.tako.ui.TalkActivity;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ImageFetcher;
import com.veldetor.tako.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAdapter extends BaseAdapter {
    private Context context;
    private JSONArray array;
    /**
     * Applied only when a row is first inflated, so rows already created keep their old size;
     * setItemWidth and setItemHeight must be called before the list first asks for views, and if
     * left unset both are 0.
     */
    private int itemWidth;
    private int itemHeight;
    private ImageFetcher mImageFetcher;

    public MainAdapter(Context context, JSONArray array) {
        this.array = array;
        this.context = context;
    }
    public void setImageFetcher(ImageFetcher mImageFetcher){
        this.mImageFetcher = mImageFetcher;
    }

    /**
     * Replaces the data and triggers notifyDataSetChanged so visible rows are rebound; the array
     * must not be null, since getCount reads its length.
     */
    public void setArray(JSONArray array) {
        this.array = array;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an out-of-range position instead of throwing.
        return array.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent ignores the layout's root size attributes, which is why
            // explicit AbsListView params are set right after.
            convertView = View.inflate(context, R.layout.user_list_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth,
                    itemHeight));
            createViewHolder(convertView);
        }
        // Recycled views already carry the holder set by createViewHolder, so only new views pay
        // for the findViewById lookups.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        setData(position, holder);

        return convertView;
    }

    private void setData(int position, ViewHolder holder) {
        try {
            // get throws JSONException for a bad index, which the catch below swallows; the cast
            // assumes every entry is a JSONObject.
            final JSONObject user = (JSONObject) array.get(position);
            // User.CURRENT_USER and its id must be non-null; optString gives "" for a missing id,
            // which then matches only an empty current id.
            if(User.CURRENT_USER.id.equals(user.optString("id"))){
                String imgUrl = User.CURRENT_USER.user_profile_img;
                if(AppUtil.isEmpty(imgUrl)){
                   // The fallback picture always follows the JSON entry's gender flag, even when
                   // the other fields come from the current user.
                   if(user.optBoolean("gender")){
                       holder.img.setImageResource(R.drawable.user_img_male);
                   }else{
                       holder.img.setImageResource(R.drawable.user_img_female);
                   }
                }else{
                    Logger.i("下载用户头像: " +imgUrl);

                    mImageFetcher.loadImage(imgUrl, holder.img);
                }
                // The listener is set on every bind so a recycled row never keeps the previous
                // user's click target; user is captured per row.
                holder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoActivity(ProfileActivity.class, user.toString());
                    }
                });
                holder.nickname.setText(User.CURRENT_USER.nickname);

                String dist = AppUtil.getDist(User.CURRENT_USER);
                holder.status.setText(dist);

                String age = AppUtil.getAge(User.CURRENT_USER);

                holder.gender.setText(age);
            }else {


                // Unlike optString, getString throws when the key is absent, which skips the rest
                // of this row's binding through the catch.
                String imgUrl = user.getString("user_profile_img");
                if(AppUtil.isEmpty(imgUrl)){
                    if(user.optBoolean("gender")){
                        holder.img.setImageResource(R.drawable.user_img_male);
                    }else{
                        holder.img.setImageResource(R.drawable.user_img_female);
                    }
                }else{
                    Logger.i("下载用户头像: " +imgUrl);

                    mImageFetcher.loadImage(imgUrl, holder.img);
                }
                holder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoActivity(ProfileActivity.class, user.toString());
                    }
                });
                holder.nickname.setText(user.optString("nickname"));

                String dist = AppUtil.getDist(user);
                holder.status.setText(dist);

                String age = AppUtil.getAge(user);

                holder.gender.setText(age);
            }


            // The label background always follows the JSON entry's gender, whichever branch filled
            // the text.
            if (user.optBoolean("gender")) {
                holder.gender.setBackgroundResource(R.drawable.gender_male);
            } else {
                holder.gender.setBackgroundResource(R.drawable.gender_female);
            }

            holder.talk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guests (USER_ID "0") are sent to login instead of the chat
                    Class<? extends Activity> target = LoginActivity.class;
                    // Stays null for guests, so gotoActivity starts LoginActivity without a "user"
                    // extra.
                    String jsonUser =null;
                    if(!"0".equals(UserInfo.USER_ID)){
                        target = TalkActivity.class;
                        jsonUser = user.toString();
                    }
                    gotoActivity(target, jsonUser);
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts target from the adapter's context; the entry's JSON is passed under the "user" extra
     * only when jsonUser is non-null.
     */
    private void gotoActivity(Class<? extends Activity> target, String jsonUser) {
        Intent intent = new Intent();
        if(jsonUser != null){
            intent.putExtra("user", jsonUser);
        }
        intent.setClass(context, target);
        context.startActivity(intent);
    }

    private void createViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.img = (ImageView) convertView.findViewById(R.id.iv_user_list_img);
        int img_size = Config.main_item_img_size;
        AppUtil.setViewSize(holder.img, img_size, img_size);
        holder.gender = (TextView) convertView.findViewById(R.id.tv_user_list_gender);
        AppUtil.setViewSize(holder.gender, Config.main_item_gender_width, Config.main_item_gender_height);
        holder.nickname = (TextView) convertView.findViewById(R.id.tv_user_list_nickname);
        holder.status = (TextView) convertView.findViewById(R.id.tv_user_list_status);
        holder.talk = (Button) convertView.findViewById(R.id.bt_user_list_talk);
        // The button is sized from the picture size at 96:80 by 39:80, multiplied before dividing
        // to keep precision; an img_size of 80 gives 96 by 39, and 120 gives 144 by 58 because
        // 4680 / 80 truncates 58.5.
        AppUtil.setViewSize(holder.talk, img_size * 96 / 80, img_size * 39 / 80);

        convertView.setTag(holder);
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    private static class ViewHolder {
        ImageView img;
        TextView gender;
        TextView nickname;
        TextView status;
        Button talk;
    }
}
