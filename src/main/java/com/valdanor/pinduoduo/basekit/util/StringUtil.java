/*
 * Static string helpers: resource lookup through the application object, phone masking and
 * MD5-based phone hashing, width counting and trimming where non-ASCII chars weigh double,
 * filtering by Unicode block, regex checks, blank trimming, hex encoding and literal substring
 * replacement. The one piece of shared state is PHONE_HASH_ENABLED, which phoneHashValue and
 * isPhoneHashed both read, so hashing and the hashed-value check follow the same setting. Several
 * helpers, such as trimStart, trimEnd, filterUCS4 and normalizeUrl, return their input unchanged
 * when it is null or empty.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * Read by phoneHashValue and isPhoneHashed; when false, numbers pass through unhashed and
     * isPhoneHashed accepts any value.
     */
    private static boolean PHONE_HASH_ENABLED = true;


    public static String getString(int resId) {
        // Resolves the text through the application object from PddActivityThread, so callers need
        // no Context of their own.
        return PddActivityThread.getApplication().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return PddActivityThread.getApplication().getString(resId, formatArgs);
    }

    public static String getPercentString(float percent) {
        // The cast truncates toward zero, so 0.256 gives "25%" and 0.999 gives "99%"; "%%" yields
        // a literal percent sign.
        return SafeFormatUtils.safeFormatLocale(Locale.US, "%d%%", (int) (100 * percent));
    }

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean isEqualIgnoreBroadSense(String s1, String s2) {
        // null and "" count as equal to each other; a non-empty s1 must match s2 exactly.
        if (isEmpty(s1)) {
            return isEmpty(s2);
        } else {
            return SafeCollections.safeEquals(s1, s2);
        }
    }

    // Masks a phone number: all stars when it is short, else keeps only its head and last four characters.
    public static String getSecretNumber(String phone, int length) {
        if (phone == null || (SafeCollections.safeLength(phone) == 0)) {
            return "***";
        }
        // Short input is masked char for char, so with length 4 the text "123" becomes "***".
        if (SafeCollections.safeLength(phone) <= length) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < SafeCollections.safeLength(phone); i++) {
                sb.append("*");
            }
            return sb.toString();
        } else if (SafeCollections.safeLength(phone) <= length + 4) {
            StringBuilder sb = new StringBuilder();
            sb.append("****");
            sb.append(SafeIndexUtils.safeSubstringRange(phone, 4, SafeCollections.safeLength(phone)));
            return sb.toString();
        } else {
            // Longer input keeps all but its last eight characters, masks the next four and keeps
            // the last four, so length 4 and "12345678901" give "123****8901".
            return SafeIndexUtils.safeSubstringRange(phone, 0, SafeCollections.safeLength(phone) - 4 - 4) + "****" + SafeIndexUtils.safeSubstringRange(phone, SafeCollections.safeLength(phone) - 4, SafeCollections.safeLength(phone));
        }
    }

    /**
     *
     * @return count, 1 for each ASCII char, 2 for any other char
     */
    public static int counterChars(String string) {
        if (TextUtils.isEmpty(string)) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < SafeCollections.safeLength(string); i++) {
            char ch = string.charAt(i);
            // Both bounds are strict, so NUL and DEL also count as 2; counting is per UTF-16 unit,
            // so a character outside the BMP counts 4.
            if (ch > 0 && ch < 127) {
                count = count + 1;
            } else {
                count = count + 2;
            }
        }
        return count;
    }

    public static String trimChars(String string, int maxLen) {
        if(TextUtils.isEmpty(string)) {
            return string;
        } else {
            // Each char counts at most 2, so a string that still fits at double its length is
            // returned without counting.
            if((SafeCollections.safeLength(string)*2) <= maxLen) {
                return string;
            } else {
                int count = 0;

                for (int i=0; i<SafeCollections.safeLength(string); i++) {
                    char ch = string.charAt(i);
                    if (ch > 0 && ch < 127) {
                        count = count + 1;
                    } else {
                        count = count + 2;
                    }
                }

                if(count <= maxLen) {
                    return string;
                } else {
                    count = 0;
                    StringBuilder sb = new StringBuilder();

                    for (int i=0; i<SafeCollections.safeLength(string); i++) {
                        char ch = string.charAt(i);
                        if (ch > 0 && ch < 127) {
                            count = count + 1;
                        } else {
                            count = count + 2;
                        }
                        // A character is dropped as soon as its weight would push the total past
                        // maxLen: "ab" plus two non-ASCII chars with maxLen 4 counts 1, 2, 4, 6
                        // and keeps the first three.
                        if(count > maxLen) {
                            break;
                        }
                        sb.append(ch);
                    }
                    return sb.toString();
                }
            }
        }
    }

    public static String removeBlanks(String string) {
        if (string == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(string);
        // Walking from the end keeps the indexes of unvisited characters stable while deleteCharAt
        // shifts the later ones.
        for (int i = sb.length() - 1; i >= 0 ; i--) {
            if (' ' == sb.charAt(i) || '\n' == sb.charAt(i) || '\t' == sb.charAt(i) || '\r' == sb.charAt(i)) {
                sb.deleteCharAt(i);
            }
        }
        return sb.toString();
    }

    public static String filterInvalidChar(String str) {
        // The "+$" anchor removes only a run of disallowed characters at the very end: "abc<>"
        // becomes "abc", while "a<>b" is unchanged; inside the negated class '^' is literal, and
        // \x20 allows the space.
        String regEx = "[^a-z^A-Z^0-9^\u4e00-\u9fa5~!@#$%^&()_+\"/?':.',\\x20]+$";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    public static boolean isALetter(String str) {
        // Returns true when no non-letter is found, so "" also gives true.
        return !Pattern.compile("[^a-zA-Z]").matcher(str).find();
    }

    public static boolean isValidEmail(String targetName) {
        if (TextUtils.isEmpty(targetName)) {
            return false;
        }
        // Asks only for some text, an @, more text, a dot and more text; matches() checks the
        // whole string.
        Pattern emailPattern = Pattern.compile(".+@.+\\..+");
        return emailPattern.matcher(targetName).matches();
    }

    public static boolean isValidPassword(String password){
        // matches() requires the entire password, 6 to 16 characters, to come from the class.
        String passwordRegex = "[a-zA-Z0-9`~!@#$%^&*()_+-={}|\\[\\]\\:\"\\\\;'<>?,./]{6,16}$";
        Pattern pattern = Pattern.compile(passwordRegex);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    public static String get36UUID() {
        return UUID.randomUUID().toString();
    }

    public static String get32UUID() {
        // Dropping the four hyphens of the standard UUID text leaves 32 hex digits.
        return replaceAll(get36UUID(), "-", "");
    }

    public static String makeMd5(String value) {
        return MD5Utils.digest(value);
    }

    public static String phoneHashValue(String phone) {
        if (PHONE_HASH_ENABLED) {
            // The digest is taken of the number wrapped in fixed prefix and suffix strings, not of
            // the bare number.
            return makeMd5("*#*" + phone + "#*#");
        } else {
            return phone;
        }
    }

    public static boolean isPhoneHashed(String phone) {
        if (PHONE_HASH_ENABLED) {
            // phoneHashValue returns 32 lowercase hex digits (MD5), unlike any phone number.
            return Pattern.compile("[0-9a-f]{32}").matcher(phone).matches();
        }
        // With hashing off, phoneHashValue returns the raw number, so every value is counted as
        // already processed.
        return true;
    }

    /*
     * filter out supplementary code points, i.e. those outside the Basic Multilingual Plane
     */
    public final static String filterUCS4(String p_input) {
        if(TextUtils.isEmpty(p_input)) return p_input;
        int length = SafeCollections.safeLength(p_input);
        // codePointCount equals the char count only when the text holds no surrogate pairs, and
        // such text is returned as it is without copying.
        if (p_input.codePointCount(0, length) == SafeCollections.safeLength(p_input)) {

            return p_input;
        }
        StringBuilder buffer = new StringBuilder();
        for (int offset = 0; offset < SafeCollections.safeLength(p_input); ) {
            int codepoint = p_input.codePointAt(offset);
            offset += Character.charCount(codepoint);
            // Supplementary code points, such as most emoji, are skipped; an unpaired surrogate is
            // not supplementary and is kept.
            if (Character.isSupplementaryCodePoint(codepoint)) {
                continue;
            }
            buffer.appendCodePoint(codepoint);
        }
        return buffer.toString();
    }

    public static final String filterStringCJK(String param) {
        // Returns null, not "", for null or whitespace-only input.
        if (param == null || (SafeCollections.safeLength(SafeCollections.safeTrim(param)) == 0)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < SafeCollections.safeLength(param); ) {
            int codepoint = param.codePointAt(offset);
            offset += Character.charCount(codepoint);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codepoint);
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
                    || isLetterOrDigit(codepoint)) {
                sb.appendCodePoint(codepoint);
            }
        }
        return sb.toString();
    }


    public static final Set<String> filterAsrString(String param) {
        Set<String> label = new HashSet<>();
        if (param == null || (SafeCollections.safeLength(SafeCollections.safeTrim(param)) == 0)) {
            return label;
        }
        // cjk flips once, at the first ideograph, and is never reset.
        boolean cjk = false;
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < SafeCollections.safeLength(param); ) {
            int codepoint = param.codePointAt(offset);
            offset += Character.charCount(codepoint);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codepoint);
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)) {
                if (!cjk) {
                    // The first ideograph discards the ASCII letters and digits gathered so far,
                    // and from then on only ideographs are kept, so the label is either all ASCII
                    // alphanumerics or all ideographs.
                    sb.setLength(0);
                    cjk = true;
                }
                sb.appendCodePoint(codepoint);
            } else if (!cjk && isLetterOrDigit(codepoint)) {
                sb.appendCodePoint(codepoint);
            }
        }
        String paramLabel = sb.toString();
        // The full label is always added, even when it is empty.
        label.add(paramLabel);
        // A three-ideograph label also adds its last two characters; four or more add the first
        // two and the last two, e.g. ABCDE adds AB and DE, and the Set collapses any duplicates.
        if (cjk && !TextUtils.isEmpty(paramLabel) && SafeCollections.safeLength(paramLabel) >= 3) {
            if (SafeCollections.safeLength(paramLabel) == 3) {
                label.add(SafeIndexUtils.safeSubstring(paramLabel, 1));
            } else {
                label.add(SafeIndexUtils.safeSubstringRange(paramLabel, 0, 2));
                label.add(SafeIndexUtils.safeSubstringRange(paramLabel, SafeCollections.safeLength(paramLabel) - 2, SafeCollections.safeLength(paramLabel)));
            }
        }
        return label;
    }

    public static String trimStart(String src) {
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        int start = 0;
        int end = SafeCollections.safeLength(src) - 1;
        // Any char up to ' ', control characters included, counts as blank, as in String.trim; an
        // all-blank string pushes start past end and yields "".
        while (start <= end && src.charAt(start) <= ' ') {
            start++;
        }
        if (start == 0) {
            return src;
        } else {
            end++;
            return SafeIndexUtils.safeSubstringRange(src, start, end);
        }
    }

    public static String trimEnd(String src) {
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        int end = SafeCollections.safeLength(src) - 1;
        int start = end;
        // start keeps the original last index, so end == start means nothing was trimmed; an
        // all-blank string drives end to -1 and yields "".
        while (end >= 0 && src.charAt(end) <= ' ') {
            end--;
        }
        if (end == start) {
            return src;
        } else {
            end++;
            return SafeIndexUtils.safeSubstringRange(src, 0, end);
        }
    }

    public static String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url) || url.indexOf("://") != -1) {
            return url;
        } else {
            return "http://" + url;
        }
    }

    public static int compareString(String src, String dst) {
        // null sorts after every non-null string; when both are null the result is 1.
        if (src == null) {
            return 1;
        } else if (dst == null) {
            return -1;
        } else {
            return src.compareTo(dst);
        }
    }
    public static String wrapperNull(String str, String default_val) {
        return str != null ? str : default_val;
    }

    public static String makeATag(String text, String url) {
        // url fills the href attribute and text fills the link body.
        return SafeFormatUtils.safeFormat("<a href=\"%s\">%s</a>", url, text);
    }

    public static String aTagToPlainText(String html) {
        final String REG_EXP = "<a.*?>(.*?)</a>";
        // Lazy groups stop each anchor at its own closing tag; without DOTALL an anchor that spans
        // a line break is not matched, and CASE_INSENSITIVE also accepts <A> tags.
        Pattern p = Pattern.compile(REG_EXP, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);
        StringBuilder result = new StringBuilder();
        int start = 0;
        while (m.find()) {
            int groupStart = m.start();
            int groupEnd = m.end();
            // Text between anchors is copied as it is and each anchor is replaced by its inner
            // text, so "go <a href=x>here</a> now" gives "go here now".
            result.append(SafeIndexUtils.safeSubstringRange(html, start, groupStart));
            start = groupEnd;
            String group = m.group(1);
            result.append(group);
        }
        result.append(SafeIndexUtils.safeSubstringRange(html, start, SafeCollections.safeLength(html)));
        return result.toString();
    }

    public static boolean isDigital(String price) {
        // "*" accepts the empty string, so "" counts as digital.
        return Pattern.compile("[0-9]*").matcher(price).matches();
    }

    public static boolean containsSpace(String price) {
        // Only U+0020 is checked; tabs and other blanks are not.
        return price.contains(" ");
    }

    public static String getNonNullString(String str) {
        return str == null ? "" : str;
    }

    public static String ifNullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static String getNonNullTrimString(String str) {
        return SafeCollections.safeTrim(getNonNullString(str));
    }

    public static boolean containsChinese(String str) {
        // The range covers only the basic CJK Unified Ideographs block; find() needs one such
        // character anywhere.
        return Pattern.compile("[\u4e00-\u9fa5]").matcher(str).find();
    }

    public static boolean isChineseChar(char character) {
        return Pattern.compile("[\u4e00-\u9fa5]").matcher(String.valueOf(character)).find();
    }

    public static boolean isEmoji(char character) {
        boolean OLD_EMOJI_ISSUE = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE)
                .matcher(String.valueOf(character)).find();
        // && binds tighter than ||, so the result is true when the regex hits or when the char is
        // a control character other than NUL, tab, LF or CR, a UTF-16 surrogate half from 0xD800
        // to 0xDFFF, or 0xFFFE or 0xFFFF.
        return character != 0x0
                && character != 0x9
                && character != 0xA
                && character != 0xD
                && (character < 0x20 || character > 0xD7FF)
                && (character < 0xE000 || character > 0xFFFD)
                || OLD_EMOJI_ISSUE;
    }

    public static CharSequence getMaxLengthStr(int maxLen, CharSequence source) {
        if (null == source) {
            return "";
        }
        // A non-positive maxLen means no limit; otherwise the result is maxLen chars plus "...",
        // e.g. maxLen 5 and "abcdefg" give "abcde...".
        if (maxLen <= 0 || SafeCollections.safeSequenceLength(source) <= maxLen) {
            return source;
        } else {
            return SafeIndexUtils.safeSubSequence(source, 0, maxLen)
                    + "...";
        }
    }

    public static boolean isEmptyOrNull(String str) {
        if (StringUtil.isEmpty(str)) {
            return true;
        }
        // The literal text "null" also counts as empty.
        if (SafeCollections.safeStringEquals("null", str)) {
            return true;
        }
        return false;
    }

    public static String opt(String str, String def) {
        if (TextUtils.isEmpty(str)) {
            return def;
        }
        return str;
    }

    public static String toHexString(byte[] data,String spliter) {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The separator goes only between bytes, never before the first one.
            if (sb.length() > 0 && !TextUtils.isEmpty(spliter)) {
                sb.append(spliter);
            }
            // Masking with 0xFF maps negative bytes to 0..255, and values below 0x10 get a leading
            // zero, so each byte takes two lowercase digits: {0x0A, (byte) 0xFF} with ":" gives
            // "0a:ff".
            int i = b & 0xFF;
            if (i < 0x10) sb.append('0');
            sb.append(Integer.toHexString(i));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, "");
    }

    /**
     * Replaces literal text, not a regex; a null newSubStr deletes each occurrence, and an empty
     * oldSubStr leaves the target unchanged.
     */
    public static String replaceAll(String target, String oldSubStr, String newSubStr) {
        if (target == null) {
            return null;
        }
        if (isEmpty(oldSubStr)) {
            return target;
        }
        if (newSubStr == null) {
            newSubStr = "";
        }
        int size = SafeCollections.safeLength(target);
        int oldLen = SafeCollections.safeLength(oldSubStr);
        int newLen = SafeCollections.safeLength(newSubStr);
        // When the lengths differ, occurrences are counted first so the builder can be sized
        // exactly; with no occurrence the target is returned.
        if (oldLen != newLen) {
            int oldSubStrCount = 0;
            int indexOfOld = 0;
            while ((indexOfOld = target.indexOf(oldSubStr, indexOfOld)) != -1) {
                oldSubStrCount++;
                indexOfOld += oldLen;
            }
            if (oldSubStrCount == 0) {
                return target;
            }
            size += (oldSubStrCount * (newLen - oldLen));
        }
        int first = target.indexOf(oldSubStr, 0);
        if (first == -1) {
            return target;
        }
        StringBuilder sb = new StringBuilder(size);
        int lastAppend = 0;
        while (first != -1) {
            sb.append(SafeIndexUtils.safeSubstringRange(target, lastAppend, first));
            sb.append(newSubStr);
            // The search resumes after the replaced text, so matches do not overlap: "aaa" with
            // "aa" replaced by "b" gives "ba".
            lastAppend = first + oldLen;
            first = target.indexOf(oldSubStr, lastAppend);
        }
        sb.append(SafeIndexUtils.safeSubstringRange(target, lastAppend, SafeCollections.safeLength(target)));
        return sb.toString();
    }

    public static boolean isLetterOrDigit(char ch){
        // Only ASCII letters and digits count, unlike Character.isLetterOrDigit.
        if(('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z')) return true;
        if('0' <= ch && ch <= '9') return true;
        return false;
    }

    private static boolean isLetterOrDigit(int ch){
        // Applies the same ASCII test to code points, so filterStringCJK and filterAsrString can
        // check characters outside the BMP without splitting surrogate pairs.
        if((0x0041 <= ch && ch <= 0x005a) || (0x0061 <= ch && ch <= 0x007a)) return true;
        if(0x0030 <= ch && ch <= 0x0039) return true;
        return false;
    }

    public static boolean isSpace(char ch){
        return ch == ' ';
    }
}
