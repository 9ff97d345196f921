/*
 * Custom layout that inflates its own XML holding a horizontal RecyclerView of icon tags. The list
 * gets an IconTagAdapter and a SpacingItemDecoration, so each tag has a small gap on its right.
 * setData passes the list straight to the adapter, which does the drawing.
 */
package com.valdanor.deliver.personal.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.adapter.IconTagAdapter;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;

import java.util.List;

public class IconTagContainer extends ConstraintLayout {
    private Context context;

    private RecyclerView tagList;
    private IconTagAdapter adapter;

    /**
     * Only the attribute-set constructors exist, so the view is meant to be created from layout
     * XML.
     */
    public IconTagContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IconTagContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // attachToRoot true adds the inflated children directly into this layout, so findViewById
        // below can find the list.
        LayoutInflater.from(context).inflate(R.layout.icon_tag_container, this, true);

        tagList = findViewById(R.id.icon_tag_list);
        adapter = new IconTagAdapter();
        tagList.setAdapter(adapter);
        tagList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Adds a fixed right gap after every tag, including the last one.
        tagList.addItemDecoration(new SpacingItemDecoration());
    }

    /**
     * Replaces the adapter's tags; the list is handed over as is, with no copy or null check here.
     */
    public void setData(List<WalletAndShoppingInfoResponse.IconTag> tags) {
        adapter.setTags(tags);
    }
}
