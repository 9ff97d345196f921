/*
 * Holds a single public scheme string with no behaviour of its own.
 */
package com.valdanor.foundation;

public class MsgRouterInfo {
    public String scheme;

    public MsgRouterInfo() {
    }
}
