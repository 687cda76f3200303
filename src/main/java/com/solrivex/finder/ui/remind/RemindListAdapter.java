/*
 * Backs the reminder list views shown by RemindAllActivity and RemindFriendActivity. It reads rows
 * straight from the list object it is given and inflates remind_list_layout rows that show each
 * reminder's title, subtitle and creation time. It caches each row's text views in a ViewHolder
 * stored in the row's tag.
 */
package com.solrivex.finder.ui.remind;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrivex.finder.R;

import java.util.ArrayList;

public class RemindListAdapter extends BaseAdapter {
    /**
     * The same list object the owning activity refills, so changes to it show after
     * notifyDataSetChanged.
     */
    ArrayList<RemindEntity> remindList;
    LayoutInflater inflater;

    public RemindListAdapter(Context context, ArrayList<RemindEntity> remindList) {
        this.remindList = remindList;
        this.inflater = LayoutInflater.from(context);
    }

    class ViewHolder {
        TextView remind_title;
        TextView remind_subTitle;
        TextView remind_createTime;
    }

    /**
     * Swaps in the given list and asks the view to re-read count and rows.
     */
    public void onDataChange(ArrayList<RemindEntity> remindList) {
        this.remindList = remindList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return remindList.size();
    }

    @Override
    public Object getItem(int position) {
        return remindList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids change when rows shift after a delete.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RemindEntity remindEntity = remindList.get(position);
        // Only new rows are inflated and tagged; recycled rows already carry their ViewHolder, so
        // the lookup below works for both.
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.remind_list_layout, null);
            holder.remind_title = convertView.findViewById(R.id.remind_list_title);
            holder.remind_subTitle = convertView.findViewById(R.id.remind_list_subTitle);
            holder.remind_createTime = convertView.findViewById(R.id.remind_list_createTime);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.remind_title.setText(remindEntity.getTitle());
        holder.remind_subTitle.setText(remindEntity.getSubTitle());
        holder.remind_createTime.setText(remindEntity.getCreateTime());
        return convertView;
    }
}
