/*
 * Binds a list of purchase records to list rows. Each row shows a record's name, count, end time
 * and creation time. The list is swapped wholesale through onDataChange, which also redraws.
 */
package com.solrivex.finder.ui.vip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrivex.finder.R;

import java.util.ArrayList;

/**
 * 购买记录列表的适配器：名称、数量、有效期和购买日期。
 */
public class RecordAdapter extends BaseAdapter {
    /**
     * Built once from the constructor's context and reused for every row.
     */
    LayoutInflater inflater;
    /**
     * Must be non-null: getCount and getView read it directly. The caller's list is held, not
     * copied.
     */
    ArrayList<RecordEntity> recordList;

    /**
     * Caches the four row TextViews in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView name;
        TextView count;
        TextView endTime;
        TextView createTime;
    }

    public RecordAdapter(Context context, ArrayList<RecordEntity> recordList) {
        this.recordList = recordList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the reference and calls notifyDataSetChanged so the ListView re-asks for count and
     * rows.
     */
    public void onDataChange(ArrayList<RecordEntity> recordList) {
        this.recordList = recordList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return recordList.size();
    }

    @Override
    public Object getItem(int position) {
        return recordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        RecordEntity entity = recordList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent drops the root's layout params from the XML.
            convertView = inflater.inflate(R.layout.record_item_layout, null);
            holder.name = convertView.findViewById(R.id.record_name);
            holder.count = convertView.findViewById(R.id.record_count);
            holder.endTime = convertView.findViewById(R.id.record_end_time);
            holder.createTime = convertView.findViewById(R.id.record_create_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(entity.getName());
        // Count is a String, so this is the text overload of setText, not the resource-id one.
        holder.count.setText(entity.getCount());
        holder.endTime.setText(entity.getEndTime());
        holder.createTime.setText(entity.getCreateTime());
        return convertView;
    }
}
