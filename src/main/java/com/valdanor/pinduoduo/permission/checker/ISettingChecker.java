package com.valdanor.pinduoduo.permission.checker;

import android.content.Context;

import java.util.Map;

public interface ISettingChecker {
    Map<String, Integer> getAllSettingStatus(Context context);
}
