package com.valdanor.pinduoduo.entity;

/**
 * The content of an in-app global notification.
 */
public class GlobalEntity {
}
