/*
 * Lists contract types as tappable names inside the contact-way dialog. setItems replaces the data
 * and redraws. Each row colours its name by whether the type is the primary recommendation, and a
 * tap hands the type to the listener set through setListener. The divider is hidden only on the
 * last row.
 */
package com.valdanor.deliver.assignment.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.dialog.ContactWayChooseDialog;
import com.valdanor.deliver.assignment.entity.ContractCheckResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactWayAdapter extends RecyclerView.Adapter{
    private List<ContractCheckResponse.ContractType> items;
    /**
     * Read at click time, so a listener set after rows are bound still receives clicks. While it
     * is null, taps do nothing.
     */
    private ContactWayChooseDialog.WayClickListener listener;


    public ContactWayAdapter() {
        items = new ArrayList<>();
    }

    public void setItems(List<ContractCheckResponse.ContractType> list) {
        // The list is stored as given and every row is rebound.
        items = list;
        notifyDataSetChanged();
    }

    public void setListener(ContactWayChooseDialog.WayClickListener wayClickListener) {
        this.listener = wayClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_contact_way, parent, false);
        return new ContactWayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ContactWayViewHolder) {
            // Guards the position against the list size before binding.
            if(position < SafeCollections.size(items)) {
                ((ContactWayViewHolder) holder).bind(SafeCollections.get(items, position), position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(items);
    }


    public class ContactWayViewHolder extends RecyclerView.ViewHolder{

        private TextView nameView;
        private View divider;

        public ContactWayViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.view_divide);
            nameView = itemView.findViewById(R.id.tv_name);
        }

        private void bind(ContractCheckResponse.ContractType type, int pos) {
            // A null entry leaves the row's text, colour and click listener as they were.
            if(type == null) {
                return;
            }
            // Recommended types get the first colour and all others the second.
            if(type.primaryRecommend) {
                nameView.setTextColor(SafeFormatUtils.safeParseColor("#E53B43"));
            } else {
                nameView.setTextColor(SafeFormatUtils.safeParseColor("#9C9C9C"));

            }
            SafeCollections.setText(nameView, type.contractTypeShowText);
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The null check happens per click because setListener can change the listener
                    // at any time.
                    if(listener != null) {
                        listener.onWayClick(type);
                    }
                }
            });

            // No divider below the last item
            if(pos == getItemCount() - 1) {
                SafeCollections.setVisibility(divider, View.GONE);
            } else {
                SafeCollections.setVisibility(divider, View.VISIBLE);
            }
        }
    }
}
