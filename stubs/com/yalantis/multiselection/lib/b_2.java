// Stand-in for the builder of the multi-select list library com.yalantis.multiselection.lib
// (not served here), written from how SelectVideoFragment calls it.
package com.yalantis.multiselection.lib;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Builds an a_2 selector: two lists side by side in the given container, all items on the left
 * and a sidebar of the chosen items on the right.
 */
public class b_2<T> {
    private Activity activity;
    private ViewGroup container;
    private float sidebarWidthDp;
    private SelectionAdapter<T, ?> leftAdapter;
    private SelectionAdapter<T, ?> rightAdapter;

    public b_2(Class<T> itemClass) {
    }

    public b_2<T> a(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * The container that receives the two lists.
     */
    public b_2<T> a(ViewGroup container) {
        this.container = container;
        return this;
    }

    /**
     * Width of the sidebar of chosen items, in dp.
     */
    public b_2<T> a(float sidebarWidthDp) {
        this.sidebarWidthDp = sidebarWidthDp;
        return this;
    }

    /**
     * The first adapter given lists all items, the second the chosen ones.
     */
    public b_2<T> a(SelectionAdapter<T, ?> adapter) {
        if (leftAdapter == null) {
            leftAdapter = adapter;
        } else {
            rightAdapter = adapter;
        }
        return this;
    }

    public a_2<T> a() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(newList(leftAdapter), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        int sidebarWidth = Math.round(sidebarWidthDp * activity.getResources().getDisplayMetrics().density);
        row.addView(newList(rightAdapter), new LinearLayout.LayoutParams(sidebarWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new a_2<>(leftAdapter, rightAdapter);
    }

    private RecyclerView newList(SelectionAdapter<T, ?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        return list;
    }
}
