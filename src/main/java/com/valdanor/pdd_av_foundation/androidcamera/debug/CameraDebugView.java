/*
 * Debug panel that shows the current effect configuration as text, with one TextView per setting.
 * Each setter writes its value straight into its view: booleans as "true" or "false", and the two
 * float flags as "NEW" or "OLD".
 */
package com.valdanor.pdd_av_foundation.androidcamera.debug;

import android.widget.LinearLayout;
import android.widget.TextView;

public class CameraDebugView extends LinearLayout {
    private TextView effectInfo;
    private TextView newReshapeEffect;
    private TextView newWhitenLut;
    private TextView effectWrapper;
    private TextView newEffectSdk;
    private TextView makeUpEffect;

    public void setEffectInfo(String effectName){
        effectInfo.setText(effectName);
    }

    /**
     * String.valueOf renders the flag as the literal text "true" or "false".
     */
    public void setEffectWrapper(boolean effectWrapper){
        this.effectWrapper.setText(String.valueOf(effectWrapper));
    }

    public void setNewEffectSdk(boolean newEffectSdk){
        this.newEffectSdk.setText(String.valueOf(newEffectSdk));
    }

    /**
     * Exact float comparison: only 1.0 shows "NEW", while values such as 0.5 or 2.0 show "OLD".
     */
    public void setNewWhitenLut(float newWhitenLut) {
        this.newWhitenLut.setText(newWhitenLut==1?"NEW":"OLD");
    }

    public void setNewReshapeEffect(float newReshapeEffect) {
        this.newReshapeEffect.setText(newReshapeEffect==1?"NEW":"OLD");
    }

    public void setMakeUpEffect(boolean makeUpEffect){
        this.makeUpEffect.setText(String.valueOf(makeUpEffect));
    }

    protected CameraDebugView() {
        super(null);
    }
}
