/*
 * Starts the system image pickers and the camera through startActivityForResult, and passes chosen
 * image paths to the registered ResultListener callbacks. The open methods only launch activities,
 * using request code 10003 for a single pick, 10004 for a multiple pick and 10002 for the camera.
 * The hosting activity handles those codes itself and then calls dispatchResult or
 * dispatchResults, which deliver to every listener in the static list. A listener stays registered
 * until removeListener is called.
 */
package com.valdanor.deliver.web.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.utils.FileUriUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 本地相册、系统相机调用帮助类
 * 图片选择后的结果通过 ResultListener 向外发送
 */
public class ImageChooser {
    //相机和本地相册的返回结果统一封装
    public interface ResultListener {
        void onResult(boolean isSuccess, String imagePath);

        /**
         * Empty by default, so listeners that only implement onResult ignore multi-image results.
         */
        default void onResults(boolean isSuccess, String[] imagePathList) {}
    }

    static {
        // Runs when the class loads, so the list exists before any static method uses it, even
        // though the final field is declared further down.
        listeners = new CopyOnWriteArrayList<>();
    }

    //打开本地相册
    public static void openGallery(Activity activity) {
        Intent i = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
        } else {
            i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        activity.startActivityForResult(i, 10003);
    }
    //打开本地相册(多选)
    public static void openMultiImageGallery(Activity activity) {
        Intent i = new Intent();
        // Below KITKAT the multiple-selection extra is never added, so this behaves like
        // openGallery apart from the request code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
        } else {
            i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        activity.startActivityForResult(i, 10004);
    }

    //打开系统相机
    //imagePath: 图片的全路径
    public static void openCamera(Activity activity, String imagePath) {
        File file = new File(imagePath);
        try {
            if (SafeCollections.exists(file)) {
                //若文件已存在，则页面传过来的file有可能创建失败，此处删除已存在文件夹图片，重新创建
                SensitiveApiGuard.deleteFile(file);
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The camera app writes the photo to this URI through EXTRA_OUTPUT and no path comes back
        // with the result, so the caller must keep imagePath to read the picture.
        Uri fileUri = FileUriUtils.getUriForFile(activity, file);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        FileUriUtils.addDefaultUriFlags(i);
        i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // resolveActivity returns null when no app handles ACTION_IMAGE_CAPTURE, and starting the
        // intent anyway would throw ActivityNotFoundException.
        if (i.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(i, 10002);
        } else {
            ToastUtil.showTextCentered("没有系统相机");
        }
    }

    /**
     * Dispatch iterates over a copy-on-write snapshot, so a listener may remove itself inside its
     * callback without a ConcurrentModificationException. Duplicates are allowed: a listener added
     * twice is called twice, and remove drops only one copy.
     */
    private static final CopyOnWriteArrayList<ResultListener> listeners;

    //添加图片选择的结果回调
    public static void addListener(ResultListener listener) {
        listeners.add(listener);
    }

    //移除图片选择的结果回调
    public static void removeListener(ResultListener listener) {
        listeners.remove(listener);
    }

    //广播图片选择的结果
    public static void dispatchResult(boolean isSuccess, String imagePath) {
        for (ResultListener listener : listeners) {
            listener.onResult(isSuccess, imagePath);
        }
    }

    //广播多图选择的结果
    public static void dispatchResults(boolean isSuccess, String[] imagePathList) {
        for (ResultListener listener : listeners) {
            listener.onResults(isSuccess, imagePathList);
        }
    }
}
