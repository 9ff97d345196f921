package com.valdanor.deliver.web.bean;

/**
 * 网页设置信息
 */
public class WebPageSettingInfo {
    // 标题
    public String title;
    // 透明
    public String transparent;
    // 隐藏全部导航栏
    public String hideBar;
    // 隐藏返回键
    public String hideBackButton;
}
