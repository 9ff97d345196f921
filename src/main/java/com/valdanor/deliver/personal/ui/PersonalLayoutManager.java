/*
 * Grid layout manager that sizes each row item by the type the adapter reports for it. Guide and
 * goods items take one span and everything else takes two. For example, with a spanCount of 2,
 * guide and goods items sit two per row while other items fill a whole row.
 */
package com.valdanor.deliver.personal.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

import com.valdanor.deliver.personal.adapter.PersonalMultiAdapter;

public class PersonalLayoutManager extends GridLayoutManager {

    /**
     * This constructor sets no span lookup, so every item keeps the default size of one span.
     */
    public PersonalLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PersonalLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout, PersonalMultiAdapter adapter) {
        super(context, spanCount, orientation, reverseLayout);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type;
                // Without an adapter, every position is treated as personalType and sized
                // accordingly.
                if (adapter == null) {
                    type = PersonalMultiAdapter.personalType;
                } else {
                    type = adapter.getItemType(position);
                }
                // Only these two types are narrow; any new item type defaults to two spans unless
                // it is added here.
                if (type == PersonalMultiAdapter.guideType || type == PersonalMultiAdapter.goodsType) {
                    return 1;
                } else {
                    return 2;
                }
            }
        });
    }
}
