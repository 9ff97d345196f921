/*
 * Looks up image bytes bundled as local component resources before a network fetch. At
 * construction the singleton reads a comma-separated suffix list from GlideOptimizeParams into a
 * static list. getComponentBytes parses the URL in a load record, and loadResource asks
 * ImageBusiness for a resource keyed by domain plus path only when the path's suffix is in that
 * list. A non-empty hit marks the record's resource as component.
 */
package com.valdanor.pinduoduo.glide.cdn;

import com.bumptech.glide.util.Clock;

import android.text.TextUtils;

import com.bumptech.glide.load.model.ImageLoadRecord;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ComponentResourceManager {
    private static ComponentResourceManager instance;
    /**
     * Suffixes are lowercase and hold no dot. A config of "png,,JPG" yields [png, jpg], because
     * empty entries are skipped.
     */
    private static final List<String> componentTypes = new ArrayList<>();

    private ComponentResourceManager() {
        updateConfig();
    }

    public static ComponentResourceManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    /**
     * Any exception, such as a null config value, is logged, and the list stays in whatever state
     * it had reached.
     */
    private void updateConfig() {
        try {
            String value = GlideOptimizeParams.getInstance().getComponentResourceType();
            String[] types = value.split(",");
            componentTypes.clear();
            for (String type : types) {
                if (!TextUtils.isEmpty(type)) {
                    componentTypes.add(type.toLowerCase());
                }
            }
        } catch (Exception e) {
            Logger2.error("Image.ComponentParse", "updateConfig occur e:", e);
        }
    }

    /**
     * Returns null for a null record, an empty URL, a record marked to skip components, a URL that
     * fails to parse, or a miss. A parse failure is logged, not thrown.
     */
    public byte[] getComponentBytes(final ImageLoadRecord record, long startMills) {
        if (record == null) return null;

        byte[] result = null;
        final String originUrl = record.originUrl;
        long loadId = record.loadId;

        if (record.emptyUrl) {
            Logger2.info("Image.ComponentParse", "originUrl empty, loadId:" + loadId);
            return null;
        }

        if (record.ignoreComponent) {
            Logger2.info("Image.ComponentParse", "ignore, loadId:" + loadId);
            return null;
        }

        try {
            final URI uri = URI.create(originUrl);
            final String path = uri.getPath();
            ComponentResource componentResource = loadResource(loadId, path, originUrl);
            if (componentResource != null && componentResource.getData() != null && componentResource.getData().length != 0) {
                record.resource = "component";
                result = componentResource.getData();
            }
        } catch (Exception error) {
            Logger2.info("Image.ComponentParse", error);
        }
        // Elapsed time since startMills is stored on a miss too, and anything over 50 ms logs a
        // warning.
        record.fComponent = Clock.elapsedSince(startMills);
        long total = record.fComponent;
        if (total > 50) {
            Logger2.warn("Image.ComponentParse", "loadId:%d, unexpected find total:%d", loadId, total);
        }
        return result;
    }

    /**
     * The key is the URL's domain followed by its path. A resource that exists but is empty is
     * still returned, with a warning, and getComponentBytes then treats it as a miss.
     */
    public ComponentResource loadResource(long loadId, String path, String url) {
        if (isSupportedUrl(path)) {
            String domain = UrlUtil.getDomain(url);
            String domainAndPath = domain + path;
            if (ImageBusiness.hasComponentResource(domainAndPath)) {
                Logger2.info("Image.ComponentParse", "loadId:" + loadId + ", --->getResourceByteArray yes--->, domainAndPath:" + domainAndPath);
                final ComponentResource componentResource = ImageBusiness.getComponentResource(domainAndPath);
                if (isEmptyResource(componentResource)) {
                    Logger2.warn("Image.ComponentParse", "loadId:" + loadId + ", component getResourceByteArray return null, domainAndPath:" + domainAndPath);
                }
                return componentResource;
            }
        }

        return null;
    }

    public boolean isEmptyResource(ComponentResource componentResource) {
        return componentResource == null || componentResource.getData() == null || componentResource.getData().length == 0;
    }

    /**
     * Compares the text after the last dot with the suffix list, so "/a/b.PNG" becomes "png". An
     * empty path, or one with no dot, is rejected.
     */
    private boolean isSupportedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        url = url.toLowerCase();
        int index = SafeCollections.lastIndexOf(url, ".");
        if (index == -1) {
            return false;
        }
        String suffix = SafeIndexUtils.safeSubstring(url, ++index);
        return componentTypes.contains(suffix);
    }

    /**
     * The instance is created when InstanceHolder is first used, which runs the constructor and
     * updateConfig once.
     */
    private static class InstanceHolder {
        static ComponentResourceManager instance = new ComponentResourceManager();
    }
}
