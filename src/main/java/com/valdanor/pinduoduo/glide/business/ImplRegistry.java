/*
 * Static slots where the host registers implementation classes; ImageBusiness.createImpl
 * instantiates providerClass reflectively, so that class needs an accessible no-argument
 * constructor.
 */
package com.valdanor.pinduoduo.glide.business;

import com.valdanor.pinduoduo.glide.config.provider.ConfigProvider;
import com.valdanor.pinduoduo.glide.monitor.ImageReportDelegate;

public class ImplRegistry {
    public static Class<? extends BusinessProvider> providerClass;
    public static Class<? extends ImageReportDelegate> monitorClass;
    public static Class<? extends ConfigProvider> configClass;
}
