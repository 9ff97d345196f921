/*
 * Holds a local config version: cv, cvv and md5, read from JSON keys of the same names. It lazily
 * builds a CvParser for cv, and isValid uses that parser to judge the version; toString leaves out
 * md5.
 */
package com.valdanor.pinduoduo.arch.config.mango.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.Serializable;

public class LocalConfigVer implements Serializable {
    @SerializedName("cv")
    public String cv;
    @SerializedName("cvv")
    public String cvv;
    @SerializedName("md5")
    public String md5;

    @Override
    public String toString() {
        return "LocalConfigVer{" +
                "cv='" + cv + '\'' +
                ", cvv=" + cvv +
                '}';
    }

    public LocalConfigVer(String cv, String cvv) {
        this.cv = cv;
        this.cvv = cvv;
    }

    private transient Supplier<CvParser> parser = null;

    public Supplier<CvParser> getParser() {
        // The parser supplier is created on first use and then kept. Because it is transient, it
        // is rebuilt after deserialization. An empty or null cv gives CvParser.empty() instead of
        // being parsed.
        if (parser == null) {
            parser = Functions.cache(new Supplier<CvParser>() {
                @Override
                public CvParser get() {
                    if (TextUtils.isEmpty(cv)) {
                        return CvParser.empty();
                    }
                    return new CvParser(cv);
                }
            });
        }
        return parser;
    }

    public boolean isValid() {
        return getParser() != null && getParser().get() != null && getParser().get().isValid();
    }

    /**
     * A version with empty cv and cvv, whose parser is therefore CvParser.empty().
     */
    public static LocalConfigVer empty() {
        return new LocalConfigVer("", "");
    }
}
