/*
 * Holds one frame-rate report: a list of FPS and dropped-frame entries, shared extra info and a
 * string map of other data. The nested Builder fills a single instance through chained setters.
 */
package com.valdanor.pinduoduo.apm.caton.protocol;

import com.valdanor.pinduoduo.apm.caton.FpsAndDropFrameInfo;
import com.valdanor.pinduoduo.apm.common.protocol.ExtraInfo;

import java.util.List;
import java.util.Map;

public class FpsPayload {
  private List<FpsAndDropFrameInfo> dataInfo;
  private ExtraInfo extraInfo;
  private Map<String, String> otherData;

  public static class Builder {
    private Builder() {}

    public static Builder create() {
      return new Builder();
    }

    FpsPayload payload = new FpsPayload();

    public Builder setDataInfo(List<FpsAndDropFrameInfo> dataInfo) {
      payload.dataInfo = dataInfo;
      return this;
    }

    public Builder setExtraInfo(ExtraInfo extraInfo) {
      payload.extraInfo = extraInfo;
      return this;
    }

    public Builder setOtherData(Map<String, String> otherData) {
      payload.otherData = otherData;
      return this;
    }

    /**
     * Returns the builder's own instance, not a copy, so setters called after build still change
     * the returned payload.
     */
    public FpsPayload build() {
      return payload;
    }
  }
}
