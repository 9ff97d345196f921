/*
 * Holds a label text, its color string and the status code it was built for;
 * WayBillInfo.getTextStyle creates these.
 */
package com.valdanor.deliver.home.bean;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;

public class TextStyle {
    public static PatchInvoker efixTag;
    public int statusCode;
    public String color;
    public String text;


    public TextStyle(String text, String color, int statusCode) {
        // When a patch accepts the constructor call, all three fields keep their defaults: null
        // strings and code 0.
        if (PatchProxy.proxy(new Object[]{text, color, Integer.valueOf(statusCode)}, this, efixTag, false, 1089).accepted) {
            return;
        }
        this.statusCode = statusCode;
        this.color = color;
        this.text = text;
    }
}
