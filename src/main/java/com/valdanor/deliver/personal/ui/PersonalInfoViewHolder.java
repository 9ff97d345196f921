/*
 * Binds the personal header card. The top shows the user's name and site from the user info, or
 * cached values from UserPrefs. The wallet and shopping response then fills the goods grid, the
 * stripe banner and three balance texts. onClick relies on deliveryCodeInfo and walletInfo saved
 * by earlier binds: avatar, name and QR code open the personal info screen, and the wallet opens
 * its jump URL.
 */
package com.valdanor.deliver.personal.ui;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.adapter.CommonFuncAdapter;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.foundation.basekit.utils.AuthUtils;
import com.valdanor.foundation.uikit.utils.TextAutoSizeUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

public class PersonalInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView avatarView;
    private TextView deptText;
    private TextView nameText;
    private View qrCodeView;
    private View walletView;
    private TextView totalBalanceText;
    private TextView availableBalanceText;
    private TextView todayIncomeText;
    private View stripeView;
    private TextView stripeText;

    private View goodsGuideView;


    /**
     * The last wallet info that was fully bound; set only at the end of bindData, and read by
     * showDefaultBalance and the wallet click.
     */
    private WalletAndShoppingInfoResponse.WalletInfo walletInfo;

    /**
     * Updated only when bindData receives non-null user data, so a later bind without user info
     * keeps the previous value for clicks.
     */
    private UserInfoResponse.DeliveryCodeInfo deliveryCodeInfo;

    private CommonFuncAdapter goodsAdapter;
    private RecyclerView goodsList;

    public PersonalInfoViewHolder(View itemView) {
        super(itemView);
        avatarView = itemView.findViewById(R.id.avatar);
        qrCodeView = itemView.findViewById(R.id.qrCode);
        nameText = itemView.findViewById(R.id.name);
        deptText = itemView.findViewById(R.id.dept);
        totalBalanceText = itemView.findViewById(R.id.total_balance);
        todayIncomeText = itemView.findViewById(R.id.today_income);
        availableBalanceText = itemView.findViewById(R.id.available_balance);

        stripeView = itemView.findViewById(R.id.stripe);
        stripeText = itemView.findViewById(R.id.stripe_text);
        walletView = itemView.findViewById(R.id.wallet);

        // All four clickable views share onClick, which branches on the view id.
        walletView.setOnClickListener(this);
        qrCodeView.setOnClickListener(this);
        nameText.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        TextAutoSizeUtils.enableAutoSize(totalBalanceText);
        TextAutoSizeUtils.enableAutoSize(availableBalanceText);
        TextAutoSizeUtils.enableAutoSize(todayIncomeText);

        goodsGuideView = itemView.findViewById(R.id.goods_guide_view);
        goodsList = itemView.findViewById(R.id.goods_list);
        goodsAdapter = new CommonFuncAdapter();

        goodsList = itemView.findViewById(R.id.goods_list);
        // Four equal vertical columns for the items that CommonFuncAdapter shows.
        goodsList.setLayoutManager(new GridLayoutManager(itemView.getContext(), 4, RecyclerView.VERTICAL, false));
        goodsList.setAdapter(goodsAdapter);
    }


    public void bindData(UserInfoResponse userInfo, WalletAndShoppingInfoResponse walletAndShoppingInfoResponse) {

        // With no user data, the card shows the cached user name and express name instead.
        if (userInfo == null || userInfo.data == null) {
            SafeCollections.setText(nameText, UserPrefs.getUserName());
            SafeCollections.setText(deptText, UserPrefs.getExpressName());
        } else {
            UserInfoResponse.UserInfoData data = userInfo.data;
            deliveryCodeInfo = data.deliveryCodeInfo;
            // Starts empty so a missing employee or name shows blank text.
            String empName = "";
            if (data.empInfo != null && data.empInfo.empName != null) {
                empName = data.empInfo.empName;
            }
            SafeCollections.setText(nameText, empName);

            String deptName = "";
            // Only companyInfo is null-checked; its siteName is passed through as is.
            if (data.companyInfo != null) {
                deptName = data.companyInfo.siteName;
            }
            SafeCollections.setText(deptText, deptName);

        }

        // With no response, the goods, stripe and balance views keep whatever the previous bind
        // left in this recycled holder.
        if (walletAndShoppingInfoResponse == null) {
            return;
        }

        final WalletAndShoppingInfoResponse.Data data = walletAndShoppingInfoResponse.data;


        // Balances still refresh through showDefaultBalance, but the goods and stripe views keep
        // their earlier state.
        if (data == null) {
            PLog.i("PersonalInfoViewHolder", "WalletAndShoppingInfoResponse.Data is null");
            showDefaultBalance();
            return;
        }

        // For example, an itemList of 3 entries shows the goods area and gives the adapter the
        // whole Data, not just the list; a null or empty list hides the area.
        if (data.itemList != null && SafeCollections.size(data.itemList) > 0) {
            SafeCollections.setVisibility(goodsGuideView, View.VISIBLE);
            goodsAdapter.setData(data);
        } else {
            SafeCollections.setVisibility(goodsGuideView, View.GONE);
        }

        // 条纹文案
        final WalletAndShoppingInfoResponse.Data.StripeInfo stripeInfo = data.stripeInfo;
        // The banner shows only when stripeInfo exists and showFlag is true; both other cases hide
        // it.
        if (stripeInfo == null) {
            SafeCollections.setVisibility(stripeView, View.GONE);
        } else if (stripeInfo.showFlag) {
            SafeCollections.setVisibility(stripeView, View.VISIBLE);
            // Each bind sets a fresh listener that captures this bind's stripeInfo; a rapid repeat
            // click or an empty jumpUrl does nothing.
            stripeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Debounce.isRapidClick()) {
                        return;
                    }
                    if (TextUtils.isEmpty(stripeInfo.jumpUrl)) {
                        return;
                    }
                    UrlRouter.getInstance().open(itemView.getContext(), stripeInfo.jumpUrl);
                }
            });
            SafeCollections.setText(stripeText, stripeInfo.text);
        } else {
            SafeCollections.setVisibility(stripeView, View.GONE);
        }

        // 钱包信息
        final WalletAndShoppingInfoResponse.WalletInfo info = data.walletInfo;

        // The goods and stripe views are already bound at this point; only the balances fall back.
        if (info == null) {
            PLog.i("PersonalInfoViewHolder", "WalletAndShoppingInfoResponse.walletInfo is null");
            showDefaultBalance();
            return;
        }

        // showFlag controls only visibility; the three amounts below are written either way.
        if (info.showFlag) {
            SafeCollections.setVisibility(walletView, View.VISIBLE);
        } else {
            SafeCollections.setVisibility(walletView, View.GONE);
        }
        SafeCollections.setText(totalBalanceText, info.totalBalance);
        SafeCollections.setText(todayIncomeText, info.todayIncome);
        SafeCollections.setText(availableBalanceText, info.availableBalance);
        // Saved last, so the saved value is always one whose amounts were just displayed.
        walletInfo = info;
    }

    /**
     * Reshows the last saved balances, or "0.00" in all three fields if no wallet info was ever
     * bound; for example, a first bind with data null shows 0.00 three times.
     */
    private void showDefaultBalance() {
        if (walletInfo == null) {
            SafeCollections.setText(totalBalanceText, "0.00");
            SafeCollections.setText(todayIncomeText, "0.00");
            SafeCollections.setText(availableBalanceText, "0.00");
        } else {
            SafeCollections.setText(totalBalanceText, walletInfo.totalBalance);
            SafeCollections.setText(todayIncomeText, walletInfo.todayIncome);
            SafeCollections.setText(availableBalanceText, walletInfo.availableBalance);
        }
    }

    @Override
    public void onClick(View v) {
        // Debounce drops rapid repeat taps on any of the four targets.
        if (Debounce.isRapidClick()) {
            return;
        }

        if (v.getId() == R.id.avatar || v.getId() == R.id.name || v.getId() == R.id.qrCode) {
            Bundle bundle = new Bundle();
            // Without delivery code info, the screen opens with an empty bundle.
            if (deliveryCodeInfo != null) {
                bundle.putString("code_url", deliveryCodeInfo.delivery_code_url);
                bundle.putBoolean("show_flag", deliveryCodeInfo.show_flag);
            }
            Router.build("personal_info_activity").with(bundle).go(itemView.getContext());
        } else if (v.getId() == R.id.wallet) {
            // Does nothing until a bind has saved wallet info that has a jump URL.
            if (walletInfo == null || TextUtils.isEmpty(walletInfo.jumpUrl)) {
                return;
            }
            // When authRequired is true the URL opens at once; otherwise checkRealNameWithContext
            // runs with the argument 10, and the URL opens only from onAuthPassed.
            if (AuthUtils.authRequired) {
                UrlRouter.getInstance().open(itemView.getContext(), walletInfo.jumpUrl);
            } else {
                AuthUtils.checkRealNameWithContext(10, new AuthUtils.AuthCallback() {
                    @Override
                    public void onAuthPassed() {
                        // Reads walletInfo when the callback fires, so a rebind in the meantime
                        // opens the newer URL.
                        UrlRouter.getInstance().open(itemView.getContext(), walletInfo.jumpUrl);
                    }
                }, itemView.getContext());
            }
        }
    }
}
