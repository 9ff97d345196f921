package com.valdanor.pinduoduo.http.util;

/**
 * The error code mapping under the package name the CDN strategy code uses.
 */
public class HttpErrorCodes extends com.valdanor.pinduoduo.http.error.HttpErrorCodes {
}
