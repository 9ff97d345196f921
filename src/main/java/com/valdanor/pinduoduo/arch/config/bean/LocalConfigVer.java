/*
 * Records the locally held config version cv, its companion cvv and an md5, and lazily parses cv
 * into a CvParser. Equality and hashing use only cv and cvv, so two records that differ only in
 * md5 are equal. Validity comes from the parser. An empty cv yields CvParser.createEmpty() instead
 * of parsing.
 */
package com.valdanor.pinduoduo.arch.config.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.util.CvParser;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.Serializable;
import java.util.Objects;

public class LocalConfigVer implements Serializable {
    @SerializedName("cv")
    public String cv;
    @SerializedName("cvv")
    public String cvv;
    @SerializedName("md5")
    public String md5;

    /**
     * Because the field is transient, it is null after Java deserialization, and getParser
     * rebuilds it on first use.
     */
    private transient Supplier<CvParser> parser = null;

    @Override
    public String toString() {
        return "LocalConfigVer{" +
                "cv='" + cv + '\'' +
                ", cvv=" + cvv +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalConfigVer that = (LocalConfigVer) o;
        return SafeCollections.equal(cv, that.cv) && SafeCollections.equal(cvv, that.cvv);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cv, cvv);
    }

    public LocalConfigVer(String cv, String cvv) {
        this.cv = cv;
        this.cvv = cvv;
    }

    /**
     * The supplier is created once, wrapped with Functions.cache and stored, so later calls return
     * the same supplier object.
     */
    public Supplier<CvParser> getParser() {
        if (parser == null) {
            parser = Functions.cache(new Supplier<CvParser>() {
                @Override
                public CvParser get() {
                    // cv is read when get runs, not when the record is built.
                    if (TextUtils.isEmpty(cv)) {
                        return CvParser.createEmpty();
                    }
                    return new CvParser(cv);
                }
            });
        }
        return parser;
    }


    /**
     * isValid calls getParser repeatedly, and it relies on the cached supplier to avoid re-parsing
     * cv.
     */
    public boolean isValid() {
        return getParser() != null && getParser().get() != null && getParser().get().isValid();
    }

    /**
     * Both strings are empty, so the parser for this record comes from createEmpty.
     */
    public static LocalConfigVer empty() {
        return new LocalConfigVer("", "");
    }

}
