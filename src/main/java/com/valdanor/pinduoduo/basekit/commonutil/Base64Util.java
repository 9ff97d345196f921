/*
 * Decodes standard Base64 text into bytes and returns null for any malformed input. Two static
 * tables are filled once by the class initializer. decode first strips whitespace in place with
 * removeWhitespace. It then reads full 4-character groups, which hold only alphabet characters,
 * and treats the last group separately so it can handle '=' padding and trim the output.
 */
package com.valdanor.pinduoduo.basekit.commonutil;

/**
 * <p>Performs Base64 decoding.
 */
public final class Base64Util {

    private static char PAD_CHAR = '=';
    /**
     * Indexed by char code below 128. It maps the alphabet A–Z, a–z, 0–9, '+' and '/' to 0–63, and
     * every other char to -1.
     */
    private static byte[] DECODE_TABLE = new byte[128];
    private static char[] ENCODE_TABLE = new char[64];

    static {
        // Every slot starts at -1, so any char not assigned by the loops below is rejected by
        // isBase64Char.
        for (int i = 0; i < 128; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        // ENCODE_TABLE is the inverse mapping, from index 0–63 back to the same alphabet
        // characters.
        int i = 0;
        int j;
        for (i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }
        for (i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (char) ('a' + j);
        }
        for (i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (char) ('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    private static boolean isPadChar(char c) {
        return c == PAD_CHAR;
    }

    private static boolean isBase64Char(char c) {
        // The range check has to come first because DECODE_TABLE has only 128 entries. '=' maps to
        // -1, so padding is never counted as a Base64 char.
        if (c >= 128) {
            return false;
        }
        return DECODE_TABLE[c] != -1;
    }

    /**
     * Base64 decoding
     *
     * @param base64 base64 string to decode.
     * @return decoding result byte array
     */
    public static byte[] decode(String base64) {
        if (base64 == null) {
            return null;
        }
        // toCharArray returns a fresh array, so the in-place compaction does not touch the
        // caller's string.
        char[] base64Char = base64.toCharArray();
        int effectiveLen = removeWhitespace(base64Char);
        // compatible:base64 string with blank
        if (effectiveLen % 4 != 0) {
            return null;
        }
        // Input that is empty or only whitespace gives an empty array, not null.
        int nGroup = effectiveLen / 4;
        if (nGroup == 0) {
            return new byte[0];
        }

        // Three bytes are allocated per group. A padded last group later copies the result into a
        // shorter array.
        byte[] result = new byte[nGroup * 3];
        int base64Pos = 0;
        int resultPos = 0;
        // base64字符串，每4个字符为一组，总共有nGroup组，解码时，每组解出3个字节
        for (int i = 0; i < nGroup - 1; i++) {
            // Every group except the last must be four alphabet chars, so an '=' before the final
            // group returns null.
            char c1 = base64Char[base64Pos++];
            char c2 = base64Char[base64Pos++];
            char c3 = base64Char[base64Pos++];
            char c4 = base64Char[base64Pos++];
            if (!(isBase64Char(c1) && isBase64Char(c2) &&
                    isBase64Char(c3) && isBase64Char(c4))) {
                return null; //当前分组中有非法字符
            }
            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];
            byte b4 = DECODE_TABLE[c4];
            // Worked example "QUJD": Q=16, U=20, J=9 and D=3 give (64|1)=65, (64|2)=66 and the low
            // byte of 576|3, which is 67. The (byte) cast drops the bits that b3<<6 pushes past 8.
            result[resultPos++] = (byte) ((b1 << 2) | (b2 >> 4)); // 取第1个字符的6位，与第2个字符的高2位
            result[resultPos++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf)); // 取第2个字符的低4位，与取第3个字符的高4位
            result[resultPos++] = (byte) ((b3 << 6) | b4); // 取第3个字符的低2位
        }

        // then process the last group of chars.
        // we need at least 2 characters.
        char c1 = base64Char[base64Pos++];
        // The length check and nGroup ≥ 1 guarantee that four chars remain here.
        char c2 = base64Char[base64Pos++];
        char c3 = base64Char[base64Pos++];
        char c4 = base64Char[base64Pos++];
        if (!(isBase64Char(c1) && isBase64Char(c2))) {
            return null; //第一个字符或第二个字符不合法
        }

        byte b1 = DECODE_TABLE[c1];
        byte b2 = DECODE_TABLE[c2];

        if (isBase64Char(c3) && isBase64Char(c4)) { // 4个字符均合法
            byte b3 = DECODE_TABLE[c3];
            byte b4 = DECODE_TABLE[c4];
            result[resultPos++] = (byte) ((b1 << 2) | (b2 >> 4)); // 取第1个字符的6位，与第2个字符的高2位
            result[resultPos++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf)); // 取第2个字符的低4位，与取第3个字符的高4位
            result[resultPos++] = (byte) ((b3 << 6) | b4); // 取第3个字符的低2位
            return result;
        } else if (isPadChar(c3) && isPadChar(c4)) { // 第3个字符和第4个字符都是补码标志
            // the last 4 bits of the second char should be all zeros
            if ((b2 & 0xf) != 0) {
                return null; //the last 4 bits of the second char isn't all zero
            }
            // "xx==" yields one byte; for example, "QQ==" gives (16<<2)|(16>>4) = 65. The
            // zero-low-bits check above rejects forms such as "QR==".
            byte[] tmp = new byte[resultPos + 1];
            System.arraycopy(result, 0, tmp, 0, resultPos);
            tmp[resultPos] = (byte) ((b1 << 2) | (b2 >> 4)); //用第1个字符的6位与第2个字符的高2位
            return tmp;
        } else if (isBase64Char(c3) && isPadChar(c4)) {
            // "xxx=" yields two bytes, and b3's low 2 bits must be zero, since they would fall
            // outside the output.
            byte b3 = DECODE_TABLE[c3];
            // the last 2 bits of the third char should be all zeros
            if ((b3 & 3) != 0) {
                return null; //最后两个bit不是0
            }
            byte[] tmp = new byte[resultPos + 2];
            System.arraycopy(result, 0, tmp, 0, resultPos);
            tmp[resultPos] = (byte) ((b1 << 2) | (b2 >> 4)); //用第1个字符的6位与第2个字符的高2位
            tmp[resultPos + 1] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf)); // 用第2个字符的低4位与第3个字符的高4位
            return tmp;
        } else {
            // An '=' followed by an alphabet char, or any other char in the last two places, ends
            // up here.
            return null; //第3、4个字符组合不合法
        }
    }

    /**
     * Packs the non-whitespace chars to the front of data and returns their count. Slots past that
     * count keep stale chars, but decode never reads beyond effectiveLen.
     */
    private static int removeWhitespace(char[] data) {
        if (data == null) {
            return 0;
        }

        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            if (!isWhitespace(data[i])) {
                data[newSize++] = data[i];
            }
        }
        return newSize;
    }

    private static boolean isWhitespace(char ch) {
        // Only these four characters are skipped. Any other whitespace, such as a form feed, stays
        // and later fails the alphabet check.
        return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t';
    }

}
