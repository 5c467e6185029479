// Stand-in for the base list adapter of the multi-select list library
// com.yalantis.multiselection.lib (not served here), written from how SelectVideoFragment calls
// VideoListAdapter and SelectedVideoAdapter.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the adapters of both lists of a MultiSelect; subclasses make and bind the rows.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<T> items = new ArrayList<>();

    /**
     * Replaces the items.
     */
    public void addAll(List<T> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    public T getItemAt(int i) {
        return items.get(i);
    }

    /**
     * Removes item i and returns it.
     */
    public T removeItemAt(int i) {
        T item = items.remove(i);
        notifyItemRemoved(i);
        return item;
    }

    /**
     * Adds the item at the end of the list. The stand-in shows every item, so hide is not used.
     */
    public void add(T item, boolean hide) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
