/*
 * Adapter for the personal header row. The overrides a and b forward to bindViewHolder and
 * createViewHolder. Binding draws only on the two public fields and ignores the bound item, so
 * those fields must be set before the row is bound or rebound.
 */
package com.valdanor.deliver.personal.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import a.a.a.c;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.entity.PersonalInfoEntity;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;
import com.valdanor.foundation.basekit.user.UserInfoResponse;

public class PersonalInfoAdapter extends c {
    /**
     * Read at bind time rather than copied, so changing these and rebinding updates the card.
     */
    public WalletAndShoppingInfoResponse walletAndShoppingInfo;
    public UserInfoResponse userInfo;

    @Override
    public void a(RecyclerView.ViewHolder holder, Object item) {
        // Throws ClassCastException unless the holder came from createViewHolder and the item is a
        // PersonalInfoEntity.
        bindViewHolder((PersonalInfoViewHolder) holder, (PersonalInfoEntity) item);
    }

    @Override
    public RecyclerView.ViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        return createViewHolder(inflater, parent);
    }

    public PersonalInfoViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflates from the parent's context and ignores the passed inflater; attachToRoot is
        // false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.personal_info_vh, parent, false);
        return new PersonalInfoViewHolder(itemView);
    }

    public void bindViewHolder(PersonalInfoViewHolder holder, PersonalInfoEntity entity) {
        holder.bindData(userInfo, walletAndShoppingInfo);
    }
}
