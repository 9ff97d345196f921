/*
 * Provides a layout view that shows a product's text tags in one horizontal row, each tag being an
 * optional icon followed by coloured text. Both constructors call init. init inflates
 * text_tag_container into this view, finds its RecyclerView, and attaches a TextTagAdapter, a
 * horizontal LinearLayoutManager and a TextItemDecoration. setData hands the tags and the saved
 * context to the adapter, which drops any tags that would not fit on one line before showing them.
 */
package com.valdanor.deliver.commodity.ui.text;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.R;
import com.valdanor.deliver.commodity.entity.RecommendResponse;

import java.util.List;

public class RecTextTagContainer extends ConstraintLayout {
    // Hot-fix hook; when a patch is loaded it may take over the methods below.
    public static PatchInvoker redirectHolder;

    /**
     * Saved by init so that setData can pass it on to the adapter's width trimming.
     */
    private Context context;
    private RecyclerView recyclerView;
    private TextTagAdapter adapter;

    public RecTextTagContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (PatchProxy.proxy(new Object[]{context, attributeSet}, this, redirectHolder, false, 951).isSupported) {
            return;
        }
        init(context);
    }

    public RecTextTagContainer(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        if (PatchProxy.proxy(new Object[]{context, attributeSet, Integer.valueOf(defStyleAttr)}, this, redirectHolder, false, 960).isSupported) {
            return;
        }
        init(context);
    }

    private void init(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, this, redirectHolder, false, 969).isSupported) {
            return;
        }
        this.context = context;
        // attachToRoot is true, so the inflated children join this ConstraintLayout, and
        // findViewById below can find the RecyclerView.
        LayoutInflater.from(context).inflate(R.layout.text_tag_container, this, true);
        this.recyclerView = (RecyclerView) findViewById(2131231439);
        TextTagAdapter textTagAdapter = new TextTagAdapter();
        this.adapter = textTagAdapter;
        this.recyclerView.setAdapter(textTagAdapter);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL and the layout is not reversed, so tags
        // run from start to end in list order.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context, 0, false));
        this.recyclerView.addItemDecoration(new TextItemDecoration());
    }

    public void setData(List<RecommendResponse.TextTag> list) {
        if (PatchProxy.proxy(new Object[]{list}, this, redirectHolder, false, 970).isSupported) {
            return;
        }
        // Uses the context stored by init, so init must have run first. The adapter ignores a null
        // list.
        this.adapter.setItems(this.context, list);
    }
}
