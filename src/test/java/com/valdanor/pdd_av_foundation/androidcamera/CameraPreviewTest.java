package com.valdanor.pdd_av_foundation.androidcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The camera as CommonCameraPreView builds and opens it, with Robolectric's shadow camera
 * as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /** The android.hardware.Camera that the Camera1 implementation opened. */
    private static Camera openedDevice(AbstractCamera camera) throws Exception {
        java.lang.reflect.Field stateField = com.valdanor.pdd_av_foundation.androidcamera.xcamera.XCameraHolder.class.getDeclaredField("state");
        stateField.setAccessible(true);
        Object impl = ((com.valdanor.pdd_av_foundation.androidcamera.xcamera.XCameraHolder.XCameraState) stateField.get(camera)).cameraImpl;
        java.lang.reflect.Field cameraField = impl.getClass().getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        return (Camera) cameraField.get(impl);
    }

    /** Builds the back camera as CommonCameraPreView does and opens it on a surface. */
    private static AbstractCamera openBackCamera(FrameListener frameListener) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        CameraConfig config = CameraConfig.builder().setCameraId(0).setFrameRate(1).setRotation(0).build();
        AbstractCamera camera = AbstractCamera.create(RuntimeEnvironment.getApplication(), config);
        camera.setFaceDetectListener(frameListener);
        camera.setBusinessId("station_ocr");

        // As the app's start does, so that the camera sees the app in the foreground.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
                com.melvetor.android.common.lifecycle.ActivityLifecycleManager.getInstance());
        SurfaceView view = new SurfaceView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        CountDownLatch opened = new CountDownLatch(1);
        camera.openCamera(view.getHolder(), new CameraOpenListener() {
            @Override
            public void onCameraOpened() {
                opened.countDown();
            }

            @Override
            public void onCameraOpenError(int errorCode) {
                throw new AssertionError("open error " + errorCode);
            }
        });
        for (int i = 0; i < 50 && opened.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            opened.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, opened.getCount());
        return camera;
    }

    @Test
    public void opensDeliversFramesFollowsTorchAndReleases() throws Exception {
        List<PddFrame.FrameBuffer2> frames = new ArrayList<>();
        AbstractCamera camera = openBackCamera(frames::add);
        assertTrue(camera.isFocusSupported());

        Camera device = openedDevice(camera);
        Camera.Size size = device.getParameters().getPreviewSize();
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!frames.isEmpty() && frames.get(0) instanceof PddFrame.ByteBufferFrame);

        camera.setFlashMode(2);
        Thread.sleep(200);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        camera.setFlashMode(0);
        Thread.sleep(200);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, device.getParameters().getFlashMode());

        camera.release();
        Thread.sleep(200);
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    public void aFrameListenerThatThrowsLeavesTheListenerFreeToChange() throws Exception {
        AbstractCamera camera = openBackCamera(frame -> {
            throw new IllegalStateException("bad frame");
        });

        Camera device = openedDevice(camera);
        Camera.Size size = device.getParameters().getPreviewSize();
        try {
            shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        } catch (IllegalStateException expected) {
            // the listener's own failure
        }

        // The screen swaps the listener from another thread; that must not wait forever.
        Thread swap = new Thread(() -> camera.setFaceDetectListener(null));
        swap.setDaemon(true);
        swap.start();
        swap.join(2000);
        assertTrue(!swap.isAlive());
        camera.release();
    }
}
