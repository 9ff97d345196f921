package com.valdanor.pinduoduo.net_adapter;

import java.util.List;

/**
 * The parsed multi-active config: sites and business units.
 */
public class BizUnitMultiActiveModel {
    public long version;
    public String gateWayType;
    public List<SiteModel> siteModelList;
    public List<MultiActiveApiModel> multiActiveApiModelList;
}
