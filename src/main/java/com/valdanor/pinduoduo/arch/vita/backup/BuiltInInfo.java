/*
 * Provides the two inputs that VitaBackupImpl.loadComponents filters: a list of built-in
 * components and a map from component name to resource file names. Both public factories return a
 * new empty collection on every call, so the loader starts with no components and no resources.
 * The private factory wraps fixed values in an anonymous IVitaComponent.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuiltInInfo {

    /**
     * Each argument is captured as it is; the two lists are kept by reference, so later changes
     * made by the caller show through tags() and dirSchemas().
     */
    private static IVitaComponent createVitaComponent(
            final String uniqueName,
            final String version,
            final String dirName,
            final String type,
            final String buildNumber,
            final long fileSize,
            final int backupType,
            final List<String> tags,
            final List<String> dirSchemas) {
        return new IVitaComponent() {
            @Override
            public int backupType() {
                return backupType;
            }

            @Override
            public String uniqueName() {
                return uniqueName;
            }

            @Override
            public String version() {
                return version;
            }

            @Override
            public String dirName() {
                return dirName;
            }

            @Override
            public String type() {
                return type;
            }

            @Override
            public String buildNumber() {
                return buildNumber;
            }

            @Override
            public long fileSize() {
                return fileSize;
            }

            @Override
            public List<String> tags() {
                return tags;
            }

            @Override
            public List<String> dirSchemas() {
                return dirSchemas;
            }

            @Override
            public String toString() {
                return uniqueName + ":" + version;
            }
        };
    }


    public static  Map<String, List<String>> createVitaBackupFileMap() {
        return new HashMap<>();
    }

    public static List<IVitaComponent> createVitaComponents() {
        return new ArrayList<>();
    }
}
