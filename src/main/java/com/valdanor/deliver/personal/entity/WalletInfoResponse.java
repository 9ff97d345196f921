/*
 * Holds the body of a JSON response mapped by Gson through the SerializedName keys. The nested
 * Data object carries a WalletInfo block and a StripeInfo block, and each block has its own
 * show_flag and jump_url.
 */
package com.valdanor.deliver.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class WalletInfoResponse extends BaseHttpEntity {

  public Data data;

  public static class Data {
    @SerializedName("wallet_info")
    public WalletInfo  walletInfo;

    @SerializedName("stripe_info")
    public StripeInfo stripeInfo;

    public static class StripeInfo{
      @SerializedName("show_flag")
      public boolean     showFlag;
      @SerializedName("jump_url")
      public String      jumpUrl;
      @SerializedName("text")
      public String      text;
    }
  }

  /**
   * Balances and income are kept as the strings received, so the code does no numeric parsing
   * here.
   */
  public static class WalletInfo {

    @SerializedName("available_balance")
    public String availableBalance;
    @SerializedName("total_balance")
    public String totalBalance;
    @SerializedName("withdraw_content")
    public String withdrawContent;
    @SerializedName("jump_url")
    public String jumpUrl;
    @SerializedName("today_income")
    public String todayIncome;
    @SerializedName("show_flag")
    public boolean showFlag;
  }
}
