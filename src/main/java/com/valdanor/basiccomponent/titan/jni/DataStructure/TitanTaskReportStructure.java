package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.HashMap;

/**
 * A task report as native serialises it: tags, string fields and numeric values. The key
 * "fileds" is the name native writes.
 */
public class TitanTaskReportStructure {
    public HashMap<String, String> tags;
    public HashMap<String, String> fileds;
    public HashMap<String, Long> values;
}
