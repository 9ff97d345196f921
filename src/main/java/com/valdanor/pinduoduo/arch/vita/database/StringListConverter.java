/*
 * Turns a list of strings into JSON text and back with JSONFormatUtils, mapping a null list to
 * null.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;

public class StringListConverter {
  public String toJson(List<String> list) {
    if (list == null) {
      return null;
    }
    return JSONFormatUtils.toJson(list);
  }

  public List<String> fromJson(String json) {
    return JSONFormatUtils.fromJson2List(json, String.class);
  }
}
