package com.bumptech.glide.monitor;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.model.b_2;
import com.valdanor.core.log.Logger2;

public class LoadSteps {

    public static void appendStep(b_2 record, String coreStep) {
        // Steps are recorded only for a non-null record while g_2.a().p() is true. Each step is
        // appended as name, "*", duration, ",". For example, "decode" with 35 gives "decode*35,".
        if (record != null && g_2.a().p()) {
            try {
                long duration = com.bumptech.glide.h.e.a(record.C);
                record.f.append(coreStep).append("*").append(duration).append(",");
            } catch (Exception e) {
                Logger2.e("Image.LoadSteps", "appendStep loadId:" + record.e
                        + ", step:" + coreStep + ", occur e:" + e);
            }
        }
    }


    /**
     * No separator and no flag check: the step and duration are joined directly. For example,
     * "net" with 120 gives "net120".
     */
    public static void appendCostTime(b_2 record, String coreStep, long duration) {
        try {
            record.g.append(coreStep).append(duration);
        } catch (Exception e) {
            Logger2.e("Image.LoadSteps", "appendCostTimeLog loadId:" + record.e
                    + ", coreStep:" + coreStep + ", occur e:" + e);
        }
    }

    public static void appendStepWithTime(b_2 record, String coreStepWithTime) {
        try {
            record.g.append(coreStepWithTime);
        } catch (Exception e) {
            Logger2.e("Image.LoadSteps", "appendCostTimeLog loadId:" + record.e
                    + ", coreStepWithTime:" + coreStepWithTime + ", occur e:" + e);
        }
    }

}
