/*
 * Shows photo paths as a horizontal strip of rounded thumbnails, highlights one selected position,
 * and forwards taps and confirmed deletes to a PhotoActionListener. The list is the caller's own
 * instance passed in through setPhotoList; the adapter only reads it, while the listener removes
 * entries. After a delete the adapter shifts selectedPosition and removes the file on an IO
 * thread. Click handlers capture the position at bind time, and each change calls
 * notifyDataSetChanged, which rebinds them with current positions.
 */
package com.valdanor.foundation.basekit.camera;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.utils.FileDeleteUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.ColorUtil;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.ui.widget.RatioRoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotosOverviewAdapter extends RecyclerView.Adapter {
    private static final String TAG = "PhotosOverviewAdapter";
    /**
     * 4dp, used as the radius for all four thumbnail corners.
     */
    private static final int thumbPadding = ScreenUtil.dip2px(4);
    private List<String> photoList = new ArrayList<>();
    private PhotoActionListener listener;
    /**
     * -1 means nothing is highlighted; otherwise it is the adapter position drawn with a border.
     */
    private int selectedPosition = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only builds PhotoViewHolder.
        bindPhotoViewHolder((PhotoViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }

    public PhotosOverviewAdapter() {
    }

    public PhotosOverviewAdapter(PhotoActionListener listener) {
        this.listener = listener;
    }

    public void resetSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setPhotoList(List<String> photoList) {
        if (photoList != null) {
            // Keeps the given list itself, so later changes by the caller show up on the next
            // notify. Null is ignored and the old list is kept.
            this.photoList = photoList;
            PLog.i(TAG, "photoList: " + photoList);
        }
    }

    public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_photo_item, parent, false);
        return new PhotoViewHolder(view);
    }

    public void bindPhotoViewHolder(PhotoViewHolder photoViewHolder, int position) {
        // Positions past the end of the list are left unbound.
        if (position < SafeCollections.size(photoList)) {
            String path = SafeCollections.get(photoList, position);
            photoViewHolder.bind(path, listener, position);
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(photoList);
    }

    public interface PhotoActionListener {
        void onPhotoDelete(String path);

        void onPhotoSelected(String path, int pos);
    }

    public final class PhotoViewHolder extends RecyclerView.ViewHolder {
        private RatioRoundedImageView imageView;
        private ImageView deleteButton;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.rounded_image_view);
            deleteButton = itemView.findViewById(R.id.iv_delete);
        }

        public void bind(String path, PhotoActionListener listener, int position) {
            // The selected thumbnail gets a 2dp white border; the others get width 0.
            if (position == selectedPosition) {
                imageView.setBorderWidth(ScreenUtil.dip2px(2) * 1.0f);
                imageView.setBorderColor(ColorUtil.parseColorOrDefault("#FFFFFF"));
            } else {
                imageView.setBorderWidth(ScreenUtil.dip2px(0) * 1.0f);
            }
            imageView.setCornerRadius(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GlideUtils.with(itemView.getContext()).load(path).into(imageView);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(path, position);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told first, then the highlight moves and all items rebind.
                    if (listener != null) {
                        listener.onPhotoSelected(path, position);
                    }
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            });
        }

        private void showDeleteDialog(String path, int position) {
            // The item's context must be a FragmentActivity for this dialog. Only the right
            // button, the confirm action, does anything.
            DialogUtil.showAlertDialogDefault(
                    (FragmentActivity) itemView.getContext(),
                    0,
                    "确认要删除这张照片吗",
                    null,
                    "取消",
                    "确认删除",
                    new CommonAlertDialog.ButtonListener() {
                        @Override
                        public void onRightClick(View view) {
                            // The listener removes the path from the shared list before the
                            // selection is adjusted. Deleting the selected item moves the
                            // highlight to 0. Deleting an earlier item shifts it down, so selected
                            // 3 with item 1 deleted gives 2. Deleting a later item leaves it
                            // unchanged.
                            if (listener != null) {
                                listener.onPhotoDelete(path);
                            }
                            if (position == selectedPosition) {
                                selectedPosition = 0;
                                notifyDataSetChanged();
                            } else if (position < selectedPosition) {
                                selectedPosition--;
                                notifyDataSetChanged();
                            }

                            // The file is deleted off the UI thread once its list entry is gone.
                            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "photo_del", new Runnable() {
                                @Override
                                public void run() {
                                    FileDeleteUtils.deleteFile(path);
                                }
                            });
                        }
                    });
        }
    }
}
