/*
 * Immutable picture settings made through the nested builder: callers chain its setter-style
 * methods, and build copies the builder's four values into a new PictureConfig that exposes only
 * getters.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

public class PictureConfig {
    private int mPicFormat;
    private String mPicSavePath;
    private Size mPicSize;
    /**
     * The constructor always overwrites this initializer, so the effective default of 3 comes from
     * the builder.
     */
    private int mScaleType = 3;

    private PictureConfig(Builder builder) {
        mPicFormat = builder.mPicFormat;
        mPicSavePath = builder.mPicSavePath;
        mPicSize = builder.mPicSize;
        mScaleType = builder.mScaleType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getPicFormat() {
        return mPicFormat;
    }

    public String getPicSavePath() {
        return mPicSavePath;
    }

    public Size getPicSize() {
        return mPicSize;
    }

    public int getScaleType() {
        return mScaleType;
    }

    public static final class Builder {
        private int mPicFormat;
        private String mPicSavePath = "";
        /**
         * Stays null, and picFormat stays 0, unless set; build performs no checks, so getPicSize
         * may return null.
         */
        private Size mPicSize;
        private int mScaleType = 3;

        public Builder picFormat(int picFormat) {
            this.mPicFormat = picFormat;
            return this;
        }

        public Builder picSavePath(String picSavePath) {
            this.mPicSavePath = picSavePath;
            return this;
        }

        public Builder picSize(Size picSize) {
            this.mPicSize = picSize;
            return this;
        }

        public Builder scaleType(int scaleType) {
            this.mScaleType = scaleType;
            return this;
        }

        public PictureConfig build() {
            return new PictureConfig(this);
        }
    }
}
