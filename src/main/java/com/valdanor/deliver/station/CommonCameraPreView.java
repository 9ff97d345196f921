/*
 * A FrameLayout that inflates a camera layout, shows a live preview on a CaptureSurfaceView, and
 * forwards each ByteBufferFrame from the camera controller to an optional
 * CameraMediaFrameListener. The constructor reads attributes, then initView creates the
 * controller, inflates the layout, sets up the flashlight button and registers a surface callback.
 * The camera opens from surfaceCreated or from a later openCamera call, but only while a surface
 * holder is stored; surfaceDestroyed stops the camera and clears that holder. The flashlight state
 * lives in flashlightOn and reaches the camera through setTorch. Each method and callback first
 * offers the call to PatchProxy and returns if it was handled.
 */
package com.valdanor.deliver.station;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.pdd_av_foundation.androidcamera.CaptureSurfaceView;
import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.lifecycle.AppLifecycle;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * 包含预览功能的相机视图
 */
public class CommonCameraPreView extends FrameLayout implements FrameListener {

    private static final String TAG = "CameraPreView";
    /**
     * This zoom ratio is applied each time the camera reports that it has opened.
     */
    private static final float CAMERA_ZOOM_RATION = 1.4F;

    public static PatchInvoker efixHandle;

    /**
     * Created in initCamera during construction. Every use checks it for null first.
     */
    private AbstractCamera cameraController;
    // 预览的宽高尺寸
    private Size previewSize;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. openCamera only logs while it is
     * null.
     */
    private SurfaceHolder surfaceHolder;

    private CaptureSurfaceView previewSurface;

    private boolean showFlashlightButton;
    /**
     * The current torch state. Both click handlers flip it and then pass it to setTorch.
     */
    private boolean flashlightOn;
    private ImageView flashlightButton;

    /**
     * Receives frames from onFrame. While it is null, frames are dropped.
     */
    CameraMediaFrameListener frameListener;

    public CommonCameraPreView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CommonCameraPreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The patch check can only come after super, because a constructor must call super first.
        // When the call is handled, none of the setup below runs, and fields such as previewSize
        // and flashlightButton stay null.
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{context, attrs, defStyle}, this, efixHandle, false, 2377);
        if (patchResult.handled) return;

        // The default preview is 1080 by 1920. initSurface swaps the two values when it sizes the
        // surface buffer.
        previewSize = new Size(1080, 1920);
        showFlashlightButton = true;
        flashlightOn = false;
        // This order matters: initView reads showFlashlightButton to decide whether the button is
        // shown.
        readAttributes(context, attrs);
        initView(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{context, attrs}, this, efixHandle, false, 2383);
        if (patchResult.handled) return;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPreView);
            // Reads index 1 of the CameraPreView styleable array. If the attribute is absent, the
            // button stays shown.
            showFlashlightButton = a.getBoolean(1, true);
            a.recycle();
        }
    }

    /**
     * This needs flashlightButton, so it must not be called before construction has inflated the
     * layout. Showing the button also attaches onFlashlightButtonClick, which replaces the
     * listener that initView set.
     */
    public void setFlashlightButtonVisible(boolean visibility) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{Byte.valueOf(visibility ? (byte) 1 : (byte) 0)}, this, efixHandle, false, 2390);
        if (patchResult.handled) return;

        if (visibility) {
            flashlightButton.setOnClickListener(v -> onFlashlightButtonClick(v));
            SafeCollections.setVisibility(flashlightButton, View.VISIBLE);
        } else {
            SafeCollections.setVisibility(flashlightButton, View.GONE);
        }
    }

    private void onFlashlightButtonClick(View view) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{view}, this, efixHandle, false, 2440);
        if (patchResult.handled) return;

        // For example, if the torch is off, a click sets the open icon, makes flashlightOn true
        // and calls setTorch(true).
        if (flashlightOn) {
            flashlightOn = false;
            flashlightButton.setImageResource(R.drawable.icon_flashlight_close);
        } else {
            flashlightOn = true;
            flashlightButton.setImageResource(R.drawable.icon_flashlight_open);
        }

        setTorch(flashlightOn);
    }


    private void initView(Context context) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{context}, this, efixHandle, false, 2404);
        if (patchResult.handled) return;

        // The controller is created before the layout is inflated and the surface callback is
        // added. It therefore already exists when surfaceCreated first checks it.
        initCamera(context);
        // Passing true for attachToRoot adds the layout's views directly to this FrameLayout, so
        // the findViewById calls can find them.
        LayoutInflater.from(context).inflate(R.layout.station_common_camera, this, true);
        flashlightButton = findViewById(R.id.flashlight_button);
        if (showFlashlightButton) {
            flashlightButton.setOnClickListener(v -> onFlashlightClick(v));
            SafeCollections.setVisibility(flashlightButton, View.VISIBLE);
        } else {
            SafeCollections.setVisibility(flashlightButton, View.GONE);
        }

        // This runs last because it needs the inflated camera_view and the previewSize set in the
        // constructor.
        initSurface();
    }

    /**
     * The same toggle as onFlashlightButtonClick. This is the listener that initView installs.
     */
    private void onFlashlightClick(View view) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{view}, this, efixHandle, false, 2439);
        if (patchResult.handled) return;

        if (flashlightOn) {
            flashlightOn = false;
            flashlightButton.setImageResource(R.drawable.icon_flashlight_close);
        } else {
            flashlightOn = true;
            flashlightButton.setImageResource(R.drawable.icon_flashlight_open);
        }

        setTorch(flashlightOn);
    }

    private void initCamera(Context context) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{context}, this, efixHandle, false, 2411);
        if (patchResult.handled) return;

        // The camera id, frame rate and rotation are fixed here, and no setter in this view
        // changes them.
        CameraConfig config = CameraConfig.builder()
                .setCameraId(0)
                .setFrameRate(1)
                .setRotation(0)
                .build();

        cameraController = AbstractCamera.create(context, config);
        // This is the only place where the view passes itself to the controller as a listener.
        cameraController.setFaceDetectListener(this);
        cameraController.setBusinessId("station_ocr");
    }

    public void setCameraMediaFrameListener(CameraMediaFrameListener listener) {
        this.frameListener = listener;
    }

    @Override
    public void onFrame(PddFrame.FrameBuffer2 frame) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{frame}, this, efixHandle, false, 2423);
        if (patchResult.handled) return;

        // Only ByteBufferFrame instances are passed on. Any other FrameBuffer2 type is ignored,
        // and so is every frame while no listener is set.
        if (frame instanceof PddFrame.ByteBufferFrame) {
            PddFrame.ByteBufferFrame byteBufferFrame = (PddFrame.ByteBufferFrame) frame;
            if (frameListener != null) {
                frameListener.onFrame(byteBufferFrame);
            }
        }
    }

    /**
     * 初始化 Surface
     */
    private void initSurface() {
        PatchResult patchResult = PatchProxy.invoke(this, efixHandle, false, 2425);
        if (patchResult.handled) return;

        previewSurface = findViewById(R.id.camera_view);
        SurfaceHolder holder = previewSurface.getHolder();
        // The aspect ratio is height over width, which is 1920 / 1080 ≈ 1.78 with the defaults.
        // The fixed buffer size is also given height first, as 1920 by 1080.
        previewSurface.setAspectRatio(previewSize.getHeight() * 1f / previewSize.getWidth());
        holder.setFixedSize(previewSize.getHeight(), previewSize.getWidth());

        holder.addCallback(new SurfaceHolder.Callback() {
            // The anonymous callback has its own efixHandle field. Its calls are offered to
            // PatchProxy with the callback, not the view, as the instance.
            public PatchInvoker efixHandle;

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{holder}, this, efixHandle, false, 2362);
                if (patchResult.handled) return;

                surfaceHolder = holder;
                // The camera opens here only when a controller exists, isFocusSupported() returns
                // false and the app is not in the background. In every case the holder has already
                // been stored, so a later openCamera call can still use it.
                if (cameraController != null
                        && !cameraController.isFocusSupported()
                        && !AppLifecycle.isAppBackground()) {
                    openCamera();
                } else {
                    PLog.e(TAG, "[onSurfaceCreated] camera is open or app is in background.");
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{holder, format, width, height}, this, efixHandle, false, 2363);
                if (patchResult.handled) return;

                PLog.i(TAG, "[surfaceChanged] width = %s, height = %s", width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{holder}, this, efixHandle, false, 2366);
                if (patchResult.handled) return;

                if (cameraController != null) {
                    // The camera is stopped before the holder is dropped. After this, openCamera
                    // does nothing until another surfaceCreated stores a new holder.
                    cameraController.stop();
                }
                surfaceHolder = null;
            }
        });
    }


    public void openCamera() {


        PatchResult patchResult = PatchProxy.invoke(this, efixHandle, false, 2433);
        if (patchResult.handled) return;

        // Both a controller and a live surface holder are needed. If either is missing, the call
        // is only logged.
        if (cameraController != null && surfaceHolder != null) {
            cameraController.openCamera(surfaceHolder, new CameraOpenListener() {
                public PatchInvoker efixHandle;

                @Override
                public void onCameraOpened() {
                    PatchResult patchResult = PatchProxy.invoke(this, efixHandle, false, 2381);
                    if (patchResult.handled) return;

                    PLog.i(TAG, "onCameraOpened");
                    // The zoom is set only after the controller reports a successful open. An open
                    // error leaves the zoom unchanged.
                    cameraController.setZoomRatio(CAMERA_ZOOM_RATION);
                    // The success path reports status 0, while the error path reports the camera's
                    // own error code with "fail".
                    PmmReportUtil.reportCameraStatus(0, "success");
                }

                @Override
                public void onCameraOpenError(int errorCode) {
                    PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{errorCode}, this, efixHandle, false, 2382);
                    if (patchResult.handled) return;

                    PLog.e(TAG, "[onCameraOpenError] with code: " + errorCode);
                    PmmReportUtil.reportCameraStatus(errorCode, "fail");
                }
            });
        } else {
            PLog.i(TAG, "[openCamera] abort with xCamera = %s, realSurfaceHolder = %s", cameraController, surfaceHolder);
        }
    }


    public void setTorch(boolean on) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{Byte.valueOf(on ? (byte) 1 : (byte) 0)}, this, efixHandle, false, 2437);
        if (patchResult.handled) return;

        // Exceptions from setFlashMode are logged, not thrown. If one occurs, flashlightOn and the
        // button icon keep their new state even though the flash may not have changed.
        try {
            if (cameraController != null) {
                if (on) {
                    cameraController.setFlashMode(2);
                } else {
                    cameraController.setFlashMode(0);
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }


    public void closeCamera() {
        PatchResult patchResult = PatchProxy.invoke(this, efixHandle, false, 2438);
        if (patchResult.handled) return;

        // The camera is stopped only when isFocusSupported() returns true, which is the same
        // condition under which surfaceCreated skips opening it.
        if (cameraController != null && cameraController.isFocusSupported()) {
            cameraController.stop();
        }
    }

    /**
     * Callers set this with setCameraMediaFrameListener. It receives only ByteBufferFrame
     * instances, on whatever thread the controller calls onFrame from.
     */
    public interface CameraMediaFrameListener {
        void onFrame(PddFrame.ByteBufferFrame frame);
    }
}
