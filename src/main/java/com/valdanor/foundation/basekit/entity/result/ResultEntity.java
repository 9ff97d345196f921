/*
 * HTTP response entity whose whole payload is one string, read from the JSON field "result".
 */
package com.valdanor.foundation.basekit.entity.result;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

/***
 * 单一结果返回
 */
public class ResultEntity extends BaseHttpEntity {
    @SerializedName("result")
    public String result;
}
