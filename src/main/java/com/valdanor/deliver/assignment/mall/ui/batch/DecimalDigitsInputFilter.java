/*
 * Limits a text field to a decimal number with at most one dot and one digit after it. Each edit
 * is checked twice: first the inserted text alone, then the whole text as it would read after the
 * edit. Returning null accepts the edit and returning "" drops it. An A/B flag turns the check
 * off.
 */
package com.valdanor.deliver.assignment.mall.ui.batch;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;

public class DecimalDigitsInputFilter implements InputFilter {
    /**
     * Set to 1 by the constructor and never changed, so the limit is always one digit after the
     * dot.
     */
    private int decimalPlaces;

    public DecimalDigitsInputFilter() {
        decimalPlaces = 1;
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        PLog.i("DecimalDigitsInputFilter", "source: " + source + ", start: " + start + ", end: " + end + ", dest: " + dest + ", dstart: " + dstart + ", dend: " + dend);
        if (AbTestManager.getBoolean("ab_pro_filter_14600", false)) {
            return null;
        }
        try {
            // A lone "." typed into an empty field becomes "0." so the text never starts with a
            // dot.
            if (dest.length() == 0 && source.equals(".")) {
                return "0.";
            }
            String sourceStr = source.toString();
            String[] sourceStrSplit = sourceStr.split("\\.");
            // The inserted chunk alone, such as a paste, is refused if it has two or more dots or
            // too many digits after its dot.
            if (sourceStrSplit.length > 1) {
                if (sourceStrSplit.length > 2) {
                    return "";
                }
                if (sourceStrSplit[1].length() > decimalPlaces) {
                    return "";
                }
            }


            // The edit is spliced into the current text. For example, dest "2." with "55" inserted
            // at 2 gives "2.55", whose tail "55" exceeds one digit and is refused.
            String destStr = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());

            // The -1 limit keeps trailing empty pieces, so "1.." splits into three parts and is
            // refused; without it, the split would give just ["1"].
            String[] destStrSplitList = destStr.split("\\.", -1);
            // The insertion is refused if the resulting text would hold more than one dot or more
            // than decimalPlaces digits after the dot.
            if (destStrSplitList.length > 2
                    || (destStrSplitList.length > 1 && destStrSplitList[1].length() > decimalPlaces)) {
                return "";
            }

            return null;
        } catch (Exception e) {
            PLog.e("DecimalDigitsInputFilter", Log.getStackTraceString(e));
        }

        return null;
    }
}
