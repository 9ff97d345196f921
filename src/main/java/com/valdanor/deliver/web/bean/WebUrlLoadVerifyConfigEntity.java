/*
 * Gson fills these two string lists from white_host_list and white_scheme_list; absent keys leave
 * them null.
 */
package com.valdanor.deliver.web.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WebUrlLoadVerifyConfigEntity {
    @SerializedName("white_host_list")
    public List<String> hostList;

    @SerializedName("white_scheme_list")
    public List<String> schemeList;
}
