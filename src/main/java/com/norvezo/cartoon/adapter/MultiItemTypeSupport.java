/*
 * Gives a list adapter the layout id and view type for each position and item.
 */
package com.norvezo.cartoon.adapter;

public interface MultiItemTypeSupport<T> {
    public int getLayoutId(int position, T item);

    public int getViewTypeCount();

    public int getItemViewType(int position, T item);
}
