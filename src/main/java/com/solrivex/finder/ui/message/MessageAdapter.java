/*
 * Binds a list of MessageEntity to rows of message_item_layout, showing each entry's icon, title,
 * content and formatted time. It keeps the caller's list reference rather than a copy, so it reads
 * that list directly.
 */
package com.solrivex.finder.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivex.finder.R;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * This is the same list object the activity owns; getCount, getItem and getView all read from
     * it.
     */
    ArrayList<MessageEntity> messageList;

    /**
     * Caches the four child views of a row, so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView image;
        TextView title;
        TextView content;
        TextView createTime;
    }

    public MessageAdapter(Context c, ArrayList<MessageEntity> messageList) {
        this.messageList = messageList;
        inflater = LayoutInflater.from(c);

    }

    /**
     * Swaps the reference and asks the list view to redraw. The activity passes in the list it
     * already shares, so here the redraw is what matters.
     */
    public void onDataChange(ArrayList<MessageEntity> messageList) {
        this.messageList = messageList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        MessageEntity entity = messageList.get(position);

        // A row is inflated only when no recycled view is offered. A recycled view carries its
        // ViewHolder in the tag set below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.message_item_layout, null);
            holder.image = convertView.findViewById(R.id.message_image);
            holder.title =  convertView.findViewById(R.id.message_title);
            holder.content =  convertView.findViewById(R.id.message_content);
            holder.createTime =  convertView.findViewById(R.id.message_createTime);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // All four views are set on every call, so a recycled row never keeps the previous entry's
        // values.
        holder.image.setImageResource(entity.getImage());
        holder.title.setText(entity.getTitle());
        holder.content.setText(entity.getContent());
        holder.createTime.setText(entity.getCreateTime());

        return convertView;
    }
}
