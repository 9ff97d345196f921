/*
 * Bottom-anchored picker that reports the tapped photo source row through a single integer
 * callback. setCallback and the setters should run before any row is tapped, because onClick reads
 * the fields each time it runs. The view is inflated in onCreateView, and every click goes through
 * this fragment's onClick. Picking a source only reports its code and leaves the dialog open; only
 * the cancel paths dismiss it. The back key is handled separately, by dismissable, inside the
 * custom Dialog built in onCreateDialog.
 */
package com.valdanor.foundation.uikit.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

/**
 * Photo source picker. The choice goes to the callback as an int, as PhotoUtils reads it: 0
 * cancel, 1 from albumView (the camera row), 2 from cameraView (the album row), 3 from albumView in
 * alternate mode (the custom camera).
 */
public class ChoosePhotoDialog extends DialogFragment implements View.OnClickListener {
    private View backgroundView, albumView, cameraView, cancelView;
    private Consumer2<Integer> resultCallback;
    private boolean extraFlag;
    /**
     * When false, dispatchKeyEvent swallows the back key, so only the cancel paths in onClick can
     * close the dialog.
     */
    private boolean dismissable = true;
    /**
     * When true, a background tap counts as cancel: code 0 goes out and the dialog closes. When
     * false, a background tap matches no branch in onClick and does nothing.
     */
    private boolean backgroundDisabled = false;
    /**
     * Switches the album row from code 1 to code 3; the camera row always sends 2.
     */
    private boolean alternateMode = false;

    public void setCallback(Consumer2<Integer> callback, boolean extraFlag, boolean alternateMode) {
        resultCallback = callback;
        this.extraFlag = extraFlag;
        this.alternateMode = alternateMode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.station_dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(inflater, container);
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View companyMeView = inflater.inflate(R.layout.dialog_choose_photo, container, false);
        backgroundView = companyMeView.findViewById(R.id.background_view);
        albumView = companyMeView.findViewById(R.id.album_view);
        cameraView = companyMeView.findViewById(R.id.camera_view);
        cancelView = companyMeView.findViewById(R.id.cancel_view);
        // Both source rows are forced visible whatever the layout's default.
        SafeCollections.setVisibility(albumView, View.VISIBLE);
        SafeCollections.setVisibility(cameraView, View.VISIBLE);

        bindClicks();
        return companyMeView;
    }

    private void bindClicks() {
        backgroundView.setOnClickListener(this);
        cameraView.setOnClickListener(this);
        albumView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Drops a tap that arrives within the debounce window, so one gesture cannot send two
        // codes.
        if (Debounce.isRapidClick()) {
            return;
        }

        if (view.getId() == R.id.cancel_view || (view.getId() == R.id.background_view && backgroundDisabled)) {
            // Safe.ifPresent skips the call when no callback was set, but the dialog is still
            // dismissed.
            Safe.ifPresent(resultCallback, ChoosePhotoDialog::notifyCancel);
            dismiss();
        } else if (view.getId() == R.id.album_view) {
            if (alternateMode) {
                Safe.ifPresent(resultCallback, ChoosePhotoDialog::notifyAlternateAlbum);
            } else {
                Safe.ifPresent(resultCallback, ChoosePhotoDialog::notifyAlbum);
            }
        } else if (view.getId() == R.id.camera_view) {
            Safe.ifPresent(resultCallback, ChoosePhotoDialog::notifyCamera);
        }
    }

    /**
     * Each helper is a static method reference handed to Safe.ifPresent and sends one fixed code;
     * changing a constant here changes what the callback's reader receives.
     */
    private static void notifyCancel(Consumer2<Integer> callback) {
        callback.accept(0);
    }

    private static void notifyAlternateAlbum(Consumer2<Integer> callback) {
        callback.accept(3);
    }

    private static void notifyAlbum(Consumer2<Integer> callback) {
        callback.accept(1);
    }

    private static void notifyCamera(Consumer2<Integer> callback) {
        callback.accept(2);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // When dismissable is true, the fragment is dismissed and the event still passes
                // on to the default handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (!dismissable) {
                        return true;
                    }
                    ChoosePhotoDialog.this.dismiss();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // Cancelling through an outside touch closes the Dialog without going through onClick, so
        // no cancel code is sent on that path.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window's bounds pass to the windows
            // behind it.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // The window fills the screen, and BOTTOM gravity places the content at the bottom
            // edge.
            window.setGravity(Gravity.BOTTOM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The status bar is tinted with the same color resource that DeliverBaseDialog
                // uses.
                window.setStatusBarColor(getResources().getColor(R.color.black_80));
            }
        }
        return dialog;
    }

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    public void setBackgroundDisabled(boolean backgroundDisabled) {
        this.backgroundDisabled = backgroundDisabled;
    }
}
