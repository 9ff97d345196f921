package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * The pnet channel detail under the name the reporting code of this version uses.
 */
public class PnetRecord extends PnetChannelDetailModel {
}
