/*
 * Response to the account-open request; OpenData declares no fields, so callers read only the
 * inherited success and error fields.
 */
package com.valdanor.deliver.home.bean;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.io.Serializable;

public class OpenResponse extends BaseHttpEntity implements Serializable {

    public OpenData data;

    public class OpenData implements Serializable {

    }
}
