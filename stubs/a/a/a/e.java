package a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the list-adapter library's adapter (obfuscated as a.a.a), which no registry serves:
 * a RecyclerView adapter over a list of mixed items, each shown by the binder registered for its
 * class.
 */
public class e extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<?> items;
    private final j pool;

    public e() {
        this(Collections.emptyList());
    }

    public e(List<?> items) {
        this(items, new f());
    }

    public e(List<?> items, j pool) {
        this.items = items;
        this.pool = pool;
    }

    public <T> void a(Class<? extends T> clazz, c<T, ?> binder) {
        binder.adapter = this;
        pool.register(clazz, binder);
    }

    public void a(List<?> items) {
        this.items = items;
    }

    public List<?> f() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        int index = pool.indexOf(item.getClass());
        if (index < 0) {
            throw new IllegalStateException("no binder registered for " + item.getClass().getName());
        }
        return index;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return pool.getBinder(viewType).b(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((c<Object, RecyclerView.ViewHolder>) pool.getBinder(holder.getItemViewType())).a(holder, items.get(position));
    }
}
