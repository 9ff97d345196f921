package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * The okhttp channel detail under the name the reporting code of this version uses.
 */
public class OkhttpMultiActiveInfo extends OkhttpDetail {
}
