package a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Stand-in for the list-adapter library's item binder (obfuscated as a.a.a), which no registry
 * serves: b creates the view holder for one item class, a binds an item to it.
 */
public abstract class c<T, VH extends RecyclerView.ViewHolder> {

    e adapter;

    protected abstract VH b(LayoutInflater inflater, ViewGroup parent);

    protected abstract void a(VH holder, T item);

    /**
     * The adapter this binder is registered with.
     */
    public final e a() {
        if (adapter == null) {
            throw new IllegalStateException("binder is not registered with an adapter");
        }
        return adapter;
    }

    /**
     * The holder's position in the adapter.
     */
    protected final int a(RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition();
    }
}
