package com.valdanor.pinduoduo.arch.vita.model;

/**
 * Handle returned by VitaFetchBuilder.fetch(); the result itself reaches the fetch listener.
 */
public class VitaFetchReq {
}
