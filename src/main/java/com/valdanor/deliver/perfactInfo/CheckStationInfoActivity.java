/*
 * Shows the courier's own service point: name, code, opening hours, address and first photo,
 * fetched from the server. Views are bound in initViews, which also starts a load, and onResume
 * loads again, so the page shows the latest data whenever it comes back into view. The layout row
 * for extra info opens the perfect-info page through the URL router, and the back button closes
 * the activity. Server errors are ignored and the views keep their earlier text.
 */
package com.valdanor.deliver.perfactInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.bumptech.glide.Glide;
import com.valdanor.deliver.R;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class CheckStationInfoActivity extends BaseActivity {
    public static PatchInvoker efixTag;
    private ImageView postImageView;
    private LinearLayout perfectInfoLayout;
    private TextView postNameView, postCodeView, workTimeView, addressView;

    public Activity getActivity() {
        return this;
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_set_success;
    }


    @Override
    public void initViews() {
        if (PatchProxy.invoke(this, efixTag, false, 1443).handled) {
            return;
        }
        findViewById(R.id.back).setOnClickListener(
                view -> onBackClick(view)
        );
        perfectInfoLayout = findViewById(R.id.layout_perfact_info);
        perfectInfoLayout.setOnClickListener(view -> onPerfectInfoClick(view));

        postNameView = findViewById(R.id.post_name);
        postCodeView = findViewById(R.id.station_number);
        postImageView = findViewById(R.id.img_staion);
        workTimeView = findViewById(R.id.time);
        addressView = findViewById(R.id.address);
        loadStationInfo();
    }

    @Override
    public void onResume() {
        if (PatchProxy.invoke(this, efixTag, false, 1444).handled) {
            return;
        }
        super.onResume();
        // 返回本页面时重新拉取服务点信息
        loadStationInfo();
    }

    private void onBackClick(View view) {
        if (PatchProxy.invokeWithArgs(new Object[]{view}, this, efixTag, false, 1452).handled) {
            return;
        }
        finish();
    }

    private void onPerfectInfoClick(View view) {
        if (PatchProxy.invokeWithArgs(new Object[]{view}, this, efixTag, false, 1450).handled) {
            return;
        }
        Bundle data = new Bundle();
        // Flags and origin code read by the perfect-info page; their meaning is defined there.
        data.putBoolean("isPerfact", false);
        data.putInt("from", 3);
        UrlRouter.getInstance().openWithBundle(getActivity(), "perfect_info_page", data);
    }

    private void loadStationInfo() {
        if (PatchProxy.invoke(this, efixTag, false, 1447).handled) {
            return;
        }
        // The request sends no parameters; the response body is parsed into PerfactInfoResponse
        // before onResult runs.
        HttpUtils.get("/api/logistics_roubaix/post/info/query", null, new ParsedCallback<PerfactInfoResponse>() {
            public PatchInvoker efixTag;

            @Override
            public void onRawResult(int errorCode, String errorMessage) {
            }

            @Override
            public void onResult(int statusCode, PerfactInfoResponse httpEntity) {
                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(statusCode), httpEntity}, this, efixTag, false, 1453).handled) {
                    return;
                }
                // A missing body or an unsuccessful flag leaves every view as it was.
                if (httpEntity == null || !httpEntity.success) {
                    return;
                }
                SafeCollections.setText(postNameView, httpEntity.data.post_name);
                SafeCollections.setText(postCodeView, "服务点编码：" + httpEntity.data.post_code);
                // The hours line is written only when both ends exist, joined as "start-end";
                // otherwise any earlier text stays.
                if (httpEntity.data.start_time != null && httpEntity.data.end_time != null) {
                    SafeCollections.setText(workTimeView, "营业时间：" + httpEntity.data.start_time.concat("-").concat(httpEntity.data.end_time));
                }
                SafeCollections.setText(addressView, httpEntity.data.address_detail);
                // Glide rejects a finishing or destroyed activity, and the response can arrive
                // after the user has left.
                if (!CheckStationInfoActivity.this.isFinishing() && !CheckStationInfoActivity.this.isDestroyed()) {
                    // Only the first image URL is shown.
                    Glide.with(getActivity()).load(SafeCollections.get(httpEntity.data.post_image_urls, 0)).into(postImageView);
                }
            }
        });
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.fake_status_bar;
    }
}
