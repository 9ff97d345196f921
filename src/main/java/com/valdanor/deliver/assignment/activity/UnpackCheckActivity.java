/*
 * Runs a screen where the user attaches up to six photos, has each one uploaded, and then submits
 * their remote URLs together with a task id. Tapping the add tile checks camera and storage
 * permissions, asking for any that are missing and opening the image picker once they are granted.
 * The picker result comes back through onActivityResult, which turns it into a local file path.
 * That path goes to SignUploader, and the result is posted back to the main thread, where the
 * photo joins photoList and the grid. photoList is shared by the adapter, removal, the six-photo
 * limit, the state of the submit button and the final request.
 */
package com.valdanor.deliver.assignment.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.R;
import com.valdanor.deliver.assignment.adapter.PhotoAdapter;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.entity.PhotoInfo;
import com.valdanor.foundation.basekit.util.stream.ListPipeline;
import com.valdanor.foundation.basekit.http.ApiClient;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.upload.signUploader.SignUploader;
import com.valdanor.foundation.uikit.utils.ImagePicker;
import com.valdanor.foundation.uikit.widgets.loading.LoadingStyle;
import com.valdanor.pinduoduo.basekit.thread.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * "开箱验货"页面
 */
public class UnpackCheckActivity extends BaseActivity {

    /**
     * Read from the "task_id" extra in handleIntent and sent unchanged as "task_id" when
     * submitting.
     */
    String taskId;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void handleIntent(Intent intent) {
    super.handleIntent(intent);
    taskId = intent.getStringExtra("task_id");
    PLog.i("UnpackCheckActivity","taskId:" + taskId);
  }

  @Override
  protected int getTitleBarId() {
    return R.id.layout_simple_header;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_unpack_check;
  }

  @Override
  protected void initViews() {
    photoRecyclerView = (RecyclerView) findViewById(R.id.rv_feedback_photo);
    photoRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
    // The adapter reports add and remove taps back here, so all list changes go through
    // openPhotoPicker and removePhoto.
    photoAdapter = new PhotoAdapter(this::onAddPhotoClick, this::onRemoveClick);
    photoRecyclerView.setAdapter(photoAdapter);

    findViewById(R.id.feedback_left_arrow).setOnClickListener(this::onBackClick);
    submitButton = (TextView) findViewById(R.id.feedback_submit_button);
    submitButton.setOnClickListener(this::onSubmitClick);
    // Stays disabled until the first successful upload, so an empty photo list cannot be
    // submitted.
    submitButton.setEnabled(false);
  }

  private void onRemoveClick(PhotoInfo photoInfo) {
    removePhoto(photoInfo);
  }

  private void onAddPhotoClick(String input) {
    openPhotoPicker();
  }

  private void onBackClick(View view) {
    finish();
  }

  private void onSubmitClick(View view) {
    submitInspection();
  }

  /**
   * Each photo's remote URL is collected into goods_photo_list. On success the activity finishes
   * with the loading view still showing; on a failure flag or an error the loading view is hidden
   * so the user can retry.
   */
  private void submitInspection() {
    showLoading("", LoadingStyle.BLACK);
    @SuppressWarnings("unchecked")
    List<String> list = ListPipeline.of(photoList)
        .map(PhotoInfo::getRemoteUrl)
        .toList();
    Map<String, Object> params = new HashMap<>();
    params.put("task_id", taskId);
    params.put("goods_photo_list", list);
    PLog.i("UnpackCheckActivity", "request list=%s", list.toString());
    ApiClient.post("/api/logistics_roubaix/task/inspect/goods", null, params, new HttpCallback<BaseHttpEntity>() {
      @Override
      public void onResponse(int errorCode, BaseHttpEntity response) {
        if (response.success) {
          ToastUtil.show(UnpackCheckActivity.this, "提交成功");
          UnpackCheckActivity.this.finish();
        } else {
          UnpackCheckActivity.this.hideLoading();
          ToastUtil.show(UnpackCheckActivity.this, "提交失败");
        }
      }

      @Override
      public void onError(int exception, String message) {
        UnpackCheckActivity.this.hideLoading();
        ToastUtil.show(UnpackCheckActivity.this, "提交失败");
      }
    });
  }

  private PhotoAdapter photoAdapter;
  private RecyclerView photoRecyclerView;
  private TextView submitButton;
  private List<PhotoInfo> photoList = new ArrayList<>();

  private void openPhotoPicker() {

    // Counts only uploaded photos, so a seventh pick is refused before any permission check.
    if (photoList.size() >= 6) {
      ToastUtil.showMessage(this, "最多上传6张图片");
      return;
    }

    // bit flags: 16 = camera missing, 1 = storage missing
    int missingPermission = 0;
    if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
      missingPermission |= 16;
    }
    if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      missingPermission |= 1;
    }

    if (missingPermission != 0) {
      // With both permissions missing the flags combine to 17, which is neither 16 nor 1, so the
      // last branch asks for both.
      String[] permissionsToAsk = missingPermission == 16 ? new String[]{Manifest.permission
          .CAMERA}
          : missingPermission == 1 ? new String[]{Manifest.permission
          .WRITE_EXTERNAL_STORAGE}
          : new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
      EasyPermissions.requestPermissions(this, "申请获取相机权限",
          10001, permissionsToAsk);
    } else {
      ImagePicker.open(this, this::setCameraPath);
    }
  }

  private void setCameraPath(String cameraPath) {
    this.cameraPath = cameraPath;
  }

  /**
   * Removes every entry whose local path equals the tapped photo's, so duplicates of the same file
   * all go at once.
   */
  private void removePhoto(PhotoInfo photoInfo) {
    ListIterator<PhotoInfo> it = photoList.listIterator();
    while (it.hasNext()) {
      PhotoInfo next = it.next();
      if (next.getLocalPath().equals(photoInfo.getLocalPath())) {
        it.remove();
      }
    }
    photoAdapter.setPhotos(photoList);
    if (photoList.size() == 0) {
      submitButton.setEnabled(false);
    }
  }

  /**
   * Any request code other than 10001 reaches the picker directly. An empty grantResults array
   * passes the loop unchanged and also opens the picker.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (requestCode == 10001) {
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          return;
        }
      }
    }
    ImagePicker.open(this, this::setGalleryPath);
  }

  private void setGalleryPath(String galleryPath) {
    this.cameraPath = galleryPath;
  }

  private String cameraPath;
  private String galleryPath;

  /**
   * Results with code 10002 upload the path held in cameraPath. Results with code 10003 resolve a
   * path from the returned Intent into galleryPath first, and nothing is uploaded when that path
   * comes back empty.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    if (requestCode == 10002) {
      if (!TextUtils.isEmpty(cameraPath)) {
        uploadPhoto(cameraPath);
      }
    } else if (requestCode == 10003) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        resolveDocumentPath(data);
      } else {
        resolveGalleryPath(data);
      }
      if (!TextUtils.isEmpty(galleryPath)) {
        uploadPhoto(galleryPath);
      }
    }
  }

  private void uploadPhoto(String localPath) {

    PLog.i("UnpackCheckActivity", "thread name:" + Thread.currentThread().getName());

    showLoading("", LoadingStyle.BLACK);
    SignUploader.upload(localPath, (SignUploader.UploadCallback<PhotoInfo>) this::postUploadResult);
  }

  /**
   * The uploader's callback is posted to the main handler, so hiding the loading view and touching
   * the adapter and button run on the UI thread.
   */
  private void postUploadResult(boolean success, PhotoInfo info) {
    ThreadUtils.getMainHandler().post(() -> onUploadFinished(success, info));
  }

  private void onUploadFinished(boolean success, PhotoInfo info) {
    hideLoading();
    if (!success) {
      ToastUtil.show(this, "上传失败");
    } else {
      addPhoto(info);
    }
  }

  private void addPhoto(PhotoInfo info) {
    photoList.add(info);
    photoAdapter.setPhotos(photoList);
    submitButton.setEnabled(true);
  }

  /**
   * galleryPath is cleared first, so an unrecognised URI leaves it null and no stale path is
   * uploaded. For a media document id "image:42" the part after the colon gives the selection
   * "_id=42". A downloads id is parsed as a long and appended to the public downloads URI.
   */
  private void resolveDocumentPath(Intent data) {
    Uri uri = data.getData();
    galleryPath = null;
    if (DocumentsContract.isDocumentUri(this, uri)) {
      String docId = DocumentsContract.getDocumentId(uri);
      if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
        String id = docId.split(":")[1];
        String selection = MediaStore.Images.Media._ID + "=" + id;
        galleryPath = queryDataPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
      } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads")
            , Long.valueOf(docId));
        galleryPath = queryDataPath(contentUri, null);
      }
    } else if ("content".equals(uri.getScheme())) {
      galleryPath = queryDataPath(uri, null);
    }
  }

  /**
   * Returns the DATA column of the first row. It returns null when the resolver gives no cursor,
   * the column is absent or there are no rows, and the cursor is closed in every case.
   */
  private String queryDataPath(Uri uri, String selection) {
    String path = null;
    Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
    if (cursor != null) {
      try {
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (columnIndex >= 0 && cursor.moveToFirst()) {
          path = cursor.getString(columnIndex);
        }
      } finally {
        cursor.close();
      }
    }
    return path;
  }

  private void resolveGalleryPath(Intent data) {
    galleryPath = queryDataPath(data.getData(), null);
  }
}
