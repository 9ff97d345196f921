/*
 * Turns sales counts and prices held as integer cents into display text, some of it wrapped in a
 * SpannableString whose AbsoluteSizeSpan resizes either the yuan sign or the digits after the
 * decimal point. Every price method reaches formatPrice through formatPriceAb, where the optional
 * sign-and-space prefix is built and the decimal point is placed by string insertion. The String
 * overloads parse with Integer.parseInt and return null when that fails. Sales counts go through
 * normalReFormatSales, which both formatGroupSales overloads use to fill localized resource
 * strings. The only mutable shared state is priceFormat, created lazily by the two regular price
 * formatters.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class SourceReFormat {


    /**
     * The span methods search for this character with indexOf to decide where the size span goes;
     * formatPrice writes the same character as its prefix.
     */
    public final static String rmb = "¥";
    /**
     * Separates the group-count text from the sales text in formatGroupSales.
     */
    public final static String dot=" • ";
    private static final int INT_VALUE_1 = 1;
    private static final int INT_VALUE_2 = 2;
    private static final char CHAR_VALUE_0='0';
    /**
     * Created on the first call to regularFormatPrice or regularReFormatPrice and then reused by
     * both.
     */
    private static DecimalFormat priceFormat=null;

    public static String normalReFormatSales(String salesStr) {
        try {
            // Integer.parseInt throws NumberFormatException for null, empty, non-numeric or
            // out-of-int-range text, and the catch below turns that into a null result.
            int sale = Integer.parseInt(salesStr);

            return normalReFormatSales(sale);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Counts from 10000 up are shown in units of ten thousand; negative counts give an empty string.
    public static String normalReFormatSales(long sale) {
        String report = "";
        if (0 <= sale && sale < 10000) {
            report = String.valueOf(sale);
        } else if (10000 <= sale && sale < 100000) {
            // 12345 / 10000.0 is 1.2345, which FLOOR with one optional fraction digit turns into
            // "1.2"; 10000 gives "1", because the # digit is dropped when it is zero.
            DecimalFormat fnum = new DecimalFormat("0.#");
            fnum.setRoundingMode(RoundingMode.FLOOR);
            report = fnum.format(sale / 10000.0) + StringUtil.getString(R.string.rom_utils_ten_thousand);
        } else if (100000 <= sale) {
            // From 100000 up, long division cuts the fraction, so 123456 gives "12" and 199999
            // gives "19".
            report = String.valueOf(sale / 10000) + StringUtil.getString(R.string.rom_utils_ten_thousand);
        }
        return report;
    }

    @Deprecated
    public static SpannableString spannableReFormatPrice(String priceStr) {
        try {
            int price = Integer.parseInt(priceStr);
            return spannableReFormatPrice(price);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    public static SpannableString spannableReFormatPrice(long price) {

        DecimalFormat fnum = new DecimalFormat("0.##");
        fnum.setRoundingMode(RoundingMode.FLOOR);
        // The output has no sign or space, e.g. 1250 cents gives "12.5" and 1200 gives "12".
        String orignStr = formatPriceAb(price, fnum, 100L, false, false);

        int i = orignStr.indexOf(".");

        AbsoluteSizeSpan sizeSpanRmb = new AbsoluteSizeSpan(ScreenUtil.dip2px(12));

        SpannableString ss = new SpannableString(orignStr);
        // The span covers only the fractional digits after the point, drawn at 12dip; whole
        // amounts such as "12" contain no point and get no span.
        if (i != -1) {
            ss.setSpan(sizeSpanRmb, i + INT_VALUE_1, SafeCollections.safeLength(orignStr), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }
    @Deprecated
    public static SpannableString formatPriceWithRMBSign(String priceStr) {
        try {
            int price = Integer.parseInt(priceStr);
            return formatPriceWithRMBSign(price);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Deprecated
    public static SpannableString formatPriceWithRMBSign(long price) {

        // Uses 10dip for the sign and, through the three-argument overload, removeSpace true, so
        // the text reads like "¥ 12.5".
        return formatPriceWithRMBSign(price, 10);
    }

    @Deprecated
    public static SpannableString regularReFormatPrice(long price, long dpi) {
        DecimalFormat fnum = new DecimalFormat("\u00a50.##");
        fnum.setRoundingMode(RoundingMode.FLOOR);
        // isNeedRmb true and removeSpace false give text such as "¥12.5", with the sign at index
        // 0.
        String str = formatPriceAb(price, fnum, 100L, true, false);

        int i = str.indexOf(rmb);

        SpannableString ss = new SpannableString(str);
        if (i != -1) {
            AbsoluteSizeSpan sizeSpanRmb = new AbsoluteSizeSpan(ScreenUtil.dip2px(dpi));
            // The span end i + 1 is exclusive, so only the sign is resized to dpi dip and the
            // digits keep the view's own text size.
            ss.setSpan(sizeSpanRmb, 0, i + INT_VALUE_1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Gives the same output as regularReFormatPrice(long): plain text with no sign or space, e.g.
     * 1205 cents gives "12.05".
     */
    public static String regularFormatPrice(long price) {
        if(null==priceFormat) {
            priceFormat = new DecimalFormat("0.##");
            priceFormat.setRoundingMode(RoundingMode.FLOOR);
        }
        return formatPriceAb(price, priceFormat, 100L, false, false);
    }

    public static String regularReFormatPrice(long price) {
        if(null==priceFormat) {
            priceFormat = new DecimalFormat("0.##");
            priceFormat.setRoundingMode(RoundingMode.FLOOR);
        }
        return formatPriceAb(price, priceFormat, 100L, false, false);
    }

    @Deprecated
    public static SpannableString formatPriceWithRMBSign(long price, long dpi) {
        return formatPriceWithRMBSign(price, dpi, true);
    }

    @Deprecated
    public static SpannableString formatPriceWithRMBSign(long price, long dpi, boolean removeSpace) {
        DecimalFormat fnum = new DecimalFormat(rmb + (removeSpace ? " 0.##" : "0.##"));
        fnum.setRoundingMode(RoundingMode.FLOOR);
        // In formatPrice a true removeSpace appends a space after the sign, so true gives "¥ 12.5"
        // and false gives "¥12.5".
        String str = formatPriceAb(price, fnum, 100L, true, removeSpace);

        int i = str.indexOf(rmb);

        SpannableString ss = new SpannableString(str);
        if (i != -1) {
            AbsoluteSizeSpan sizeSpanRmb = new AbsoluteSizeSpan(ScreenUtil.dip2px(dpi));
            ss.setSpan(sizeSpanRmb, 0, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    public static String normalReFormatPrice(String price) {
        return normalReFormatPrice(price, true);
    }

    public static String normalReFormatPrice(String price, boolean isNeedRmb) {
        try {
            int priceInt = Integer.parseInt(price);
            return normalReFormatPrice(priceInt, isNeedRmb);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String normalReFormatPrice(long price) {
        return normalReFormatPrice(price, true);
    }

    @Deprecated
    public static String normalReFormatPrice(long price, boolean isNeedRmb) {
        String realFormat = (isNeedRmb ? rmb : "") + " 0.##";
        DecimalFormat fnum = new DecimalFormat(realFormat);
        fnum.setRoundingMode(RoundingMode.FLOOR);
        // removeSpace is always true here, so the text starts with a space even when isNeedRmb is
        // false, e.g. " 12.5"; with the sign it reads "¥ 12.5".
        return formatPriceAb(price, fnum, 100L, isNeedRmb, true);
    }

    @Deprecated
    public static SpannableString formatPriceWithSmallSign(long price) {
        DecimalFormat fnum = new DecimalFormat("¥ 0.##");
        fnum.setRoundingMode(RoundingMode.FLOOR);
        String str = formatPriceAb(price, fnum, 100L, true, true);

        SpannableString spanString = new SpannableString(str);
        int i = str.indexOf("¥");
        if (i != -1) {
            AbsoluteSizeSpan sizeSpanRmb = new AbsoluteSizeSpan(ScreenUtil.dip2px(11));
            // The span runs from i to i + 1, so only the sign is drawn at 11dip.
            spanString.setSpan(sizeSpanRmb, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanString;
    }

    public static String formatGroupSales(long groupCount, long sales) {
        String res="";
        res+=StringUtil.getString(R.string.rom_utils_people_share_bill,groupCount);
        // A zero sales count leaves only the group text, with no separator.
        if(sales!=0) {
            res += SourceReFormat.dot;
            res+=StringUtil.getString(R.string.rom_utils_has_shared_picecs,normalReFormatSales(sales));
        }
        return res;
    }

    public static String formatGroupSales(long salesTotal){
        // Zero gives an empty string; a negative total still goes through normalReFormatSales,
        // which gives an empty count text for it.
        if(salesTotal!=0){
            return StringUtil.getString(R.string.rom_utils_has_shared_picecs,normalReFormatSales(salesTotal));
        }
        return "";
    }

    // The format and divisor are ignored; the value is always treated as cents by formatPrice.
    public static String formatPriceAb(long price, DecimalFormat fnum, long maxPrice,
                                       boolean isNeedRmb, boolean removeSpace) {

        return formatPrice(price, isNeedRmb, removeSpace);
    }

    // Turns an amount in cents into a decimal string, dropping trailing zeros of the fraction.
    public static String formatPrice(long price, boolean isNeedRmb, boolean removeSpace) {
        StringBuilder stringBuilder = new StringBuilder();
        // The head is the optional sign followed by a space when removeSpace is true; with both
        // flags false the head is empty.
        if (isNeedRmb) {
            stringBuilder.append("¥");
        }
        if (removeSpace) {
            stringBuilder.append(" ");
        }

        String head = stringBuilder.toString();
        String strPrice = String.valueOf(price);

        StringBuilder sb = new StringBuilder(strPrice);
        // Zero is handled first, so it prints as a bare "0" after the head.
        if (price == 0) {
            return head + CHAR_VALUE_0;
        }

        if (SafeCollections.safeLength(strPrice) >= INT_VALUE_1) {
            // A single digit is a value under ten cents, e.g. 5 gives "0.05"; its last digit is
            // never zero here, so it returns before the zero trimming.
            if (SafeCollections.safeLength(strPrice) == INT_VALUE_1) {
                sb.insert(0, "0.0");
                sb.insert(0, head);

                return sb.toString();
            } else if (SafeCollections.safeLength(strPrice) == INT_VALUE_2) {
                // Two digits, e.g. 50, become "0.50", which the trimming below turns into "0.5".
                sb.insert(0, "0.");
            } else {
                // Three or more digits get the point before the last two, e.g. 1200 becomes
                // "12.00".
                sb.insert(SafeCollections.safeLength(strPrice) - INT_VALUE_2, ".");
            }
            sb.insert(0, head);

            String outStr = sb.toString();

            int index = SafeCollections.safeLength(outStr);
            int tail = 0;
            // tail is the count of characters cut: 3 drops ".00" ("12.00" to "12"), 1 drops one
            // trailing zero ("12.50" to "12.5"), and 0 keeps "12.05" as it is.
            if (CHAR_VALUE_0==outStr.charAt( index-1)) {
                tail = CHAR_VALUE_0 == outStr.charAt(index - INT_VALUE_2) ? 3 : INT_VALUE_1;
            }

            return SafeIndexUtils.safeSubstringRange(outStr, 0, index - tail);
        } else {
            return "error";
        }
    }


}
