/*
 * Runs a screen where the user attaches between limitCount and six photos of goods to a task and
 * submits their remote URLs. handleIntent reads the task id and a JSON params object. initViews
 * builds a three-column photo grid, shows an introduction chosen by limitCount and preloads any
 * URLs given in params, and initData may show a reminder text and dialog. Adding a photo goes
 * through pickPhotos, which obtains storage and camera permissions and opens a chooser; results
 * come back through onActivityResult or onRequestPermissionsResult, and chosen files are uploaded
 * with the resulting PhotoInfo entries appended to photos. The photos list is the shared state:
 * the adapter shows it, refreshSubmitState enables submit once its size reaches limitCount, and
 * submitInspect posts its remote URLs.
 */
package com.valdanor.deliver.assignment.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.bumptech.glide.Glide;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.FeedbackPhotoAdapter;
import com.valdanor.deliver.assignment.entity.UnpackRemindEntity;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.entity.PhotoInfo;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PermissionUtils;
import com.valdanor.foundation.basekit.utils.UriUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.upload.signUploader.ImageSignUploader;
import com.valdanor.foundation.uikit.upload.signUploader.MultiImageSignUploader;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.foundation.uikit.utils.PhotoUtils;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnpackCheckActivity extends BaseActivity {
    private RecyclerView photoRecyclerView;

    /**
     * Each PatchProxy call below passes this with its own method integer; when the result is
     * intercepted, that method skips its body, so none of the state changes in it happen.
     */
    public static PatchInvoker patchInfo;
    private TextView submitButton;
    String taskId;
    /**
     * Holds prefilled remote entries and uploaded results in display order; its size drives the
     * submit rule, the six-photo cap and the chooser's remaining count.
     */
    private List<PhotoInfo> photos;
    private FeedbackPhotoAdapter photoAdapter;
    /**
     * Result of resolving a picked URI for request code 10003; cleared before each resolution.
     */
    private String photoPath;
    /**
     * Minimum photo count for submit, 1 unless the intent params override it; values of 3 or more
     * also switch the introduction image and text.
     */
    int limitCount;
    private TextView introTextView;
    private ImageView introImageView;
    /**
     * Written by the chooser callbacks and read when request code 10002 returns OK.
     */
    private String cameraPath;
    private boolean customCameraEnabled;
    private TextView remindTextView;
    /**
     * Starts as an empty object so the has() checks still work when the intent carries no nested
     * params.
     */
    JSONObject params;
    /**
     * A value of 1 shows the remind text and dialog in initData; any other value hides the text.
     */
    int inspectWarnFlag;

    @Override
    public int getLayoutId() {
        return R.layout.activity_unpack_check;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return 2131231227;
    }

    /**
     * If intercepted, none of these defaults are assigned. customCameraEnabled comes from an A/B
     * flag that defaults to true and is only forwarded to the photo chooser.
     */
    public UnpackCheckActivity() {
        if (PatchProxy.proxyWithoutArgs(this, patchInfo, false, 710).intercepted) {
            return;
        }
        this.photos = new ArrayList<>();
        this.customCameraEnabled = AbTestManager.getBoolean("ab_is_open_custom_camera_14100", true);
        this.params = new JSONObject();
        this.limitCount = 1;
        this.inspectWarnFlag = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (PatchProxy.proxy(new Object[]{savedInstanceState}, this, patchInfo, false, 714).intercepted) {
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void handleIntent(Intent intent) {
        if (PatchProxy.proxy(new Object[]{intent}, this, patchInfo, false, 715).intercepted) {
            return;
        }
        super.handleIntent(intent);
        this.taskId = intent.getStringExtra("task_id");
        // This local string shadows the field and is the raw extra, so the log below shows it as
        // given even when parsing fails.
        String params = intent.getStringExtra("params");
        try {
            // Only a nested object under the params key replaces the field. Missing limitCount or
            // isInspectWarn keys keep the defaults 1 and 0. A JSONException can only come from
            // parsing the string, so on failure all three fields keep their defaults. Example:
            // {"params":{"limitCount":3}} gives limitCount 3 and inspectWarnFlag 0.
            JSONObject p = new JSONObject(params);
            JSONObject nested = p.optJSONObject("params");
            if (nested != null) {
                this.params = nested;
            }
            if (this.params.has("limitCount")) {
                this.limitCount = this.params.optInt("limitCount");
            }
            if (this.params.has("isInspectWarn")) {
                this.inspectWarnFlag = this.params.optInt("isInspectWarn");
            }
        } catch (JSONException e) {
            PLog.e("UnpackCheckActivity", "params error, e: " + Log.getStackTraceString(e));
        }
        PLog.i("UnpackCheckActivity", "taskId:" + this.taskId + ", params: " + params);
    }

    @Override
    public void initViews() {
        if (PatchProxy.proxyWithoutArgs(this, patchInfo, false, 719).intercepted) {
            return;
        }
        this.photoRecyclerView = (RecyclerView) findViewById(2131231425);
        this.photoRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The add callback's path is ignored, so every add click starts the permission and chooser
        // flow. The remove callback's index is cast to int and bounds-checked in removePhoto.
        this.photoAdapter = new FeedbackPhotoAdapter(path -> onAddPhotoClick(path), index -> removePhoto((int) index));
        this.photoRecyclerView.setAdapter(this.photoAdapter);
        findViewById(2131231017).setOnClickListener(view -> onBackClick(view));
        this.submitButton = findViewById(2131231020);
        this.submitButton.setOnClickListener(view -> onSubmitClick(view));
        // Submit stays disabled until refreshSubmitState runs, which happens only after prefilled
        // URLs, an added photo or a removal.
        this.submitButton.setEnabled(false);
        this.introImageView = findViewById(2131231838);
        this.introTextView = findViewById(2131231804);
        showIntroduction();
        // Must come after the adapter is created, because prefilling calls photoAdapter.setPhotos.
        prefillRemotePhotos();
        // Looked up here but read only later, by initData.
        this.remindTextView = findViewById(2131231783);
    }

    private void onAddPhotoClick(String path) {
        if (!PatchProxy.proxy(new Object[]{path}, this, patchInfo, false, 841).intercepted) {
            pickPhotos();
        }
    }

    private void onBackClick(View view) {
        if (!PatchProxy.proxy(new Object[]{view}, this, patchInfo, false, 838).intercepted) {
            finish();
        }
    }

    private void onSubmitClick(View view) {
        if (!PatchProxy.proxy(new Object[]{view}, this, patchInfo, false, 837).intercepted) {
            submitInspect();
        }
    }

    @Override
    public void initData() {
        if (PatchProxy.proxyWithoutArgs(this, patchInfo, false, 727).intercepted) {
            return;
        }
        super.initData();
        // Uses remindTextView, so initViews must have run first.
        if (this.inspectWarnFlag == 1) {
            this.remindTextView.setVisibility(View.VISIBLE);
            // The config value, with an inline JSON default, is parsed into UnpackRemindEntity; if
            // parsing yields null, the view stays visible but its text and the dialog are skipped.
            String remindConfigJson = ConfigServiceProxy.getInstance().getConfiguration("unpack.remind", "{\"remind_top\":\"若货物有绑带、塑封膜、封签等原厂包装，请不要拆开，避免影响二次销售\",\"remind_dialog_title\":\"核验提醒\",\"remind_dialog_content\":\"若货物有绑带、塑封膜、封签等原厂包装，请不要拆开，避免影响二次销售\",\"remind_dialog_btn\":\"我知道了\"}");
            UnpackRemindEntity unpackRemindEntity = JSONFormatUtils.fromJson(remindConfigJson, UnpackRemindEntity.class);
            if (unpackRemindEntity != null) {
                SafeCollections.setText(this.remindTextView, unpackRemindEntity.remindTop);
                DialogUtil.showAlertDialog(this, 0, unpackRemindEntity.remindDialogTitle, unpackRemindEntity.remindDialogContent, "", unpackRemindEntity.remindDialogBtn, 4, new CommonAlertDialog.ButtonListener() {

                    // Instance field of this anonymous listener, separate from the activity's
                    // static patchInfo; the listener's own proxy check uses it.
                    public PatchInvoker patchInfo;

                    @Override
                    public void onRightClick(View view) {
                        if (PatchProxy.proxy(new Object[]{view}, this, patchInfo, false, 700).intercepted) {
                            return;
                        }
                        // Defers to the interface's default right-click handling and adds nothing
                        // else.
                        CommonAlertDialog.ButtonListener.super.onRightClick(view);
                    }
                }, true);
            }
        } else {
            this.remindTextView.setVisibility(View.GONE);
        }
    }

    private void showIntroduction() {
        if (PatchProxy.proxyWithoutArgs(this, patchInfo, false, 731).intercepted) {
            return;
        }
        // Example: limitCount 1 picks the min-zero config URL and the up-to-six text, while 3 or 4
        // picks the min-three URL and the three-to-six text. Each URL comes from config, falls
        // back to the default given here, and is loaded into the image view by Glide.
        int limit = this.limitCount;
        String minImgUrl = limit >= 3 ? ConfigServiceProxy.getInstance().getConfiguration("picture_kit.verifyIntroductionImgUrlMinThree", "https://cdn.example/intro/min_three.png") : ConfigServiceProxy.getInstance().getConfiguration("picture_kit.verifyIntroductionImgUrlMinZero", "https://cdn.example/intro/min_zero.png");
        if (limit >= 3) {
            SafeCollections.setText(this.introTextView, "3至6张");
        } else {
            SafeCollections.setText(this.introTextView, "最多6张");
        }
        Glide.with(this).load(minImgUrl).into(this.introImageView);
    }

    private void prefillRemotePhotos() {
        if (PatchProxy.proxyWithoutArgs(this, patchInfo, false, 735).intercepted) {
            return;
        }
        // Without an imgUrls key, the grid stays empty and submit keeps its initial disabled
        // state.
        if (!this.params.has("imgUrls")) {
            PLog.i("UnpackCheckActivity", "no remote data");
            return;
        }
        try {
            JSONArray remoteUrls = this.params.optJSONArray("imgUrls");
            for (int i = 0; i < remoteUrls.length(); i++) {
                // Each prefilled entry has an empty local path and only a remote URL, so it is
                // submitted like an uploaded photo. If getString throws, the loop stops, entries
                // added so far stay in photos, and neither the adapter nor the submit state is
                // refreshed.
                PhotoInfo photoInfo = new PhotoInfo("");
                photoInfo.setRemoteUrl(remoteUrls.getString(i));
                this.photos.add(photoInfo);
            }
            this.photoAdapter.setPhotos(this.photos);
            refreshSubmitState();
        } catch (JSONException e) {
            PLog.e("UnpackCheckActivity", Log.getStackTraceString(e));
        }
    }

    private void refreshSubmitState() {
        if (PatchProxy.proxyWithoutArgs(this, patchInfo, false, 740).intercepted) {
            return;
        }
        // Example: with limitCount 3, two photos keep submit disabled and a third enables it;
        // removing one disables it again.
        int photosNum = SafeCollections.size(this.photos);
        if (photosNum >= this.limitCount) {
            this.submitButton.setEnabled(true);
        } else {
            this.submitButton.setEnabled(false);
        }
    }

    private void submitInspect() {
        if (PatchProxy.proxyWithoutArgs(this, patchInfo, false, 743).intercepted) {
            return;
        }
        // The progress tip stays up until a callback hides it or the activity finishes.
        showTipWithOptions("", true, new String[]{ProgressStyle.MESSAGE.styleName});
        // Takes getRemoteUrl from every photo in list order, prefilled entries included, and sends
        // them with the task id in the POST body.
        List urls = Safe.CollectionOptional.of(this.photos).mapEach(PhotoInfo::getRemoteUrl).toList();
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "task_id", this.taskId);
        SafeCollections.put(params, "goods_photo_list", urls);
        PLog.i("UnpackCheckActivity", "request list=%s", urls.toString());
        HttpUtils.postWithBody("/api/logistics_roubaix/task/inspect/goods", null, params, new ParsedCallback<BaseHttpEntity>() {

            public PatchInvoker patchInfo;

            // The tip is hidden and the raw data string is shown as a toast without parsing.
            @Override
            public void onRawResult(int httpCode, String data) {
                if (!PatchProxy.proxy(new Object[]{Integer.valueOf(httpCode), data}, this, patchInfo, false, 709).intercepted) {
                    UnpackCheckActivity.this.hideTip();
                    ToastUtil.showActivityToast(UnpackCheckActivity.this, data);
                }
            }

            @Override
            public void onResult(int httpCode, BaseHttpEntity response) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(httpCode), response}, this, patchInfo, false, 707).intercepted) {
                    return;
                }
                // On success the activity finishes right after the toast. Otherwise the tip is
                // hidden, errorMsg is shown, and photos are unchanged, so submit can be pressed
                // again.
                if (response.success) {
                    ToastUtil.showActivityToast(UnpackCheckActivity.this, "提交成功");
                    UnpackCheckActivity.this.finish();
                    return;
                }
                UnpackCheckActivity.this.hideTip();
                ToastUtil.showActivityToast(UnpackCheckActivity.this, response.errorMsg);
            }
        });
    }

    private void pickPhotos() {
        if (PatchProxy.proxyWithoutArgs(this, patchInfo, false, 749).intercepted) {
            return;
        }
        // Six is the cap on photos; the same constant gives the chooser's remaining count and the
        // batch check in uploadPhotos.
        if (SafeCollections.size(this.photos) >= 6) {
            ToastUtil.showTextInContext(this, "最多上传6张图片");
            return;
        }
        // Permissions are obtained one at a time: each success callback calls pickPhotos again,
        // which repeats the cap check and moves to the next missing permission. Example: with
        // neither granted, storage is requested, then camera, then the chooser opens. A failure
        // only logs and opens nothing.
        if (!PermissionUtils.isSceneGranted(true)) {
            PermissionUtils.requestStoragePermissions(new PermissionManager.CallBack() {

                public PatchInvoker patchInfo;

                @Override
                public void onSuccessCallBack() {
                    if (!PatchProxy.proxyWithoutArgs(this, patchInfo, false, 711).intercepted) {
                        PLog.i("UnpackCheckActivity", "request permission success");
                        UnpackCheckActivity.this.pickPhotos();
                    }
                }

                @Override
                public void onFailedCallBack() {
                    if (!PatchProxy.proxyWithoutArgs(this, patchInfo, false, 713).intercepted) {
                        PLog.i("UnpackCheckActivity", "request permission fail");
                    }
                }
            }, true, true);
        } else if (!PermissionUtils.isCameraGranted()) {
            PermissionUtils.requestPermissions(new PermissionManager.CallBack() {

                public PatchInvoker patchInfo;

                @Override
                public void onSuccessCallBack() {
                    if (!PatchProxy.proxyWithoutArgs(this, patchInfo, false, 704).intercepted) {
                        PLog.i("UnpackCheckActivity", "request permission success");
                        UnpackCheckActivity.this.pickPhotos();
                    }
                }

                @Override
                public void onFailedCallBack() {
                    if (!PatchProxy.proxyWithoutArgs(this, patchInfo, false, 708).intercepted) {
                        PLog.i("UnpackCheckActivity", "request permission fail");
                    }
                }
            }, true, new String[]{"android.permission.CAMERA"});
        } else {
            // The last argument is the number of free slots, so with 2 photos the chooser gets 4.
            // The chosen path is stored in cameraPath for request code 10002.
            PhotoUtils.showChoosePhotoDialogWithOptions(this, path -> setCameraPath(path), true, this.customCameraEnabled, 6 - SafeCollections.size(this.photos));
        }
    }

    private void setCameraPath(String path) {
        this.cameraPath = path;
    }

    private void removePhoto(int index) {
        if (PatchProxy.proxy(new Object[]{Integer.valueOf(index)}, this, patchInfo, false, 752).intercepted) {
            return;
        }
        // An out-of-range index changes nothing, but refreshSubmitState still runs.
        if (index >= 0 && index < SafeCollections.size(this.photos)) {
            this.photos.remove(index);
            this.photoAdapter.setPhotos(this.photos);
        }
        refreshSubmitState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PatchProxy.proxy(new Object[]{Integer.valueOf(requestCode), permissions, grantResults}, this, patchInfo, false, 758).intercepted) {
            return;
        }
        // For request 10001, any result other than PERMISSION_GRANTED returns without opening
        // the chooser. Other request codes reach the chooser without checking results.
        if (requestCode == 10001) {
            // An empty grantResults array passes the loop, so the chooser still opens.
            int length = grantResults.length;
            int i = 0;
            while (i < length) {
                if (SafeCollections.get(grantResults, i) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                i++;
            }
        }
        // Same chooser call as in pickPhotos, with the path also stored into cameraPath.
        PhotoUtils.showChoosePhotoDialogWithOptions(this, path -> setPendingPath(path), true, this.customCameraEnabled, 6 - SafeCollections.size(this.photos));
    }

    private void setPendingPath(String path) {
        this.cameraPath = path;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (!PatchProxy.proxy(new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), data}, this, patchInfo, false, 769).intercepted && resultCode == RESULT_OK) {
            // Each request code reads its result differently: 10002 uploads the stored cameraPath,
            // 10003 resolves a URI from data, 10004 gets paths through UriUtils, and 10005 reads a
            // photo_list string extra. Only 10004 and 10005 pass through the batch cap in
            // uploadPhotos.
            switch (requestCode) {
                case 10002:
                    if (!TextUtils.isEmpty(this.cameraPath)) {
                        uploadPhoto(this.cameraPath);
                        return;
                    }
                    return;
                case 10003:
                    this.photoPath = null;
                    // On KITKAT and later the URI may be a document URI resolved by authority; on
                    // earlier versions the URI is queried directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        resolvePathFromData(data);
                    } else {
                        resolvePathFromCamera(data);
                    }
                    // photoPath is cleared above and only set again when a branch in
                    // resolvePathFromData or resolvePathFromCamera matches.
                    if (!TextUtils.isEmpty(this.photoPath)) {
                        uploadPhoto(this.photoPath);
                        return;
                    }
                    return;
                case 10004:
                    ArrayList<String> selectedPicPaths = UriUtils.getPathsFromIntent(data, this);
                    if (selectedPicPaths != null) {
                        uploadPhotos(selectedPicPaths);
                        return;
                    } else {
                        Logger2.e("UnpackCheckActivity", "path is null");
                        return;
                    }
                case 10005:
                    if (data != null) {
                        ArrayList<String> photoList = data.getStringArrayListExtra("photo_list");
                        // A missing or empty photo_list is ignored without any message.
                        if (photoList != null && SafeCollections.size(photoList) > 0) {
                            uploadPhotos(photoList);
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * No six-photo check is made here, unlike uploadPhotos.
     */
    private void uploadPhoto(String path) {
        if (!PatchProxy.proxy(new Object[]{path}, this, patchInfo, false, 781).intercepted) {
            PLog.i("UnpackCheckActivity", "thread name:" + Thread.currentThread().getName());
            showTipWithOptions("", true, new String[]{ProgressStyle.MESSAGE.styleName});
            // The callback hands off to onPhotoUploaded, which moves handling to the UI thread.
            ImageSignUploader.uploadImage(path, (ImageSignUploader.UploadCallback<PhotoInfo>) (success, result) -> onPhotoUploaded(success, result));
        }
    }

    // The upload finishes on a worker thread; the result is handled on the UI thread.
    private void onPhotoUploaded(boolean success, PhotoInfo result) {
        if (!PatchProxy.proxy(new Object[]{Byte.valueOf(success ? (byte) 1 : (byte) 0), result}, this, patchInfo, false, 821).intercepted) {
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "UnpackCheckActivity#upload", () -> handlePhotoUploadResult(success, result));
        }
    }

    private void handlePhotoUploadResult(boolean success, PhotoInfo result) {
        // The tip is hidden on both outcomes; only a successful result is added to photos and can
        // change the submit state.
        if (!PatchProxy.proxy(new Object[]{Byte.valueOf(success ? (byte) 1 : (byte) 0), result}, this, patchInfo, false, 822).intercepted) {
            hideTip();
            if (!success) {
                ToastUtil.showActivityToast(this, "上传失败");
            } else {
                addPhoto(result);
            }
        }
    }

    private void addPhoto(PhotoInfo uploadedPhoto) {
        if (!PatchProxy.proxy(new Object[]{uploadedPhoto}, this, patchInfo, false, 794).intercepted) {
            this.photos.add(uploadedPhoto);
            this.photoAdapter.setPhotos(this.photos);
            refreshSubmitState();
        }
    }

    private void resolvePathFromData(Intent data) {
        if (!PatchProxy.proxy(new Object[]{data}, this, patchInfo, false, 796).intercepted) {
            Uri uri = data.getData();
            // Example: a media document id image:42 gives the selection _id=42 against external
            // images, and a downloads id 15 is appended to the public downloads URI. Document URIs
            // from other authorities, and non-content schemes, leave photoPath null.
            if (DocumentsContract.isDocumentUri(this, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                if (SafeCollections.stringEquals("com.android.providers.media.documents", (Object) uri.getAuthority())) {
                    this.photoPath = UriUtils.getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + SafeCollections.split(docId, ":")[1], this);
                } else if (SafeCollections.stringEquals("com.android.providers.downloads.documents", (Object) uri.getAuthority())) {
                    this.photoPath = UriUtils.getDataColumn(ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), NullUnboxGuard.unbox(Long.valueOf(docId))), null, this);
                }
            } else if (SafeCollections.stringEquals("content", (Object) uri.getScheme())) {
                this.photoPath = UriUtils.getDataColumn(uri, null, this);
            }
        }
    }

    private void resolvePathFromCamera(Intent data) {
        if (!PatchProxy.proxy(new Object[]{data}, this, patchInfo, false, 802).intercepted) {
            // Queries the URI's data column directly, with no selection.
            Uri uri = data.getData();
            this.photoPath = UriUtils.getDataColumn(uri, null, this);
        }
    }

    private void uploadPhotos(ArrayList<String> paths) {
        if (!PatchProxy.proxy(new Object[]{paths}, this, patchInfo, false, 804).intercepted) {
            PLog.i("UnpackCheckActivity", "uploadMulti thread name:" + Thread.currentThread().getName() + "， urls: " + paths);
            // The batch is accepted or rejected whole: 4 existing plus 3 new makes 7, over 6, so
            // only a toast appears, while 4 plus 2 makes 6 and uploads.
            if (SafeCollections.size(this.photos) + SafeCollections.size(paths) > 6) {
                ToastUtil.showTextInContext(this, "最多上传6张图片");
            } else {
                showTipWithOptions("", true, new String[]{ProgressStyle.MESSAGE.styleName});
                new MultiImageSignUploader().uploadImages(paths, (ImageSignUploader.UploadCallback<List>) (success, uploadedUrls) -> onPhotosUploaded(success, uploadedUrls));
            }
        }
    }

    private void onPhotosUploaded(boolean success, List uploadedUrls) {
        if (!PatchProxy.proxy(new Object[]{Byte.valueOf(success ? (byte) 1 : (byte) 0), uploadedUrls}, this, patchInfo, false, 813).intercepted) {
            // Like onPhotoUploaded, this defers to the UI thread before touching views or photos.
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "UnpackCheckActivity#upload", () -> handlePhotosUploadResult(success, uploadedUrls));
        }
    }

    private void handlePhotosUploadResult(boolean success, List uploadedUrls) {
        if (!PatchProxy.proxy(new Object[]{Byte.valueOf(success ? (byte) 1 : (byte) 0), uploadedUrls}, this, patchInfo, false, 818).intercepted) {
            hideTip();
            if (!success) {
                ToastUtil.showActivityToast(this, "上传失败");
            } else {
                addPhotos(uploadedUrls);
            }
        }
    }

    private void addPhotos(List<PhotoInfo> photoInfos) {
        if (!PatchProxy.proxy(new Object[]{photoInfos}, this, patchInfo, false, 811).intercepted) {
            // The raw list is treated as PhotoInfo entries and appended in the order received.
            this.photos.addAll(photoInfos);
            this.photoAdapter.setPhotos(this.photos);
            refreshSubmitState();
        }
    }
}
