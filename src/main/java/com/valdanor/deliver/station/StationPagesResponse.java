/*
 * Parsed reply of the station pages lookup: data holds the page opened after a manual search and
 * the one opened after a code scan.
 */
package com.valdanor.deliver.station;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.io.Serializable;

public class StationPagesResponse extends BaseHttpEntity implements Serializable {
    public StationPagesData data;

    public static class StationPagesData implements Serializable {
        public String manual_search_page;
        public String scan_code_success_page;

        public StationPagesData() {
        }
    }
}
