/*
 * Converts a Message2 to and from a MessageEnvelope. The envelope's Bundle carries the message
 * name, the JSON payload as text and the sending process name, all under a fixed key that
 * receivers check. toEnvelope runs before a message leaves the process, and fromEnvelope runs
 * after it arrives.
 */
package com.valdanor.pinduoduo.basekit.message;

import android.app.PddActivityThread;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;

import org.json.JSONObject;

class MessageCodec {

    private static final String TAG = MessageCodec.class.getSimpleName();

    static final String MULTI_MESSAGE_CENTER_KEY = "MULTI_MESSAGE_CENTER_KEY";

    static final String MSG_NAME = "MSG_NAME";

    static final String MSG_PAYLOAD = "MSG_PAYLOAD";

    static final String MSG_PROCESS = "MSG_PROCESS";

    /**
     * The payload is stored in its toString form so fromEnvelope can parse it back with new
     * JSONObject. A null payload or a null process name leaves that Bundle entry out.
     */
    public static MessageEnvelope toEnvelope(Message2 message) {
        MessageEnvelope envelope = new MessageEnvelope();
        envelope.setKey(MULTI_MESSAGE_CENTER_KEY);

        Bundle msg = new Bundle();
        msg.putString(MSG_NAME, message.name);

        if (message.payload != null) {
            msg.putString(MSG_PAYLOAD, message.payload.toString());
        }

        if (PddActivityThread.currentProcessName() != null) {
            msg.putString(MSG_PROCESS, PddActivityThread.currentProcessName());
        }

        envelope.setData(msg);
        return envelope;
    }

    public static Message2 fromEnvelope(MessageEnvelope envelope) {
        Message2 message = new Message2();

        Bundle msg = envelope.getData();
        if (msg == null) {
            return message;
        }
        // An absent or empty payload leaves message.payload unset. If parsing throws, the error is
        // logged and the message is returned with only its name filled.
        try {
            message.name = msg.getString(MSG_NAME);
            String payload = msg.getString(MSG_PAYLOAD);
            if (!TextUtils.isEmpty(payload)) {
                message.payload = new JSONObject(payload);
            }

        } catch (Throwable e) {
            Logger2.logException(TAG, e);
        }

        return message;
    }
}
