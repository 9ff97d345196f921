/*
 * Page header settings for web pages, each carried as a string.
 */
package com.valdanor.deliver.web.bean;

/**
 * 供前端配置页面额外信息，如头部，是否有返回键
 */
public class WebHeadInfo {
    public String title;
    public String hideBackButton;

    public String hideBar;
}
