/*
 * Static entry points to reset state and to report a typed string.
 */
package com.valdanor.pinduoduo.net_interface;

public class NetInterface {

    public static void reset() {
    }


    public static void report(int type, String report) {
    }


}
