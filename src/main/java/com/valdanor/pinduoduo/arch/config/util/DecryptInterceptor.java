/*
 * OkHttp interceptor that swaps a successful response's body for its decrypted bytes. The key
 * header is Base64-decoded, decrypted with an embedded RSA public key, and the result is used as a
 * raw AES key for the body. Unsuccessful responses pass through unchanged.
 */
package com.valdanor.pinduoduo.arch.config.util;

import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 解密拦截器
 */
public class DecryptInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (!response.isSuccessful()) return response;
        byte[] bytes;
        try {
            bytes = decrypt(response.body().bytes(), response.header("x-cos-meta-config-s"));
        } catch (FrozenUpgradeException e) {
            // Rewrapped as an IOException that carries the exception's errMsg, since intercept
            // only declares IOException.
            throw new IOException(e.errMsg);
        }
        if (bytes == null) throw new IOException("decrypt failed");
        // bytes() has consumed the original body, so a new body is built with the same content
        // type.
        return response.newBuilder().body(ResponseBody.create(response.body().contentType(), bytes)).build();
    }

    /**
     * Returns null as soon as the Base64, RSA or AES step yields null.
     */
    public static byte[] decrypt(byte[] data, String key) {
        byte[] keySrc = MUtils.decodeBase64(key);
        if (keySrc == null) return null;
        byte[] keyDecrypted = MUtils.rsaDecrypt(keySrc, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB");
        if (keyDecrypted == null) return null;
        return MUtils.aesDecryptWithRawKey(data, keyDecrypted);
    }
}
