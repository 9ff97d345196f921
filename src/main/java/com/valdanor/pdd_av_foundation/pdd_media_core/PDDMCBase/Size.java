/*
 * Mutable width-height pair that brings camera sizes from both Android camera APIs into one type.
 * Sizes compare by area and hash by rotating the width 16 bits and mixing in the height. They
 * parse from strings such as "640x480" or "640*480". The static list helpers turn an array of
 * android.util.Size or a list of Camera.Size into a new ArrayList, and return an empty list for
 * null input.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.hardware.Camera;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Size implements Comparable<Size> {

    private int mWidth;
    private int mHeight;

    public Size(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Changes both dimensions in place, and hashCode and equals read these fields. A Size renewed
     * while it sits in a hash-based collection therefore stays filed under its old hash.
     */
    public void renew(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;

        if (obj instanceof Size) {
            Size other = (Size) obj;
            return this.mWidth == other.mWidth && this.mHeight == other.mHeight;
        }

        return false;
    }

    public int hashCode() {
        // Swaps the width's two 16-bit halves before the XOR with height. So 1x2 gives 65536 ^ 2 =
        // 65538, while 2x1 gives 131072 ^ 1 = 131073, and transposed sizes hash differently.
        return mHeight ^ ((mWidth << (Integer.SIZE / 2)) | (mWidth >>> (Integer.SIZE / 2)));
    }

    @Override
    public int compareTo(@NonNull Size o) {
        // Orders by pixel area: 1280x720 (921600) against 1920x1080 (2073600) gives a negative
        // result. 800x600 and 600x800 compare as 0 although equals says they differ.
        return mWidth * mHeight - o.mWidth * o.mHeight;
    }

    public String toString() {
        return mWidth + "x" + mHeight;
    }

    public static Size parseSize(String sizeStr) throws NumberFormatException {
        // TextUtils.isEmpty is true for both null and empty input, so either throws
        // NumberFormatException through invalidSize before indexOf runs.
        if (TextUtils.isEmpty(sizeStr)) invalidSize(" null ");
        // The asterisk is searched first, so "2*3x4" splits at the asterisk; 'x' is tried only
        // when there is no asterisk.
        int pos = sizeStr.indexOf('*');
        if (pos < 0) pos = sizeStr.indexOf('x');
        if (pos < 0) invalidSize(sizeStr);
        try {
            // For "1280x720", pos is 4: the width comes from characters 0 to 3, and the
            // pre-increment skips the separator so the height is read from index 5 onward.
            return new Size(Integer.parseInt(SafeIndexUtils.safeSubstringRange(sizeStr, 0, pos)), Integer.parseInt(SafeIndexUtils.safeSubstring(sizeStr, ++pos)));
        } catch (NumberFormatException e) {
            // A non-numeric side, as in "axb", is rethrown with the whole input in the message.
            throw invalidSize(sizeStr);
        }
    }

    private static NumberFormatException invalidSize(String sizeStr) {
        // Throws instead of returning, so every call site stops parsing at that point.
        throw new NumberFormatException("Invalid Size: \"" + sizeStr + "\"");
    }

    public static Size formatGeneralSize(@NonNull Camera.Size size) {
        return new Size(size.width, size.height);
    }

    public static Size formatGeneralSize(@NonNull android.util.Size size) {
        return new Size(size.getWidth(), size.getHeight());
    }

    public static List<Size> formatToGeneralSizeList(android.util.Size[] sizes) {
        List<Size> generalSizeList = new ArrayList<>();

        if (sizes == null) return generalSizeList;

        for (android.util.Size size : sizes) {
            generalSizeList.add(formatGeneralSize(size));
        }

        return generalSizeList;
    }

    public static List<Size> formatToGeneralSizeList(List<Camera.Size> originSizes) {
        List<Size> generalSizeList = new ArrayList<>();

        if (originSizes == null) return generalSizeList;

        Iterator iterator = SafeCollections.iterator(originSizes);
        while (iterator.hasNext()) {
            generalSizeList.add(formatGeneralSize((Camera.Size) iterator.next()));
        }

        return generalSizeList;
    }

}
