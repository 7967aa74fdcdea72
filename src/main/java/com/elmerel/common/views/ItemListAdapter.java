/*
 * Abstract list adapter that also serves as the list's item-click listener. Subclasses supply each
 * position's enabled and selectable state, category and kind, the layout resource for each kind,
 * and the item view itself.
 */
package com.elmerel.common.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class ItemListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public abstract boolean isItemEnabled(int position);

    /**
     * Takes the same position, recycled view and parent as BaseAdapter.getView, so a subclass can
     * reuse convertView when it is not null.
     */
    public abstract View createItemView(int pos, View convertView, ViewGroup parent);

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // always throws a NullPointerException
        throw null;
    }

    protected abstract boolean isItemSelectable(int position);

    public abstract int getItemCategory(int position);

    protected abstract int getItemKind(int position);

    /**
     * Maps a kind value, as returned by getItemKind, to a layout resource id, so positions that
     * share a kind share a layout.
     */
    protected abstract int getLayoutResId(int kind);
}
