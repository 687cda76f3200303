/*
 * List adapter that binds each UserEntity to a row showing image, name, info and distance. The
 * list is kept by reference and replaced whole through onDataChange, which triggers a redraw. Rows
 * are recycled with a ViewHolder stored in the view's tag, so view lookups run once per inflated
 * row.
 */
package com.solrivex.finder.ui.map.ui.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivex.finder.R;

import java.util.ArrayList;

/**
 * 好友、团队和成员列表的适配器：头像、名称、位置信息和距离。
 */
public class MyAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<UserEntity> userList;

    /**
     * Caches the four child views of one row so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView image;
        TextView name;
        TextView info;
        TextView distance;
    }

    public MyAdapter(Context context, ArrayList<UserEntity> userList) {
        this.userList = userList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the whole list reference, then notifies the list so it asks getCount and getView
     * again.
     */
    public void onDataChange(ArrayList<UserEntity> userList) {
        this.userList = userList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        UserEntity entity = userList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the layout params on the row layout's root are not
            // applied.
            convertView = inflater.inflate(R.layout.user_item_layout, null);
            holder.image = convertView.findViewById(R.id.user_image);
            holder.name = convertView.findViewById(R.id.user_name);
            holder.info = convertView.findViewById(R.id.user_info);
            holder.distance = convertView.findViewById(R.id.user_distance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field is set on each call, including for recycled rows, so no text from a previous
        // user remains.
        holder.image.setImageResource(entity.getImage());
        holder.name.setText(entity.getName());
        holder.info.setText(entity.getInfo());
        holder.distance.setText(entity.getDistance());
        return convertView;
    }
}
