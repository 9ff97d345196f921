/*
 * Wraps one PerfactInfo as the reply to the station info query.
 */
package com.valdanor.deliver.perfactInfo;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class PerfactInfoResponse extends BaseHttpEntity {
     /**
      * Package-private, so only code in this package, such as CheckStationInfoActivity, reads it.
      */
     PerfactInfo data;
}
