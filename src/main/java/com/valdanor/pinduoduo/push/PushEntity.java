package com.valdanor.pinduoduo.push;

/**
 * A push message shown to the user as a notification or an in-app preview.
 */
public class PushEntity {
}
