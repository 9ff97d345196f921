package com.valdanor.foundation.basekit.pickerview.listener;

import com.valdanor.foundation.basekit.pickerview.TimePickerDialog;

/**
 * Receives the date and time chosen in TimePickerDialog, as epoch millis.
 */
public interface OnTimeSetListener {
    void onTimeSet(TimePickerDialog dialog, long millis);
}
