/*
 * Reads the "virtualVersion" field from a so-file info JSON string, and clears an update
 * component's flatSoDiff flag unless the store holds a virtual version for that component's name.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionStore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SoDiffUtils {
    private static final String TAG = "SoDiffUtils";

    public static String parseVirtualVersion(String soFileInfoJson){
        if(!TextUtils.isEmpty(soFileInfoJson)){
            try{
                JSONObject jsonObject = new JSONObject(soFileInfoJson);
                final String virtualVersion = jsonObject.optString("virtualVersion");
                // optString returns "" for a missing key, so a missing field and an empty one both
                // become null.
                return ((!TextUtils.isEmpty(virtualVersion)) ? virtualVersion : null);
            } catch (Exception e) {
                Logger2.e(TAG, "parseVirtualVersion", e);
                return null;
            }
        } else {
            return null;
        }
    }
    public static void filterFlatSoDiff(List<UpdateComp> comps,
                                        VirtualVersionStore virtualVersionStore){
        // comps must be non-null, since isEmpty is called on it directly.
        if(comps.isEmpty()){
            return;
        }
        // Keys of this map are component names; only key presence is checked.
        final Map<String, String> virtualVersionSet = virtualVersionStore.getVirtualVersionMap();
        Iterator iterator = SafeCollections.iterator(comps);
        while(iterator.hasNext()){
            UpdateComp comp = (UpdateComp) iterator.next();
            if(comp != null){
                // The flag can only be cleared, never set: true with no stored name becomes false,
                // and false stays false.
                comp.flatSoDiff = (comp.flatSoDiff && virtualVersionSet.containsKey(comp.name));
            }
        }
    }
}
