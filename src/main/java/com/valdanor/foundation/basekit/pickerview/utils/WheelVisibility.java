package com.valdanor.foundation.basekit.pickerview.utils;

import android.view.View;

public class WheelVisibility {

    public static void hideWheels(View... wheels) {
        for (View wheel : wheels) {
            if (wheel != null) {
                wheel.setVisibility(View.GONE);
            }
        }
    }
}
