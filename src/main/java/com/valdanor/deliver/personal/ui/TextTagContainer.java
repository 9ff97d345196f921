/*
 * Custom layout that inflates its own XML holding a horizontal RecyclerView of text tags. The list
 * gets a TextTagAdapter and a RightSpaceDecoration. setData passes the saved context along with
 * the tags, because this adapter's setData takes a Context, unlike IconTagAdapter's.
 */
package com.valdanor.deliver.personal.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.adapter.TextTagAdapter;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;

import java.util.List;

public class TextTagContainer extends ConstraintLayout {
    private Context context;

    private RecyclerView tagList;
    private TextTagAdapter adapter;

    /**
     * Only the attribute-set constructors exist, so the view is meant to be created from layout
     * XML.
     */
    public TextTagContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextTagContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // attachToRoot true puts the inflated children inside this layout, so findViewById below
        // can locate the list.
        LayoutInflater.from(context).inflate(R.layout.text_tag_container, this, true);

        tagList = findViewById(R.id.text_tag_list);
        adapter = new TextTagAdapter();
        tagList.setAdapter(adapter);
        tagList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        tagList.addItemDecoration(new RightSpaceDecoration());
    }

    public void setData(List<WalletAndShoppingInfoResponse.TextTag> tags) {
        // Uses the context saved in init; the tags are handed over with no copy or null check
        // here.
        adapter.setData(context, tags);
    }
}
