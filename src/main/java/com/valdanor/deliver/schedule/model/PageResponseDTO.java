/*
 * One page of schedule orders: the total count, whether a next page exists, and this page's
 * orders.
 */
package com.valdanor.deliver.schedule.model;

import java.io.Serializable;
import java.util.List;

public class PageResponseDTO implements Serializable {
    public int total;
    public boolean has_next_page;
    public List<ScheduleOrderDTO> list;
}
