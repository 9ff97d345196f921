/*
 * Serializable station location with coordinates, region ids and names, address, title and a
 * distance text.
 */
package com.valdanor.foundation.basekit.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class StationPositionInfo implements Serializable {
    public double latitude;
    public double longitude;
    /**
     * Boxed Integer, unlike province_id and district_id, so city and street ids can stay null when
     * absent.
     */
    public Integer city_id;
    public String city_name;
    public int province_id;
    public String province_name;
    public int district_id;
    public String district_name;
    public Integer street_id;
    public String street_name;
    public String address;
    public String title;
    public String distance_desc;

    /**
     * Only the address decides validity; a null or empty address fails, and zero coordinates still
     * pass.
     */
    public boolean isValid(){
        return  !TextUtils.isEmpty(address);
    }
}
