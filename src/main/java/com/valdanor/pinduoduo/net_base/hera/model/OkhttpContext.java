package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * Okhttp-side state of a request, tagged on the okhttp Request.
 */
public class OkhttpContext {
    public OkhttpChannelModel channelModel;
}
