// Stand-in for the base list adapter of the multi-select list library
// com.yalantis.multiselection.lib (not served here), written from how SelectVideoFragment calls
// VideoListAdapter and SelectedVideoAdapter.
package com.yalantis.multiselection.lib;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of the adapters of both lists of an a_2 selector; subclasses make and bind the rows.
 */
public abstract class SelectionAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final ItemList<T> items = new ItemList<>();

    /**
     * Replaces the items.
     */
    public void a(List<T> list) {
        items.items.clear();
        items.items.addAll(list);
        notifyDataSetChanged();
    }

    public ItemList<T> f() {
        return items;
    }

    /**
     * Item i, left in the list.
     */
    public T g(int i) {
        return items.a(i);
    }

    /**
     * Removes item i.
     */
    public void h(int i) {
        items.items.remove(i);
        notifyItemRemoved(i);
    }

    /**
     * Adds the item at the top of the list when atTop is set, else at the end.
     */
    public void a(T item, boolean atTop) {
        int position = atTop ? 0 : items.d();
        items.items.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return items.d();
    }
}
