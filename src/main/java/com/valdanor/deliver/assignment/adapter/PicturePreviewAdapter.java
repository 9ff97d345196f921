/*
 * Shows a row of picture thumbnails from url strings and outlines the one at selectedPosition with
 * a colored stroke. The selection changes through setSelectedPosition, which redraws at once. It
 * also changes on a tap, which updates it, posts a redraw through ThreadPool and tells the
 * OnItemSelectListener the tapped index.
 */
package com.valdanor.deliver.assignment.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.utils.ColorUtil;
import com.valdanor.pinduoduo.amui.flexibleview.FlexibleConstraintLayout;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class PicturePreviewAdapter extends RecyclerView.Adapter<PicturePreviewAdapter.PreviewViewHolder> {

    private List<String> items;
    private int selectedPosition;
    private OnItemSelectListener listener;

    public PicturePreviewAdapter() {
        items = new ArrayList<>();
        selectedPosition = 0;
    }

    /**
     * Stores the caller's list itself and does not refresh, so the new items show on the next
     * notify.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PreviewViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new PreviewViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vh_picture_preview, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewViewHolder previewViewHolder, int position) {
        if (position < SafeCollections.size(items)) {
            previewViewHolder.bind(SafeCollections.get(items, position), position);
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(items);
    }

    /**
     * An inner, non-static class, so bind can read and write the adapter's selectedPosition and
     * call its notifyDataSetChanged.
     */
    public class PreviewViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private FlexibleConstraintLayout container;
        public PreviewViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.picture_view);
            container = view.findViewById(R.id.container_layout);
        }

        public void bind(String url, final int position) {
            // An empty url skips the Glide load, so a recycled holder's image view keeps what it
            // showed before.
            if (!TextUtils.isEmpty(url)) {
                GlideUtils.with(itemView.getContext()).load(url).into(imageView);
            }
            // Only the row matching selectedPosition gets #E53B43: with three items and
            // selectedPosition 0, row 0 gets that stroke and rows 1 and 2 get #00000000.
            if (selectedPosition == position) {
                container.getRender().setStrokeColor(ColorUtil.parseColorOrDefault("#E53B43"));
            } else {
                container.getRender().setStrokeColor(ColorUtil.parseColorOrDefault("#00000000"));
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the redraw so the rebind sees the new index: tapping row 2 while
                    // row 0 is selected moves the stroke from row 0 to row 2 on the next pass.
                    selectedPosition = position;
                    // The whole list is redrawn because the previously selected row's position is
                    // not kept anywhere.
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "", new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                }
            });
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }
}
