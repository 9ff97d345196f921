package com.valdanor.pinduoduo.net_base.hera.model;

import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;

/**
 * Channel detail of a request sent by the pnet client.
 */
public class PnetChannelDetailModel extends MultiActiveInfo {
    public PnetDetailModel pnetDetailModel;
}
