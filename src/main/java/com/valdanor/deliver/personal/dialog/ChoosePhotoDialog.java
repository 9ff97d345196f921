/*
 * Shows a bottom-anchored sheet with camera, album and cancel options. onCreateView inflates the
 * layout, finds the three text views and wires them to onClick. onClick drops rapid repeat taps,
 * dismisses on cancel, and hands an empty string to the camera or album callback set through
 * setCallbacks, leaving the dialog open. onCreateDialog builds the window that hosts the view and
 * makes the back key dismiss it.
 */
package com.valdanor.deliver.personal.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdanor.deliver.personal.R;
import com.valdanor.deliver.personal.callback.Callback;
import com.valdanor.foundation.basekit.utils.ObjectUtils;
import com.valdanor.foundation.uikit.dialog.BaseDialog;
import com.valdanor.pinduoduo.util.Debounce;

public class ChoosePhotoDialog extends BaseDialog implements View.OnClickListener {
    private TextView cameraView;
    private TextView albumView;
    private TextView cancelView;
    private Callback<String> cameraCallback;
    private Callback<String> albumCallback;

    /**
     * Call before the user taps an option; onClick reads these fields at tap time, not when the
     * view is created.
     */
    public void setCallbacks(Callback<String> cameraCallback, Callback<String> albumCallback) {
        this.albumCallback = albumCallback;
        this.cameraCallback = cameraCallback;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container) {
        View view = layoutInflater.inflate(R.layout.dialog_choose_photo, container, false);
        cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        cameraView = (TextView) view.findViewById(R.id.tv_camera);
        albumView = (TextView) view.findViewById(R.id.tv_album);
        // Runs after the three findViewById calls, since it sets listeners on those fields and
        // would fail on nulls otherwise.
        initListeners();
        return view;
    }

    private void initListeners() {
        albumView.setOnClickListener(this);
        cameraView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // ignore repeated fast clicks
        if (Debounce.isRapidClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            dismiss();
        } else if (id == R.id.tv_camera) {
            // Only the result callback runs on this path; the dialog is not dismissed here, unlike
            // the cancel branch.
            ObjectUtils.ifNotNull(cameraCallback, callback -> callback.onResult(""));
        } else if (id == R.id.tv_album) {
            ObjectUtils.ifNotNull(albumCallback, callback -> callback.onResult(""));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Every back key event, down or up, dismisses this fragment before normal dispatch
                // continues.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    ChoosePhotoDialog.this.dismiss();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        dialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            View decorView = dialogWindow.getDecorView();
            // Zero decor padding plus full width and bottom gravity let the sheet span the screen
            // edge to edge along the bottom.
            decorView.setPadding(0, 0, 0, 0);
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.BOTTOM);
            // setStatusBarColor exists only from API 21, and takes effect only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                dialogWindow.setStatusBarColor(getResources().getColor(com.valdanor.foundation.R.color.black_80));
            }
        }
        return dialog;
    }
}
