// Stand-in for the builder of the multi-select list library com.yalantis.multiselection.lib
// (not served here), written from how SelectVideoFragment calls it.
package com.yalantis.multiselection.lib;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.multiselection.lib.adapter.BaseAdapter;

/**
 * Builds a MultiSelect: two lists side by side in the given container, all items on the left
 * and a sidebar of the chosen items on the right.
 */
public class MultiSelectBuilder<T> {
    private Context context;
    private ViewGroup container;
    private float sidebarWidthDp;
    private BaseAdapter<T, ?> leftAdapter;
    private BaseAdapter<T, ?> rightAdapter;

    public MultiSelectBuilder(Class<T> itemClass) {
    }

    public MultiSelectBuilder<T> withContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * The container that receives the two lists.
     */
    public MultiSelectBuilder<T> mountOn(ViewGroup container) {
        this.container = container;
        return this;
    }

    /**
     * Width of the sidebar of chosen items, in dp.
     */
    public MultiSelectBuilder<T> withSidebarWidth(float sidebarWidthDp) {
        this.sidebarWidthDp = sidebarWidthDp;
        return this;
    }

    /**
     * The adapter that lists all items.
     */
    public MultiSelectBuilder<T> withLeftAdapter(BaseAdapter<T, ?> adapter) {
        leftAdapter = adapter;
        return this;
    }

    /**
     * The adapter that lists the chosen items.
     */
    public MultiSelectBuilder<T> withRightAdapter(BaseAdapter<T, ?> adapter) {
        rightAdapter = adapter;
        return this;
    }

    public MultiSelect<T> build() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(newList(leftAdapter), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        int sidebarWidth = Math.round(sidebarWidthDp * context.getResources().getDisplayMetrics().density);
        row.addView(newList(rightAdapter), new LinearLayout.LayoutParams(sidebarWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new MultiSelect<>(leftAdapter, rightAdapter);
    }

    private RecyclerView newList(BaseAdapter<T, ?> adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        return list;
    }
}
