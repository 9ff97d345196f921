/*
 * Shows a dialog for choosing a way to contact, built from the ContractCheckData given to
 * setChooseInfo. Exactly two options appear as two fixed text buttons. Any other count fills a
 * vertical RecyclerView through ContactWayAdapter, which gets the same WayClickListener. Data and
 * listener are read once, when createView calls bindViews and refreshWays, so both setters must be
 * called before the view is built. Taps on the two buttons report the chosen ContractType and do
 * not dismiss the dialog.
 */
package com.valdanor.deliver.assignment.dialog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.ContactWayAdapter;
import com.valdanor.deliver.assignment.entity.ContractCheckResponse;
import com.valdanor.foundation.uikit.dialog.DeliverBaseDialog;
import com.valdanor.foundation.uikit.utils.ColorUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class ContactWayChooseDialog extends DeliverBaseDialog {
    private WayClickListener listener;
    private TextView titleView;
    private View closeView;
    private View choiceContainer;
    private TextView primaryView;
    private TextView secondaryView;
    private RecyclerView wayList;
    private ContactWayAdapter wayAdapter;
    private ContractCheckResponse.ContractCheckData chooseInfo;

    public ContactWayChooseDialog() {
    }

    public void setListener(WayClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.layout_contact_way_choose_dialog, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.view_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        titleView = view.findViewById(R.id.text_contact_title);
        // Without choose info, the title keeps the layout text.
        if (chooseInfo != null) {
            SafeCollections.setText(titleView, chooseInfo.phoneContractNote);
        }

        closeView = view.findViewById(R.id.view_dismiss);
        choiceContainer = view.findViewById(R.id.layout_dual_choice_container);
        primaryView = view.findViewById(R.id.text_contact_phone_slave);
        secondaryView = view.findViewById(R.id.text_contact_virtual);
        wayList = view.findViewById(R.id.contact_way_list);
        // The adapter and layout manager are set up even when the two-button layout is used, so
        // refreshWays can switch to the list.
        wayAdapter = new ContactWayAdapter();
        wayList.setAdapter(wayAdapter);
        wayList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        refreshWays();
    }

    public void setChooseInfo(ContractCheckResponse.ContractCheckData chooseInfo) {
        this.chooseInfo = chooseInfo;
    }

    private void refreshWays() {
        // With no data or a null list, neither layout's visibility is changed, so both keep what
        // the layout declares.
        if (chooseInfo == null || chooseInfo.phoneContractCheckRstList == null) {
            return;
        }
        // Any count other than two, including zero or one, takes the list branch.
        boolean two = SafeCollections.size(chooseInfo.phoneContractCheckRstList) == 2; // 是否为双选
        if (two) {
            SafeCollections.setVisibility(choiceContainer, View.VISIBLE);
            wayList.setVisibility(View.GONE);
            // List index 1 fills primaryView and index 0 fills secondaryView.
            final ContractCheckResponse.ContractType primary = SafeCollections.get(chooseInfo.phoneContractCheckRstList, 1);
            if (primary != null) {
                SafeCollections.setText(primaryView, primary.contractTypeShowText);
                primaryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onWayClick(primary);
                        }
                    }
                });
                // A recommended option is drawn in the highlight color; otherwise the layout's
                // text color stays.
                if (primary.primaryRecommend) {
                    primaryView.setTextColor(ColorUtil.parseColorOrDefault("#E53B43"));
                }
            }
            final ContractCheckResponse.ContractType secondary = SafeCollections.get(chooseInfo.phoneContractCheckRstList, 0);
            if (secondary != null) {
                SafeCollections.setText(secondaryView, secondary.contractTypeShowText);
                secondaryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onWayClick(secondary);
                        }
                    }
                });
                if (secondary.primaryRecommend) {
                    secondaryView.setTextColor(ColorUtil.parseColorOrDefault("#E53B43"));
                }
            }
        } else {  // 多选
            SafeCollections.setVisibility(choiceContainer, View.GONE);
            wayList.setVisibility(View.VISIBLE);
            // The adapter gets the listener as it is at this moment; a later setListener call does
            // not reach the adapter.
            wayAdapter.setListener(listener);
            wayAdapter.setItems(chooseInfo.phoneContractCheckRstList);
        }
    }

    /**
     * Called with the tapped option. In the two-button layout this is the ContractType captured
     * for that button.
     */
    public interface WayClickListener {
        void onWayClick(ContractCheckResponse.ContractType way);
    }
}
