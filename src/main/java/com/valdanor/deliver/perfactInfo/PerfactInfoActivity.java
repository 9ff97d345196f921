/*
 * Lets the user bind a service station to their account, choose an opening time range and upload a
 * station photo, then submits all three in one JSON request. On setup it fetches an example-photo
 * notice and the station already bound. If a station is bound, the search box is locked and shows
 * that station. Otherwise typing, pressing Done or leaving the box searches by code or by name,
 * and the two radio buttons switch the mode. A photo goes through storage and camera permission
 * checks, a chooser, onActivityResult, the uploader and then the UI thread, which stores the
 * remote URL that submission needs.
 */
package com.valdanor.deliver.perfactInfo;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.adapter.StationInfoAdapter;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.entity.PhotoInfo;
import com.valdanor.foundation.basekit.entity.StationPositionInfo;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.pickerview.CostomPickerDialog;
import com.valdanor.foundation.basekit.pickerview.TimeEntity;
import com.valdanor.foundation.basekit.pickerview.type.PickerType;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.foundation.basekit.utils.PermissionUtils;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.upload.signUploader.ImageSignUploader;
import com.valdanor.foundation.uikit.utils.AgreementSpanUtils;
import com.valdanor.foundation.uikit.utils.PhotoUtils;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class acts as click listener only for the two search-mode radio buttons. Every other view
 * gets a method reference in initViews.
 */
public class PerfactInfoActivity extends BaseActivity implements View.OnClickListener {
    private ConstraintLayout addPhotoLayout;
    private ConstraintLayout photoLayout;
    private RoundedImageView stationImage;
    private ImageView changePhotoButton;
    private TextView intervalText;
    /**
     * Kept as a field so that onTimeSelected can dismiss the dialog. Each opening of the picker
     * builds a new one.
     */
    CostomPickerDialog pickerDialog;
    /**
     * Holds a "start-end" string. onPickTimeClick rebuilds it from selectedTime before it is read,
     * so the value written in onTimeSelected is not what seeds the picker.
     */
    private String timeRangeText;
    /**
     * Null until the user picks a time. While it is null, collectAndSubmit shows a toast and sends
     * nothing.
     */
    private TimeEntity selectedTime;
    /**
     * Read from the "isPerfact" extra with a default of true. In this class it is only logged.
     */
    private boolean isPerfact = false;
    private View emptyView;
    private ImageView postCodeRadio;
    private ImageView postNameRadio;
    private TextView hintText;
    private EditText searchInput;
    private RecyclerView resultList;
    /**
     * Chooses whether queryStations sends "post_code" or "post_name". Its negation is passed to
     * the adapter with every result.
     */
    private boolean searchByCode = true;
    private StationInfoAdapter adapter;
    /**
     * Each mode keeps its own last text, so switching radio buttons restores what was typed in
     * that mode.
     */
    private String postCodeQuery = "";
    private String postNameQuery = "";
    /**
     * Gates the TextWatcher. It is cleared when a bound station is shown, so filling in its code
     * does not start a search.
     */
    private boolean loadOnChange = true;
    /**
     * Replaced by the object the map page returns with result code 1111.
     */
    StationPositionInfo stationPosition = new StationPositionInfo();
    /**
     * Taken from the "from" extra, default 0. It selects the refer_page_el_sn sent after a submit.
     */
    int sourceFrom;

    @Override
    public void initViews() {
        addPhotoLayout = findViewById(R.id.add_layout);
        addPhotoLayout.setOnClickListener(this::onUploadClick);
        // This view must be assigned before loadExampleText runs at the end of this method,
        // because that callback writes into it.
        exampleText = findViewById(2131231354);
        photoLayout = findViewById(R.id.photo_layout);
        stationImage = findViewById(R.id.station_image);
        changePhotoButton = findViewById(R.id.change_photo_button);
        emptyView = findViewById(R.id.empty_view);
        findViewById(R.id.back_button).setOnClickListener(this::onBackClick);
        changePhotoButton.setOnClickListener(this::onChangePhotoClick);
        intervalText = findViewById(R.id.interval_text);
        findViewById(R.id.time_select_layout).setOnClickListener(this::onPickTimeClick);
        findViewById(R.id.submit_btn).setOnClickListener(this::onSubmitClick);
        // A page-view event is sent each time the views are set up.
        EventTracker.newBuilder().setEventName("pv").addParam("page_sn", "104365").send();
        postCodeRadio = findViewById(R.id.post_code_radio);
        postNameRadio = findViewById(R.id.post_name_radio);
        hintText = findViewById(R.id.hint_text);
        searchInput = findViewById(R.id.search_input);
        // A single-line box with the Done action makes the keyboard offer Done, which the listener
        // below handles.
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done it searches and returns false, so the framework still runs its default
                // Done handling. Any other action is reported as consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchStations();
                    return false;
                }
                return true;
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard and searches. The same text can therefore be
                // searched more than once, after typing, on Done and on blur.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) SensitiveApiGuard.getSystemService(PerfactInfoActivity.this, Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    searchStations();
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While a bound station is shown, programmatic and typed changes do not query.
                if (!loadOnChange) {
                    return;
                }
                searchStations();
            }
        });
        adapter = new StationInfoAdapter();
        resultList = findViewById(R.id.result_list);
        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultList.setAdapter(adapter);
        // The adapter also gets the list itself, so it can work with the RecyclerView directly.
        adapter.setRecyclerView(resultList);
        // 16dp is converted to pixels here, because SpaceItemDecoration works in raw pixels.
        resultList.addItemDecoration(new SpaceItemDecoration(ScreenUtil.dip2px(16)));
        postCodeRadio.setOnClickListener(this);
        postNameRadio.setOnClickListener(this);
        // The two requests start together and nothing orders their responses.
        loadExampleText();
        loadDefaultStation();
    }

    private void onUploadClick(View v) {
        checkPermissionsAndChoosePhoto();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Adds a fixed gap below every item, the last one included. Nothing is added above or to the
     * sides.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int offset;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = offset;
        }

        public SpaceItemDecoration(int offset) {
            this.offset = offset;
        }
    }

    /**
     * Only swaps the layouts back. remoteImageUrl keeps the earlier upload, so a submit still uses
     * it until a new upload succeeds.
     */
    private void onChangePhotoClick(View view) {
        photoLayout.setVisibility(View.GONE);
        addPhotoLayout.setVisibility(View.VISIBLE);
    }

    private void onPickTimeClick(View view) {
        // With no earlier choice the picker opens at "09:00-21:00". After a choice it opens at
        // that choice's start and end.
        String startTime = selectedTime == null ? "09:00" : selectedTime.startTime;
        String endTime = selectedTime == null ? "21:00" : selectedTime.endTime;
        timeRangeText = startTime.concat("-").concat(endTime);
        pickerDialog = new CostomPickerDialog.Builder().setPickerType(PickerType.ALL)
                .setCyclic(true).setOnDateSetListener(this::onTimeSelected).build();
        pickerDialog.setDefaultTime(timeRangeText);
        // The dialog is shown with an empty fragment tag.
        pickerDialog.show(getSupportFragmentManager(), "");
    }

    private void onTimeSelected(TimeEntity timeEntity) {
        // The interval text goes on screen, and the full entity is kept for its start and end
        // times at submit.
        SafeCollections.setTextSafe(intervalText, timeEntity.getInterval());
        selectedTime = timeEntity;
        timeRangeText = timeEntity.getInterval();
        pickerDialog.dismiss();
    }

    private void onSubmitClick(View v) {
        collectAndSubmit();
    }

    /**
     * Checks permissions in a chain: storage first, then camera. Each success callback calls this
     * method again, so the next check runs. Once both are granted the chooser opens. A refusal is
     * only logged and stops the chain.
     */
    private void checkPermissionsAndChoosePhoto() {
        if (!PermissionUtils.isSceneGranted(true)) {
            PermissionUtils.requestStoragePermissions(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    PLog.i("PerfactInfoActivity", "request permission success");
                    checkPermissionsAndChoosePhoto();
                }

                @Override
                public void onFailedCallBack() {
                    PLog.i("PerfactInfoActivity", "request permission fail");
                }
            }, true, true);
        } else if (!PermissionUtils.isCameraGranted()) {
            PermissionUtils.requestPermissions(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    PLog.i("PerfactInfoActivity", "request permission success");
                    checkPermissionsAndChoosePhoto();
                }

                @Override
                public void onFailedCallBack() {
                    PLog.i("PerfactInfoActivity", "request permission fail");
                }
            }, true, new String[]{Manifest.permission.CAMERA});
        } else {
            // The chooser hands back a file path through setPhotoPath. The capture result arrives
            // later in onActivityResult with code 10002.
            PhotoUtils.showChoosePhotoDialog(this, this::setPhotoPath);
        }
    }

    /**
     * Written by the chooser callbacks and read only for request code 10002.
     */
    String cameraImagePath;

    private void setPhotoPath(String path) {
        this.cameraImagePath = path;
    }

    @Override
    public void handleIntent(Intent paramIntent) {
        super.handleIntent(paramIntent);
        // An absent "isPerfact" extra counts as true, and an absent "from" extra gives 0.
        isPerfact = paramIntent.getBooleanExtra("isPerfact", true);
        sourceFrom = paramIntent.getIntExtra("from",0);
        PLog.i("PerfactInfoActivity", "isPerfact=%s", isPerfact);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request 10001, any entry that is not granted ends the handling. If all are granted,
        // or the array is empty, the chooser opens.
        if (requestCode == 10001) {
            for (int i = 0; i < grantResults.length; i++) {
                if (SafeCollections.getSafe(grantResults, i) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            PhotoUtils.showChoosePhotoDialog(this, this::setRetryPhotoPath);
        }
    }

    private void setRetryPhotoPath(String path) {
        this.cameraImagePath = path;
    }


    /**
     * Handles a search response in three ways. A null body hides the list. A failed result, a
     * missing result or zero cabinets shows the server's errorMsg and hides the list. Otherwise
     * the list is shown and filled. A transport error only shows a network-error toast.
     */
    private void searchStations() {
        queryStations(new ParsedCallback<PerfactInfoEntity>() {
            @Override
            public void onResult(int statusCode, PerfactInfoEntity stationResponse) {
                if (stationResponse == null) {
                    resultList.setVisibility(View.GONE);
                } else if (!stationResponse.success || stationResponse.result == null || SafeCollections.sizeOf(stationResponse.result.cabinets) == 0) {
                    ToastUtil.showTextInContext(PerfactInfoActivity.this, stationResponse.errorMsg);
                    resultList.setVisibility(View.GONE);
                } else {
                    resultList.setVisibility(View.VISIBLE);
                    adapter.setStationResult(stationResponse.result, !searchByCode);
                }
            }

            @Override
            public void onRawResult(int errorCode, String errorMessage) {
                ToastUtil.showTextInContext(PerfactInfoActivity.this, "网络异常，请稍后重试");
            }
        }, false);
    }

    /**
     * With loadLast false and an empty box it returns without calling the callback, so nothing on
     * screen changes. With loadLast true it posts an empty body to fetch the bound station.
     * Example: in code mode with "A1" typed, the body is {post_code: "A1"} and postCodeQuery
     * becomes "A1".
     */
    private void queryStations(ParsedCallback<PerfactInfoEntity> callback, boolean loadLast) {
        if (TextUtils.isEmpty(searchInput.getText().toString()) && !loadLast) {
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        if (!loadLast) {
            if (searchByCode) {
                SafeCollections.putSafe(hashMap, "post_code", searchInput.getText().toString());
                postCodeQuery = searchInput.getText().toString();
            } else {
                SafeCollections.putSafe(hashMap, "post_name", searchInput.getText().toString());
                postNameQuery = searchInput.getText().toString();
            }
        }
        HttpUtils.postWithBody("/api/logistics_roubaix/post/base/query", null, hashMap, callback);
    }

    /**
     * Unlike searchStations, an empty answer here shows emptyView and unlocks searching. A found
     * station locks the box on it. A null body only hides the list.
     */
    private void loadDefaultStation() {
        queryStations(new ParsedCallback<PerfactInfoEntity>() {
            @Override
            public void onResult(int statusCode, PerfactInfoEntity stationResponse) {
                if (stationResponse == null) {
                    resultList.setVisibility(View.GONE);
                } else if (!stationResponse.success || stationResponse.result == null || stationResponse.result.cabinets == null || SafeCollections.sizeOf(stationResponse.result.cabinets) == 0) {
                    resultList.setVisibility(View.GONE);
                    SafeCollections.setVisibilitySafe(emptyView, View.VISIBLE);
                    setSearchEnabled(true);
                    loadOnChange = true;
                } else {
                    // a station is already bound: show it and lock the search input
                    setSearchEnabled(false);
                    // This must come before setText below, or the TextWatcher would start a search
                    // for the bound station's code.
                    loadOnChange = false;
                    // Only the first cabinet's code is shown in the box. The adapter still
                    // receives the whole result.
                    searchInput.setText(SafeCollections.getSafe(stationResponse.result.cabinets, 0).postCode);
                    SafeCollections.setVisibilitySafe(emptyView, View.GONE);
                    resultList.setVisibility(View.VISIBLE);
                    adapter.setStationResult(stationResponse.result, !searchByCode);
                }
            }

            @Override
            public void onRawResult(int errorCode, String errorMessage) {
                ToastUtil.showTextInContext(PerfactInfoActivity.this, "网络异常，请稍后重试");
            }
        }, true);
    }

    /**
     * TYPE_NULL together with disabled focus and long-click keeps the keyboard and the paste menu
     * away while a station is bound.
     */
    private void setSearchEnabled(boolean enabled) {
        searchInput.setFocusable(enabled);
        searchInput.setFocusableInTouchMode(enabled);
        searchInput.setLongClickable(enabled);
        searchInput.setInputType(enabled ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
    }

    private void uploadPhoto(String path) {
        PLog.i("PerfactInfoActivity", "thread name:" + Thread.currentThread().getName());
        // A black progress tip stays up until applyUploadResult hides it.
        showTip("", ProgressStyle.BLACK);
        ImageSignUploader.uploadImageWithType(path, "postPhoto", (ImageSignUploader.UploadCallback<PhotoInfo>) this::onPhotoUploaded);
    }

    /**
     * The uploader's result is moved onto the UI thread through uiTask before any view is touched.
     */
    private void onPhotoUploaded(boolean success, PhotoInfo info) {
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "upload", () -> applyUploadResult(success, info));
    }

    /**
     * Hides the progress tip in both cases. On success it shows the photo layout and keeps the
     * remote URL for collectAndSubmit. It then loads the local file with the disk cache off, so a
     * replaced photo at the same path is not served stale.
     */
    private void applyUploadResult(boolean success, PhotoInfo info) {
        hideTip();
        if (!success) {
            ToastUtil.showActivityToast(this, "上传失败");
        } else {
            photoLayout.setVisibility(View.VISIBLE);
            addPhotoLayout.setVisibility(View.GONE);
            PLog.i("PerfactInfoActivity", "");
            remoteImageUrl = info.getRemoteUrl();
            Glide.with(stationImage.getContext())
                    .load(info.getLocalPath()).diskCacheStrategy(DiskCacheStrategy.NONE).into(stationImage);
            PLog.i("PerfactInfoActivity", info.toString());
        }
    }

    private String remoteImageUrl;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and picks are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // photo taken with the camera
                case 10002:
                    // A capture without a known path is dropped without uploading.
                    if (!TextUtils.isEmpty(cameraImagePath)) {
                        uploadPhoto(cameraImagePath);
                    }
                    break;
                // photo picked from the gallery
                case 10003:
                    // Reset first, so a failed resolve cannot upload the previous gallery pick
                    // again.
                    galleryImagePath = null;
                    // From KITKAT on the picker can return document URIs, which need their own
                    // resolution.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        resolveDocumentPath(data);
                    } else {
                        resolveGalleryPath(data);
                    }
                    if (!TextUtils.isEmpty(galleryImagePath)) {
                        uploadPhoto(galleryImagePath);
                    }
                    break;
                default:
                    break;
            }
        }
        // station position returned from the map page
        if (resultCode == 1111) {
            // Checked separately from RESULT_OK, because the map page answers with its own result
            // code.
            stationPosition = (StationPositionInfo) data.getSerializableExtra("position_info");
        }
    }

    /**
     * Returns the DATA column of the first row. It returns null when there is no cursor, no row or
     * no DATA column, and the cursor is always closed.
     */
    private String queryImagePath(Uri uri, String selection) {
        String path = null;
        // A null projection asks for all columns, and the selection takes no arguments.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (dataIndex >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(dataIndex);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Output of the two resolve methods. It stays null when the URI cannot be mapped to a file
     * path.
     */
    private String galleryImagePath;

    /**
     * On older releases the returned URI is queried as it is.
     */
    private void resolveGalleryPath(Intent data) {
        Uri uri = data.getData();
        galleryImagePath = queryImagePath(uri, null);
    }

    /**
     * Media documents carry ids like "image:42". The part after the colon becomes the selection
     * "_id=42" against external images. Documents from other authorities and non-content schemes
     * leave the path null.
     */
    private void resolveDocumentPath(Intent data) {
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if (SafeCollections.equalsSafe("com.android.providers.media.documents", uri.getAuthority())) {
                String id = SafeCollections.splitSafe(docId, ":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                galleryImagePath = queryImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if (SafeCollections.equalsSafe("com.android.providers.downloads.documents", uri.getAuthority())) {
                // A downloads document id is parsed as a long and appended as the last path
                // segment. For example "15" becomes .../public_downloads/15. An id that is not
                // numeric gives no path, so nothing is uploaded.
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            NullUnboxGuard.unboxLong(Long.valueOf(docId)));
                    galleryImagePath = queryImagePath(contentUri, null);
                } catch (NumberFormatException e) {
                    galleryImagePath = null;
                }
            }
        } else if (SafeCollections.equalsSafe("content", uri.getScheme())) {
            galleryImagePath = queryImagePath(uri, null);
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_prefact_info;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.view_title_bg;
    }


    /**
     * Station fields are copied only when the adapter has a selection, so a request can go out
     * without them. Latitude and longitude are parsed only when non-empty. The time is checked
     * before the photo, and each missing item shows a toast and returns before any request.
     */
    private void collectAndSubmit() {
        PerfactInfoEntity.stationInfo select = adapter.getSelectedStation();
        PerfactInfo perfactInfo = new PerfactInfo();
        if (select != null) {
            perfactInfo.post_name = select.postName;
            perfactInfo.post_code = select.postCode;
            perfactInfo.province_id = select.provinceId;
            perfactInfo.province_name = select.provinceName;
            perfactInfo.city_id = select.cityId;
            perfactInfo.city_name = select.cityName;
            perfactInfo.district_id = select.districtId;
            perfactInfo.district_name = select.districtName;
            perfactInfo.post_address = select.postAddress;
            if (!TextUtils.isEmpty(select.latitude)) {
                perfactInfo.latitude = SafeFormatUtils.safeParseDouble(select.latitude);
            }
            if (!TextUtils.isEmpty(select.longitude)) {
                perfactInfo.longitude = SafeFormatUtils.safeParseDouble(select.longitude);
            }
            perfactInfo.address_detail = select.addressDetail;
        }
        if (selectedTime == null) {
            ToastUtil.showActivityToast(this, "请选择时间");
            return;
        }
        perfactInfo.start_time = selectedTime.startTime;
        perfactInfo.end_time = selectedTime.endTime;
        if (TextUtils.isEmpty(remoteImageUrl)) {
            ToastUtil.showActivityToast(this, "请上传站点图片");
            return;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(remoteImageUrl);
        perfactInfo.post_image_urls = arrayList;
        // The request starts here, and the event below is sent at once, whatever the server
        // replies.
        submitPerfactInfo(perfactInfo);
        String from;
        // Source values 0, 2 and 3 each have their own refer id. Any other value, 1 included,
        // falls to the default.
        switch (sourceFrom) {
            case 0:
                from = "5536397";
                break;
            case 2:
                from = "5558228";
                break;
            case 3:
                from = "5562822";
                break;
            default:
                from = "5536139";
                break;
        }
        EventTracker.newBuilder().setEventName("pv").addParam("page_sn", "104365")
                .addParam("refer_page_el_sn",from).addParam("page_el_sn","5536746").send();
    }

    /**
     * Saves the box text into the query of the mode being left, hides the list when the mode
     * actually changes, then restores the new mode's saved text. Example: in code mode with "A1",
     * tapping name stores "A1" in postCodeQuery and puts postNameQuery in the box. That setText
     * can itself trigger a search through the TextWatcher, besides the explicit call.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.post_code_radio) {
            postCodeRadio.setImageResource(R.drawable.select);
            postNameRadio.setImageResource(R.drawable.un_select);
            searchInput.setHint("请输入服务点编码");
            SafeCollections.setTextSafe(hintText, "服务点编码");
            if (searchByCode) {
                postCodeQuery = searchInput.getText().toString();
            } else {
                postNameQuery = searchInput.getText().toString();
                resultList.setVisibility(View.GONE);
            }
            searchByCode = true;
            searchInput.setText(postCodeQuery);
            if (!TextUtils.isEmpty(postCodeQuery)) {
                searchStations();
            }
        } else if (id == R.id.post_name_radio) {
            postCodeRadio.setImageResource(R.drawable.un_select);
            postNameRadio.setImageResource(R.drawable.select);
            searchInput.setHint("请输入服务点名称");
            SafeCollections.setTextSafe(hintText, "服务点名称");
            if (searchByCode) {
                postCodeQuery = searchInput.getText().toString();
                resultList.setVisibility(View.GONE);
            } else {
                postNameQuery = searchInput.getText().toString();
            }
            searchByCode = false;
            searchInput.setText(postNameQuery);
            if (!TextUtils.isEmpty(postNameQuery)) {
                searchStations();
            }
        }
    }


    /**
     * Sends the object serialized to JSON. On success it shows the server message, or a default
     * success text when that is empty, then closes this page and opens check_station_info. On
     * failure it shows errorMsg. Transport errors are ignored.
     */
    public void submitPerfactInfo(PerfactInfo perfactInfo) {
        HttpUtils.postJsonBody("/api/logistics_roubaix/post/info/perfect", null, GsonUtil2.toJson(perfactInfo),
                new ParsedCallback<BaseHttpEntity>() {
                    @Override
                    public void onResult(int statusCode, BaseHttpEntity submitPerfactInfoResponse) {
                        if (submitPerfactInfoResponse.success) {
                            ToastUtil.showActivityToast(PerfactInfoActivity.this, TextUtils.isEmpty(submitPerfactInfoResponse.errorMsg) ? "修改成功" : submitPerfactInfoResponse.errorMsg);
                            finish();
                            Router.build("check_station_info").go(PerfactInfoActivity.this);
                        } else {
                            ToastUtil.showActivityToast(PerfactInfoActivity.this, submitPerfactInfoResponse.errorMsg);
                        }
                    }

                    @Override
                    public void onRawResult(int errorCode, String errorMessage) {

                    }
                });
    }

    private TextView exampleText;

    /**
     * Builds a span text from the first example URL with type 0. LinkMovementMethod makes the
     * spans clickable, and the translucent highlight color hides the tap highlight. Any exception
     * while building it, such as an empty URL list, is caught and leaves the text unchanged.
     */
    private void loadExampleText() {
        HttpUtils.get("/api/logistics_roubaix/post/info/query", null, new ParsedCallback<PerfactInfoResponse>() {
            @Override
            public void onResult(int statusCode, PerfactInfoResponse basicInfoResponse) {
                if (basicInfoResponse.success) {
                    try {
                        exampleText.setMovementMethod(LinkMovementMethod.getInstance());
                        exampleText.setText(AgreementSpanUtils.buildPhotoNoticeText(PerfactInfoActivity.this,
                                new AgreementSpanUtils.TypedPayload(0,
                                        basicInfoResponse.data.post_example_urls.get(0))));
                        exampleText.setHighlightColor(getResources().getColor(R.color.translucent));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onRawResult(int errorCode, String errorMessage) {

            }
        });
    }
}
