/*
 * Shows up to three feedback photos in a RecyclerView, followed by an add-photo tile while there
 * are fewer than three. items mirrors photos plus a plain Object placeholder at the end for the
 * upload tile; setPhotos rebuilds both lists, and getItemViewType relies on that placeholder being
 * last to pick each row's layout. Taps go out through the two callbacks: the upload tile passes an
 * empty string and a photo's delete button passes that photo, so the rows change only when
 * setPhotos is called again.
 */
package com.valdanor.deliver.personal.adapter;

import android.support.v7.widget.RecyclerView;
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
    private ResultCallback<String> uploadCallback;
    private ResultCallback<PhotoInfo> deleteCallback;
    /**
     * True once three or more photos are held; items then has no placeholder and every position is
     * a photo.
     */
    private boolean isMaxReached = false;
    List<PhotoInfo> photos = new ArrayList<>(3);
    /**
     * Photos in order, then the upload placeholder while under the limit.
     */
    List<Object> items = new ArrayList<>(4);

    public FeedbackPhotoAdapter(ResultCallback<String> uploadCallback, ResultCallback<PhotoInfo> deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.uploadCallback = uploadCallback;
        // Starts with the placeholder alone, so an empty adapter shows just the upload tile.
        Object uploadItem = new Object();
        items.add(uploadItem);
    }

    public void setPhotos(List<PhotoInfo> photos) {
        // A null list is ignored and the current rows stay.
        if (photos != null) {
            this.photos.clear();
            this.photos.addAll(photos);
            items.clear();
            // Two photos give items of size 3 with the placeholder at index 2; three photos also
            // give size 3 but with no placeholder.
            if (SafeCollections.size(this.photos) < 3) {
                items.addAll(photos);
                items.add(new Object());
                isMaxReached = false;
            } else {
                items.addAll(photos);
                isMaxReached = true;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 gets the photo layout; any other type gets the upload layout.
        if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_photo_item, parent, false);
            return new FeedbackPhotoViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_upload_item, parent, false);
            View upload = itemView.findViewById(R.id.view_upload);
            // The upload listener is set once per inflated tile, because onBindViewHolder does
            // nothing for upload holders.
            if (uploadCallback != null) {
                upload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uploadCallback.onCallback("");
                    }
                });
            }
            return new FeedbackUploadViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FeedbackPhotoViewHolder) {
            final Object item = SafeCollections.get(items, position);
            // The type check skips the placeholder object even if a photo holder is bound to it.
            if (item instanceof PhotoInfo) {
                final PhotoInfo photo = (PhotoInfo) item;
                ImageView imageView = holder.itemView.findViewById(R.id.upload_view);
                // Both caches are skipped, so each bind decodes the image again from the local
                // file.
                Glide.with(imageView.getContext()).load(photo.getLocalPath()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
                View deleteButton = holder.itemView.findViewById(R.id.img_delete);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Safe.ifPresent(deleteCallback, cb -> cb.onCallback(photo));
                    }
                });
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // 2: photo item, 1: trailing upload item
        if (isMaxReached) return 2;
        // Only the last position is the upload tile: with 2 photos and size 3, positions 0 and 1
        // give 2 and position 2 gives 1.
        if (position < SafeCollections.size(items) - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(items);
    }

    static class FeedbackPhotoViewHolder extends RecyclerView.ViewHolder {

        public FeedbackPhotoViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class FeedbackUploadViewHolder extends RecyclerView.ViewHolder {

        public FeedbackUploadViewHolder(View itemView) {
            super(itemView);

        }
    }
}
