/*
 * URL filter given to the CDN client as its strategy. With PNet enabled in GlideConfigManager it
 * defers to ImageBusiness.shouldUseCdn; otherwise a URL is accepted only if OkHttpDomainDetector
 * supports its domain.
 */
package com.valdanor.pinduoduo.glide.cdn;

import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;
import com.valdanor.pinduoduo.glide.okhttp.OkHttpDomainDetector;

public class PdicSupportChecker implements CdnUrlFilter {
    @Override
    public boolean accepts(String url) {
        if (GlideConfigManager.getInstance().isPNetEnabled()) {
            return ImageBusiness.shouldUseCdn(url);
        }
        return OkHttpDomainDetector.isSupportedDomain(url);

    }
}
