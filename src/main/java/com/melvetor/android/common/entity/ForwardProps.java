/*
 * Holds a navigation target as three strings (url, type, props) that can pass between Android
 * components as a Parcelable, be stored through Java serialization, or be rendered as JSON. The
 * Parcel constructor must read the fields in the same order that writeToParcel writes them, and
 * toString builds on toJsonObject.
 */
package com.melvetor.android.common.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardProps implements Parcelable, Serializable {

    /**
     * Fixed so that serialized instances stay readable after the class changes; altering it makes
     * earlier serialized data fail to load.
     */
    private static final long serialVersionUID = -2884830987064076542L;

    private String url;

    /**
     * type可以为空
     */
    private String type;

    /**
     * url中需要的参数
     */

    private String props;

    /**
     * A null or empty url leaves every field null instead of throwing.
     */
    public ForwardProps(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return;
        }

        setUrl(url);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProps() {
        return props;
    }

    public void setProps(String props) {
        this.props = props;
    }

    @Override
    public String toString() {
        try {
            // Indents by four spaces; the fallback text below is returned only if building the
            // JSON throws.
            return toJsonObject().toString(4);
        } catch (JSONException e) {
            // unlikely;
        }
        return "ForwardProps toString";
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // On Android's org.json, putting a null value removes the key, so unset fields are
            // simply absent from the object.
            jsonObject.put("url", getUrl());
            jsonObject.put("type", getType());
            jsonObject.put("props", getProps());
        } catch (JSONException e) {
            Logger.info("ForwardProps", e);
        }
        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.type);
        dest.writeString(this.props);
    }


    protected ForwardProps(Parcel in) {
        this.url = in.readString();
        this.type = in.readString();
        this.props = in.readString();
    }

    public static final Parcelable.Creator<ForwardProps> CREATOR = new Parcelable.Creator<ForwardProps>() {
        @Override
        public ForwardProps createFromParcel(Parcel source) {
            return new ForwardProps(source);
        }

        @Override
        public ForwardProps[] newArray(int size) {
            return new ForwardProps[size];
        }
    };
}
