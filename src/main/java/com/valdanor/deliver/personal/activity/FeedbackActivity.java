/*
 * Runs the feedback screen, where the user types a suggestion, attaches up to three photos from
 * the camera or the gallery, and submits both. Adding a photo goes through choosePhoto, which
 * checks storage and then camera permission before opening the photo dialog. onActivityResult then
 * turns the picked or captured file into a PhotoInfo, appends it to photos, refreshes the adapter
 * and starts its upload. The upload callback either stores the remote URL or drops the photo
 * again. submitFeedback sends the trimmed text, every photo's remote URL and imageQuality through
 * SuggestionSubmitter, and closes the screen only on a true result.
 */
package com.valdanor.deliver.personal.activity;

import android.Manifest;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.adapter.FeedbackPhotoAdapter;
import com.valdanor.deliver.personal.model.SuggestionSubmitter;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.callback.ResultCallback;
import com.valdanor.foundation.basekit.entity.PhotoInfo;
import com.valdanor.foundation.basekit.functional.Safe.CollectionOptional;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PermissionUtils;
import com.valdanor.foundation.uikit.upload.signUploader.ImageSignUploader;
import com.valdanor.foundation.uikit.utils.PhotoUtils;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.startup.xlog.XlogUploadManager;
import com.valdanor.startup.xlog.XlogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to every PatchProxy.proxy call in this class; when the returned result reports
     * isSupported, the method returns at once, or returns patchResult.result where it has a return
     * value.
     */
    public static PatchInvoker changeHolder;
    private ImageView backButton;
    private TextView counterText;
    private RecyclerView photoList;
    private TextView photoCountText;
    private EditText contentInput;
    private FeedbackPhotoAdapter photoAdapter;
    private TextView submitButton;
    /**
     * Starts at 10, which matches the high-quality radio option; the low-quality option sets 5,
     * and the value goes to submitSuggestion unchanged.
     */
    private int imageQuality;
    /**
     * Holds the path handed back by the photo dialog; the 10002 branch of onActivityResult reads
     * it and then clears it.
     */
    private volatile String cameraPath;
    /**
     * Written by resolveGalleryPath or resolvePickedPath, then read and set back to null by the
     * 10003 branch of onActivityResult.
     */
    private volatile String galleryPath;
    /**
     * Kept in the order photos were added; the same list is handed to the adapter after every
     * change, and choosePhoto refuses to add past three entries.
     */
    private List<PhotoInfo> photos;
    private SuggestionSubmitter uploader;

    public FeedbackActivity() {
        if (PatchProxy.proxy(this, changeHolder, false, 1493).isSupported) {
            return;
        }
        imageQuality = 10;
        photos = new ArrayList<>();
        uploader = new SuggestionSubmitter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (PatchProxy.proxy(new Object[]{savedInstanceState}, this, changeHolder, false, 1496).isSupported) {
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.toolbar_title_bar;
    }

    @Override
    public void initViews() {
        if (PatchProxy.proxy(this, changeHolder, false, 1508).isSupported) {
            return;
        }
        this.backButton = (ImageView) findViewById(R.id.iv_back);
        this.contentInput = (EditText) findViewById(R.id.et_suggestion);
        ((RadioGroup) this.findViewById(R.id.rg_image_quality)).setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_high_quality) {
                imageQuality = 10;
            } else if (checkedId == R.id.rb_low_quality) {
                imageQuality = 5;
            }
        });
        this.counterText = (TextView) findViewById(R.id.tv_suggestion_count);
        this.photoCountText = (TextView) findViewById(R.id.tv_photo_count);
        this.submitButton = (TextView) findViewById(R.id.tv_submit);
        this.photoList = (RecyclerView) findViewById(R.id.photo_list);
    }

    @Override
    public void initData() {
        if (PatchProxy.proxy(this, changeHolder, false, 1512).isSupported) {
            return;
        }
        super.initData();
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // A span count of 1 with horizontal orientation lays the photos out in a single scrolling
        // row.
        photoList.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false));
        // The add callback ignores its path argument and only starts choosePhoto; the delete
        // callback goes through removePhoto.
        photoAdapter = new FeedbackPhotoAdapter(this::onAddPhotoClicked, this::onPhotoDeleteRequested);
        photoList.setAdapter(photoAdapter);
        bindContentWatcher();
        // Called before any photo exists, so the counter starts at "0/3".
        updatePhotoCount();
    }

    private void onAddPhotoClicked(String path) {
        if (PatchProxy.proxy(new Object[]{path}, this, changeHolder, false, 1596).isSupported) {
            return;
        }
        choosePhoto();
    }

    private void onPhotoDeleteRequested(PhotoInfo photo) {
        if (PatchProxy.proxy(new Object[]{photo}, this, changeHolder, false, 1594).isSupported) {
            return;
        }
        removePhoto(photo);
    }

    @Override
    public void onClick(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, changeHolder, false, 1516).isSupported) {
            return;
        }
        // Drops rapid clicks on both the back view and the submit view before the id is checked.
        if (Debounce.isRapidClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_submit) {
            if (Debounce.isRapidClick()) {
                return;
            }
            // Disabled so a second tap cannot start another submission; it is enabled again when
            // the content is empty or the result is not true.
            submitButton.setEnabled(false);
            PLog.i("SubmitModel", "click");
            submitFeedback();
        }
    }

    private void bindContentWatcher() {
        if (PatchProxy.proxy(this, changeHolder, false, 1520).isSupported) {
            return;
        }
        contentInput.addTextChangedListener(new TextWatcher() {
            public PatchInvoker changeHolder;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (PatchProxy.proxy(new Object[]{s, Integer.valueOf(start), Integer.valueOf(count), Integer.valueOf(after)}, this, changeHolder, false, 1492).isSupported) {
                    return;
                }
                Log.d("test", "beforeTextChanged: s = " + s + ", start = " + start + ", count = " + count + ", after = " + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, changeHolder, false, 1501).isSupported) {
                    return;
                }
                int len = s.length();
                // Shows the current length followed by the content_max string, so 12 typed
                // characters give "12" with that string appended.
                SafeCollections.setText(counterText, (len + FeedbackActivity.this.getResources().getString(R.string.content_max)));
            }
        });
    }

    private void updatePhotoCount() {
        if (PatchProxy.proxy(this, changeHolder, false, 1524).isSupported) {
            return;
        }
        // With two photos attached, the counter reads "2/3".
        SafeCollections.setText(photoCountText, SafeCollections.size(photos) + "/3");
    }

    private void submitFeedback() {
        if (PatchProxy.proxy(this, changeHolder, false, 1525).isSupported) {
            return;
        }
        // Trimmed first, so input made only of whitespace counts as empty and stops here with a
        // toast.
        String content = SafeCollections.trim(contentInput.getText().toString());
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showActivityToast(this, "请填写反馈建议");
            submitButton.setEnabled(true);
            return;
        }
        // The progress tip stays up until the result callback calls hideTip.
        showTip("", ProgressStyle.BLACK);
        // Each photo contributes getRemoteUrl in list order; a photo's remote URL is set only in
        // the upload callback of uploadPhoto.
        uploader.submitSuggestion(CollectionOptional.of(photos).mapEach(PhotoInfo::getRemoteUrl).toList(),
                content, imageQuality, new ResultCallback<Boolean>() {
                    public PatchInvoker changeHolder;

                    @Override
                    public void onCallback(Boolean result) {
                        if (PatchProxy.proxy(new Object[]{result}, this, changeHolder, false, 1494).isSupported) {
                            return;
                        }
                        hideTip();
                        // A null or false result re-enables the submit button so the user can try
                        // again. A true result shows a toast, finishes the activity and then
                        // starts the log upload.
                        if (result != null && NullUnboxGuard.unboxBoolean(result)) {
                            ToastUtil.showTextCentered("提交成功");
                            finish();
                            XlogUploadManager.getInstance().upload(XlogUtil.generateUploadInfo());
                        } else {
                            submitButton.setEnabled(true);
                        }
                    }
                });
    }

    private void choosePhoto() {
        if (PatchProxy.proxy(this, changeHolder, false, 1533).isSupported) {
            return;
        }
        // The limit of three matches the "/3" shown by updatePhotoCount.
        if (SafeCollections.size(photos) >= 3) {
            ToastUtil.showTextSmart(this, "最多上传3张图片");
            return;
        }

        // Storage is checked first. When it is granted, choosePhoto runs again and moves on to the
        // camera check. A refusal is only logged and shows nothing to the user.
        if (!PermissionUtils.isSceneGranted(true)) {
            PermissionUtils.requestStoragePermissions(new PermissionManager.CallBack() {
                public PatchInvoker changeHolder;

                @Override
                public void onSuccessCallBack() {
                    if (PatchProxy.proxy(this, changeHolder, false, 1497).isSupported) {
                        return;
                    }
                    PLog.i("test", "request permission success");
                    choosePhoto();
                }

                @Override
                public void onFailedCallBack() {
                    if (PatchProxy.proxy(this, changeHolder, false, 1500).isSupported) {
                        return;
                    }
                    PLog.i("test", "request permission fail");
                }
            }, true, true);
            return;
        }
        // Reached only once storage is granted; a camera grant reruns choosePhoto, which then
        // opens the photo dialog.
        if (!PermissionUtils.isCameraGranted()) {
            PermissionUtils.requestPermissions(new PermissionManager.CallBack() {
                public PatchInvoker changeHolder;

                @Override
                public void onSuccessCallBack() {
                    if (PatchProxy.proxy(this, changeHolder, false, 1503).isSupported) {
                        return;
                    }
                    PLog.i("test", "request permission success");
                    choosePhoto();
                }

                @Override
                public void onFailedCallBack() {
                    if (PatchProxy.proxy(this, changeHolder, false, 1507).isSupported) {
                        return;
                    }
                    PLog.i("test", "request permission fail");
                }
            }, true, new String[]{Manifest.permission.CAMERA});
            return;
        }
        // The dialog hands its path to setPendingPath, which stores it for the camera result in
        // onActivityResult.
        PhotoUtils.showChoosePhotoDialog(this, this::setPendingPath);
    }


    /**
     * Writes cameraPath, the field the 10002 branch of onActivityResult reads.
     */
    private void setPendingPath(String path) {
        cameraPath = path;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PatchProxy.proxy(new Object[]{Integer.valueOf(requestCode), permissions, grantResults}, this, changeHolder, false, 1536).isSupported) {
            return;
        }
        // For request 10001, the first entry that is not granted returns without a dialog;
        // {GRANTED, DENIED} returns at index 1. An empty grantResults array and any other request
        // code both fall through to the dialog.
        if (requestCode == 10001) {
            int length = grantResults.length;
            for (int index = 0; index < length; index++) {
                if (SafeCollections.getInt(grantResults, index) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        }
        PhotoUtils.showChoosePhotoDialog(this, this::setCameraPath);
    }

    /**
     * Like setPendingPath, this stores the dialog's path in cameraPath for the 10002 branch.
     */
    private void setCameraPath(String path) {
        cameraPath = path;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PatchProxy.proxy(new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), data}, this, changeHolder, false, 1539).isSupported) {
            return;
        }
        // A cancelled or failed result leaves cameraPath and galleryPath as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 10003:
                // From KitKat on, the picked URI may be a document URI that has to be mapped to a
                // media row; older versions query the returned URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    resolveGalleryPath(data);
                } else {
                    resolvePickedPath(data);
                }
                // The photo is appended before its upload starts, so removePhoto in the upload
                // callback can find it. galleryPath is then cleared so a later result cannot add
                // the same file again.
                if (!TextUtils.isEmpty(galleryPath) && photoAdapter != null) {
                    PhotoInfo photoInfo = new PhotoInfo(galleryPath);
                    photos.add(photoInfo);
                    photoAdapter.setPhotos(photos);
                    uploadPhoto(photoInfo);
                    galleryPath = null;
                    updatePhotoCount();
                }
                break;
            case 10002:
                // Nothing is added unless the dialog has stored a path; the path is cleared after
                // use, as in the gallery branch.
                if (!TextUtils.isEmpty(cameraPath)) {
                    if (photoAdapter != null) {
                        PhotoInfo photoInfo = new PhotoInfo(cameraPath);
                        photos.add(photoInfo);
                        photoAdapter.setPhotos(photos);
                        uploadPhoto(photoInfo);
                        cameraPath = null;
                        updatePhotoCount();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void resolveGalleryPath(Intent data) {
        if (PatchProxy.proxy(new Object[]{data}, this, changeHolder, false, 1545).isSupported) {
            return;
        }
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if (SafeCollections.safeEquals("com.android.providers.media.documents", uri.getAuthority())) {
                // A media document ID has the form "type:id", and index 1 is the row ID. For
                // example, "image:42" gives the selection "_id=42" against the external images
                // table.
                String id = SafeCollections.split(docId, ":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                galleryPath = queryFilePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if (SafeCollections.safeEquals("com.android.providers.downloads.documents", uri.getAuthority())) {
                // A numeric document ID becomes the row ID under public downloads. Other IDs are
                // queried through the document URI itself.
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), NullUnboxGuard.unboxLong(Long.valueOf(docId)));
                    galleryPath = queryFilePath(contentUri, null);
                } catch (NumberFormatException e) {
                    galleryPath = queryFilePath(uri, null);
                }
            }
        } else if (SafeCollections.safeEquals("content", uri.getScheme())) {
            galleryPath = queryFilePath(uri, null);
        }
    }

    private void resolvePickedPath(Intent data) {
        if (PatchProxy.proxy(new Object[]{data}, this, changeHolder, false, 1547).isSupported) {
            return;
        }
        // Used before KitKat, where the picked URI is queried directly with no selection.
        galleryPath = queryFilePath(data.getData(), null);
    }

    private void uploadPhoto(PhotoInfo photo) {
        if (PatchProxy.proxy(new Object[]{photo}, this, changeHolder, false, 1553).isSupported) {
            return;
        }
        PLog.i("test", "doUpload, path: " + photo.getLocalPath());
        // An empty local path skips the upload, and the photo stays in the list with no remote
        // URL.
        if (TextUtils.isEmpty(photo.getLocalPath())) {
            return;
        }
        ImageSignUploader.uploadImageWithType(photo.getLocalPath(), "appSuggestion", (ImageSignUploader.UploadCallback<PhotoInfo>) (boolean success, PhotoInfo uploadPhoto) -> {
            if (PatchProxy.proxy(new Object[]{photo, Byte.valueOf(success ? (byte) 1 : (byte) 0), uploadPhoto}, this, changeHolder, false, 1581).isSupported) {
                return;
            }
            PLog.i("test", "doUpload, success: " + success);
            // On failure the photo is removed and a toast is shown.
            if (!success) {
                ToastUtil.showActivityToast(FeedbackActivity.this, "上传失败");
                removePhoto(photo);
                return;
            }

            // A successful upload that still has an empty remote URL is handled like a failure,
            // with the same toast and removal.
            photo.setRemoteUrl(uploadPhoto.getRemoteUrl());
            if (!TextUtils.isEmpty(photo.getRemoteUrl())) {
                updatePhotoUrl(photo);
            } else {
                ToastUtil.showActivityToast(FeedbackActivity.this, "上传失败");
                removePhoto(photo);
            }
        });
    }

    private void removePhoto(PhotoInfo photo) {
        if (PatchProxy.proxy(new Object[]{photo}, this, changeHolder, false, 1570).isSupported) {
            return;
        }
        // The contains check makes a second removal of the same photo do nothing, for example a
        // delete tap followed by a failed upload.
        if (photos.contains(photo)) {
            photos.remove(photo);
            photoAdapter.setPhotos(photos);
            updatePhotoCount();
        }
    }

    private void updatePhotoUrl(PhotoInfo photo) {
        if (PatchProxy.proxy(new Object[]{photo}, this, changeHolder, false, 1571).isSupported) {
            return;
        }
        // Matches by equals and copies the remote URL onto the first matching entry only, then
        // refreshes the adapter.
        Iterator iterator = SafeCollections.iterator(photos);
        while (iterator.hasNext()) {
            PhotoInfo localPhoto = (PhotoInfo) iterator.next();
            if (localPhoto.equals(photo)) {
                localPhoto.setRemoteUrl(photo.getRemoteUrl());
                photoAdapter.setPhotos(photos);
                break;
            }
        }
    }

    private String queryFilePath(Uri uri, String selection) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{uri, selection}, this, changeHolder, false, 1579);
        if (patchResult.isSupported) {
            return (String) patchResult.result;
        }
        String path = null;
        // Returns null when there is no cursor, no row or no DATA column. Otherwise the path comes
        // from the MediaStore DATA column of the first row.
        Cursor cursor = this.getContentResolver().query(uri, null, selection, null, null);
        // A null selection queries every row under the URI, and only the first row is read.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (dataIndex >= 0) {
                    path = cursor.getString(dataIndex);
                }
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return path;
    }
}
