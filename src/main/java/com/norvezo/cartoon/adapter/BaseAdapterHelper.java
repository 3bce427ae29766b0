package com.norvezo.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/** One adapter cell, kept as its view's tag so that a recycled view finds it again. */
public class BaseAdapterHelper {
    private final Context context;
    private final View convertView;

    private BaseAdapterHelper(Context context, ViewGroup parent, int layoutId) {
        this.context = context;
        // Passing the parent with attachToRoot false applies the parent's layout params but leaves
        // adding the view to the list, since an AdapterView refuses addView.
        this.convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // get() finds this helper again through the tag, so nothing else may overwrite the tag of
        // this view.
        convertView.setTag(this);
    }

    /**
     * A recycled view keeps its first layout and ignores layoutId. A view not made here fails the
     * cast.
     */
    static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new BaseAdapterHelper(context, parent, layoutId);
        }
        return (BaseAdapterHelper) convertView.getTag();
    }

    View getView() {
        return convertView;
    }

    public BaseAdapterHelper setText(int viewId, String value) {
        TextView view = convertView.findViewById(viewId);
        view.setText(value);
        return this;
    }

    /** Loads the picture through Picasso; the view keeps what its layout shows until the picture arrives. */
    public BaseAdapterHelper setImageUrl(int viewId, String imageUrl) {
        ImageView view = convertView.findViewById(viewId);
        Picasso.with(context).load(imageUrl).noPlaceholder().into(view);
        return this;
    }
}
