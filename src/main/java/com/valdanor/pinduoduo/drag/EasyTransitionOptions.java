/*
 * Carries a view's type, translation and scale through a Parcel by means of the nested Parcelable
 * ViewAttrs.
 */
package com.valdanor.pinduoduo.drag;

import android.os.Parcel;
import android.os.Parcelable;

public class EasyTransitionOptions {

    private static final String TAG = "EasyTransitionOptions";

    public static class ViewAttrs implements Parcelable {
        public float translationX;
        public float translationY;
        public float scaleX;
        public float scaleY;
        public int viewType;

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor's read order exactly (viewType,
            // translationX, translationY, scaleX, scaleY); reordering either side scrambles the
            // fields.
            dest.writeInt(viewType);
            dest.writeFloat(translationX);
            dest.writeFloat(translationY);
            dest.writeFloat(scaleX);
            dest.writeFloat(scaleY);
        }

        /**
         * This is the only declared constructor, so instances come from CREATOR or from
         * subclasses.
         */
        protected ViewAttrs(Parcel in) {
            viewType = in.readInt();
            translationX = in.readFloat();
            translationY = in.readFloat();
            scaleX = in.readFloat();
            scaleY = in.readFloat();
        }

        public static final Creator<ViewAttrs> CREATOR = new Creator<ViewAttrs>() {
            @Override
            public ViewAttrs createFromParcel(Parcel in) {
                return new ViewAttrs(in);
            }

            @Override
            public ViewAttrs[] newArray(int size) {
                return new ViewAttrs[size];
            }
        };
    }
}
