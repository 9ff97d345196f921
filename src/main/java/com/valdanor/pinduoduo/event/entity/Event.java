/*
 * Android Parcelable carrier for one tracking event: a string map of event fields, a map of
 * extras, and the secure and fromNative flags. Instances are built directly from maps or rebuilt
 * from a Parcel through CREATOR. toString prints only a fixed subset of the event fields, for
 * logging.
 */
package com.valdanor.pinduoduo.event.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class Event implements Parcelable {
    private boolean secure;
    private boolean fromNative;

    /**
     * Initialized here so the Parcel constructor has maps to read into; the public constructor
     * replaces both maps with the caller's references.
     */
    private Map<String, String> eventData = new HashMap<>(32);
    private Map<String, String> extras = new HashMap<>();

    /**
     * Reads the fields in exactly the order writeToParcel writes them: two flag bytes, then
     * eventData, then extras. Changing one side without the other corrupts unparcelling.
     */
    protected Event(Parcel in) {
        secure = in.readByte() != 0;
        fromNative = in.readByte() != 0;
        in.readMap(eventData, String.class.getClassLoader());
        in.readMap(extras, String.class.getClassLoader());
    }

    /**
     * Stores the given maps themselves, not copies, so later changes by the caller show up in this
     * event, and a null map stays null.
     */
    public Event(Map<String, String> eventData, boolean secure, boolean fromNative, Map<String, String> extras) {
        this.eventData = eventData;
        this.secure = secure;
        this.fromNative = fromNative;
        this.extras = extras;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (secure ? 1 : 0));
        dest.writeByte((byte) (fromNative ? 1 : 0));
        dest.writeMap(eventData);
        dest.writeMap(extras);
    }

    /**
     * Returns the live map, so a caller that modifies it modifies this event.
     */
    public Map<String, String> getEventData() {
        return eventData;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isFromNative() {
        return fromNative;
    }

    @Override
    public String toString() {
        return "Event{" +
                "secure=" + secure +
                ", fromNative=" + fromNative +
                ", eventData=" + formatEventData(eventData) +
                '}';
    }

    /**
     * Prints only op, log_id, page_sn, page_el_sn and sub_op, in that order, and leaves out other
     * keys and all extras. A null map yields null, which toString prints as "null".
     */
    private String formatEventData(Map<String, String> eventData) {
        if (eventData == null) {
            return null;
        }
        String results = "";
        results += "op=" + SafeCollections.get(eventData, "op") + ", ";
        results += "log_id=" + SafeCollections.get(eventData, "log_id") + ", ";
        results += "page_sn=" + SafeCollections.get(eventData, "page_sn") + ", ";
        results += "page_el_sn=" + SafeCollections.get(eventData, "page_el_sn") + ", ";
        results += "sub_op=" + SafeCollections.get(eventData, "sub_op");
        return "{" + results + "}";
    }
}
