package com.valdanor.deliver.personal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetor.android.common.util.ToastUtil;
import com.valdanor.deliver.personal.R;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.qrcode.QrCodeUtils;
import com.valdanor.foundation.basekit.utils.ImageSearchFileUtils;
import com.valdanor.foundation.uikit.utils.ImageUtils;
import com.valdanor.pinduoduo.basekit.ContextHolder;
import com.valdanor.pinduoduo.basekit.thread.ThreadPool;
import com.valdanor.pinduoduo.basekit.thread.handler.MainThreadHandler;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;

import java.io.File;

/**
 * Shows a QR code for the url passed in the intent. The user can save a screenshot of the pay
 * layout to the gallery.
 */
public class StationPayActivity extends BaseActivity implements View.OnClickListener {
    private ImageView qrCodeView;
    private TextView loadingText;
    private LinearLayout payLayout;

    /**
     * Read from the "url" extra in handleIntent and encoded in initViews. Stays null if the extra is
     * missing.
     */
    String url;
    Bitmap qrCodeBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getStatusBarPaddingViewId() {
        return R.id.layout_simple_header;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_station_pay;
    }

    @Override
    protected void initViews() {
        findViewById(R.id.setting_left_arrow).setOnClickListener(v -> finish());
        qrCodeView = (ImageView) findViewById(R.id.qrcode);
        loadingText = (TextView) findViewById(R.id.tv_load);
        payLayout = (LinearLayout) findViewById(R.id.pay_layout);
        // Builds a 184 dp square bitmap with black modules on white. It is kept so saveScreenshot
        // can skip when no code was made.
        qrCodeBitmap = QrCodeUtils.createQrCodeBitmap(
                url, ScreenUtil.dip2px(184.0F), ScreenUtil.dip2px(184.0F), "UTF-8",
                "H",
                "1",
                Color.BLACK,
                Color.WHITE);
        qrCodeView.setImageBitmap(qrCodeBitmap);
        // Saves right away when storage permission is held. Otherwise it asks for read and write
        // storage and saves only in onSuccessCallBack. A denial does nothing.
        loadingText.setOnClickListener(v -> {
            if (!PermissionManager.hasExternalStoragePermission(StationPayActivity.this)) {
                PermissionManager.CallBack callback = new PermissionManager.CallBack() {
                    @Override
                    public void onSuccessCallBack() {
                        saveScreenshot();
                    }

                    @Override
                    public void onFailedCallBack() {

                    }
                };
                PermissionManager.requestPermissions(callback, 1, true,
                        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                // Return so the save happens only from onSuccessCallBack and never runs twice.
                return;
            }
            saveScreenshot();
        });
    }

    /**
     * Draws v at its current laid-out size. A width or height of 0 makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    public static Bitmap captureView(View v) {
        /* 创建对应大小的bitmap */
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        /* 将内容渲染到canvas当中，内容就是view的视图 */
        v.draw(new Canvas(bitmap));

        return bitmap;
    }

    private void saveScreenshot() {
        if (qrCodeBitmap != null) {
            // The capture runs on the main thread. Encoding and the file write run on a pool
            // thread. Only the toast is posted back to the main thread.
            final Bitmap bitmap;
            try {
                bitmap = captureView(payLayout);
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
            ThreadPool.getInstance().execute(() -> {
                // 保存支付页截图
                try {
                    String path = ImageSearchFileUtils.createImagePath();
                    // The gallery scan and the toast happen only when the write reports success. A
                    // failed write shows nothing.
                    if (ImageUtils.saveToFile(path, ImageUtils.toJpegBytes(bitmap))) {
                        // 通知相册更新
                        ContextHolder.getContext().sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                        MainThreadHandler.getMainHandler()
                                .post(() -> ToastUtil.showToast(StationPayActivity.this, "保存成功"));
                    }
                } catch (Throwable e) {
                    // Every Throwable is caught, including out-of-memory while encoding the
                    // bitmap. It is only printed, so the user gets no message.
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void handleIntent(Intent intent) {
        url = intent.getStringExtra("url");
    }
}
