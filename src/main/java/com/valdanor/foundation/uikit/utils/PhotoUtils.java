/*
 * Shows a dialog for choosing a photo source, then starts the matching camera or picker activity.
 * Results come back to the activity's onActivityResult under fixed request codes: 10002 for the
 * system camera, 10003 for a single gallery pick, 10004 for a multiple pick and 10005 for the
 * custom camera. The dialog reports a choice code to onPhotoChoice, which dispatches on it and
 * then dismisses the dialog. For the system camera, photoListener receives the target path before
 * the camera starts, because the photo is written to that file rather than returned in the result.
 */
package com.valdanor.foundation.uikit.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.ChoosePhotoDialog;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.router.Router;

import java.io.File;
import java.io.IOException;

public class PhotoUtils {

    public static void showChoosePhotoDialog(FragmentActivity activity, Consumer2<String> photoListener) {
        // The defaults are no cancel listener, dismissable, background enabled, single selection,
        // the system camera and a limit of 0.
        showChoosePhotoDialogFull(activity, photoListener, null, true, false, false, false, 0);
    }

    public static void showChoosePhotoDialogWithOptions(FragmentActivity activity, Consumer2<String> photoListener, boolean multiple, boolean customCamera, int limitCount) {
        showChoosePhotoDialogFull(activity, photoListener, null, true, false, multiple, customCamera, limitCount);
    }

    public static void showChoosePhotoDialogFull(FragmentActivity activity, Consumer2<String> photoListener,
                                                 Consumer2<String> cancelListener,
                                                 boolean dismissable, boolean backgroundDisabled,
                                                 boolean multiple, boolean customCamera, int limitCount) {
        ChoosePhotoDialog choosePhotoDialog = new ChoosePhotoDialog();
        // The lambda captures the dialog itself, so onPhotoChoice can dismiss it after handling
        // any code.
        choosePhotoDialog.setCallback(integer -> onPhotoChoice(cancelListener, activity, photoListener, limitCount, multiple, choosePhotoDialog, integer), multiple, customCamera);
        // show can throw, for example once the activity has saved its state. The error is only
        // logged, and no listener is called.
        try {
            choosePhotoDialog.setDismissable(dismissable);
            choosePhotoDialog.setBackgroundDisabled(backgroundDisabled);
            choosePhotoDialog.show(activity.getSupportFragmentManager(), "ChoosePhotoDialog");
        } catch (Exception exc) {
            PLog.e("PhotoUtils", exc);
        }
    }

    private static void onPhotoChoice(Consumer2 cancelListener, FragmentActivity activity, Consumer2 photoListener, int limitCount, boolean multiple, ChoosePhotoDialog choosePhotoDialog, Integer integer) {
        // The choice codes are 0 for cancel, 1 for the system camera, 2 for the gallery and 3 for
        // the custom camera. Any other code only dismisses the dialog.
        if (NullUnboxGuard.unboxInteger(integer) == 0) {
            // cancelListener may be null; when it is called it receives null as its value.
            Safe.ifPresent(cancelListener, PhotoUtils::acceptNull);
        } else if (NullUnboxGuard.unboxInteger(integer) == 1) {
            File directory = new File(activity.getFilesDir() + File.separator + "photos");
            boolean exists = SafeCollections.exists(directory);
            if (!exists) {
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
            }
            // The path has the form filesDir/photos/<local timestamp>.jpg.
            final String filePath = directory + File.separator + TimeStamp.getRealLocalTimeV2() + ".jpg";
            // The path is reported before the camera opens because the caller needs it to read the
            // result.
            photoListener.accept(filePath);
            openCamera(activity, filePath);
        } else if (NullUnboxGuard.unboxInteger(integer) == 3) {
            Router.build("custom_camera").with("limit_cnt", limitCount).requestCode(10005).go(activity);
        } else if (NullUnboxGuard.unboxInteger(integer) == 2) {
            // Multiple selection needs KitKat or later; on older versions a single pick is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && multiple) {
                openGalleryMultiple(activity);
            } else {
                openGallery(activity);
            }
        }
        choosePhotoDialog.dismissAllowingStateLoss();
    }

    private static void acceptNull(Consumer2 consumer2) {
        consumer2.accept(null);
    }

    public static void openGallery(FragmentActivity activity) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            // ACTION_PICK is used on the external images collection. setDataAndType keeps the same
            // Uri and adds the image MIME type.
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        activity.startActivityForResult(intent, 10003);
    }

    public static void openGalleryMultiple(FragmentActivity activity) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        activity.startActivityForResult(intent, 10004);
    }

    private static void openCamera(FragmentActivity activity, String path) {
        File dest = new File(path);
        try {
            // Any existing file is replaced by an empty one. An IOException is only printed, and
            // the camera still starts.
            if (SafeCollections.exists(dest)) {
                //noinspection ResultOfMethodCallIgnored
                dest.delete();
            }
            //noinspection ResultOfMethodCallIgnored
            dest.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On N and later this is a FileProvider Uri, since the file lies in the app's private
        // files directory.
        final Uri uri = FileUriUtils.getUriForFile(activity, dest);

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.addCategory("android.intent.category.DEFAULT");
        FileUriUtils.addDefaultUriFlags(intent);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // If no app handles IMAGE_CAPTURE, a toast is shown and no result arrives, even though
        // photoListener has already received the path.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 10002);
        } else {
            ToastUtil.showTextCentered("没有系统相机");
        }
    }
}
