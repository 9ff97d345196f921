package a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import common.list.mapper.FlagMapper;

/**
 * Stand-in for the list-adapter library's adapter (obfuscated as a.a.a), which no registry serves:
 * a RecyclerView adapter over a list of mixed items, each shown by the binder registered for its
 * class.
 */
public class e extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** View types at and above this one belong to binders registered one-to-many. */
    private static final int MANY_TYPE_BASE = 1 << 20;

    private List<?> items;
    private final j pool;
    private final List<Class<?>> manyClasses = new ArrayList<>();
    private final List<Integer> manyStarts = new ArrayList<>();
    private final List<FlagMapper<?>> manyMappers = new ArrayList<>();
    private final List<c<?, ?>> manyBinders = new ArrayList<>();

    public e() {
        this(Collections.emptyList(), new f());
    }

    public e(List<?> items, j pool) {
        this.items = items;
        this.pool = pool;
    }

    public <T> void a(Class<? extends T> clazz, c<T, ?> binder) {
        binder.adapter = this;
        pool.register(clazz, binder);
    }

    /**
     * Several binders for one item class; the mapper given to withMapper picks one per item.
     */
    public <T> OneToMany<T> registerOneToMany(Class<? extends T> clazz) {
        return new OneToMany<>(clazz);
    }

    public final class OneToMany<T> {
        private final Class<? extends T> clazz;
        private c<T, ?>[] binders;

        OneToMany(Class<? extends T> clazz) {
            this.clazz = clazz;
        }

        @SafeVarargs
        public final OneToMany<T> to(c<T, ?>... binders) {
            this.binders = binders;
            return this;
        }

        public void withMapper(FlagMapper<T> mapper) {
            manyClasses.add(clazz);
            manyStarts.add(manyBinders.size());
            manyMappers.add(mapper);
            for (c<T, ?> binder : binders) {
                binder.adapter = e.this;
                manyBinders.add(binder);
            }
        }
    }

    public void a(List<?> items) {
        this.items = items;
    }

    public List<?> f() {
        return items;
    }

    // The app's callers name the same members in the library's readable form; these hand on to the
    // obfuscated ones, so a subclass's override of a(List) still applies.

    public <T> void register(Class<? extends T> clazz, c<T, ?> binder) {
        a(clazz, binder);
    }

    public <T> void registerBinder(Class<? extends T> clazz, c<T, ?> binder) {
        a(clazz, binder);
    }

    public void setItems(List<?> items) {
        a(items);
    }

    public void setData(List<?> items) {
        a(items);
    }

    public List<?> getItems() {
        return f();
    }

    public List<?> getPages() {
        return f();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        for (int k = 0; k < manyClasses.size(); k++) {
            if (manyClasses.get(k).isInstance(item)) {
                @SuppressWarnings("unchecked")
                FlagMapper<Object> mapper = (FlagMapper<Object>) manyMappers.get(k);
                return MANY_TYPE_BASE + manyStarts.get(k) + mapper.toSelectedFlag(item);
            }
        }
        int index = pool.indexOf(item.getClass());
        if (index < 0) {
            throw new IllegalStateException("no binder registered for " + item.getClass().getName());
        }
        return index;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return binderFor(viewType).b(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((c<Object, RecyclerView.ViewHolder>) binderFor(holder.getItemViewType())).a(holder, items.get(position));
    }

    private c<?, ?> binderFor(int viewType) {
        return viewType >= MANY_TYPE_BASE ? manyBinders.get(viewType - MANY_TYPE_BASE) : pool.getBinder(viewType);
    }
}
