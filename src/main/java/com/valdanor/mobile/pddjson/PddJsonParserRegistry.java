/*
 * Maps model classes to the parser classes PddJson instantiates for them, filled with four fixed
 * pairs when this class is first initialized.
 */
package com.valdanor.mobile.pddjson;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem_PddJsonParser;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpItemWrapper_PddJsonParser;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpItem_PddJsonParser;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpTrackConfigModel;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpTrackConfigModel_PddJsonParser;

import java.util.HashMap;

public class PddJsonParserRegistry {

  /**
   * Keyed by Class objects, which compare by identity, so a subclass of a registered model is a
   * different key.
   */
  public static final HashMap<Class<?>, Class<?>> parserMap = new HashMap<>();

  static {
    registerParsers();
  }

  /**
   * PddJson treats a null result from this lookup as a missing parser and takes its fallback path.
   */
  public static Class<?> getParserClass(Class<?> clz) {
    return (Class<?>)SafeCollections.get(parserMap, clz);
  }

  /**
   * Each value must implement JsonParser2 and have a no-argument constructor; calling this again
   * puts the same four pairs.
   */
  public static void registerParsers() {
    SafeCollections.put(parserMap, ABItem.class, ABItem_PddJsonParser.class);
    SafeCollections.put(parserMap, AbExpTrackConfigModel.class, AbExpTrackConfigModel_PddJsonParser.class);
    SafeCollections.put(parserMap, ABExpPairs.ABExpItemWrapper.class, ABExpItemWrapper_PddJsonParser.class);
    SafeCollections.put(parserMap, ABExpPairs.ABExpItem.class, ABExpItem_PddJsonParser.class);
  }

}
