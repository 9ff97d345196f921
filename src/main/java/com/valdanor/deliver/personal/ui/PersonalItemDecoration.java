/*
 * Item decoration that keeps a reference to a PersonalMultiAdapter, but each override only calls
 * the base ItemDecoration, so it draws nothing under or over the items.
 */
package com.valdanor.deliver.personal.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.deliver.personal.adapter.PersonalMultiAdapter;

public class PersonalItemDecoration extends RecyclerView.ItemDecoration {

    PersonalMultiAdapter dataSource;

    public PersonalItemDecoration(PersonalMultiAdapter dataSource){
        this.dataSource = dataSource;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
    }

    /**
     * Delegating to super sets outRect to zero on every side, so items get no extra spacing from
     * this decoration.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }
}
