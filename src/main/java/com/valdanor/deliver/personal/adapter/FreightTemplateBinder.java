/*
 * Binds freight template entries to list rows. b inflates a row through createViewHolder and
 * FreightTemplateViewHolder.create, and a casts each item to a FreightTemplate and passes it
 * through bindTemplate to bindData. bindData fills in the receive name and the first and second
 * prices, then sets a click listener that opens an EditPriceAlertDialog for that template. Every
 * method first passes its arguments to PatchProxy with hotfixHandle and a fixed id. When that
 * result is handled, the patch result or an early return takes the place of the method body.
 */
package com.valdanor.deliver.personal.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.efix.PatchProxy;
import com.android.efix.PatchInvoker;
import com.android.efix.PatchResult;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.dialog.EditPriceAlertDialog;
import com.valdanor.deliver.personal.entity.FreightTemplateResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class FreightTemplateBinder extends a.a.a.c {
    /**
     * Static handle read by every PatchProxy.proxy call in the outer class; the nested holder
     * keeps its own separate handle.
     */
    public static PatchInvoker hotfixHandle;

    @Override
    public RecyclerView.ViewHolder b(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return createViewHolder(layoutInflater, viewGroup);
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, Object item) {
        // The casts assume this binder only receives holders made by b and FreightTemplate items;
        // any other type throws ClassCastException.
        bindTemplate((FreightTemplateViewHolder) viewHolder, (FreightTemplateResponse.FreightTemplate) item);
    }

    public FreightTemplateViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Passes this and false as the receiver pair, whereas the static create passes null and
        // true.
        PatchResult patchResult = PatchProxy.proxy(new Object[]{layoutInflater, viewGroup}, this, hotfixHandle, false, 1694);
        if (patchResult.handled) {
            return (FreightTemplateViewHolder) patchResult.result;
        }
        return FreightTemplateViewHolder.create(layoutInflater, viewGroup);
    }

    public void bindTemplate(FreightTemplateViewHolder freightTemplateViewHolder, FreightTemplateResponse.FreightTemplate freightTemplate) {
        if (PatchProxy.proxy(new Object[]{freightTemplateViewHolder, freightTemplate}, this, hotfixHandle, false, 1699).handled) {
            return;
        }
        freightTemplateViewHolder.bindData(freightTemplate);
    }

    static class FreightTemplateViewHolder extends RecyclerView.ViewHolder {
        public static PatchInvoker hotfixHandle;
        private TextView nameText;
        private TextView firstPriceText;
        private TextView secondPriceText;
        private RelativeLayout itemLayout;

        private FreightTemplateViewHolder(View view) {
            super(view);
            // A handled result skips the lookups below, so all four view fields stay null.
            if (PatchProxy.proxy(new Object[]{view}, this, hotfixHandle, false, 1692).handled) {
                return;
            }
            this.nameText = (TextView) view.findViewById(R.id.tv_name);
            this.firstPriceText = (TextView) view.findViewById(R.id.tv_first_weight);
            this.secondPriceText = (TextView) view.findViewById(R.id.tv_other_weight);
            // Only rl_offer gets a click listener; bindData fills the three text views.
            this.itemLayout = (RelativeLayout) view.findViewById(R.id.rl_offer);
        }

        public static FreightTemplateViewHolder create(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            PatchResult patchResult = PatchProxy.proxy(new Object[]{layoutInflater, viewGroup}, null, hotfixHandle, true, 1693);
            if (patchResult.handled) {
                return (FreightTemplateViewHolder) patchResult.result;
            }
            // attachToRoot is false, so viewGroup supplies layout params while the RecyclerView
            // attaches the row itself.
            return new FreightTemplateViewHolder(layoutInflater.inflate(R.layout.view_offer_item, viewGroup, false));
        }

        public void bindData(final FreightTemplateResponse.FreightTemplate freightTemplate) {
            if (PatchProxy.proxy(new Object[]{freightTemplate}, this, hotfixHandle, false, 1695).handled) {
                return;
            }
            SafeCollections.setText(this.nameText, freightTemplate.receive_name);
            SafeCollections.setText(this.firstPriceText, freightTemplate.first_price);
            SafeCollections.setText(this.secondPriceText, freightTemplate.second_price);
            // A new listener is set on every bind, so a recycled row opens the dialog for the
            // template it now shows rather than one it showed earlier.
            this.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FreightTemplateViewHolder.this.showEditDialog(freightTemplate, view);
                }
            });
        }

        private void showEditDialog(FreightTemplateResponse.FreightTemplate freightTemplate, View view) {
            if (PatchProxy.proxy(new Object[]{freightTemplate, view}, this, hotfixHandle, false, 1698).handled) {
                return;
            }
            EditPriceAlertDialog editPriceAlertDialog = new EditPriceAlertDialog();
            editPriceAlertDialog.setTemplate(freightTemplate);
            // The cast requires the row's context to be a FragmentActivity; the dialog goes
            // through its support fragment manager under the tag EditPriceAlertDialog.
            editPriceAlertDialog.show(((FragmentActivity) this.itemLayout.getContext()).getSupportFragmentManager(), "EditPriceAlertDialog");
        }
    }
}
