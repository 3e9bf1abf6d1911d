/*
 * Adapts a caller's list of AppInfo to grid cells. The list is kept by reference and not copied,
 * so changes made by the caller show once notifyDataSetChanged is called.
 */
package com.evrirel.stroe.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.asappstore.store.R;
import com.evrirel.stroe.model.AppInfo;

import java.util.List;

import util.ImageLoader;

/** The home grid's cells: the app's icon and name. */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AppInfo> apps;

    public AppListAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. The name and icon are set on every call, so no data
        // from the previous item is left.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        AppInfo app = apps.get(position);
        ((TextView) view.findViewById(R.id.tv_itemName)).setText(app.getName());
        ImageLoader.getInstance().display(view.findViewById(R.id.iv_itemIcon), app.getIconurl(), 20);
        return view;
    }
}
