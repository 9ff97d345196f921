/*
 * Contract for generated parsers: read one value from the reader and return the built object.
 */
package com.valdanor.mobile.pddjson_annotation;

import com.google.gson.stream.JsonReader;

public interface JsonParser2<T>{
  T parse(JsonReader jsonReader) throws Exception;
}
