package list.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import a.a.a.c;

/**
 * Stand-in for the list-adapter library's untyped item binder, which no registry serves: a binder
 * that creates its holder with createViewHolder and binds any item with bindViewHolder.
 */
public abstract class BaseAdapter extends c<Object, RecyclerView.ViewHolder> {

    public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup);

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, Object object);

    @Override
    protected RecyclerView.ViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        return createViewHolder(inflater, parent);
    }

    @Override
    protected void a(RecyclerView.ViewHolder holder, Object item) {
        bindViewHolder(holder, item);
    }
}
