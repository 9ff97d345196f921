package com.valdanor.pinduoduo.net_adapter;

import java.util.List;

/**
 * A site of the multi-active setup and the hosts that reach it.
 */
public class SiteModel {
    public int id;
    public List<String> hosts;
}
