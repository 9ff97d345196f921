package com.valdanor.foundation.basekit.pickerview.listener;

import com.valdanor.foundation.basekit.pickerview.TimeEntity;

/**
 * Receives the start and end time chosen in CostomPickerDialog.
 */
public interface DateSetListener {
    void onDateSet(TimeEntity timeEntity);
}
