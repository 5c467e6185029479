// Stand-in for the selector of the multi-select list library com.yalantis.multiselection.lib
// (not served here), written from how SelectVideoFragment calls it.
package com.yalantis.multiselection.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves items between the list of all items (left) and the list of chosen items (right). Built by
 * b_2.
 */
public class a_2<T> {
    private final SelectionAdapter<T, ?> leftAdapter;
    private final SelectionAdapter<T, ?> rightAdapter;

    a_2(SelectionAdapter<T, ?> leftAdapter, SelectionAdapter<T, ?> rightAdapter) {
        this.leftAdapter = leftAdapter;
        this.rightAdapter = rightAdapter;
    }

    /**
     * Chooses item i of the left list: it moves to the end of the right list.
     */
    public void b(int i) {
        move(leftAdapter, rightAdapter, i);
    }

    /**
     * Gives item i of the right list back to the end of the left list.
     */
    public void a(int i) {
        move(rightAdapter, leftAdapter, i);
    }

    /**
     * A copy of the chosen items, in the order they were chosen.
     */
    public List<T> getSelectedItems() {
        return new ArrayList<>(rightAdapter.f().items);
    }

    private void move(SelectionAdapter<T, ?> from, SelectionAdapter<T, ?> to, int i) {
        T item = from.g(i);
        from.h(i);
        to.a(item, false);
    }
}
