/*
 * Runs a full-screen capture screen that collects photos up to a limit and returns their file
 * paths to the caller. Frames stream from CustomCameraView into currentFrame; a shutter tap
 * encodes that frame on an IO thread through CameraBitmapUtils, and the saved path is added to
 * photoList. photoList is shared with PhotosOverviewAdapter, whose thumbnails call back here to
 * preview or delete. setUiMode switches between mode 1, live camera, and mode 2, full-size
 * preview, opening or closing the camera on each switch.
 */
package com.valdanor.foundation.basekit.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.InternalStorageUtils;
import com.valdanor.foundation.basekit.utils.StorageSceneType;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferFrame;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;

public class CustomCameraActivity extends BaseActivity implements PhotosOverviewAdapter.PhotoActionListener {

    private static final String TAG = "CustomCameraActivity";
    private CustomCameraView cameraView;
    private Button doneButton;
    private ImageView takePhotoButton;
    private ImageView closeButton;
    private TextView titleText;
    private ImageView switchCameraButton;
    private ImageView previewImage;
    private ImageView flashButton;

    /**
     * Paths of saved photos in capture order. The same list instance is handed to the adapter, so
     * what is added or removed here is what it shows after notifyDataSetChanged.
     */
    private final ArrayList<String> photoList = new ArrayList<>();
    private RecyclerView photoListView;
    private PhotosOverviewAdapter photoAdapter;
    private int limitCount = 1;
    private boolean showLight = true;
    /**
     * Path shown in preview mode; onPhotoDelete compares against it to decide whether the preview
     * must move to another photo.
     */
    private String currentPreviewPath = "";

    /**
     * This is the latest preview frame. closeCamera sets it to null, so a shutter tap while the
     * camera is closed captures nothing.
     */
    private ByteBufferFrame currentFrame;
    private boolean flashOn = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_custom_camera;
    }

    @Override
    protected void initViews() {
        closeButton = findViewById(R.id.tv_close);
        titleText = findViewById(R.id.tv_title);
        switchCameraButton = findViewById(R.id.iv_switch_camera);
        cameraView = findViewById(R.id.camera_view);

        // Each delivered frame replaces the previous one. A capture encodes whichever frame is
        // newest at tap time.
        cameraView.setCameraMediaFrameListener(this::setCurrentFrame);

        takePhotoButton = findViewById(R.id.iv_click_photo);
        previewImage = findViewById(R.id.iv_preview);

        photoListView = findViewById(R.id.rv_photo_list);
        photoListView.setLayoutManager(new LinearLayoutManager(CustomCameraActivity.this, LinearLayoutManager.HORIZONTAL, false));
        // The first thumbnail gets 8dp on its left and every later one 3dp, with 5dp above and 8dp
        // below each.
        photoListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos == 0) {
                    outRect.left = ScreenUtil.dip2px(8f);
                } else {
                    outRect.left = ScreenUtil.dip2px(3f);
                }
                outRect.top = ScreenUtil.dip2px(5f);
                outRect.bottom = ScreenUtil.dip2px(8f);
            }
        });
        photoAdapter = new PhotosOverviewAdapter(this);
        photoListView.setAdapter(photoAdapter);

        doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PLog.i(TAG, "submit photoList: " + photoList);
                // Hands back all collected paths under the photo_list extra with RESULT_OK, then
                // closes the screen.
                Intent intent = new Intent();
                intent.putStringArrayListExtra("photo_list", photoList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        flashButton = findViewById(R.id.iv_flash);
        setFlashButtonVisible(showLight);
    }

    private void setCurrentFrame(ByteBufferFrame currentFrame) {
        this.currentFrame = currentFrame;
    }

    /**
     * 读取拍照数量上限和是否显示闪光灯按钮
     *
     * @param intent intent
     */
    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (null != intent) {
            // A missing limit_cnt extra gives a limit of 6; a null intent leaves the field's
            // initial value of 1.
            limitCount = intent.getIntExtra("limit_cnt", 6);
            showLight = intent.getBooleanExtra("show_light", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume goes back to live camera mode, which reopens the camera that onPause closed.
        // If the surface is not ready yet, openCamera returns early and the surface-created
        // callback in CustomCameraView can open it instead.
        setUiMode(1);
    }

    /**
     * Only the visible branch attaches the toggle listener. In both branches a set flash flag is
     * cleared and the icon reset to off, so the next toggle turns the flash on.
     */
    public void setFlashButtonVisible(boolean visible) {
        if (visible) {
            flashButton.setOnClickListener(this::toggleFlash);
            SafeCollections.setVisibility(flashButton, View.VISIBLE);
        } else {
            SafeCollections.setVisibility(flashButton, View.GONE);
        }
        if (flashOn) {
            flashOn = false;
            flashButton.setImageResource(R.drawable.ic_flash_light_close);
        }
    }

    private void toggleFlash(View view) {
        if (flashOn) {
            flashOn = false;
            flashButton.setImageResource(R.drawable.ic_flash_light_close);
        } else {
            flashOn = true;
            flashButton.setImageResource(R.drawable.ic_flash_light_open);
        }
        // The icon above already shows the new state; the view maps true and false to the camera's
        // flash modes and logs any camera error.
        cameraView.setFlashOn(flashOn);
    }

    private void capturePhoto() {
        // Checked at tap time so no encode starts once the limit is reached. addPhoto checks again
        // because several captures can be in flight: with a limit of 6 and 5 saved, two quick taps
        // both pass here, but only the first result is added and the second shows the limit toast.
        if (SafeCollections.size(photoList) == limitCount) {
            ToastUtil.showTextInContext(CustomCameraActivity.this, SafeFormatUtils.safeFormat("你最多只能拍摄%d张照片", limitCount));
            return;
        }
        // closeCamera may set the field to null after this point; the queued task keeps the
        // reference taken here.
        final ByteBufferFrame frame = currentFrame;
        if (frame != null) {

            // The frame is encoded and written off the UI thread. currentFrame is read at tap
            // time, not when the task runs.
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "doCapture", new Runnable() {
                @Override
                public void run() {
                    // A null bitmap means encoding failed, so nothing is saved and no list update
                    // happens.
                    final Bitmap bitmap = CameraBitmapUtils.getBitmapFromFrame(frame);
                    if (bitmap != null) {
                        PLog.i(TAG, "doCapture, save bitmap");
                        // Saved at JPEG quality 80 into the photos scene directory; the path is
                        // empty when the write failed.
                        final String path = CameraBitmapUtils.saveBitmap(bitmap, InternalStorageUtils.getDirForScene(StorageSceneType.PHOTOS, CustomCameraActivity.this), 80);
                        Safe.ifPresentOnUi(photoAdapter, adapter -> onPhotoReady(path, adapter));
                    }
                }

                private void onPhotoReady(String path, PhotosOverviewAdapter adapter) {
                    // An empty path means the photo was not saved; it is not added.
                    if (TextUtils.isEmpty(path)) {
                        return;
                    }
                    addPhoto(path);
                }
            });
        }
    }

    private void addPhoto(String path) {
        if (SafeCollections.size(photoList) == limitCount) {
            ToastUtil.showTextInContext(CustomCameraActivity.this, SafeFormatUtils.safeFormat("你最多只能拍摄%d张照片", limitCount));
            return;
        }
        PLog.i(TAG, "addPhotoAndNotify: " + path + ", pos: " + SafeCollections.size(photoList));
        photoList.add(path);
        photoAdapter.setPhotoList(photoList);
        photoAdapter.notifyDataSetChanged();
        doneButton.setVisibility(View.VISIBLE);
        // After the third photo, for example, the label reads 完成(3).
        doneButton.setText(SafeFormatUtils.safeFormat("完成(%d)", SafeCollections.size(photoList)));
    }

    private void removePhoto(String path) {
        PLog.i(TAG, "removePhotoAndNotify: " + path);
        // Removes the first equal path from the list only; the file itself is deleted by the
        // adapter's confirm handler.
        photoList.remove(path);
        photoAdapter.setPhotoList(photoList);
        photoAdapter.notifyDataSetChanged();
        // With no photos left there is nothing to preview, so the screen returns to camera mode
        // and the done button is hidden.
        if (SafeCollections.size(photoList) == 0) {
            setUiMode(1);
            doneButton.setVisibility(View.GONE);
        }
        doneButton.setText(SafeFormatUtils.safeFormat("完成(%d)", SafeCollections.size(photoList)));
    }

    @Override
    public void onPhotoDelete(String path) {
        removePhoto(path);
        // If the deleted photo was on screen, the preview moves to the first remaining one at
        // index 0. If none remain, removePhoto has already switched back to camera mode.
        if (TextUtils.equals(path, currentPreviewPath) && SafeCollections.size(photoList) > 0) {
            onPhotoSelected(SafeCollections.get(photoList, 0), 0);
        }
    }

    @Override
    public void onPhotoSelected(String path, int index) {
        PLog.i(TAG, "doPreView: " + path + ", index: " + index);
        GlideUtils.with(this).load(path).into(previewImage);
        currentPreviewPath = path;
        setUiMode(2);
        // The title shows a 1-based position: index 1 of 3 photos reads 2/3.
        SafeCollections.setText(titleText, SafeFormatUtils.safeFormat("%d/%d", index + 1, SafeCollections.size(photoList)));
    }

    /**
     * Mode 1 is live capture and mode 2 is full-screen preview; any other value does nothing. Each
     * mode rebinds the close and shutter buttons, so what they do depends on the mode last set.
     */
    private void setUiMode(int mode) {
        if (mode == 1) {
            SafeCollections.setVisibility(previewImage, View.GONE);
            closeButton.setImageResource(R.drawable.close_preview);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomCameraActivity.this.onBackPressed();
                }
            });
            SafeCollections.setText(titleText, "拍照");
            SafeCollections.setVisibility(switchCameraButton, View.VISIBLE);
            switchCameraButton.setOnClickListener(new View.OnClickListener() {

                private void applyFlashVisibility(boolean newVisible) {
                    // The flash button is shown only when the switch callback reports false from
                    // the camera's isFlashOn.
                    setFlashButtonVisible(!newVisible);
                }

                @Override
                public void onClick(View v) {
                    cameraView.switchCamera(newVisible -> applyFlashVisibility(newVisible));
                }
            });
            takePhotoButton.setImageResource(R.drawable.ic_take_photo);
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomCameraActivity.this.capturePhoto();
                }
            });
            // Reopens the camera when leaving preview, then clears the thumbnail highlight since
            // no photo is being previewed.
            cameraView.openCamera();
            photoAdapter.resetSelection();
            setFlashButtonVisible(true);
        } else if (mode == 2) {
            SafeCollections.setVisibility(previewImage, View.VISIBLE);
            closeButton.setImageResource(R.drawable.ic_white_left_arrow);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setUiMode(1);
                }
            });
            SafeCollections.setVisibility(switchCameraButton, View.GONE);
            takePhotoButton.setImageResource(R.drawable.ic_go_to_take_photo);
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setUiMode(1);
                }
            });
            // Preview mode stops the camera and drops currentFrame, so the shutter cannot capture
            // here; in this mode it only returns to mode 1.
            closeCamera();
            setFlashButtonVisible(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PLog.i(TAG, "onPause");
        closeCamera();
    }

    private void closeCamera() {
        PLog.i(TAG, "closeCamera");
        // Cleared before stopping so capturePhoto finds no frame while closed.
        // cameraView.closeCamera itself stops only when the camera reports focus support.
        currentFrame = null;
        cameraView.closeCamera();
    }
}
