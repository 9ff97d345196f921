/*
 * Factory the CDN client uses for its request fetcher. With PNet enabled it returns the fetcher
 * from ImageBusiness.getCdnSource when one is present. Otherwise it builds a CdnDataFetcher
 * labelled with the pair's string, or with the default label when PNet is off or no label came
 * back.
 */
package com.valdanor.pinduoduo.glide.cdn;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcherFactory;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;
import com.valdanor.pinduoduo.glide.okhttp.CdnDataFetcher;

public class PnetFetcherBuilder implements CdnFetcherFactory {
    @Override
    public CdnFetcher build() {
        if (GlideConfigManager.getInstance().isPNetEnabled()) {
            Pair<CdnFetcher, String> pair = ImageBusiness.getCdnSource();
            if (pair != null && pair.first != null) {//非空说明能从pnet拿到所需Fetcher
                return pair.first;
            }
            //未能从pnet拿到fetcher时，回退到CdnDataFetcher下载。
            return new CdnDataFetcher(pair != null && pair.second != null ? pair.second : "okhttp_for_pnet_no_hit_gray");
        }
        return new CdnDataFetcher("okhttp_for_pnet_no_hit_gray");
    }
}
