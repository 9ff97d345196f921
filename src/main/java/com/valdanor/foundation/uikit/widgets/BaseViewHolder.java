/*
 * RecyclerView holder that caches child views by id; bind is a no-op for subclasses to override.
 */
package com.valdanor.foundation.uikit.widgets;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    private SparseArray<View> views;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Creates the cache on first use; a null lookup result reads back as absent, so a missing id
     * is searched again on each call. The cast is unchecked.
     */
    public <V extends View> V findView(int id) {
        if (views == null) {
            views = new SparseArray<>();
        }
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (V) view;
    }

    public View getView(int id) {
        return findView(id);
    }

    public void bind(T t) {
        //do nothing;
    }
}
