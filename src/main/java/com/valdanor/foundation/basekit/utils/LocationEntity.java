/*
 * Process-wide holder of the last known location as public static fields. Only latitude and
 * longitude have setters, so accuracy and provider are assigned directly, and all four hold their
 * defaults (0 or null) until someone sets them.
 */
package com.valdanor.foundation.basekit.utils;

public class LocationEntity {

    public static double latitude; //纬度
    public static double longitude; //经度
    public static float accuracy; //位置精度
    public static String provider; //位置信息来源

    public static void setLatitude(double latitude) {
        LocationEntity.latitude = latitude;
    }

    public static void setLongitude(double longitude) {
        LocationEntity.longitude = longitude;
    }

}
