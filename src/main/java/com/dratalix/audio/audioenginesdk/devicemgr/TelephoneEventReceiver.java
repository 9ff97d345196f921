/*
 * Subscribes a PhoneStateListener to call-state changes and forwards an off-hook call to a
 * TelephoneCallListener. init creates the listener and subscribes it with LISTEN_CALL_STATE.
 * release unsubscribes it with LISTEN_NONE and drops the references, returning early if init never
 * set the context.
 */
package com.dratalix.audio.audioenginesdk.devicemgr;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;

public class TelephoneEventReceiver {
    private static final String TAG = "audio_engine_telephone";
    private Context context_ = null;
    private TelephoneCallListener callListener_ = null;
    private TelephonyManager telephonyManager_ = null;
    private UserPhoneStateListener phoneStateListener_ = null;

    public TelephoneEventReceiver(TelephoneCallListener listener) {
        callListener_ = listener;
    }

    /**
     * Always returns 0. The telephony manager and subscription both go through the guard wrapper.
     */
    public int init(Context context) {
        context_ = context;
        telephonyManager_ = (TelephonyManager) SensitiveApiGuard.getSystemService(context_, Context.TELEPHONY_SERVICE);
        phoneStateListener_ = new UserPhoneStateListener(callListener_);
        SensitiveApiGuard.listenPhoneState(telephonyManager_, phoneStateListener_, PhoneStateListener.LISTEN_CALL_STATE);

        Logger2.info(TAG, "init");
        return 0;
    }

    public void release() {
        if (null == context_) {
            return;
        }

        if (telephonyManager_ != null && phoneStateListener_ != null) {
            SensitiveApiGuard.listenPhoneState(telephonyManager_, phoneStateListener_, PhoneStateListener.LISTEN_NONE);
        }

        // context_ is left set, so a repeated release gets past the first check but skips
        // unsubscribing because these fields are now null.
        telephonyManager_ = null;
        phoneStateListener_ = null;
    }

    public interface TelephoneCallListener {
        public void onTelephoneCallStarted();
    }

    /**
     * Only CALL_STATE_OFFHOOK, a dialed or answered call, reaches the listener. Idle and ringing
     * are only logged, so an incoming call notifies once it is answered, not while it rings.
     */
    class UserPhoneStateListener extends PhoneStateListener {
        private TelephoneCallListener listener_ = null;

        public UserPhoneStateListener(TelephoneCallListener listener) {
            listener_ = listener;
        }
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger2.info(TAG, "CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger2.info(TAG, "CALL_STATE_OFFHOOK");

                    if (listener_ != null) {
                        listener_.onTelephoneCallStarted();
                    }

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger2.info(TAG, "CALL_STATE_RINGING");
                    break;
            }
        }
    }
}
