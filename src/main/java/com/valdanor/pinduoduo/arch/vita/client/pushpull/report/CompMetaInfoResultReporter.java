/*
 * Compares the components known locally against the component list from a metadata query and emits
 * one report per local component under one report ID. For each local entry, the remote list is
 * scanned for the first entry with the same id. A match yields either a new-version event or a
 * no-new-version event carrying the local version. No match yields a no-new-version event whose
 * kind depends on whether a local version is recorded. Remote entries that match no local
 * component produce no report.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RespCompInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompMetaInfoResultReporter {

    private static final String LOG_TAG = "Vita.PullPush.CompMetaInfoResultReporter";
    private static final int COMP_META_REPORT_ID = 91128;

    /**
     * Takes time proportional to local count times remote count, since the remote list is
     * rescanned for every local component.
     */
    public static void reportCompMetaInfoResults(List<UpdateComp> localComps, boolean autoUpgrade, List<V3RespCompInfo> remoteComps) {
        Iterator localIterator = SafeCollections.iterator(localComps);
        while (localIterator.hasNext()) {
            UpdateComp localComp = (UpdateComp) localIterator.next();
            String localCompId = localComp.name;
            // Whatever its name, this flag only records that a remote entry with the same id was
            // found; a match without a newer version still sets it to true.
            boolean isNewVersion = false;
            Iterator remoteIterator = SafeCollections.iterator(remoteComps);
            while (remoteIterator.hasNext()) {
                V3RespCompInfo remoteComp = (V3RespCompInfo) remoteIterator.next();
                if (TextUtils.equals(localCompId, remoteComp.compId)) {
                    isNewVersion = true;
                    // The remote entry decides whether it is newer, given the local current
                    // version, which may be empty.
                    if (remoteComp.hasNewVersion(localComp.currentVersion)) {
                        reportNewVersion(remoteComp, autoUpgrade);
                    } else {
                        reportNoNewVersionLocalExist(localCompId, localComp.currentVersion, autoUpgrade);
                    }
                    // Only the first remote entry with a matching id is considered.
                    break;
                }
            }
            if (!isNewVersion) {
                // An empty or null current version counts as not present locally. For example,
                // local "" with no remote match gives checkNoNewVersionLocalNotExist, while local
                // "1.2.0" gives checkNoNewVersionLocalExist with localVersion 1.2.0.
                if (TextUtils.isEmpty(localComp.currentVersion)) {
                    reportNoNewVersionLocalNotExist(localCompId, autoUpgrade);
                } else {
                    reportNoNewVersionLocalExist(localCompId, localComp.currentVersion, autoUpgrade);
                }
            }
        }
    }

    private static void reportNewVersion(V3RespCompInfo compInfo, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringValues = new HashMap<>();
        SafeCollections.put(tagMap, "compId", CompIdUtils.getCompId(compInfo.compId));
        SafeCollections.put(tagMap, "event", "checkNewVersion");
        SafeCollections.put(tagMap, "autoUpgrade", String.valueOf(autoUpgrade));
        // The gray and release versions from the remote entry both go into the string values, so
        // the event records what was offered on each track.
        SafeCollections.put(stringValues, "newGrayVersion", compInfo.getGrayVersion());
        SafeCollections.put(stringValues, "newReleaseVersion", compInfo.getReleaseVersion());
        Logger2.i(LOG_TAG, "checkNewVersion, tagMap : %s, stringMap : %s", tagMap, stringValues);
        VitaContext.getVitaReporter().onReport(COMP_META_REPORT_ID, tagMap, stringValues, null, null);
    }

    /**
     * Sends tags only, with no value maps, because there is no local version to attach.
     */
    private static void reportNoNewVersionLocalNotExist(String compId, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(tagMap, "event", "checkNoNewVersionLocalNotExist");
        SafeCollections.put(tagMap, "autoUpgrade", String.valueOf(autoUpgrade));
        Logger2.i(LOG_TAG, "checkNoNewVersionLocalNotExist, tagMap : %s", tagMap);
        VitaContext.getVitaReporter().onReport(COMP_META_REPORT_ID, tagMap, null, null, null);
    }

    private static void reportNoNewVersionLocalExist(String compId, String localCompVersion, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringValues = new HashMap<>();
        SafeCollections.put(tagMap, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(tagMap, "event", "checkNoNewVersionLocalExist");
        SafeCollections.put(tagMap, "autoUpgrade", String.valueOf(autoUpgrade));
        SafeCollections.put(stringValues, "localVersion", localCompVersion);
        Logger2.i(LOG_TAG, "checkNoNewVersionLocalExist, tagMap : %s, stringMap : %s", tagMap, stringValues);
        VitaContext.getVitaReporter().onReport(COMP_META_REPORT_ID, tagMap, stringValues, null, null);
    }
}
