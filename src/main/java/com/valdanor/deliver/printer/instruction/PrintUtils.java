/*
 * Turns a Base64 string that holds gzip data into the uncompressed bytes. It returns null instead
 * of throwing when the input is empty or the stream cannot be read.
 */
package com.valdanor.deliver.printer.instruction;

import android.text.TextUtils;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class PrintUtils {
    public static PatchInvoker patchRedirect;
    public static byte[] decodeGzipBase64(String base64String){
        PatchResult result = PatchProxy.proxy(new Object[]{base64String}, null, patchRedirect, true, 1947);
        if (result.intercepted) {
            return (byte[]) result.result;
        } else if (TextUtils.isEmpty(base64String)) {
            PLog.e("PrintUtils","base64String is null ");
            return null;
        } else {
            byte[] temp = Base64Util.decode(base64String);
            try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                 ByteArrayInputStream in = new ByteArrayInputStream(temp);
                 java.util.zip.GZIPInputStream ungzip = new GZIPInputStream(in)
            ) {
                // Decompressed bytes are copied in 256-byte chunks until read returns -1 at the
                // end of the stream.
                byte[] buffer = new byte[256];

                int n;
                while ((n = ungzip.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }

                // The try-with-resources closes the gzip stream on every path.
                return out.toByteArray();
            } catch (IOException e) {
                // Data that is not valid gzip raises an IOException, which is logged and also
                // gives null.
                Logger.error("PrintUtils",e.getMessage());
                return null;
            }
        }
    }
}
