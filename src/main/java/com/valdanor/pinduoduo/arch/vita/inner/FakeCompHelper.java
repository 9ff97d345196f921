/*
 * Merges locally configured fake components into the list of components to check for updates.
 * setFakeComps replaces a shared static list, and mergeFakeComps reads that list. For each fake
 * component, the merge either drops the fake in favor of a fetched entry with the same name, or
 * removes that fetched entry and keeps the fake. With the request-optimize switch on, it also adds
 * fake components known only to the version block helper. findUpdateComp is the name lookup used
 * by both the merge and findCurrentVersion.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.block.VersionBlockHelper;
import com.valdanor.pinduoduo.arch.vita.model.FakeComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FakeCompHelper {
    private static final String TAG = "Vita.FakeCompHelper";
    /**
     * Static, so one list serves the whole process; setFakeComps replaces its contents, not the
     * list object.
     */
    private static final List<FakeComponentInfo> fakeComps = new ArrayList<>();

    /**
     * comps must not be null, because addAll throws on null. References are copied, so later
     * setVersion calls in mergeFakeComps also change the caller's objects.
     */
    public static void setFakeComps(List<FakeComponentInfo> comps) {
        fakeComps.clear();
        fakeComps.addAll(comps);
    }

    // Merge the fake comps to UpdateComp from fetcher and return the new list
    public static List<UpdateComp> mergeFakeComps(List<UpdateComp> outCompList) {
        List<FakeComponentInfo> fakeComponents = fakeComps;
        // With no fake comps the result is empty, the version block pass below is skipped, and
        // outCompList is left untouched.
        if (SafeCollections.size(fakeComponents) == 0) {
            return new ArrayList<>(0);
        }
        List<UpdateComp> newList = new ArrayList<>(SafeCollections.size(fakeComponents));
        for (Iterator<FakeComponentInfo> iterator = SafeCollections.iterator(fakeComponents); iterator.hasNext(); ) {
            FakeComponentInfo comp = iterator.next();
            if (comp == null)
                continue;

            // The helper's version replaces the fake comp's own only when isSameVersion accepts
            // the pair, and the change persists in the static list.
            if (ABUtils.enableSoRequestOptimize()) {
                String version = VersionBlockHelper.get().getFakeComponentVersion(comp.getUniqueName());
                if (!TextUtils.isEmpty(version) && VitaUtils.isSameVersion(comp.getVersion(), version)) {
                    Logger2.debug(TAG, "update so version, so:%s oldVer:%s newVer:%s", comp.getUniqueName(), comp.getVersion(), version);
                    comp.setVersion(version);
                }
            }

            UpdateComp inDiffComp = findUpdateComp(outCompList, comp.getUniqueName());
            // If isSameVersion rejects the fetched currentVersion against the fake version, the
            // fake is dropped. If it accepts, the fetched entry is removed from outCompList in
            // place and the fake is kept. With no fetched entry of that name, the fake is kept
            // unchanged.
            if (inDiffComp != null && !VitaUtils.isSameVersion(inDiffComp.currentVersion, comp.getVersion())) {
                // Origin Comp has larger version, cover fake comp
                comp = null;
            } else if (inDiffComp != null) {
                Logger2.debug(TAG, "Fake comp has larger version, remove origin comp");
                outCompList.remove(inDiffComp);
            }

            if (comp != null) {
                Logger2.debug(TAG, "Add Fake comp to checkUpdate: %s; version: %s", comp.getUniqueName(), comp.getVersion());
                newList.add(UpdateComp.fromFakeComp(comp.getUniqueName(), comp.getVersion()));
            }
        }

        if (ABUtils.enableSoRequestOptimize()) {
            // uniqueNames holds only the entries kept above. A fake comp dropped in favor of a
            // fetched entry can therefore still be added here when the helper has a non-empty
            // version for it.
            Set<String> uniqueNames = new HashSet<>();
            for (Iterator<UpdateComp> iterator = SafeCollections.iterator(newList); iterator.hasNext(); ) {
                UpdateComp component = iterator.next();
                if (component != null) {
                    uniqueNames.add(component.name);
                }
            }
            List<String> fakeCompKeys = VersionBlockHelper.get().getAllFakeComp();
            for (Iterator<String> iterator = SafeCollections.iterator(fakeCompKeys); iterator.hasNext(); ) {
                String key = iterator.next();
                if (uniqueNames.contains(key))
                    continue;
                String version = VersionBlockHelper.get().getFakeComponentVersion(key);
                if (!TextUtils.isEmpty(version)) {
                    Logger2.debug(TAG, "add fake component by version block: key=%s ver=%s", key, version);
                    newList.add(UpdateComp.fromFakeComp(key, version));
                }
            }
        }

        return newList;
    }

    /**
     * Returns null both when no entry has the name and when the matching entry's currentVersion is
     * null.
     */
    public static String findCurrentVersion(List<UpdateComp> fetcherList, String componentName) {
        UpdateComp comp = findUpdateComp(fetcherList, componentName);
        if (comp != null) {
            return comp.currentVersion;
        } else {
            return null;
        }
    }

    /**
     * Linear scan that returns the first entry whose name equals componentName; TextUtils.equals
     * treats two nulls as equal. A null or empty list returns null.
     */
    public static UpdateComp findUpdateComp(List<UpdateComp> fetcherList, String componentName) {
        if (fetcherList != null && SafeCollections.size(fetcherList) > 0) {
            for (Iterator<UpdateComp> iterator = SafeCollections.iterator(fetcherList); iterator.hasNext(); ) {
                UpdateComp comp = iterator.next();
                if (TextUtils.equals(comp.name, componentName)) {
                    return comp;
                }
            }
        }
        return null;
    }
}
