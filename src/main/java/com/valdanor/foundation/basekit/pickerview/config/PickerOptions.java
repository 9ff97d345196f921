package com.valdanor.foundation.basekit.pickerview.config;

import android.graphics.Color;

import com.valdanor.foundation.basekit.pickerview.listener.DateSetListener;
import com.valdanor.foundation.basekit.pickerview.listener.OnTimeSetListener;
import com.valdanor.foundation.basekit.pickerview.type.PickerType;

/**
 * Settings shared by a picker dialog, its wheels and their adapters.
 */
public class PickerOptions {
    public PickerType type = PickerType.ALL;
    /** Whether the wheels below the year wrap around. */
    public boolean cyclic = true;

    /** Range and starting point in epoch millis; 0 leaves a bound open and starts at now. */
    public long minMillis;
    public long maxMillis;
    public long currentMillis;

    /** Unit text shown after each number, e.g. "年"; empty for none. */
    public String yearFormat = "";
    public String monthFormat = "";
    public String dayFormat = "";
    public String hourFormat = "";
    public String minuteFormat = "";

    public String titleText = "";
    public String cancelText = "Cancel";
    public String confirmText = "OK";

    /** Colour of the dialog's title divider. */
    public int backgroundColor = 0xFFE0E0E0;
    public int textColor = 0xFF9C9C9C;
    public int selectedTextColor = Color.BLACK;
    /** Item text size in sp. */
    public int textSize = 16;

    public DateSetListener dateListener;
    public OnTimeSetListener timeListener;
}
