/*
 * A content provider that stores nothing. It turns every insert, update and delete into a change
 * notification on the URI it was given. AccountObserver instances registered under getBaseUri in
 * other processes receive these notifications. Queries and type lookups return null.
 */
package com.melvetor.android.common.auth;

import android.app.PddActivityThread;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class AuthNotifyProvider extends ContentProvider {
    /**
     * The authority is the application package name plus ".AuthNotify", computed once when the
     * class loads.
     */
    private static String authority = SafeCollections.getPackageName(PddActivityThread.getApplication()) + ".AuthNotify";
    private static Uri baseUri = Uri.parse("content://" + authority);

    /**
     * Child path "b", the path AccountObserver answers with a forced cache reload.
     */
    private static Uri accountUri = Uri.withAppendedPath(baseUri, "b");

    /**
     * Child path "a", the path AccountObserver only logs.
     */
    private static Uri pddIdUri = Uri.withAppendedPath(baseUri, "a");

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        notifyChange(uri);
        return null;
    }

    /**
     * Any error from the resolver is logged and reported with event code 47003, so insert, update
     * and delete never throw to their callers.
     */
    private void notifyChange(Uri uri) {
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Throwable throwable) {
            Logger2.error("AuthNotifyProvider", throwable);
            PddUser.reportError("safeNotify error", throwable, 47003);
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        notifyChange(uri);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        notifyChange(uri);
        return 0;
    }

    /**
     * Observers register on this root with descendants enabled, so one observer sees both the "a"
     * and "b" child paths.
     */
    public static Uri getBaseUri() {
        return baseUri;
    }
}
