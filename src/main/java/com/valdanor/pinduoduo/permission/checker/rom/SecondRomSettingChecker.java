package com.valdanor.pinduoduo.permission.checker.rom;

import com.valdanor.pinduoduo.permission.checker.BaseSettingChecker;

public class SecondRomSettingChecker extends BaseSettingChecker {
}
