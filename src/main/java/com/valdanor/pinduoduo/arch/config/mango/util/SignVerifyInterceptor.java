/*
 * Checks the body of each successful HTTP response against a signature header before passing the
 * response on. intercept reads the whole body, hands the response and bytes to verify, and returns
 * a copy built from the same bytes. Failures surface as FrozenUpgradeException carrying a retry
 * strategy.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.mango.exception.RetryStrategy;

import java.io.IOException;

import lombok.SneakyThrows;
import okhttp3.Interceptor;
import okhttp3.Response;

public class SignVerifyInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Error responses pass through unverified.
        if (!response.isSuccessful()) {
            return response;
        }

        // Reading the bytes consumes the body, so the returned response has to be rebuilt from
        // them by MUtils.copy.
        byte[] bytes = response.body().bytes();
        verify(Pair.create(response, bytes));
        return MUtils.copy(response, bytes);
    }

    // Checks the body against the signature carried in the response header
    @SneakyThrows
    public static void verify(Pair<Response, byte[]> pair) {
        Response resp = pair.first;
        byte[] bytes = pair.second;
        String sign = resp.header("x-cos-meta-config-ms");
        // A missing header uses the SLEEP retry strategy, while a signature mismatch below uses
        // NO_MORE.
        if (TextUtils.isEmpty(sign)) {
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), "empty x-cos-meta-config-ms");
        }

        if (!MUtils.verifySign(bytes, sign, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB")) {
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure, RetryStrategy.create(RetryStrategy.StrategyCode.NO_MORE), "sign verify fails");
        }
    }
}
