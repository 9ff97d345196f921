/*
 * Appends timing text to a load record's builders. appendStep writes to loadInfo using the time
 * since the record started, and it is skipped for a null record or when step recording is off. The
 * other two always append to urlInfo and expect a non-null record, since they use it without a
 * check. Exceptions thrown while appending are caught and logged with the load id.
 */
package com.bumptech.glide.monitor;

import com.bumptech.glide.util.Clock;

import com.bumptech.glide.Glide2;
import com.bumptech.glide.load.model.ImageLoadRecord;
import com.valdanor.core.log.Logger2;

public class LoadSteps {

    public static void appendStep(ImageLoadRecord record, String coreStep) {
        // Steps are recorded only for a non-null record while Glide2.getInstance().isLoadStepsEnabled() is true. Each step is
        // appended as name, "*", duration, ",". For example, "decode" with 35 gives "decode*35,".
        if (record != null && Glide2.getInstance().isLoadStepsEnabled()) {
            try {
                long duration = Clock.elapsedSince(record.startTime);
                record.loadInfo.append(coreStep).append("*").append(duration).append(",");
            } catch (Exception e) {
                Logger2.e("Image.LoadSteps", "appendStep loadId:" + record.loadId
                        + ", step:" + coreStep + ", occur e:" + e);
            }
        }
    }


    /**
     * No separator is added: step "net" with 120 appends "net120".
     */
    public static void appendCostTime(ImageLoadRecord record, String coreStep, long duration) {
        try {
            record.urlInfo.append(coreStep).append(duration);
        } catch (Exception e) {
            Logger2.e("Image.LoadSteps", "appendCostTimeLog loadId:" + record.loadId
                    + ", coreStep:" + coreStep + ", occur e:" + e);
        }
    }

    public static void appendStepWithTime(ImageLoadRecord record, String coreStepWithTime) {
        try {
            record.urlInfo.append(coreStepWithTime);
        } catch (Exception e) {
            Logger2.e("Image.LoadSteps", "appendCostTimeLog loadId:" + record.loadId
                    + ", coreStepWithTime:" + coreStepWithTime + ", occur e:" + e);
        }
    }

}
