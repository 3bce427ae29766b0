package com.norvezo.cartoon.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/** Holds the views of one adapter cell, kept as the cell's tag so that a recycled cell finds them again. */
public class BaseAdapterHelper {
    private final Context context;
    private final View convertView;
    private final SparseArray<View> views = new SparseArray<View>();

    private BaseAdapterHelper(Context context, ViewGroup parent, int layoutId) {
        this.context = context;
        this.convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new BaseAdapterHelper(context, parent, layoutId);
        }
        return (BaseAdapterHelper) convertView.getTag();
    }

    View getView() {
        return convertView;
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V retrieveView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public BaseAdapterHelper setText(int viewId, String value) {
        TextView view = retrieveView(viewId);
        view.setText(value);
        return this;
    }

    /** Loads the picture through Picasso; the view keeps what its layout shows until the picture arrives. */
    public BaseAdapterHelper setImageUrl(int viewId, String imageUrl) {
        ImageView view = retrieveView(viewId);
        Picasso.with(context).load(imageUrl).noPlaceholder().into(view);
        return this;
    }
}
