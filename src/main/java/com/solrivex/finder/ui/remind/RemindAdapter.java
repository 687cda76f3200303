/*
 * Shows a list of RemindEntity items as rows with a title and a subtitle. Each row view is reused
 * through a ViewHolder stored in the view's tag. onDataChange swaps in a new backing list and
 * redraws the list.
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

public class RemindAdapter extends BaseAdapter {

    /**
     * Backing list read by every getter; it is replaced, not copied, by onDataChange.
     */
    ArrayList<RemindEntity> remindList ;
    LayoutInflater inflater;

    public RemindAdapter(Context context, ArrayList<RemindEntity> remindList) {
        this.remindList = remindList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the whole list reference and tells the attached list view to rebind its visible
     * rows.
     */
    public void onDataChange(ArrayList<RemindEntity> remindList) {
        this.remindList = remindList;
        this.notifyDataSetChanged();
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
        // The position doubles as the id, so ids are only stable while the list order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RemindEntity ent = remindList.get(position);

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the row's root layout params come from the list
            // instead of the layout file.
            convertView = inflater.inflate(R.layout.remind_item_layout, null);
            holder.remind_title = (TextView)convertView.findViewById(R.id.remind_title);
            holder.remind_subTitle = (TextView)convertView.findViewById(R.id.remind_subTitle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.remind_title.setText(ent.getTitle());
        holder.remind_subTitle.setText(ent.getSubTitle());

        return convertView;
    }

    class ViewHolder {
        TextView remind_title;
        TextView remind_subTitle;
    }
}
