// Stand-in for the item holder of the multi-select list library com.yalantis.multiselection.lib
// (not served here), written from how SelectVideoFragment calls it.
package com.yalantis.multiselection.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a SelectionAdapter: d() counts them, a(i) reads one.
 */
public class ItemList<T> {
    final List<T> items = new ArrayList<>();

    public int d() {
        return items.size();
    }

    public T a(int i) {
        return items.get(i);
    }
}
