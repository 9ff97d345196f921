/*
 * Shows a station's freight quote templates in a vertical list and lets the user restore them to
 * system defaults. initViews binds the views, registers FreightTemplateBinder for
 * FreightTemplateResponse.FreightTemplate items, and subscribes to "update_template_list_message".
 * initData, that message, and a successful restore all call loadFreightTemplates. That method
 * posts to the template endpoint, copies the response's send_id and send_name onto every returned
 * template, and hands the list to the adapter. loadFreightTemplates's callback writes to
 * sendAddressView and templateAdapter, so initViews must have run first.
 */
package com.valdanor.deliver.personal.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.adapter.FreightTemplateBinder;
import com.valdanor.deliver.personal.entity.FreightTemplateResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StationOfferActivity extends BaseActivity {
    /**
     * Passed to every PatchProxy call in this class. Each anonymous class declares its own
     * instance field of the same name, which shadows this one inside it.
     */
    public static PatchInvoker efixChangeFlags;

    private TextView sendAddressView;
    private TextView restoreButton;
    private RecyclerView templateList;
    private LoadMoreAdapter templateAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        // When PatchProxy reports the call handled, the whole body is skipped, including
        // super.onCreate. Every method guarded this way follows the same rule.
        if (PatchProxy.invokeWithArgs(new Object[]{bundle}, this, efixChangeFlags, false, 1623).handled) {
            return;
        }
        super.onCreate(bundle);
    }

    @Override
    public void initViews() {
        if (PatchProxy.invoke(this, efixChangeFlags, false, 1635).handled) {
            return;
        }
        sendAddressView = findViewById(R.id.tv_address);
        restoreButton = findViewById(R.id.tv_restore_default);
        templateList = findViewById(R.id.lv_template_list);

        // Method references route the restore text to the confirm dialog and the back icon to
        // finish().
        restoreButton.setOnClickListener(this::showRestoreDialog);
        findViewById(R.id.iv_offer_back).setOnClickListener(this::onBackClick);

        // The item class is registered before the adapter is attached, so rows can be bound as
        // soon as items arrive.
        templateAdapter = new LoadMoreAdapter();
        //注册adapter
        templateAdapter.register(FreightTemplateResponse.FreightTemplate.class, new FreightTemplateBinder());
        //注册布局管理器
        templateList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        templateList.setAdapter(templateAdapter);
        templateAdapter.attachRecyclerView(templateList);
        // Without this subscription, onReceive would never see the message that triggers a reload.
        registerMessageTypes(Arrays.asList("update_template_list_message"));
    }


    private void showRestoreDialog(View view) {
        if (PatchProxy.invokeWithArgs(new Object[]{view}, this, efixChangeFlags, false, 1660).handled) {
            return;
        }
        // The message asks whether to restore the quote template to the system defaults. The
        // buttons are cancel and restore. Only onRightClick is overridden, so only the restore
        // button sends a request.
        DialogUtil.showAlertDialogDefault(this,0,
                "\n是否将报价模板恢复为系统默认值?\n",
                "",
                "取消",
                "恢复",
                new CommonAlertDialog.ButtonListener() {
                    public PatchInvoker efixChangeFlags;

                    @Override
                    public void onRightClick(View dialogView) {
                        if (PatchProxy.invokeWithArgs(new Object[]{dialogView}, this, efixChangeFlags, false, 1627).handled) {
                            return;
                        }
                        // The restore request sends no parameters, an empty body, and ignores
                        // onRawResult.
                        HttpUtils.postJsonBody("/api/logistics_roubaix/station/recoverFreightTemplate", null, "", new ParsedCallback<BaseHttpEntity>() {
                            public PatchInvoker efixChangeFlags;

                            @Override
                            public void onResult(int rspCode, BaseHttpEntity entity) {
                                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(rspCode), entity}, this, efixChangeFlags, false, 1622).handled) {
                                    return;
                                }
                                if (entity.success) {
                                    // Reloading after success makes the list show the restored
                                    // default templates.
                                    loadFreightTemplates();
                                } else {
                                    ToastUtil.showActivityToast(StationOfferActivity.this, entity.errorMsg);
                                }
                            }

                            @Override
                            public void onRawResult(int rspCode, String jsonResponse) {
                            }
                        });
                    }
                });

    }

    private void onBackClick(View view) {
        if (PatchProxy.invokeWithArgs(new Object[]{view}, this, efixChangeFlags, false, 1649).handled) {
            return;
        }
        finish();
    }

    private void loadFreightTemplates() {
        if (PatchProxy.invoke(this, efixChangeFlags, false, 1641).handled) {
            return;
        }
        // Fetches the templates with an empty body. The result replaces whatever the adapter held.
        HttpUtils.postJsonBody("/api/logistics_roubaix/station/freightTemplate", null, "", new ParsedCallback<FreightTemplateResponse>() {
            public PatchInvoker efixChangeFlags;

            @Override
            public void onResult(int rspCode, FreightTemplateResponse entity) {
                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(rspCode), entity}, this, efixChangeFlags, false, 1626).handled) {
                    return;
                }
                if (entity.success) {
                    // The origin label is set before the null check, so it updates even when no
                    // templates come back.
                    SafeCollections.setText(sendAddressView, "寄出地：" +  entity.data.send_name);
                    List<FreightTemplateResponse.FreightTemplate> templateList = entity.data.template;
                    // A null template list leaves the adapter's current items in place.
                    if (templateList != null) {
                        Iterator iterator = SafeCollections.iterator(templateList);
                        while (iterator.hasNext()) {
                            FreightTemplateResponse.FreightTemplate freightTemplate = (FreightTemplateResponse.FreightTemplate) iterator.next();
                            // Each template receives the response-level sender id and name, so
                            // every row object carries the origin alongside its own fields.
                            freightTemplate.send_id = entity.data.send_id;
                            freightTemplate.send_name = entity.data.send_name;
                        }
                        templateAdapter.setItems(templateList);
                        // A full refresh is issued because the whole item list was swapped.
                        templateAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtil.showActivityToast(StationOfferActivity.this, entity.errorMsg);
                }
            }

            @Override
            public void onRawResult(int rspCode, String jsonResponse) {
            }
        });
    }

    @Override
    public int getStatusBarPaddingViewId() {
        // The title bar is the view that receives status-bar padding.
        return R.id.title_layout;
    }

    @Override
    public void initData() {
        if (PatchProxy.invoke(this, efixChangeFlags, false, 1648).handled) {
            return;
        }
        loadFreightTemplates();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_station_offer;
    }

    @Override
    public void onReceive(Message2 message2) {
        if (PatchProxy.invokeWithArgs(new Object[]{message2}, this, efixChangeFlags, false, 1633).handled) {
            return;
        }
        super.onReceive(message2);
        // Only this message name triggers a reload. Every message is still passed to super first.
        if (SafeCollections.safeEquals(message2.name, "update_template_list_message")) {
            loadFreightTemplates();
       }
    }
}
