/*
 * Carries a query request: components, virtual versions and index components, which
 * VitaClientImpl.query posts as the components, virtual_versions and indices body fields.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryReq {
    private List<UpdateComp> components = new ArrayList<UpdateComp>();
    private Map<String, String> virtualVersions = new HashMap<String, String>();
    /**
     * Index components; when this list is empty, query sends null for the indices field in place
     * of an empty list.
     */
    private List<UpdateComp> indices = new ArrayList<UpdateComp>();

    public void setComponents(List<UpdateComp> comps) {
        this.components = comps;
    }

    public List<UpdateComp> getComponents() {
        return components;
    }

    public void setVirtualVersions(Map<String, String> virtualVersions) {
        this.virtualVersions = virtualVersions;
    }

    public Map<String, String> getVirtualVersions() {
        return virtualVersions;
    }

    public void setIndices(List<UpdateComp> indices) {
        this.indices = indices;
    }

    public List<UpdateComp> getIndices() {
        return indices;
    }

    @Override
    public String toString() {
        return "QueryReq{" +
                "components=" + components +
                ", virtualVersions=" + virtualVersions +
                ", indices=" + indices +
                '}';
    }
}
