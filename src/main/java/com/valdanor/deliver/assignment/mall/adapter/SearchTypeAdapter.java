/*
 * Shows a fixed list of search types in a RecyclerView and reports which one the user taps. The
 * constructor builds the list in a set order, and onCreateViewHolder inflates each row.
 * onBindViewHolder hands each holder the list, its position and the select listener, so bindItem
 * can set the label and attach a click handler. A tap passes that row's SearchType to the
 * Consumer2 given at construction. A method that calls PatchProxy returns early with PatchProxy's
 * result when that result is marked handled.
 */
package com.valdanor.deliver.assignment.mall.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.constant.SearchType;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class SearchTypeAdapter extends RecyclerView.Adapter<SearchTypeAdapter.SearchTypeHolder> {
    public static PatchInvoker patchRedirect;
    private LayoutInflater inflater;
    private List<SearchType> types;
    /**
     * Set once in the constructor and passed unchanged to every holder on each bind. It is the
     * adapter's only way of reporting a selection.
     */
    private Consumer2<SearchType> selectListener;

    static class SearchTypeHolder extends RecyclerView.ViewHolder {
        public static PatchInvoker patchRedirect;
        private TextView label;

        public SearchTypeHolder(View itemView) {
            super(itemView);
            if (PatchProxy.invokeWithArgs(new Object[]{itemView}, this, patchRedirect, false, 346).handled)
                return;
            label = (TextView) itemView.findViewById(R.id.label);
        }

        /**
         * Runs on every bind, including when a recycled holder is reused for another position.
         * setOnClickListener replaces the previous handler, so a recycled row never reports the
         * type it showed before.
         */
        public void bindItem(final Consumer2<SearchType> selectListener, List<SearchType> types, int position) {
            if (PatchProxy.invokeWithArgs(new Object[]{selectListener, types, Integer.valueOf(position)}, this, patchRedirect, false, 348).handled)
                return;
            // type is final so that the click handler created below captures the type for this
            // bind's position.
            final SearchType type = SafeCollections.get(types, position);
            SafeCollections.setText(label, type.desc);
            itemView.setOnClickListener(new View.OnClickListener() {
                public PatchInvoker patchRedirect;

                // The click handler reaches the listener only through its arguments.
                private void notifyListener(SearchType type, Consumer2<SearchType> listener) {
                    if (PatchProxy.invokeWithArgs(new Object[]{type, listener}, null, patchRedirect, true, 369).handled)
                        return;
                    listener.accept(type);
                }

                public void onClick(View v) {
                    if (PatchProxy.invokeWithArgs(new Object[]{v}, this, patchRedirect, false, 367).handled)
                        return;
                    // The lambda receives the listener as t and forwards it, together with this
                    // row's captured type, to notifyListener.
                    Safe.ifPresent(selectListener, t -> notifyListener(type, t));
                }
            });
        }

    }

    public SearchTypeAdapter(Context context, Consumer2<SearchType> selectListener) {
        if (PatchProxy.invokeWithArgs(new Object[]{context, selectListener}, this, patchRedirect, false, 357).handled)
            return;
        // The anonymous ArrayList's initializer adds the five types, so row 0 is PHONE and row 4
        // is PICK. getItemCount therefore returns 5 unless the list is changed through getTypes.
        this.types = new ArrayList<SearchType>() {
            public PatchInvoker patchRedirect;

            {
                if (!PatchProxy.invokeWithArgs(new Object[]{SearchTypeAdapter.this}, this, patchRedirect, false, 358).handled) {
                    this.add(SearchType.PHONE);
                    this.add(SearchType.EXPRESS);
                    this.add(SearchType.NAME);
                    this.add(SearchType.MAILING);
                    this.add(SearchType.PICK);
                }
            }
        };
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
    }

    @NonNull
    @Override
    public SearchTypeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PatchResult patchResult =
                PatchProxy.invokeWithArgs(new Object[]{parent, Integer.valueOf(viewType)}, this, patchRedirect, false, 365);
        if (patchResult.handled) return (SearchTypeHolder) patchResult.result;
        return new SearchTypeHolder(inflater.inflate(R.layout.view_holder_search_type_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchTypeHolder holder, int position) {
        if (PatchProxy.invokeWithArgs(new Object[]{holder, Integer.valueOf(position)}, this, patchRedirect, false, 366).handled)
            return;
        holder.bindItem(selectListener, getTypes(), position);
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult =
                PatchProxy.invoke(this, patchRedirect, false, 370);
        if (patchResult.handled)
            return ((Integer) patchResult.result).intValue();
        return SafeCollections.size(getTypes());
    }

    /**
     * Returns the adapter's own list object, so a caller that changes it alters what getItemCount
     * and onBindViewHolder see.
     */
    public List<SearchType> getTypes() {
        return types;
    }
}
