/*
 * Shows a home-page popup image with a close control, loading the image from server-supplied
 * DialogData. On tap it either hands off to a caller listener or performs the data's action, then
 * dismisses. Callers pass the data through showFromActivity or showFromManager, which store it
 * before showing so that initViews, run from createView, can read it. Page-view and click events
 * are tracked only when both page_sn and track_element_id are non-empty.
 */
package com.valdanor.foundation.uikit.dialog;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.entity.DialogResponse;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.event.EventTracker;

import java.util.HashMap;

public class HomeCommonShowDialog extends BaseDialog {
    /**
     * Package-visible and read once during view creation; null leaves the image unloaded and skips
     * tracking and the built-in actions.
     */
    DialogResponse.DialogData dialogData;
    private ImageView imageView;
    private View.OnClickListener clickListener;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.home_show_dialog, parent, false);
        initViews(view);
        return view;
    }

    protected void initViews(View view) {
        imageView = view.findViewById(R.id.iv_home_alert_image);
        view.findViewById(R.id.tv_home_alert_close).setOnClickListener(this::onCloseClick);
        PLog.i("HomeCommonShowDialog", "info judge");
        if (dialogData != null) {
            Glide.with(getActivity()).load(dialogData.image_url).into(imageView);
        }
        // Taps go through handleAction with the inflated root view, so a caller listener receives
        // the root view rather than the image.
        imageView.setOnClickListener(onView -> {
            handleAction(view, onView);
        });
        if (dialogData != null && !TextUtils.isEmpty(dialogData.track_element_id)
            && !TextUtils.isEmpty(dialogData.page_sn)) {
            EventTracker.newBuilder().op("pv")
                .append("page_sn", dialogData.page_sn)
                .append("page_el_sn", dialogData.track_element_id).track();
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void handleAction(View view, View otherView) {
        if (dialogData != null && !TextUtils.isEmpty(dialogData.track_element_id)
            && !TextUtils.isEmpty(dialogData.page_sn)) {
            EventTracker.newBuilder().op("click")
                .append("page_sn", dialogData.page_sn)
                .append("page_el_sn", dialogData.track_element_id).track();
        }
        // A caller listener replaces the built-in action entirely; when one is set, neither the
        // jump nor the POST happens.
        if (clickListener != null) {
            clickListener.onClick(view);
        } else if (dialogData != null) {
            // Action 1 opens jump_url through the router and action 2 posts to action_api. Any
            // other value, or an empty target, does nothing except dismiss.
            if (dialogData.action == 1
                && !TextUtils.isEmpty(dialogData.jump_url)) {
                UrlRouter.getInstance()
                    .open(getActivity(), dialogData.jump_url);
            } else if (dialogData.action == 2
                && !TextUtils.isEmpty(dialogData.action_api)) {
                HashMap<String, String> params = new HashMap<>();
                // String concatenation turns alert_use into text, e.g. 3 becomes "3"; the action
                // parameter is the fixed "2" that matches this branch.
                SafeCollections.put(params, "alert_use", "" + dialogData.alert_use);
                SafeCollections.put(params, "action", "2");
                HttpUtils.postWithBody(dialogData.action_api, null,
                    params, new EntityCallback<>());
            }
        }
        // Reached on every image tap, whichever branch ran, so the dialog always closes after a
        // tap.
        dismiss();
    }


    public void setOnButtonClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Data must be stored before show, because the view reads it only once when it is created.
     */
    public void showFromActivity(AppCompatActivity activity, DialogResponse.DialogData data) {
        dialogData = data;
        super.show(activity.getSupportFragmentManager(), null);
    }


    public void showFromManager(FragmentManager fm, DialogResponse.DialogData data) {
        dialogData = data;
        super.show(fm, null);
    }
}
