/*
 * Carries a fetch request's component list and virtual-version map. VitaClientImpl.fetch posts
 * both as request body fields, and uses getComponentKeys to decide whether every named component
 * belongs to the v3 fetch API.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FetchReq {
    private List<UpdateComp> components = new ArrayList<UpdateComp>();
    private Map<String, String> virtualVersions = new HashMap<String, String>();

    public List<UpdateComp> getComponents() {
        return components;
    }

    public void setComponents(List<UpdateComp> comps) {
        this.components = comps;
    }

    public void setVirtualVersions(Map<String, String> virtualVersions) {
        this.virtualVersions = virtualVersions;
    }

    public Map<String, String> getVirtualVersions() {
        return virtualVersions;
    }

    /**
     * Collects the name of each component in list order, keeping duplicates and null names.
     * isAllV3Comps skips the empty ones and checks the rest against the v3 list.
     */
    public List<String> getComponentKeys() {
        List<String> result = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(components);
        while (iterator.hasNext()) {
            result.add(((UpdateComp) iterator.next()).name);
        }
        return result;
    }

    @Override
    public String toString() {
        return "FetchReq{" +
                "components=" + components +
                ", virtualVersions=" + virtualVersions +
                '}';
    }
}
