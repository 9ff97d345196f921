package com.valdanor.pinduoduo.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.valdanor.pinduoduo.glide.localwatermark.WatermarkInfo;
import com.valdanor.pinduoduo.glide.localwatermark.WatermarkManager;
import com.valdanor.pinduoduo.glide.localwatermark.WatermarkTransform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Map;

/** Job 5: the transformations change the bitmap as they say. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformRulesTest {

    private static final BitmapPoolAdapter POOL = new BitmapPoolAdapter();

    private static Bitmap filled(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void circleTransformCutsASquareCircleWithItsRing() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap out = new CircleTransform(context, 4, Color.BLUE)
                .transform(BitmapResource.obtain(filled(200, 100, Color.RED), POOL), 100, 100).get();

        assertEquals(100, out.getWidth());
        assertEquals(100, out.getHeight());
        assertEquals(Color.RED, out.getPixel(50, 50));        // inside the circle
        assertEquals(Color.BLUE, out.getPixel(50, 1));         // on the ring (radius 46..50)
        assertEquals(Color.TRANSPARENT, out.getPixel(1, 1));   // corner, outside the circle
        assertEquals("CircleTransform()4.2" + Color.BLUE, new CircleTransform(context, 4.2f, Color.BLUE).getId());
    }

    @Test
    public void circleTransformOfAnOpaqueSourceKeepsTheCornersTransparent() {
        Bitmap source = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        source.eraseColor(Color.RED);
        Bitmap out = new CircleTransform(RuntimeEnvironment.getApplication(), 0, Color.BLUE)
                .transform(BitmapResource.obtain(source, POOL), 100, 100).get();

        assertEquals(Color.RED, out.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, out.getPixel(1, 1));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void watermarkTransformDrawsTheMarkScaledAtTheGravityEdge() throws Exception {
        String markUrl = "https://img.mediahub.example/mark.png";
        // A mark already decoded: the transform draws it without fetching.
        Field cache = WatermarkManager.class.getDeclaredField("bitmapCache");
        cache.setAccessible(true);
        ((Map<String, Bitmap>) cache.get(WatermarkManager.getInstance())).put(markUrl, filled(50, 10, Color.GREEN));

        String token = com.bumptech.glide.util.ImageUtils.base64Encode(markUrl.getBytes());
        String url = "watermark/1/blogo/2/image/" + token + "/gravity/south/_client/palm";
        WatermarkInfo info = WatermarkManager.getInstance().parseWatermarkInfo(url, null);
        assertEquals("south", info.gravity);
        assertEquals(markUrl, info.watermarkUrl);

        Bitmap image = filled(100, 100, Color.WHITE);
        WatermarkTransform transform = new WatermarkTransform(RuntimeEnvironment.getApplication(), info);
        Bitmap out = transform.transform(BitmapResource.obtain(image, POOL), 100, 100).get();

        assertSame(image, out);
        assertEquals(url, transform.getId());
        // 50x10 scaled by 2 to 100x20 and drawn at the bottom edge.
        assertEquals(Color.GREEN, out.getPixel(50, 90));
        assertEquals(Color.WHITE, out.getPixel(50, 70));
    }
}
