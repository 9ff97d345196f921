package com.valdanor.pinduoduo.net_base.hera.model.multiactive;

/**
 * Multi-active routing info of a request, as the adapter returns it. The fields are those of the
 * channel detail model.
 */
public class MultiActiveInfo extends com.valdanor.pinduoduo.net_base.hera.model.MultiActiveInfo {
}
