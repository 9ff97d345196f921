/*
 * Interface for writing text under a tag, reading it back with a size limit, and appending into a
 * builder.
 */
package com.valdanor.pinduoduo.apm.common.interfaces;

public interface TextSink
{
    boolean isEnabled();

    void writeString(String tag, String value);

    String readString(String tag, long maxSize);

    boolean appendTo(StringBuilder builder);
}
