package com.valdanor.deliver.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valdanor.deliver.personal.R;
import com.valdanor.startup.initTask.MmkvInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The station pay screen shows the url it is opened with as a QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class StationPayActivityTest {

    @Test
    public void showsTheUrlAsAQrCode() throws Exception {
        new MmkvInitTask().init(RuntimeEnvironment.getApplication());
        String url = "https://pay.example/station/42";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationPayActivity.class).putExtra("url", url);
        StationPayActivity activity = Robolectric.buildActivity(StationPayActivity.class, intent).setup().get();

        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        assertSame(activity.qrCodeBitmap, bitmap);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals(url, text);
    }
}
