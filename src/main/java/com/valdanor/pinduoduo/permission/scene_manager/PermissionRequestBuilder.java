/*
 * Collects the inputs for one scene permission request through chained setters and hands them to
 * the rest of the package through package-private getters. Texts the caller leaves empty are
 * filled from string resources or PermissionSettingsHelper when first read, and most of those
 * getters store the fallback back into the field. The storage flags replace any explicit
 * permission list by delegating to StoragePermissions.permissionsFor, so the set fits both the
 * app's target SDK and the device's SDK. One PermissionRequestInfo object belongs to each builder
 * for the whole request.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.Manifest;
import android.text.TextUtils;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.permission.PermissionSettingsHelper;
import com.valdanor.pinduoduo.util.StringFacade;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PermissionRequestBuilder implements Serializable {

    /**
     * Stays null until set or until getPageContext first runs, which then creates an empty map.
     */
    private Map<String, String> pageContext;

    private String scene;

    /**
     * Starts as an empty array, so getPermissions returns a non-null array unless a caller passes
     * null here.
     */
    private String[] permissions = new String[0];

    /**
     * Stored and returned as given; this class gives the value no meaning of its own.
     */
    private int refuseMode = 0;

    private PermissionCallback callback;

    /**
     * An empty string in this and the three settings fields below means the getters should supply
     * a default text.
     */
    private String denyToast = "";

    private String settingContent = "";

    private String settingConfirm = "";

    private String settingCancel = "";

    private boolean readStorage;

    private boolean writeStorage;

    protected boolean showSwitchEnable = true;

    /**
     * Final and created with the builder, so every getRequestInfo call returns the same object and
     * whatever is recorded on it stays visible to anyone holding this builder.
     */
    private final PermissionRequestInfo requestInfo = new PermissionRequestInfo();

    public PermissionRequestBuilder settingContent(String settingContent) {
        this.settingContent = settingContent;
        return this;
    }

    public PermissionRequestBuilder denyToast(String denyToast) {
        this.denyToast = denyToast;
        return this;
    }

    public PermissionRequestBuilder settingConfirm(String settingConfirm) {
        this.settingConfirm = settingConfirm;
        return this;
    }

    public PermissionRequestBuilder settingCancel(String settingCancel) {
        this.settingCancel = settingCancel;
        return this;
    }

    /**
     * 读存储权限指 android 13 以下的 READ_EXTERNAL_STORAGE 权限和 android 13 的 READ_MEDIA_IMAGES READ_MEDIA_VIDEO 权限
     */
    public PermissionRequestBuilder readStorage() {
        this.readStorage = true;
        return this;
    }

    /**
     * 写存储权限指 android 11 以下的 WRITE_EXTERNAL_STORAGE 权限
     */
    public PermissionRequestBuilder writeStorage() {
        this.writeStorage = true;
        return this;
    }

    boolean isReadStorage() {
        return readStorage;
    }

    boolean isWriteStorage() {
        return writeStorage;
    }

    /**
     * The fallback is stored in the field, so once a text exists a later call with a different
     * permission still returns the text looked up for the first one.
     */
    String getSettingContent(String permission) {
        if (this.settingContent == null || TextUtils.isEmpty(this.settingContent)) {
            this.settingContent = PermissionSettingsHelper.getInstance().getGoSettingsText(permission);
        }
        return this.settingContent;
    }

    /**
     * A caller-supplied toast wins; otherwise the text is picked per permission and not stored.
     * Paired permissions share a text, for example ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION
     * both give the location toast, and unlisted ones give the default toast. The switch throws
     * NullPointerException for a null permission.
     */
    String getDenyToast(String permission) {
        if (this.denyToast != null && !TextUtils.isEmpty(this.denyToast)) {
            return this.denyToast;
        }
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return StringFacade.getString(R.string.permission_storage_toast);
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_MEDIA_VIDEO:
                return StringFacade.getString(R.string.permission_images_and_video_toast);
            case Manifest.permission.READ_MEDIA_AUDIO:
                return StringFacade.getString(R.string.permission_audio_toast);
            case Manifest.permission.RECORD_AUDIO:
                return StringFacade.getString(R.string.permission_record_toast);
            case Manifest.permission.CAMERA:
                return StringFacade.getString(R.string.permission_camera_toast);
            case Manifest.permission.READ_CONTACTS:
                return StringFacade.getString(R.string.permission_contacts_toast);
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return StringFacade.getString(R.string.permission_location_toast);
            case Manifest.permission.POST_NOTIFICATIONS:
                return StringFacade.getString(R.string.permission_notification_toast);
            case Manifest.permission.ACTIVITY_RECOGNITION:
                return StringFacade.getString(R.string.permission_activity_recognition_toast);
            default:
                return StringFacade.getString(R.string.permission_default_toast);
        }
    }

    /**
     * Like getSettingCancel, the resource fallback is written into the field, so the lookup
     * happens at most once per builder.
     */
    String getSettingConfirm() {
        if (TextUtils.isEmpty(settingConfirm)) {
            this.settingConfirm = StringFacade.getString(R.string.settings_confirm);
        }
        return this.settingConfirm;
    }

    String getSettingCancel() {
        if (TextUtils.isEmpty(settingCancel)) {
            this.settingCancel = StringFacade.getString(R.string.settings_cancel);
        }
        return this.settingCancel;
    }

    public PermissionRequestBuilder pageContext(Map<String, String> pageContext) {
        this.pageContext = pageContext;
        return this;
    }

    public PermissionRequestBuilder callback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public PermissionRequestBuilder refuseMode(int refuseMode) {
        this.refuseMode = refuseMode;
        return this;
    }

    public PermissionRequestBuilder permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequestBuilder scene(String scene) {
        this.scene = scene;
        return this;
    }

    /**
     * Despite its name this only starts a new, empty builder; the setters are chained on the
     * returned instance.
     */
    public static PermissionRequestBuilder build() {
        return new PermissionRequestBuilder();
    }

    /**
     * Created lazily and kept, so the same mutable map is returned on every call and entries added
     * by callers persist.
     */
    Map<String, String> getPageContext() {
        if (pageContext == null) {
            pageContext = new HashMap<>();
        }
        return pageContext;
    }

    PermissionCallback getCallback() {
        return callback;
    }

    int getRefuseMode() {
        return refuseMode;
    }

    String getScene() {
        return scene;
    }

    /**
     * The flags take priority: readStorage() combined with permissions(CAMERA) yields only the
     * storage permissions and the explicit list is ignored.
     */
    String[] getPermissions() {
        if (readStorage || writeStorage) {
            return StoragePermissions.permissionsFor(readStorage, writeStorage);
        }
        return permissions;
    }

    PermissionRequestInfo getRequestInfo() {
        return this.requestInfo;
    }
}
