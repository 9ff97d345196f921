/*
 * Provides a layout view that shows a product's icon tags in a single horizontal row. Both
 * constructors run init. init inflates icon_tag_container into this view, finds its RecyclerView,
 * and attaches an IconTagAdapter, a horizontal LinearLayoutManager and an IconItemDecoration.
 * setData then passes the tag list straight to the adapter, so init must have run before setData
 * is called.
 */
package com.valdanor.deliver.commodity.ui.icon;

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

public class RecIconTagContainer extends ConstraintLayout {
    // Hot-fix hook; when a patch is loaded it may take over the methods below.
    public static PatchInvoker redirectHolder;

    private Context context;
    private RecyclerView recyclerView;
    /**
     * Created once in init. setData calls into it, so it must be set before any setData call.
     */
    private IconTagAdapter adapter;

    public RecIconTagContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (PatchProxy.proxy(new Object[]{context, attributeSet}, this, redirectHolder, false, 956).isSupported) {
            return;
        }
        init(context);
    }

    public RecIconTagContainer(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        if (PatchProxy.proxy(new Object[]{context, attributeSet, Integer.valueOf(defStyleAttr)}, this, redirectHolder, false, 973).isSupported) {
            return;
        }
        init(context);
    }

    private void init(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, this, redirectHolder, false, 983).isSupported) {
            return;
        }
        this.context = context;
        // attachToRoot is true, so the inflated children are added to this ConstraintLayout, and
        // findViewById on this view can then reach the RecyclerView.
        LayoutInflater.from(context).inflate(R.layout.icon_tag_container, this, true);
        this.recyclerView = (RecyclerView) findViewById(2131231428);
        IconTagAdapter iconTagAdapter = new IconTagAdapter();
        this.adapter = iconTagAdapter;
        this.recyclerView.setAdapter(iconTagAdapter);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, and reverseLayout is false, so icons
        // run from start to end in list order.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context, 0, false));
        this.recyclerView.addItemDecoration(new IconItemDecoration());
    }

    public void setData(List<RecommendResponse.IconTag> list) {
        if (PatchProxy.proxy(new Object[]{list}, this, redirectHolder, false, 993).isSupported) {
            return;
        }
        // The adapter drops a null list and keeps its current tags.
        this.adapter.setItems(list);
    }
}
