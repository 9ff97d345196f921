package com.valdanor.foundation.basekit.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;

/** Job 2: a preview frame as Camera1Impl delivers it (NV21 in a direct buffer) becomes an upright bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Nv21YuvImageShadow.class)
public class FrameToBitmapTest {

    @Test
    public void directNv21FrameBecomesRotatedBitmap() {
        int width = 64;
        int height = 48;
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, 0, width * height, (byte) 200);
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        ByteBuffer direct = ByteBuffer.allocateDirect(nv21.length);
        direct.put(nv21);
        PddFrame.ByteBufferFrame frame = new PddFrame.ByteBufferFrame(1, direct, width, height, 90, 1_000_000L);

        Bitmap bitmap = CameraBitmapUtils.getBitmapFromFrame(frame);

        assertNotNull(bitmap);
        assertEquals(height, bitmap.getWidth());
        assertEquals(width, bitmap.getHeight());
        // The bright luma survives the JPEG round trip.
        assertTrue((bitmap.getPixel(height / 2, width / 2) & 0xff) > 150);
        // Native code still gets the direct buffer itself.
        assertTrue(frame.getByteBuffer() == direct);
    }
}
