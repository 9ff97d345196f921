/*
 * OkHttp interceptor plus static helpers that check a signature before config bytes are used. The
 * body is read, verified against the signature header with an embedded public key, and reattached
 * through MUtils.withRequestBody, because reading consumes it. A missing signature raises
 * FrozenUpgradeException with a SLEEP retry strategy, and a mismatch raises it with NO_MORE. The
 * ConfigHttpResult overload runs the same checks on the bytes and signature that object carries.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.exception.RetryStrategy;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 签名验证拦截器
 */
public class SignVerifyInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Responses that are not successful skip verification and are returned untouched.
        if (!response.isSuccessful()) return response;
        byte[] bytes = response.body().bytes();
        verify(Pair.create(response, bytes));
        // The original body was consumed by bytes(), so the same bytes are attached to the
        // returned response.
        return MUtils.withRequestBody(response, bytes);
    }

    /**
     * 检查签名是否合法
     */
    public static void verify(Pair<Response, byte[]> pair) throws FrozenUpgradeException {
        Response response = pair.first;
        byte[] bytes = pair.second;
        String sign = response.header("x-cos-meta-config-ms");
        // A missing header is treated as possibly temporary (SLEEP), while a bad signature below
        // ends retries (NO_MORE).
        if (TextUtils.isEmpty(sign)) {
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure,
                    RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), "empty x-cos-meta-config-ms");
        }
        if (!MUtils.verifySignature(bytes, sign, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB")) {
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure,
                    RetryStrategy.create(RetryStrategy.StrategyCode.NO_MORE), "sign verify fails");
        }
    }

    /**
     * Same checks for a ConfigHttpResult, where getDate supplies the signed bytes. The error text
     * still names the header for both paths.
     */
    public static void verify(com.valdanor.pinduoduo.arch.config.http.ConfigHttpResult pair) throws FrozenUpgradeException {
        byte[] bytes = pair.getDate();
        String sign = pair.getSign64();
        // The same strategy split as the Response overload: empty signature gives SLEEP, failed
        // verification gives NO_MORE.
        if (TextUtils.isEmpty(sign)) {
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure,
                    RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), "empty x-cos-meta-config-ms");
        }
        if (!MUtils.verifySignature(bytes, sign, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB")) {
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure,
                    RetryStrategy.create(RetryStrategy.StrategyCode.NO_MORE), "sign verify fails");
        }
    }
}
