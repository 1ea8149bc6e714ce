/*
 * Holds chat messages as JSONObjects in an in-memory list and hands row building to
 * TalkListItemViewProvider, which gets the same context, image fetcher and user. getItemViewType
 * and getViewTypeCount come from ViewType, so the list recycles a row only for a message of the
 * same type. addItem appends new messages at the end, and addHistory puts older ones at the front.
 */
package com.veldetor.tako.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veldetor.tako.entity.User;
import com.veldetor.tako.entity.ViewType;
import com.veldetor.tako.provider.TalkListItemViewProvider;
import com.veldetor.tako.util.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TalkAdapter extends BaseAdapter {
    private Context context;

    private List<JSONObject> jsonObjectList;
    private TalkListItemViewProvider viewProvider;

    ImageFetcher imageFetcher;
    private User user;


    public TalkAdapter(Context context,ImageFetcher mImageFetcher, User user) {
        this.context = context;

        jsonObjectList = new ArrayList<JSONObject>();
        this.imageFetcher = mImageFetcher;
        this.user = user;

        viewProvider = new TalkListItemViewProvider(context, mImageFetcher, user);
    }

    @Override
    public int getCount() {
        return jsonObjectList.size();
    }


    public void addItem(JSONObject jsonObject) {
        // ArrayList.add returns true, so every append triggers a refresh.
        if(jsonObjectList.add(jsonObject)){
            notifyDataSetChanged();
        }
    }

    public void addHistory(ArrayList<JSONObject> jsonList){
        // addAll returns false for an empty list, so empty history causes no refresh; a null list
        // throws.
        if(jsonObjectList.addAll(0,jsonList)){
            notifyDataSetChanged();
        }
    }

    /**
     * Does not call notifyDataSetChanged, so rows on screen stay until the next add or an explicit
     * refresh.
     */
    public void clearJsonObjectList(){
        jsonObjectList.clear();
    }

    @Override
    public Object getItem(int position) {
        return jsonObjectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject json = jsonObjectList.get(position);

        return viewProvider.getView(position, convertView, parent, json);

    }

    @Override
    public int getItemViewType(int position) {
        JSONObject json = jsonObjectList.get(position);

        // The returned type must lie from 0 to getViewTypeCount() - 1, as BaseAdapter requires for
        // recycling.
        return ViewType.getItemViewType(json);
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.getViewTypeCount();
    }

}
