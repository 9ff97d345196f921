/*
 * OkHttp interceptor that turns the encrypted body of a successful response into plaintext. It
 * decodes the x-cos-meta-config-s header with MUtils.decode64, RSA-decrypts the result with the
 * embedded key string to get an AES key, and AES-decrypts the body with it. Responses outside 2xx
 * pass through untouched, and a failure to decrypt reaches the caller as an IOException.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import com.valdanor.pinduoduo.arch.config.mango.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DecryptInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        response = chain.proceed(request);
        if (!response.isSuccessful()) {
            return response;
        }
        try {
            String contentType = null;

            // header carrying the encoded, RSA-encrypted AES key
            contentType = response.header("x-cos-meta-config-s");

            // bytes() reads and closes the original body, so the response is rebuilt with a new
            // body that keeps the same content type.
            byte[] source = response.body().bytes();
            byte[] plainText = decrypt(source, null, contentType);
            if (plainText == null) {
                throw new IOException("decrypt response body failed");
            }
            return response.newBuilder().body(
                    ResponseBody.create(response.body().contentType(), plainText)
            ).build();

        } catch (FrozenUpgradeException e) {
            // Converted to IOException, the only checked exception intercept may throw.
            throw new IOException(e.errMsg);

        }
    }


    /**
     * Returns null when the header value decodes to null or the RSA step yields null; intercept
     * turns that null into an IOException.
     */
    public static byte[] decrypt(byte[] source, UpgradeEntity entity, String contentType) {
        byte[] key = MUtils.decode64(contentType);
        if (key != null) {
            byte[] rsaKey = MUtils.rsaDecrypt(key, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB");
            if (rsaKey == null)
                return null;
            return MUtils.aesDecrypt(source, rsaKey);
        }
        return null;
    }
}
