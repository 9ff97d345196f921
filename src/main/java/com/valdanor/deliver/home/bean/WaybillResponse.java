/*
 * Wraps the waybill page response, whose data body is read into a WayBillInfo.
 */
package com.valdanor.deliver.home.bean;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.io.Serializable;

public class WaybillResponse extends BaseHttpEntity implements Serializable {

    public WayBillInfo data;

}
