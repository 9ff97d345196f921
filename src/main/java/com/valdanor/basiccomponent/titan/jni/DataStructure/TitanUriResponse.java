package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The HTTP reply native got for a long-link task.
 */
public class TitanUriResponse {
    public int statusCode;
    public HashMap<String, ArrayList<String>> headers;
    public byte[] body;
}
