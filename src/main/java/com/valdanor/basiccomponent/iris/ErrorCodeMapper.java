/*
 * Converts an exception raised during a download into a numeric error code. mapErrorCode tests the
 * exception against a fixed chain of types, and the first match decides the code. Exceptions that
 * match none of the types are passed to HttpErrorCodes. toErrorCode then sets the sign from a
 * configuration switch.
 */
package com.valdanor.basiccomponent.iris;

import am_okdownload.core.f.a_2;
import am_okdownload.core.f.b_2;
import am_okdownload.core.f.d;
import am_okdownload.core.f.e;
import am_okdownload.core.f.f;
import am_okdownload.core.f.g;

import android.database.sqlite.SQLiteFullException;

import com.valdanor.basiccomponent.iris.exception.IrisCancelException;
import com.valdanor.basiccomponent.iris.exception.IrisFileMissingException;
import com.valdanor.basiccomponent.iris.exception.IrisMd5MismatchException;
import com.valdanor.basiccomponent.iris.exception.IrisTimeoutException;
import com.valdanor.pinduoduo.http.error.HttpErrorCodes;

import java.io.FileNotFoundException;
import java.net.HttpRetryException;
import java.net.UnknownServiceException;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

public class ErrorCodeMapper {

    /**
     * A null exception always gives 0, whatever the switch. Otherwise the mapped value is negated
     * when useNegativeErrorCode is off. For example, IrisTimeoutException gives -80 when the
     * switch is on and 80 when it is off.
     */
    public static int toErrorCode(Exception ex) {
        if (ex == null) {
            return 0;
        }
        if (!ConfigSwitch.useNegativeErrorCode()) {
            return mapErrorCode(ex) * -1;
        }
        return mapErrorCode(ex);
    }

    /**
     * The instanceof checks run in order and the first match wins. A subclass must therefore be
     * placed above any of its supertypes that also appear in the chain, or it would receive the
     * supertype's code.
     */
    private static int mapErrorCode(Exception ex) {
        if (ex instanceof IrisMd5MismatchException)
            return -84;
        else if (ex instanceof SQLiteFullException)
            return -83;
        else if (ex instanceof IrisFileMissingException)
            return -82;
        else if (ex instanceof IrisCancelException)
            return -81;
        else if (ex instanceof IrisTimeoutException)
            return -80;
        else if (ex instanceof a_2)
            return -50;
        else if (ex instanceof b_2)
            return -51;
        else if (ex instanceof d)
            return -53;
        else if (ex instanceof e)
            return -54;
        else if (ex instanceof f)
            return -55;
        else if (ex instanceof g)
            return -56;
        else if (ex instanceof ArrayIndexOutOfBoundsException)
            return -62;
        else if (ex instanceof NumberFormatException)
            return -61;
        else if (ex instanceof SecurityException)
            return -68;
        else if (ex instanceof TimeoutException)
            return -69;
        else if (ex instanceof HttpRetryException)
            return -13;
        else if (ex instanceof NullPointerException)
            return -65;
        else if (ex instanceof UnsupportedOperationException)
            return -70;
        else if (ex instanceof NoSuchElementException)
            return -66;
        else if (ex instanceof ClassCastException)
            return -63;
        else if (ex instanceof FileNotFoundException)
            return -4;
        else if (ex instanceof UnknownServiceException)
            return -15;
        else return HttpErrorCodes.getErrorCode(ex);
    }
}
