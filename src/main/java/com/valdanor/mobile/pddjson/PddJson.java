/*
 * Parses JSON strings into objects or lists with a parser class looked up in
 * PddJsonParserRegistry, and reports timing and outcome through a PddJsonReporter created for each
 * call. When no parser is registered or parsing throws, debug mode (AppBuildConfig.debugMode)
 * rethrows a RuntimeException. Otherwise the string is parsed again with JSONFormatUtils and the
 * failure is reported. A start event is sent only after the input checks pass, so null or empty
 * input sends nothing.
 */
package com.valdanor.mobile.pddjson;

import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.stream.JsonReader;
import com.valdanor.core.log.Logger2;
import com.valdanor.mobile.pddjson_annotation.JsonParser2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class PddJson {

  public static <T> T fromJson(String jsonStr, Class<T> clazz) {

    PddJsonReporter pddJsonReporter = new PddJsonReporter();

    // A null class or an empty string returns null before anything is reported.
    if(clazz == null || TextUtils.isEmpty(jsonStr)) {
      return null;
    }

    pddJsonReporter.start("fromJson", clazz.getName());

    Class<?> parserClz = PddJsonParserRegistry.getParserClass(clazz);

    // With no registered parser, debug mode throws before failed() runs, so only the start event
    // is sent. Otherwise the fallback result is returned and a failure is reported with a
    // synthetic exception.
    if(parserClz == null) {
      if(AppBuildConfig.debugMode) {
        throw new RuntimeException("Please check whether the pddjson-plugin is available");
      }
      RuntimeException e = new RuntimeException("Please check whether the pddjson-plugin is available");
      T t = JSONFormatUtils.fromJson(jsonStr, clazz);
      pddJsonReporter.failed(e);
      return t;
    }

    JsonReader jsonReader = new JsonReader(new StringReader(jsonStr));

    try {

      // A new parser is created per call through newInstance(), so each registered parser class
      // needs an accessible no-argument constructor and must implement JsonParser2.
      JsonParser2 jsonParserImp = (JsonParser2)parserClz.newInstance();

      T entity = (T)jsonParserImp.parse(jsonReader);

      pddJsonReporter.success();

      return entity;

    }catch (Exception e) {
      String msg = "fromJson";
      Logger2.error("PddJson", msg, e);
      if(AppBuildConfig.debugMode) {
        // Only the message of the caught exception is carried into the rethrown one.
        throw new RuntimeException(e.getMessage());
      }
      T t = JSONFormatUtils.fromJson(jsonStr, clazz);
      pddJsonReporter.failed(e);
      return t;
    }finally {
      try {
        // Closing in finally releases the reader on success, on the fallback path and on a debug
        // rethrow.
        jsonReader.close();
      }catch (IOException e) {
        Log.e("PddJson", "fromJson", e);
      }
    }

  }

  public static <T> List<T> fromJsonList(String jsonStr, Class<T> clazz) {

    PddJsonReporter pddJsonReporter = new PddJsonReporter();

    // Returns this empty list, not null, for a null class or an empty string.
    List<T> ret = new ArrayList<>();

    if(clazz == null || TextUtils.isEmpty(jsonStr)) {
      return ret;
    }

    pddJsonReporter.start("fromJsonList", clazz.getName());

    Class<?> parserClz = PddJsonParserRegistry.getParserClass(clazz);

    if(parserClz == null) {
      if(AppBuildConfig.debugMode) {
        throw new RuntimeException("Please check whether the pddjson-plugin is available");
      }
      RuntimeException e = new RuntimeException("Please check whether the pddjson-plugin is available");
      List<T> t = JSONFormatUtils.fromJson2List(jsonStr, clazz);
      pddJsonReporter.failed(e);
      return t;
    }

    JsonReader jsonReader = new JsonReader(new StringReader(jsonStr));

    try {

      JsonParser2 jsonParserImp = (JsonParser2)parserClz.newInstance();

      // The input must be a top-level JSON array, and every element is parsed with the same parser
      // instance, so parse() must consume exactly one value per call. For "[]" the loop does not
      // run, and an empty list is reported as a success.
      jsonReader.beginArray();
      while(jsonReader.hasNext()) {
        T entity = (T)jsonParserImp.parse(jsonReader);
        ret.add(entity);
      }
      jsonReader.endArray();
      jsonReader.close();

      pddJsonReporter.success();
    }catch (Exception e) {
      String msg = "fromJsonList";
      Logger2.error("PddJson", msg, e);
      if(AppBuildConfig.debugMode) {
        throw new RuntimeException(e.getMessage());
      }
      // Elements parsed before the error are dropped; the fallback parses the whole string again.
      List<T> t = JSONFormatUtils.fromJson2List(jsonStr, clazz);
      pddJsonReporter.failed(e);
      return t;
    }finally {
      try {
        jsonReader.close();
      }catch (IOException e) {
        Log.e("PddJson", "fromJsonList", e);
      }
    }

    return ret;
  }
}
