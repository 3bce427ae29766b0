/*
 * Binds a list to an AdapterView through one layout, leaving the filling of each cell to the
 * subclass's convert.
 */
package com.norvezo.cartoon.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class QuickAdapter<T> extends BaseAdapter {
    private final Context context;
    private final int layoutResId;
    private final List<T> data;

    public QuickAdapter(Context context, int layoutResId, List<T> data) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView inflates a new cell; otherwise the helper kept in the view's tag is
        // reused. Because of that reuse, convert must set every field it fills, or values from a
        // recycled cell stay on screen.
        BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView, parent, layoutResId);
        convert(helper, getItem(position), getItemViewType(position));
        return helper.getView();
    }

    protected abstract void convert(BaseAdapterHelper helper, T item, int type);
}
