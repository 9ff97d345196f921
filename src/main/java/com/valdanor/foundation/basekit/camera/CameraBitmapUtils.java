/*
 * Turns camera preview frames into upright bitmaps and writes bitmaps to disk as JPEG files.
 * getBitmapFromFrame goes from NV21 bytes to an in-memory JPEG, decodes it and rotates it by the
 * frame's rotation; saveBitmap writes a bitmap into a folder under a timestamp name. Both catch
 * their exceptions and report failure through the return value, null or an empty string, so
 * callers check that instead.
 */
package com.valdanor.foundation.basekit.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferFrame;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;

public class CameraBitmapUtils {
    /**
     * Returns null when anything up to decoding fails. If only the rotation step throws, the
     * decoded but unrotated bitmap is returned.
     */
    public static Bitmap getBitmapFromFrame(ByteBufferFrame frame) {
        Bitmap bitmap = null;
        try {
            ((Buffer) frame.getBuffer()).rewind();
            // The whole backing array is read, so the buffer must be array-backed; otherwise
            // array() throws and null comes back.
            YuvImage image = new YuvImage(frame.getBuffer().array(),
                    ImageFormat.NV21,
                    frame.getWidth(),
                    frame.getHeight(),
                    null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, frame.getWidth(), frame.getHeight()), 80, stream);

            bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            // 按帧的旋转角度摆正图片
            Matrix m = new Matrix();
            m.setRotate(frame.getRotation());
            // createBitmap sizes the result to the rotated bounds, so a rotation of 90 turns a
            // 1920x1080 frame into a 1080x1920 bitmap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);

            stream.close();
        } catch (Exception e) {
            PLog.i("CameraUtils", Log.getStackTraceString(e));
        }

        return bitmap;
    }

    /**
     * Returns "" when folder is not a directory or when the write fails. Otherwise it returns the
     * path of the saved file.
     */
    public static String saveBitmap(Bitmap b, File folder, int quality) {
        String path = "";
        PLog.i("CameraUtils", "saveBitmap path: " + folder);
        try {
            if (!folder.isDirectory()) {
                PLog.e("CameraUtils", "saveBitmap path isn't exist");
            } else {
                File f = new File(folder, TimeStamp.getRealLocalTimeV2() + ".jpg");

                path = f.getAbsolutePath();

                PLog.i("CameraUtils", "save pic path:" + path);

                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        // compress reports failure by returning false, so it is turned into an
                        // IOException that the catch below handles by clearing the path.
                        if (!b.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
                            throw new IOException("compress failed");
                        }

                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    PLog.i("CameraUtils", "The picture is save to your phone!");
                } catch (Exception e) {
                    path = "";
                    PLog.e("CameraUtils", Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
        }

        return path;
    }
}
