/*
 * Shows Pair entries, with question, answer and formatted time, in rows from pair_list_item,
 * recycling rows through a ViewHolder tag. The list starts null and getCount reports 0 until
 * setPairs supplies one or addPair creates it. addPair merges an incoming pair into a matching
 * entry or places it at the top, and removePair deletes by position. Every change ends in
 * notifyDataSetChanged so the list redraws.
 */
package com.veldetor.tako.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldetor.tako.R;
import com.veldetor.tako.entity.Pair;

import java.util.ArrayList;

public class PairListAdapter extends BaseAdapter {
    private Context context;
    /**
     * setPairs keeps the caller's list object itself, so addPair and removePair change that same
     * list.
     */
    private ArrayList<Pair> pairs;

    public PairListAdapter(Context context) {
        this.context = context;
    }

    public void setPairs(ArrayList<Pair> pairs) {
        this.pairs = pairs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pairs == null ? 0 : pairs.size();
    }

    @Override
    public Object getItem(int position) {
        return pairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = View.inflate(context, R.layout.pair_list_item, null);
            createViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        setData(position, holder);
        return convertView;
    }

    private void setData(int position, ViewHolder holder) {
        // pair.getFormatTime supplies the displayed time text.
        Pair pair = pairs.get(position);
        holder.tvQuestion.setText(pair.question);
        holder.tvAnswer.setText(pair.answer);
        holder.tvTime.setText(pair.getFormatTime());
    }

    private void createViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.tvQuestion = (TextView) convertView.findViewById(R.id.tv_pair_item_question);
        holder.tvAnswer = (TextView) convertView.findViewById(R.id.tv_pari_item_answer);
        holder.tvTime = (TextView) convertView.findViewById(R.id.tv_pari_item_time);
        convertView.setTag(holder);
    }

    /**
     * Entries are checked in list order, and the first match wins. An entry with id 0 and the same
     * question takes over the incoming id, answer and create_time. An entry with the same id, other
     * than 0, gets the new question and answer but keeps its create_time. pair.question must be
     * non-null.
     */
    public void addPair(Pair pair) {
        if(pairs == null){
            pairs = new ArrayList<Pair>();
        }
        // Example: with entries [{id 0, question "A"}] and an incoming {id 7, question "A"}, the
        // first entry becomes id 7 with the new answer and time. An id-0 entry with a different
        // question is skipped without comparing ids.
        for(Pair p : pairs){
            if(p.id == 0){
                if(pair.question.equals(p.question)){
                    p.id = pair.id;
                    p.question = pair.question;
                    p.answer = pair.answer;
                    p.create_time = pair.create_time;
                    notifyDataSetChanged();
                    return;
                }
            }else if(p.id == pair.id){
                p.question = pair.question;
                p.answer = pair.answer;
                notifyDataSetChanged();
                return;
            }
        }
        // With no match the pair goes to index 0, so the newest entries show first.
        pairs.add(0, pair);
        notifyDataSetChanged();
    }

    public Pair removePair(int position) {
        if (pairs == null) {
            return null;
        }
        // ArrayList.remove throws IndexOutOfBoundsException for a bad position and returns the
        // removed pair otherwise.
        Pair pair = pairs.remove(position);
        notifyDataSetChanged();
        return pair;
    }

    private static class ViewHolder{
        TextView tvQuestion;
        TextView tvAnswer;
        TextView tvTime;
    }
}
