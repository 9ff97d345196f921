package com.valdanor.foundation.basekit.pickerview.type;

/**
 * Which wheels a picker shows: ALL shows year, month, day, hour and minute; the others hide the
 * wheels they leave out (see DateWheels.findWheels).
 */
public enum PickerType {
    ALL,
    YEAR_MONTH_DAY,
    YEAR_MONTH,
    YEAR,
    MONTH_DAY_HOUR_MIN,
    HOURS_MINS
}
