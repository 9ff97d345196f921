package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * A channel of a request with its config; isMain marks the one whose result reached the caller.
 */
public class ChannelInfo extends ChannelModel {
    public boolean isMain;
    public ChannelConfig config;

    public static class ChannelConfig {

        public String channelType;
        public boolean enabled;
    }
}
