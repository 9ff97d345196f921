/*
 * Shows feedback photos followed by an add button until six photos are present. setPhotos copies
 * the given list into photos and rebuilds items, appending a plain placeholder object while there
 * are fewer than six photos. getItemViewType uses isFull and the position to tell photo rows from
 * the add row. onCreateViewHolder inflates the matching layout and wires the add click, and
 * onBindViewHolder loads each photo with Glide and wires its delete button. The adapter only
 * reports add and delete through its callbacks; the caller updates its list and calls setPhotos
 * again.
 */
package com.valdanor.deliver.assignment.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.callback.ResultCallback;
import com.valdanor.foundation.basekit.entity.PhotoInfo;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class FeedbackPhotoAdapter extends RecyclerView.Adapter {
    /**
     * View type of the trailing add-button row.
     */
    private static final int ITEM_TYPE_ADD = 1;
    private static final int ITEM_TYPE_PHOTO = 2;

    /**
     * Copy of the photos last passed to setPhotos.
     */
    List<PhotoInfo> photos;

    // Photos followed by a placeholder object for the upload button while not full
    List<Object> items;
    /**
     * True once six or more photos are shown. In that case items has no placeholder and every row
     * is a photo.
     */
    private boolean isFull = false;

    private ResultCallback<String> onAddListener;
    private ResultCallback<Integer> onDeleteListener;

    public FeedbackPhotoAdapter(ResultCallback<String> onAddListener, ResultCallback<Integer> onDeleteListener) {
        photos = new ArrayList<>();
        items = new ArrayList<>();
        this.onDeleteListener = onDeleteListener;
        this.onAddListener = onAddListener;
        // Starts with only the add button, since there are no photos yet.
        Object o = new Object();
        items.add(o);
    }

    public void setPhotos(List<PhotoInfo> photoList) {
        // A null list is ignored and the current rows stay.
        if(photoList == null) {
            return;
        }

        // Contents are copied, so later changes to the caller's list have no effect until the next
        // setPhotos.
        photos.clear();
        photos.addAll(photoList);

        items.clear();
        // 5 photos give 6 items with the add button last. 6 photos give 6 items and no button.
        // More than 6 are all shown without a button.
        if (SafeCollections.size(photos) < 6) {
            items.addAll(photos);
            items.add(new Object());
            isFull = false;
        } else {
            items.addAll(photos);
            isFull = true;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than photo falls through to the upload layout.
        if (viewType == ITEM_TYPE_PHOTO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_photo_item, parent, false);
            return new PhotoViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_upload_item, parent, false);
        View uploadButton = view.findViewById(R.id.v_add);
        // The add listener is attached once at creation because the add row carries no
        // per-position data. It is always called with an empty string.
        if (onAddListener != null) {
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddListener.onCallback("");
                }
            });
        }
        return new UploadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            // Type check on the item guards against a photo holder bound to a position holding the
            // placeholder.
            if (SafeCollections.get(items, position) instanceof PhotoInfo) {
                PhotoInfo photo = (PhotoInfo) SafeCollections.get(items,  position);
                ImageView imageView = holder.itemView.findViewById(R.id.iv_pic);
                // The local path is preferred, and the remote URL is used when the local path is
                // empty.
                Glide.with(imageView.getContext()).load(TextUtils.isEmpty(photo.getLocalPath()) ? photo.getRemoteUrl() : photo.getLocalPath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageView);
                holder.itemView.findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is read at click time rather than captured at bind,
                        // so the index stays right after rows shift. It can be NO_POSITION (-1) if
                        // the holder is no longer attached.
                        Safe.ifPresent(onDeleteListener, c -> c.onCallback(holder.getAdapterPosition()));
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // When full there is no placeholder, so every position is a photo.
        if (isFull) {
            return ITEM_TYPE_PHOTO;
        }

        // Only the last item is the upload button
        if (position < SafeCollections.size(items) - 1) {
            return ITEM_TYPE_PHOTO;
        }
        return ITEM_TYPE_ADD;
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(items);
    }

    static class UploadViewHolder extends RecyclerView.ViewHolder {
        public UploadViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public PhotoViewHolder(View itemView) {
            super(itemView);
        }
    }
}
