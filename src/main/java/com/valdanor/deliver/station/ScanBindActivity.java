/*
 * Scans QR codes from the camera or from a gallery picture and uses the decoded text in one of
 * three ways: it looks up station binding pages, it accepts a mail order, or it hands the text
 * back to the caller. The camera callback keeps only the newest frame. A one-second timer decodes
 * the picked album bitmap first and otherwise that frame, using MultiFormatReader restricted to
 * QR. The shared requestPending flag stops decoding while a request is running: callbacks clear it
 * on failure and finish the screen on success. handleIntent sets pageType and returnImmediately,
 * which steer both the layout and the dispatch. onResume starts the timer and the camera, and
 * onPause stops both and clears pending input.
 */
package com.valdanor.deliver.station;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.station.views.ViewfinderView;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.dynamicso.DySoLoadUtil;
import com.valdanor.foundation.basekit.dynamicso.DySoReportUtil;
import com.valdanor.foundation.basekit.entity.TutorialResponse;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PermissionUtils;
import com.valdanor.foundation.uikit.dialog.CheckDialog;
import com.valdanor.foundation.uikit.utils.PhotoUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.pxing.convert.IntConverter;
import com.valdanor.pinduoduo.pxing.reader.MultiFormatReader;
import com.valdanor.pinduoduo.qrcode.api.CodeFormatConfig;
import com.valdanor.pinduoduo.qrcode.api.DecodeResult;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanBindActivity extends BaseActivity {
    public static PatchInvoker patchInfo;
    private CommonCameraPreView cameraPreview;
    private View manualSearchButton;
    private ImageView albumButton;
    private Bitmap albumBitmap;
    /**
     * When true, the first decoded text goes back to the caller as the "qrcode" result extra and
     * the screen closes, with no network request made.
     */
    private boolean returnImmediately;
    /**
     * Newest camera frame, replaced on every preview callback and read on the timer thread. It is
     * cleared when an album picture arrives or the screen pauses.
     */
    PddFrame.ByteBufferFrame currentFrame;
    private Timer pollTimer;
    private ViewfinderView viewfinder;
    private TextView statusText;
    private ScanSession scanSession;
    private PxingSoCheckComponent scanController;
    /**
     * The error flag and the apply flag below are one-shot: once set, the decode failure report
     * and the apply status record are not repeated for this screen instance.
     */
    private boolean errorReported;
    private boolean applyReported;
    /**
     * A value of 0 selects station binding. In scanBitmap any other value routes results to mail
     * order acceptance, while initViews uses the accept layout only for exactly 1.
     */
    private int pageType;
    private String identityShipCode;
    /**
     * Set when a decoded code starts a request; while it is true the timer skips decoding, so one
     * code does not fire a request every second. It is volatile because the timer thread and the
     * HTTP callbacks both touch it.
     */
    private volatile boolean requestPending;

    public ScanBindActivity() {
        // When the proxy call reports isSupported, the body is skipped; the same guard opens most
        // methods here. The assignments below give the same values Java defaults already give
        // these fields.
        if (PatchProxy.proxy(this, patchInfo, false, 2403).isSupported) {
            return;
        }
        this.returnImmediately = false;
        this.errorReported = false;
        this.applyReported = false;
        this.pageType = 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_bind;
    }

    private void onCloseClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, patchInfo, false, 2484).isSupported) {
            return;
        }
        finish();
    }

    @Override
    public void initViews() {
        if (PatchProxy.proxy(this, patchInfo, false, 2416).isSupported) {
            return;
        }
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanBindActivity.this.onCloseClick(view);
            }
        });
        CommonCameraPreView commonCameraPreView = findViewById(R.id.scan_preview);
        this.cameraPreview = commonCameraPreView;
        // Frames arriving between timer ticks overwrite each other, so at most one camera frame is
        // decoded per second.
        commonCameraPreView.setCameraMediaFrameListener(frame -> setCurrentFrame(frame));
        View findViewById = findViewById(R.id.manual_search_layout);
        this.manualSearchButton = findViewById;
        findViewById.setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchInfo;

            @Override
            public void onClick(View view) {
                if (PatchProxy.proxy(new Object[]{view}, this, patchInfo, false, 2406).isSupported) {
                    return;
                }
                // An empty code makes openStationPage omit station_code and, on success, open the
                // manual search page.
                ScanBindActivity.this.scanSession.scanSource = "manual_search";
                ScanBindActivity.this.openStationPage("");
            }
        });
        this.albumButton = findViewById(R.id.iv_open_album);
        this.albumButton.setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchInfo;

            @Override
            public void onClick(View view) {
                if (PatchProxy.proxy(new Object[]{view}, this, patchInfo, false, 2413).isSupported) {
                    return;
                }
                PLog.i("ScanBindActivity", "mOpenAlbum click");
                ScanBindActivity.this.scanSession.scanSource = "choose_photo";
                // The picked image comes back through onActivityResult, which stores it for the
                // timer to decode.
                PhotoUtils.openGallery(ScanBindActivity.this);
            }
        });
        this.viewfinder = findViewById(R.id.viewfinder_view);
        this.statusText = findViewById(R.id.status_text);
        // The accept layout shows a QR prompt, hides manual search and album picking and shows the
        // flashlight button, so only camera frames are scanned there. It returns before the
        // binding setup below.
        if (this.pageType == 1) {
            this.viewfinder.setDrawStatusText("请将取景框对准寄件码二维码");
            SafeCollections.setText(this.statusText, "扫码收件");
            SafeCollections.setVisibility(this.manualSearchButton, View.GONE);
            SafeCollections.setVisibility(this.albumButton, View.GONE);
            this.cameraPreview.setFlashlightButtonVisible(true);
            return;
        }
        SafeCollections.setText(this.statusText, "扫码绑定站点");
        SafeCollections.setVisibility(this.manualSearchButton, View.VISIBLE);
        SafeCollections.setVisibility(this.albumButton, View.VISIBLE);
    }

    private void setCurrentFrame(PddFrame.ByteBufferFrame frameBuffer) {
        this.currentFrame = frameBuffer;
    }

    @Override
    public void initData() {
        if (PatchProxy.proxy(this, patchInfo, false, 2419).isSupported) {
            return;
        }
        super.initData();
        this.scanSession = new ScanSession();
        this.scanSession.soName = "pxing_android";
        // Records whether the pxing_android native library was ready when the screen started.
        this.scanSession.soLoaded = PddSoLoader.checkSoReady(this, "pxing_android");
        this.scanSession.scanSource = "scan";
        // This component is released in onDestroy. scanBitmap checks its load status for "ready"
        // before reporting failures or recording the apply status.
        this.scanController = new PxingSoCheckComponent(this, this.scanSession);
        this.scanController.startCheck();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PatchProxy.proxy(new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), data}, this, patchInfo, false, 2420).isSupported) {
            return;
        }
        // Only an OK result carrying request code 10003 is handled. Android delivers it before
        // onResume, so the timer restarted there finds the bitmap on its first tick.
        if (resultCode == RESULT_OK && requestCode == 10003) {
            Uri selectedImage = data.getData();
            try {
                Bitmap bitmapFormUri = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                this.albumBitmap = bitmapFormUri;
                this.albumButton.setImageBitmap(bitmapFormUri);
                // Dropping the frame leaves the album bitmap as the only pending input, although
                // the timer would pick it first anyway.
                this.currentFrame = null;
                PLog.i("ScanBindActivity", "albumPicBitmap:" + this.albumBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                PLog.i("ScanBindActivity", "albumPicBitmap exception");
                PLog.e("ScanBindActivity", e.getMessage());
            }
        }
    }

    @Override
    public void onResume() {
        if (PatchProxy.proxy(this, patchInfo, false, 2426).isSupported) {
            return;
        }
        super.onResume();
        PLog.i("ScanBindActivity", "onResume");
        // The timer starts before the camera opens. Until frames arrive, each tick finds no input
        // and returns.
        startPollTimer();
        checkPermissionsAndOpenCamera();
    }

    private void startPollTimer() {
        if (PatchProxy.proxy(this, patchInfo, false, 2428).isSupported) {
            return;
        }
        // Cancelling any earlier timer keeps a single polling thread across repeated resumes.
        Timer timer = this.pollTimer;
        if (timer != null) {
            timer.cancel();
        }
        Timer newTimer = new Timer();
        this.pollTimer = newTimer;
        // Every second, decode the picked album image if there is one, otherwise the latest camera frame
        newTimer.schedule(new TimerTask() {
            public PatchInvoker patchInfo;

            @Override
            public void run() {
                if (PatchProxy.proxy(this, patchInfo, false, 2410).isSupported) {
                    return;
                }
                // Skips the tick while a request from an earlier code is still running.
                if (ScanBindActivity.this.requestPending) {
                    return;
                }
                // Both fields are copied into locals once, because the UI thread may replace or
                // clear them during this tick.
                PddFrame.ByteBufferFrame frame = ScanBindActivity.this.currentFrame;
                Bitmap album = ScanBindActivity.this.albumBitmap;
                if (frame == null && album == null) {
                    return;
                }
                // The album picture wins over the camera and is decoded only once before being
                // cleared. Example: with both set, tick one decodes the picture and tick two
                // decodes the frame.
                if (album != null) {
                    PLog.i("ScanBindActivity", "albumPicBitmap != null");
                    ScanBindActivity.this.scanBitmap(album);
                    ScanBindActivity.this.albumBitmap = null;
                    return;
                }
                PLog.i("ScanBindActivity", "albumPicBitmap == null");
                ScanBindActivity scanActivity = ScanBindActivity.this;
                // The frame is converted and decoded here on the timer thread, not on the UI
                // thread.
                scanActivity.scanBitmap(scanActivity.convertFrameToBitmap(frame));
            }
        }, 1000L, 1000L);
    }

    /**
     * Runs on the timer thread. Any throwable from decoding is logged and treated as no result, so
     * the caller never sees it.
     */
    private void scanBitmap(Bitmap bitmap) {
        if (PatchProxy.proxy(new Object[]{bitmap}, this, patchInfo, false, 2429).isSupported) {
            return;
        }
        DecodeResult scanResult = null;
        try {
            // Only QR_CODE is in the format list, so other barcode types in the image are not
            // reported.
            List<Integer> arrayList = new ArrayList<>();
            arrayList.add(Integer.valueOf(CodeFormatConfig.QR_CODE));
            MultiFormatReader multiFormatReader = new MultiFormatReader();
            long startTime = System.currentTimeMillis();
            scanResult = multiFormatReader.decodeBitmap(bitmap, IntConverter.toIntArray(arrayList));
            PLog.i("ScanBindActivity", "cost time," + (System.currentTimeMillis() - startTime));
        } catch (Throwable th) {
            PLog.e("ScanBindActivity", SafeCollections.getMessage(th));
            this.albumBitmap = null;
            // The failure is reported at most once per screen, and only while the native library's
            // load status reads "ready".
            if (!this.errorReported && TextUtils.equals(this.scanController.getLoadStatus(), "ready")) {
                this.errorReported = true;
                DySoReportUtil.reportApplyFailure("pxing_android", SafeCollections.getMessage(th), 20);
            }
        }
        // A missing or empty text counts as no result, and the timer keeps polling.
        if (scanResult != null && !TextUtils.isEmpty(scanResult.getText())) {
            this.scanSession.resultFound = true;
            // Immediate return does not set requestPending; handleScanResult finishes the screen
            // instead.
            if (this.returnImmediately) {
                handleScanResult(scanResult);
                return;
            }
            // Set before the request so that the next tick does not start a second one. The
            // request callbacks clear it on failure.
            this.requestPending = true;
            // pageType 0 binds a station; every other value accepts a mail order.
            if (this.pageType == 0) {
                openStationPage(scanResult.getText());
            } else {
                acceptMailOrder(scanResult.getText());
            }
            PLog.i("ScanBindActivity", "result text:" + scanResult.getText());
        }
        PLog.i("ScanBindActivity", "result:" + scanResult);
        // Recorded once, after the first attempt made while the library is ready: "dyso_apply" if
        // DySoLoadUtil reports pxing_android loaded, otherwise "so_not_apply".
        if (!this.applyReported && TextUtils.equals(this.scanController.getLoadStatus(), "ready")) {
            this.applyReported = true;
            this.scanSession.applyStatus = DySoLoadUtil.isSoLoaded("pxing_android") ? "dyso_apply" : "so_not_apply";
        }
    }

    /**
     * Returns the text to the caller with RESULT_OK. An empty text leaves the screen open and
     * scanning.
     */
    private void handleScanResult(DecodeResult result) {
        if (PatchProxy.proxy(new Object[]{result}, this, patchInfo, false, 2430).isSupported) {
            return;
        }
        if (!TextUtils.isEmpty(result.getText())) {
            PLog.i("ScanBindActivity", "onScanResult: " + result.getText());
            Intent intent = new Intent();
            intent.putExtra("qrcode", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Posts the code as mail_order_sn. On success it opens the returned task detail page and
     * closes the screen; otherwise it clears requestPending so scanning resumes.
     */
    private void acceptMailOrder(String code) {
        if (PatchProxy.proxy(new Object[]{code}, this, patchInfo, false, 2432).isSupported) {
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Logger2.info("ScanBindActivity", "code empty");
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(code)) {
            SafeCollections.put(map, "mail_order_sn", code);
        }
        HttpUtils.postWithBody("/api/logistics_roubaix/task/accept", "", map, new ParsedCallback<DetailResponse>() {
            public PatchInvoker patchInfo;

            @Override
            public void onResult(int statusCode, DetailResponse detailResponse) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), detailResponse}, this, patchInfo, false, 2427).isSupported) {
                    return;
                }
                // A null parsed response resumes scanning without any message.
                if (detailResponse == null) {
                    ScanBindActivity.this.requestPending = false;
                    return;
                }
                DetailResponse.TaskDetail taskDetail = detailResponse.data;
                // Missing data, a false success flag and an empty detail URL are all handled the
                // same way: show the server's errorMsg and resume scanning.
                if (detailResponse.data == null) {
                    ToastUtil.showTextCentered(detailResponse.errorMsg);
                    ScanBindActivity.this.requestPending = false;
                } else if (!detailResponse.success) {
                    ToastUtil.showTextCentered(detailResponse.errorMsg);
                    ScanBindActivity.this.requestPending = false;
                } else if (TextUtils.isEmpty(taskDetail.taskDetailUrl)) {
                    ToastUtil.showTextCentered(detailResponse.errorMsg);
                    ScanBindActivity.this.requestPending = false;
                } else {
                    // requestPending stays set on this path because the screen is finishing.
                    UrlRouter.getInstance().open(ScanBindActivity.this, taskDetail.taskDetailUrl);
                    ScanBindActivity.this.finish();
                }
            }

            @Override
            public void onRawResult(int httpStatus, String errMsg) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(httpStatus), errMsg}, this, patchInfo, false, 2435).isSupported) {
                    return;
                }
                // Raw failures also resume scanning, showing the error text.
                ScanBindActivity.this.requestPending = false;
                ToastUtil.showTextCentered(errMsg);
            }
        });
    }

    @Override
    public void onPause() {
        if (PatchProxy.proxy(this, patchInfo, false, 2441).isSupported) {
            return;
        }
        super.onPause();
        // Stopping the timer and the camera together means no decode runs while paused; onResume
        // builds a fresh timer.
        this.pollTimer.cancel();
        PLog.i("ScanBindActivity", "onPause");
        this.cameraPreview.closeCamera();
        // Clearing both inputs keeps a stale frame or picture from being decoded after the next
        // resume.
        this.currentFrame = null;
        this.albumBitmap = null;
    }

    /**
     * An empty code omits station_code, and the success branch then opens manual_search_page
     * instead of scan_code_success_page. identity_ship_code comes from the launching intent.
     */
    private void openStationPage(String code) {
        if (PatchProxy.proxy(new Object[]{code}, this, patchInfo, false, 2443).isSupported) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(code)) {
            SafeCollections.put(map, "station_code", code);
        }
        SafeCollections.put(map, "identity_ship_code", this.identityShipCode);
        HttpUtils.postWithBody("/api/express_theseus/courier/relationship/station/pages", null, map, new ParsedCallback<StationPagesResponse>() {
            public PatchInvoker patchInfo;

            @Override
            public void onResult(int statusCode, StationPagesResponse stationPagesResponse) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), stationPagesResponse}, this, patchInfo, false, 2409).isSupported) {
                    return;
                }
                // Only a successful response with data opens a page and finishes the screen.
                // Anything else, including an onRawResult failure, clears requestPending so the
                // camera scan can try again.
                if (stationPagesResponse != null && stationPagesResponse.success && stationPagesResponse.data != null) {
                    String pageUrl = TextUtils.isEmpty(code) ? stationPagesResponse.data.manual_search_page : stationPagesResponse.data.scan_code_success_page;
                    UrlRouter.getInstance().open(ScanBindActivity.this, pageUrl);
                    ScanBindActivity.this.finish();
                } else {
                    ScanBindActivity.this.requestPending = false;
                }
            }

            @Override
            public void onRawResult(int statusCode, String errMsg) {
                ScanBindActivity.this.requestPending = false;
            }
        });
    }

    /**
     * Checks the storage scene permission first, then the camera permission, and opens the camera
     * only when both are granted. Each granted request calls this method again to move to the next
     * check. A denial only logs, leaving the camera closed until the next onResume.
     */
    public void checkPermissionsAndOpenCamera() {
        if (PatchProxy.proxy(this, patchInfo, false, 2445).isSupported) {
            return;
        }
        if (!PermissionUtils.isSceneGranted(true)) {
            PermissionUtils.requestStoragePermissions(new PermissionManager.CallBack() {
                public PatchInvoker patchInfo;

                @Override
                public void onSuccessCallBack() {
                    if (PatchProxy.proxy(this, patchInfo, false, 2417).isSupported) {
                        return;
                    }
                    PLog.i("ScanBindActivity", "request permission success");
                    ScanBindActivity.this.checkPermissionsAndOpenCamera();
                }

                @Override
                public void onFailedCallBack() {
                    if (PatchProxy.proxy(this, patchInfo, false, 2422).isSupported) {
                        return;
                    }
                    PLog.i("ScanBindActivity", "request permission fail");
                }
            }, true, true);
        } else if (!PermissionUtils.isCameraGranted()) {
            PermissionUtils.requestPermissions(new PermissionManager.CallBack() {
                public PatchInvoker patchInfo;

                @Override
                public void onSuccessCallBack() {
                    if (PatchProxy.proxy(this, patchInfo, false, 2434).isSupported) {
                        return;
                    }
                    PLog.i("ScanBindActivity", "request permission success");
                    ScanBindActivity.this.checkPermissionsAndOpenCamera();
                }

                @Override
                public void onFailedCallBack() {
                    if (PatchProxy.proxy(this, patchInfo, false, 2436).isSupported) {
                        return;
                    }
                    PLog.i("ScanBindActivity", "request permission fail");
                }
            }, true, new String[]{"android.permission.CAMERA"});
        } else {
            this.cameraPreview.openCamera();
        }
    }

    /**
     * Rewinds the frame buffer, then reads its backing array as NV21 data of the frame's width and
     * height.
     */
    private Bitmap convertFrameToBitmap(PddFrame.ByteBufferFrame frame) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{frame}, this, patchInfo, false, 2449);
        if (patchResult.isSupported) {
            return (Bitmap) patchResult.result;
        }
        ((Buffer) frame.getBuffer()).rewind();
        Bitmap bitmap = null;
        try {
            // NV21 frame -> JPEG -> Bitmap, then rotated upright
            YuvImage yuvImage = new YuvImage(frame.getBuffer().array(), ImageFormat.NV21, frame.getWidth(), frame.getHeight(), null);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The JPEG covers the whole frame at quality 80 and is decoded straight back into a
            // Bitmap.
            yuvImage.compressToJpeg(new Rect(0, 0, frame.getWidth(), frame.getHeight()), 80, byteArrayOutputStream);
            bitmap = BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            Matrix matrix = new Matrix();
            // Rotating by 90 degrees swaps the dimensions, so a 1280x720 frame becomes a 720x1280
            // bitmap. Passing true filters the resampled pixels.
            matrix.preRotate(90.0f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            byteArrayOutputStream.close();
            return bitmap;
        } catch (IOException ignored) {
            return bitmap;
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (PatchProxy.proxy(new Object[]{intent}, this, patchInfo, false, 2453).isSupported) {
            return;
        }
        super.handleIntent(intent);
        if (intent != null) {
            // Kept for every station lookup made from this screen.
            this.identityShipCode = intent.getStringExtra("identity_ship_code");
            // The default 0 means station binding. "scan_in" set to 1 switches to mail order
            // acceptance. A route URL hands both extras in as strings, so both forms are read.
            Bundle extras = intent.getExtras();
            if (extras != null && extras.get("scan_in") instanceof String) {
                // The string form is parsed, for example "1" gives 1; the typed form falls back to
                // 0 when absent.
                this.pageType = SafeFormatUtils.safeParseInt(intent.getStringExtra("scan_in"));
            } else {
                this.pageType = intent.getIntExtra("scan_in", 0);
            }
            if (extras != null && extras.get("immediately_return_ans") instanceof String) {
                // The same two forms are read for the immediate-return flag, which defaults to
                // false.
                this.returnImmediately = SafeFormatUtils.safeParseBoolean(intent.getStringExtra("immediately_return_ans"));
            } else {
                this.returnImmediately = intent.getBooleanExtra("immediately_return_ans", false);
            }
        }
        Logger2.info("ScanBindActivity", "pageType: " + this.pageType);
        // Only accept mode, with pageType exactly 1, runs the precondition check.
        if (this.pageType == 1) {
            checkAcceptPrecondition();
        }
    }

    /**
     * Asks the server whether to show a tutorial, and shows it in a CheckDialog with its photo
     * when showTutorialFlag is set. A raw failure only shows a toast and does not stop scanning.
     */
    private void checkAcceptPrecondition() {
        if (PatchProxy.proxy(this, patchInfo, false, 2461).isSupported) {
            return;
        }
        HttpUtils.postWithBody("/api/logistics_roubaix/task/accept/pre/check", "", new HashMap<>(), new ParsedCallback<TutorialResponse>() {
            public PatchInvoker patchInfo;

            @Override
            public void onResult(int code, TutorialResponse tutorialResponse) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(code), tutorialResponse}, this, patchInfo, false, 2418).isSupported) {
                    return;
                }
                if (tutorialResponse != null && tutorialResponse.tutorialData != null && tutorialResponse.success) {
                    TutorialResponse.TutorialData tutorialData = tutorialResponse.tutorialData;
                    if (tutorialData.showTutorialFlag) {
                        CheckDialog checkDialog = new CheckDialog();
                        checkDialog.setConfirmListener(new CheckDialog.PhotoConfirmListener() {
                            @Override
                            public void onConfirm() {
                            }
                        });
                        checkDialog.showWithPhoto(ScanBindActivity.this.getSupportFragmentManager(), tutorialData);
                    }
                }
            }

            @Override
            public void onRawResult(int code, String errorMsg) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(code), errorMsg}, this, patchInfo, false, 2421).isSupported) {
                    return;
                }
                ToastUtil.showTextCentered(errorMsg);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (PatchProxy.proxy(this, patchInfo, false, 2473).isSupported) {
            return;
        }
        super.onDestroy();
        // Releases the component that initData created and started.
        this.scanController.release();
    }
}
