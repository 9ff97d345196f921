/*
 * Describes one component as the update server sees it: name, installed version, build number,
 * private properties, business types and a flat so diff flag. Static factories build it from local
 * install records, index entries or bare names, leaving unknown fields null. The Gson names map
 * fields to the JSON keys in fetch and query bodies, and the Parcel code lets instances cross
 * process boundaries.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateComp implements Parcelable, Serializable {

    private static final long serialVersionUID = -3671266792271756099L;
    @SerializedName("cpnt_id")
    public String name;
    @SerializedName("version")
    public String currentVersion;
    @SerializedName("build_no")
    public String buildNumber;
    @SerializedName("private_properties")
    public String privateProperties;
    @SerializedName("bizTypes")
    public List<String> bizTypes;
    /**
     * Tells the server the component can take flat so diffs. It is copied from the local record's
     * flatSo, also set in the so-diff factory when a files directory exists, and false in the
     * fake, index and name-only factories.
     */
    @SerializedName("flat_so_diff")
    public boolean flatSoDiff;

    public static UpdateComp fromLocalComp(LocalComponentInfo info) {
        return new UpdateComp(info.uniqueName, info.version, info.buildNumber, info.privateProperties, null, info.flatSo);
    }

    /**
     * Same as fromLocalComp except the flag is also set when getAbsFilesDir is non-empty. For
     * example, flatSo false with a files directory gives true, and flatSo false with a null or
     * empty directory gives false.
     */
    public static UpdateComp fromLocalCompForSoDiff(LocalComponentInfo info) {
        return new UpdateComp(info.uniqueName, info.version, info.buildNumber, info.privateProperties, null, info.flatSo || !TextUtils.isEmpty(info.getAbsFilesDir()));
    }

    /**
     * Builds a component with only a name and version; build number, properties and biz types stay
     * null.
     */
    public static UpdateComp fromFakeComp(String cpt, String ver) {
        return new UpdateComp(cpt, ver, null, null, null, false);
    }

    public static UpdateComp fromOfflineIndexComp(String cpt, String ver, String bNo) {
        return new UpdateComp(cpt, ver, bNo, null, null, false);
    }

    public static UpdateComp fromIndexComp(IndexComponent component) {
        return new UpdateComp(component.getCompKey(), component.getVersion(), component.getBuildNo(), null, null, false);
    }

    public static UpdateComp fromOnlyName(String cpt) {
        return new UpdateComp(cpt, null, null, null, null, false);
    }

    /**
     * Skips null entries, keeps input order and returns a fresh empty list for null or empty
     * input, so callers never get null.
     */
    public static List<UpdateComp> fromLocalComp(Collection<LocalComponentInfo> comps) {
        if (comps == null || comps.size() <= 0) {
            return new ArrayList<>(0);
        }
        List<UpdateComp> result = new ArrayList<>();
        for (LocalComponentInfo component : comps) {
            if (component != null) {
                result.add(fromLocalComp(component));
            }
        }
        return result;
    }

    public static List<UpdateComp> fromLocalCompForSoDiff(Collection<LocalComponentInfo> comps) {
        if (comps == null || comps.size() <= 0) {
            return new ArrayList<>(0);
        }
        List<UpdateComp> result = new ArrayList<>();
        for (LocalComponentInfo component : comps) {
            if (component != null) {
                result.add(fromLocalCompForSoDiff(component));
            }
        }
        return result;
    }

    public UpdateComp(String name, String currentVersion, String buildNumber, String privateProperties,
                      List<String> bizTypes, boolean flatSoDiff) {
        this.name = name;
        this.currentVersion = currentVersion;
        this.buildNumber = buildNumber;
        this.privateProperties = privateProperties;
        this.bizTypes = bizTypes;
        this.flatSoDiff = flatSoDiff;
    }

    @Override
    public String toString() {
        // Only name and version are printed, so a component a at version 1.2 appears as a:1.2 in
        // request logs.
        return name + ":" + currentVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.currentVersion);
        dest.writeString(this.buildNumber);
        dest.writeString(this.privateProperties);
        dest.writeStringList(this.bizTypes);
        dest.writeByte(this.flatSoDiff ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field. Any non-zero byte reads back as true.
     */
    protected UpdateComp(Parcel in) {
        this.name = in.readString();
        this.currentVersion = in.readString();
        this.buildNumber = in.readString();
        this.privateProperties = in.readString();
        this.bizTypes = in.createStringArrayList();
        this.flatSoDiff = in.readByte() != 0;
    }

    public static final Creator<UpdateComp> CREATOR = new Creator<UpdateComp>() {
        @Override
        public UpdateComp createFromParcel(Parcel source) {
            return new UpdateComp(source);
        }

        @Override
        public UpdateComp[] newArray(int size) {
            return new UpdateComp[size];
        }
    };
}
