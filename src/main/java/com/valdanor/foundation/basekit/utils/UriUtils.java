/*
 * Turns the Uris returned by a picker Intent into file-system paths. getPathsFromIntent collects
 * one path per ClipData item, and falls back to the Intent's single data Uri when it has no
 * ClipData. getPathFromUri chooses a lookup by document authority or by scheme. getDataColumn
 * reads the DATA column of the first row from the content resolver. Failures give an empty string
 * or null rather than an exception.
 */
package com.valdanor.foundation.basekit.utils;

import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import java.util.ArrayList;

public class UriUtils {
    public static ArrayList<String> getPathsFromIntent(Intent intent, Context mContext) {
        if (intent == null) {
            return null;
        }
        ArrayList<String> paths = new ArrayList();
        try {
            // With no ClipData, getClipData returns null and the loop throws, so the catch moves
            // on to the single-Uri fallback below.
            ClipData mClipData = intent.getClipData();
            for (int i = 0; i < mClipData.getItemCount(); i++) {
                ClipData.Item mItem = mClipData.getItemAt(i);
                paths.add(getPathFromUri(mItem.getUri(), mContext));
            }
            // Returned even when ClipData has zero items, giving an empty list. Entries may be
            // empty or null when an item could not be resolved.
            return paths;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Uri uri = intent.getData();
            String path = getPathFromUri(uri, mContext);
            // An empty or null path means nothing usable was found, so the code falls through to
            // return null rather than an empty list.
            if (!TextUtils.isEmpty(path)) {
                paths.add(path);
                return paths;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getPathFromUri(Uri uri, Context mContext) {
        if (uri == null) {
            return "";
        }
        String path = "";
        // Document Uris are resolved by provider authority; any other authority leaves path as the
        // empty string.
        if (DocumentsContract.isDocumentUri(mContext, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            if (SafeCollections.equal("com.android.providers.media.documents",
                    uri.getAuthority())) {
                // Media document ids have the form type:id, e.g. image:42, and index 1 takes 42.
                // The query always targets the external images table, whatever the type prefix is.
                documentId = SafeCollections.split(documentId, ":")[1];
                path = getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=" + documentId, mContext);
            } else if (SafeCollections.equal("com.android.providers.downloads.documents",
                    uri.getAuthority())) {
                Uri content = Uri.parse("content://downloads/public_downloads");
                // Download document ids are numeric and appended to the public downloads uri, e.g.
                // id 15 gives .../public_downloads/15.
                Uri URI = ContentUris.withAppendedId(content, SafeFormatUtils.safeParseLong(documentId));
                path = getDataColumn(URI, null, mContext);
            }
        } else if (SafeCollections.stringEquals("content", uri.getScheme())) {
            path = getDataColumn(uri, null, mContext);
        } else if (SafeCollections.stringEquals("file", uri.getScheme())) {
            path = uri.getPath();
        }
        Logger2.info("UriUtils", path);
        return path;
    }

    public static String getDataColumn(Uri uri, String selection, Context mContext) {
        Cursor cursor = null;
        String result = null;
        try {
            // A null projection fetches all columns, so the DATA column comes back whenever the
            // provider exposes it.
            cursor = mContext.getContentResolver().query(uri, null, selection, null, null);
            if (cursor != null) {
                // Only the first row is read; any further matches are ignored.
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                }
                // Closed here on the normal path; the catch closes the cursor instead when a
                // failure happens after the query has opened it.
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Null when the query returns no cursor, no rows, or throws.
        return result;
    }
}
