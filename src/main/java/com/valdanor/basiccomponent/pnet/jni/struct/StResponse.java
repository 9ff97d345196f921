package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.ArrayList;
import java.util.HashMap;

public class StResponse {
    public int statusCode;
    public HashMap<String, ArrayList<String>> headers;
    public byte[] body;
    public String httpVersion;
}
