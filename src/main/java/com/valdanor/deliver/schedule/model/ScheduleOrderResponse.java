/*
 * Response wrapper whose data holds one PageResponseDTO page of schedule orders.
 */
package com.valdanor.deliver.schedule.model;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class ScheduleOrderResponse extends BaseHttpEntity {

    public PageResponseDTO data;
}
