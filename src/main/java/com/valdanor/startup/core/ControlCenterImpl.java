package com.valdanor.startup.core;

import com.valdanor.pinduoduo.arch.config.IControlCenter;

/**
 * 配置中心实现;
 * */
public class ControlCenterImpl implements IControlCenter {
}
