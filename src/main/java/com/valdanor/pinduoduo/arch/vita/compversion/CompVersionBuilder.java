/*
 * Turns a component id and version, or a collection of resolved URI files, into lists of
 * ComponentKey values. Both paths drop entries whose id is empty and put "0.0.0" in place of an
 * empty version, so every key they produce has a non-empty id and version.
 */
package com.valdanor.pinduoduo.arch.vita.compversion;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.vita.component.ComponentKey;
import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CompVersionBuilder {
    /**
     * 都只接受直接输入，用于标识一个组件
     *
     * @param compId   如果为null或空串，会返回空列表
     * @param compVers 如果为null或空串，会使用虚拟版本"0.0.0"
     */
    public static List<ComponentKey> ofCompIdVersion(String compId, String compVers) {
        if (TextUtils.isEmpty(compId)) {
            return new ArrayList<>();
        }
        if (TextUtils.isEmpty(compVers)) {
            compVers = "0.0.0";
        }

        return Collections.singletonList(new ComponentKey(compId, compVers));
    }

    /**
     * Keeps the collection's iteration order and any duplicate keys. A null collection throws when
     * the loop starts.
     */
    public static List<ComponentKey> fromUriFiles(Collection<VitaUriFile> files) {
        List<ComponentKey> compKeys = new ArrayList<ComponentKey>();
        for (VitaUriFile f : files) {
            final String compId = f.getCompId();
            String compVer = f.getCompVersion();
            if (TextUtils.isEmpty(compId)) {
                continue;
            }
            if (TextUtils.isEmpty(compVer)) {
                compVer = "0.0.0";
            }
            compKeys.add(new ComponentKey(compId, compVer));
        }
        return compKeys;
    }
}
