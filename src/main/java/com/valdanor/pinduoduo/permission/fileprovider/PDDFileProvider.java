/*
 * Wraps the support-library FileProvider so that calls arriving from other apps are filtered by
 * path and never propagate exceptions. Each data operation first runs isAllowedUri on the decoded
 * URI path, which checks canonicalized paths under the pdd_files, pdd_root and pdd_photo roots.
 * Deletes also need isDeleteAllowed. Each operation passes its action name and the allow decision
 * to reportUriAccess, which sends a tracking event unless a startup flag disables it. Refused
 * calls and failures give null or -1; only a FileNotFoundException from openFile escapes.
 */
package com.valdanor.pinduoduo.permission.fileprovider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.startup.StartupAbHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class PDDFileProvider extends FileProvider {

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // A failure here is only logged, so a bad provider configuration does not stop the process
        // from starting.
        try {
            super.attachInfo(context, info);
        } catch (Throwable e) {
            Logger2.logThrowable("PDDFileProvider", e);
        }
    }

    @Override
    public boolean onCreate() {
        boolean result;
        try {
            result = super.onCreate();
        } catch (Throwable e) {
            Logger2.logThrowable("PDDFileProvider", e);
            // With the flag on (its default), a failed create reports false. With it off,
            // super.onCreate is run again outside any try.
            if (StartupAbHelper.getAb("ab_permission_on_create_6320", true)) {
                return false;
            } else {
                return super.onCreate();
            }
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, Bundle bundle, CancellationSignal cancellationSignal) {
        try {
            // A URI with an empty path returns null before any check or report.
            String encodedPath = uri.getEncodedPath();
            if (TextUtils.isEmpty(encodedPath)) {
                return null;
            }

            boolean pAllowedUri = isAllowedUri(uri);
            // The tag "query" marks this overload and "query2" marks the projection/selection one,
            // so reports can tell them apart.
            reportUriAccess("query", uri, pAllowedUri);
            if (!pAllowedUri) {
                return null;
            } else {
                return super.query(uri, strings, bundle, cancellationSignal);
            }
        } catch (Throwable e) {
            Logger2.logThrowable("PDDFileProvider", e);
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            String encodedPath = uri.getEncodedPath();
            if (TextUtils.isEmpty(encodedPath)) {
                return null;
            }

            boolean pAllowedUri = isAllowedUri(uri);
            reportUriAccess("query2", uri, pAllowedUri);
            if (!pAllowedUri) {
                return null;
            } else {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        } catch (Throwable e) {
            Logger2.logThrowable("PDDFileProvider", e);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // A failing lookup returns the empty string, not null.
        String result = "";
        try {
            result = super.getType(uri);
        } catch (Throwable e) {
            Logger2.logThrowable("PDDFileProvider", e);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            boolean pAllowedUri = isAllowedUri(uri);
            reportUriAccess("insert", uri, pAllowedUri);
            if (!pAllowedUri) {
                return null;
            } else {
                // The support FileProvider rejects inserts with an UnsupportedOperationException,
                // so even allowed URIs end in the catch and return null; update behaves the same
                // way and returns -1.
                return super.insert(uri, values);
            }
        } catch (Throwable e) {
            Logger2.logThrowable("PDDFileProvider", e);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            boolean pAllowedUri = isAllowedUri(uri);
            reportUriAccess("update", uri, pAllowedUri);
            if (!pAllowedUri) {
                return -1;
            } else {
                return super.update(uri, values, selection, selectionArgs);
            }
        } catch (Throwable e) {
            Logger2.logThrowable("PDDFileProvider", e);
        }
        return -1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            boolean pAllowedUri = isAllowedUri(uri);
            // Both checks are computed before reporting, but the report records only the path
            // check; the delete runs only if both pass.
            boolean pDeleteAllowed = isDeleteAllowed(uri);
            reportUriAccess("delete", uri, pAllowedUri);
            if (!pAllowedUri || !pDeleteAllowed) {
                return -1;
            } else {
                return super.delete(uri, selection, selectionArgs);
            }
        } catch (Throwable e) {
            Logger2.logThrowable("PDDFileProvider", e);
        }
        return -1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            boolean pAllowedUri = isAllowedUri(uri);
            reportUriAccess("openFile", uri, pAllowedUri);
            if (!pAllowedUri) {
                return null;
            } else {
                return super.openFile(uri, mode);
            }
        } catch (Throwable e) {
            Logger2.logThrowable("PDDFileProvider", e);
            // A missing file is rethrown so the caller sees the normal not-found error; any other
            // failure gives null.
            if (e instanceof FileNotFoundException) {
                throw e;
            }
        }
        return null;
    }

    private static boolean isAllowedUri(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        if (TextUtils.isEmpty(encodedPath)) {
            return false;
        }

        // The root name is the first path segment, between the leading slash and the second one. A
        // path with a single segment, such as "/x", has no second slash and is allowed.
        int indexOfSlash = encodedPath.indexOf('/', 1);
        if (indexOfSlash < 0) {
            return true;
        }

        String apps[] = {"pdd_files", "pdd_root", "pdd_photo"};

        String appName = SafeIndexUtils.substring(encodedPath, 1, indexOfSlash);
        String filePath = SafeIndexUtils.substring(encodedPath, indexOfSlash + 1);

        appName = Uri.decode(appName);
        filePath = Uri.decode(filePath);
        try {
            // getCanonicalPath resolves the relative file path against the process working
            // directory and removes "..". With the working directory at the root, "upgrade/a.apk"
            // becomes "/upgrade/a.apk" and passes, while "upgrade/../../data/a.apk" becomes
            // "/data/a.apk" and fails.
            if (apps[0].equals(appName)) {
                filePath = new File(filePath).getCanonicalPath();
                Logger2.debug("PDDFileProvider", "checkUri: filePath : " + filePath);
                // An .apk is accepted either as a single segment like "/a.apk" or anywhere under
                // "/upgrade/".
                return filePath.endsWith(".apk") && (!filePath.substring(1).contains("/") || filePath.startsWith("/upgrade/"));
            } else if (apps[1].equals(appName)) {
                String canonicalPath = new File(filePath).getCanonicalPath();
                Logger2.debug("PDDFileProvider", "checkRootUri: tmp: " + canonicalPath);
                // The canonical path must begin with "/storage/"; the length check keeps
                // substring(1) in range.
                return canonicalPath.length() >= 2 && canonicalPath.substring(1).startsWith("storage/");
            } else if (apps[2].equals(appName)) {
                String canonicalPath = new File(filePath).getCanonicalPath();
                // Only a single-segment .jpg passes, for example "/p.jpg", not "/dir/p.jpg".
                return canonicalPath.endsWith(".jpg") && !canonicalPath.substring(1).contains("/");
            } else {
                // Root names other than the three listed are not restricted.
                return true;
            }
        } catch (Exception e) {
            // An I/O error while canonicalizing refuses the URI.
            Logger2.logThrowable("PDDFileProvider", e);
        }
        return false;
    }

    private static boolean isDeleteAllowed(Uri uri) {
        // When this flag is on (its default is off), the .jpg rule below is skipped.
        if (StartupAbHelper.getAb("ab_permission_file_provider_delete_jump_6170", false)) {
            return true;
        }

        String encodedPath = uri.getEncodedPath();
        if (TextUtils.isEmpty(encodedPath)) {
            return false;
        }

        int indexOfSlash = encodedPath.indexOf('/', 1);
        if (indexOfSlash < 0) {
            return true;
        }

        String filePath = SafeIndexUtils.substring(encodedPath, indexOfSlash + 1);
        filePath = Uri.decode(filePath);
        try {
            filePath = new File(filePath).getCanonicalPath();
            // The file part is canonicalized the same way as in isAllowedUri, and any .jpg target
            // is refused regardless of its root.
            return !filePath.endsWith(".jpg");
        } catch (Exception e) {
            Logger2.logThrowable("PDDFileProvider", e);
        }
        return false;
    }

    private static void reportUriAccess(String action, Uri uri, boolean rootIsValid) {
        // Reporting is off while this flag is on, which is its default.
        if (StartupAbHelper.getAb("ab_permission_disable_file_provider_submit_6260", true)) {
            return;
        }

        if (!Uri.EMPTY.equals(uri)) {
            final HashMap<String, String> tags = new HashMap<>();
            SafeCollections.put(tags, "action", action);
            SafeCollections.put(tags, "uri", uri.getEncodedPath());
            // is_valid recomputes isAllowedUri, and root_is_valid carries the value the caller
            // passed, which every caller here also took from isAllowedUri.
            SafeCollections.put(tags, "is_valid", Boolean.toString(isAllowedUri(uri)));
            SafeCollections.put(tags, "root_is_valid", Boolean.toString(rootIsValid));

            // The same tag map is sent as both tags and extras of event 91266.
            EventTracker.getInstance().report(new CustomReportParams.Builder()
                    .id(91266L)
                    .tags(tags)
                    .extras(tags)
                    .build());
        }
    }
}
