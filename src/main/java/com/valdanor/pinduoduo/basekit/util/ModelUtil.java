package com.valdanor.pinduoduo.basekit.util;

public class ModelUtil {
    /** The device model trimmed, with runs of blanks made one space; "" for null. */
    public static String normalize(String model) {
        return model == null ? "" : model.trim().replaceAll("\\s+", " ");
    }
}
