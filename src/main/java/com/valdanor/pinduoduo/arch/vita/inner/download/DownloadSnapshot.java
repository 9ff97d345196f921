/*
 * Holds an immutable snapshot of a download's progress and identity that can be passed through an
 * Android Parcel. fromDownloader builds one from a DownloadResponse. The Parcel constructor and
 * writeToParcel must read and write the five fields in the same order, or they end up in the wrong
 * fields.
 */
package com.valdanor.pinduoduo.arch.vita.inner.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;

public class DownloadSnapshot implements Parcelable {
    /**
     * Android's Parcelable machinery calls this to rebuild snapshots; it goes through the
     * protected Parcel constructor so field order stays defined in one place.
     */
    public static final Creator<DownloadSnapshot> CREATOR = new Creator<DownloadSnapshot>() {
        @Override
        public DownloadSnapshot createFromParcel(Parcel source) {
            return new DownloadSnapshot(source);
        }

        @Override
        public DownloadSnapshot[] newArray(int size) {
            return new DownloadSnapshot[size];
        }
    };

    public final int downloaded;
    public final int total;
    public final String compId;
    public final String version;
    public final String downloadUrl;

    public DownloadSnapshot(int downloaded, int total, String compId, String version, String downloadUrl) {
        this.downloaded = downloaded;
        this.total = total;
        this.compId = compId;
        this.version = version;
        this.downloadUrl = downloadUrl;
    }

    /**
     * Reads in exactly the order writeToParcel writes: two ints (downloaded, total), then three
     * strings (compId, version, downloadUrl).
     */
    protected DownloadSnapshot(Parcel in) {
        this.downloaded = in.readInt();
        this.total = in.readInt();
        this.compId = in.readString();
        this.version = in.readString();
        this.downloadUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.downloaded);
        dest.writeInt(this.total);
        dest.writeString(this.compId);
        dest.writeString(this.version);
        dest.writeString(this.downloadUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null response yields -1 for both sizes and empty strings, so callers always get a non-null
     * snapshot and can tell the no-response case apart by the -1 sizes.
     */
    public static DownloadSnapshot fromDownloader(final DownloadResponse downloader) {
        int downloaded = -1;
        int total = -1;
        String compId = "";
        String version = "";
        String downloadUrl = "";
        if (downloader != null) {
            downloaded = (int) downloader.getCurrentSize();
            total = (int) downloader.getTotalSize();
            compId = downloader.getId();
            downloadUrl = downloader.getUrl();
            version = downloader.getFileSavePath();
        }
        return new DownloadSnapshot(downloaded, total, compId, version, downloadUrl);
    }
}
