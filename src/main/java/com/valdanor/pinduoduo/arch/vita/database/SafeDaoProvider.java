package com.valdanor.pinduoduo.arch.vita.database;

import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;

/**
 * DAOs of the vita database wrapped with its file lock and error reporting.
 */
public interface SafeDaoProvider {
    UriDao safelyUriDao();

    VitaAccessDao safelyAccessDao();

    VitaVersionDao safelyVersionDao();
}
