// Stand-in for the selector of the multi-select list library com.yalantis.multiselection.lib
// (not served here), written from how SelectVideoFragment calls it.
package com.yalantis.multiselection.lib;

import com.yalantis.multiselection.lib.adapter.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves items between the list of all items (left) and the list of chosen items (right). Built by
 * MultiSelectBuilder.
 */
public class MultiSelect<T> {
    private final BaseAdapter<T, ?> leftAdapter;
    private final BaseAdapter<T, ?> rightAdapter;

    MultiSelect(BaseAdapter<T, ?> leftAdapter, BaseAdapter<T, ?> rightAdapter) {
        this.leftAdapter = leftAdapter;
        this.rightAdapter = rightAdapter;
    }

    /**
     * Chooses item i of the left list: it moves to the end of the right list.
     */
    public void select(int i) {
        move(leftAdapter, rightAdapter, i);
    }

    /**
     * Gives item i of the right list back to the end of the left list.
     */
    public void deselect(int i) {
        move(rightAdapter, leftAdapter, i);
    }

    /**
     * A copy of the chosen items, in the order they were chosen.
     */
    public List<T> getSelectedItems() {
        return new ArrayList<>(rightAdapter.getItems());
    }

    private void move(BaseAdapter<T, ?> from, BaseAdapter<T, ?> to, int i) {
        to.add(from.removeItemAt(i), false);
    }
}
