/*
 * Maps a resource URI to a VitaUriFile, either directly or against a caller-supplied local
 * version.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;

/**
 * 路径转换器
 */
public interface VitaUriFileResolver {
    VitaUriFile getUriFile(String resUri);

    VitaUriFile getUriFileWithVersion(String localVersion, String resUri);
}
