package com.valdanor.pinduoduo.glide.localwatermark;

import com.bumptech.glide.load.model.ImageLoadRecord;

/**
 * A CDN watermark step parsed from a request URL (see WatermarkManager.parseWatermarkInfo) so that
 * the mark can be drawn on the client instead.
 */
public class WatermarkInfo {
    /** The full request URL the watermark step was parsed from. */
    public String url;
    /** URL of the watermark image itself, decoded from the step's base64 token. */
    public String watermarkUrl;
    /** "south" or "north". */
    public String gravity;
    public long loadId;
    public ImageLoadRecord record;

    @Override
    public String toString() {
        return "WatermarkInfo{url='" + url + "', watermarkUrl='" + watermarkUrl + "', gravity='" + gravity
                + "', loadId=" + loadId + '}';
    }
}
