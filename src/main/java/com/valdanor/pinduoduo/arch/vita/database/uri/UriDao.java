/*
 * Declares the six reads and writes of UriInfo rows that UriDaoImpl runs on Room and LockedUriDao
 * wraps with a file lock; each may throw UriTableAccessException.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

import java.util.List;

public interface UriDao {
    List<UriInfo> load(String uri) throws UriTableAccessException;

    List<UriInfo> loadAll() throws UriTableAccessException;

    List<UriInfo> loadByCompIds(List<String> compIds) throws UriTableAccessException;

    void insertAll(List<UriInfo> uriInfos) throws UriTableAccessException;

    void deleteAll(List<UriInfo> uriInfos) throws UriTableAccessException;

    void deleteByCompId(String compId) throws UriTableAccessException;
}
