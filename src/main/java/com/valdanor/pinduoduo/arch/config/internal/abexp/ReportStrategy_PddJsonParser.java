/*
 * Reads one ReportStrategy from a JSON object in streaming form, copying the integer arrays "vids"
 * and "times" into int[] and reading "delay" as an int. Any other field is skipped, and a field
 * that is absent keeps the bean's default. For example {"vids":[3,5],"delay":2,"x":1} gives vids
 * [3,5] and delay 2, and leaves times unset. A non-integer array element makes nextInt throw, and
 * parse passes that exception on.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonParser2;

import java.util.ArrayList;

public final class ReportStrategy_PddJsonParser implements JsonParser2<AbExpTrackConfigModel.ReportStrategy> {
  @Override
  public AbExpTrackConfigModel.ReportStrategy parse(JsonReader jsonReader) throws Exception {
    // A null reader yields a null bean rather than an exception.
    if (jsonReader == null)
    return null;
    AbExpTrackConfigModel.ReportStrategy bean = new AbExpTrackConfigModel.ReportStrategy();
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String nextName = jsonReader.nextName();
      if ("vids".equals(nextName)) {
        jsonReader.beginArray();
        // The element count isn't known until the array ends, so elements are buffered in a list
        // and then copied into an int[] of exact size.
        ArrayList<Integer> vidsList = new ArrayList<>(); int cnt;
        while (jsonReader.hasNext()) {
          vidsList.add(jsonReader.nextInt());
        }
        cnt = vidsList.size();
        int[] vids = new int[cnt];
        for (int i = 0; i < cnt; ++i) vids[i] = vidsList.get(i);
        jsonReader.endArray();
        bean.setVids(vids);
      } else if ("times".equals(nextName)) {
        jsonReader.beginArray();
        ArrayList<Integer> timesList = new ArrayList<>(); int cnt;
        while (jsonReader.hasNext()) {
          timesList.add(jsonReader.nextInt());
        }
        cnt = timesList.size();
        int[] times = new int[cnt];
        for (int i = 0; i < cnt; ++i) times[i] = timesList.get(i);
        jsonReader.endArray();
        bean.setTimes(times);
      } else if ("delay".equals(nextName)) {
        bean.setDelay(jsonReader.nextInt());
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
    return bean;
  }
}
