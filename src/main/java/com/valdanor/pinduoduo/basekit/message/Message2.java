package com.valdanor.pinduoduo.basekit.message;

import com.valdanor.core.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message on the MessageCenter bus: its name, and a JSON payload. A message built with a name
 * starts with an empty payload; one built without leaves it null until put() is called.
 */
public class Message2 {
    public String name;
    public JSONObject payload;

    public Message2() {
    }

    public Message2(String name) {
        this.name = name;
        this.payload = new JSONObject();
    }

    public void put(String key, Object value) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put(key, value);
        } catch (JSONException e) {
            Logger2.error("Message2", "put " + key + " failed: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "Message2{name='" + name + "', payload=" + payload + '}';
    }
}
