package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * One channel tried for a request, with its detail.
 */
public class ChannelModel {
    public boolean requestInfo;
    public MultiActiveInfo detail;
}
