/*
 * Holds the views of a list footer item, each looked up once by id in the constructor so the
 * adapter can fill them without repeated lookups. The action text gets a color state list built
 * from four color resources. The no-more-goods text is loaded lazily from resources and cached.
 */
package com.valdanor.pinduoduo.app_base_ui.d;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.util.ColorStates;

import java.lang.ref.WeakReference;

public class FooterViewHolder extends RecyclerView.ViewHolder {
  public View containerView;
  public ImageView iconView;
  /**
   * The weak references are read once in the constructor; the public fields then hold strong
   * references to the same views.
   */
  private WeakReference<ImageView> iconRef;
  public LinearLayout actionLayout;
  public TextView priceView;
  public TextView subtitleView;
  public TextView titleView;
  private WeakReference<TextView> titleRef;
  public TextView actionTextView;
  private String noMoreGoodsText;

  public FooterViewHolder(View itemView) {
    super(itemView);
    this.containerView = itemView.findViewById(R.id.wrapper);
    this.iconRef = new WeakReference<>((ImageView) itemView.findViewById(R.id.iv_icon));
    this.iconView = iconRef.get();
    this.titleRef = new WeakReference<>((TextView) itemView.findViewById(R.id.no_more_tv));
    this.titleView = titleRef.get();
    this.subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
    this.actionLayout = (LinearLayout) itemView.findViewById(R.id.ll_btn);
    this.priceView = (TextView) itemView.findViewById(R.id.tv_price);
    this.actionTextView = (TextView) itemView.findViewById(R.id.tv_text_to_add);
    // Guarded because findViewById returns null when the layout lacks this view, and setTextColor
    // would then throw.
    if (this.actionTextView != null) {
      this.actionTextView.setTextColor(ColorStates.createColorStateList(itemView.getContext(),
          R.color.app_base_ui_btn_outline_word_unpress_color, R.color.app_base_ui_btn_outline_word_press_color,
          R.color.white, R.color.app_base_ui_btn_outline_word_disabled_color));
    }
  }

  /**
   * Loaded on the first call and cached afterwards; the resource is read again only while the
   * cached value is null or empty.
   */
  public String getNoMoreGoodsText() {
    if (TextUtils.isEmpty(this.noMoreGoodsText)) {
      this.noMoreGoodsText = itemView.getContext().getString(R.string.app_base_ui_no_more_goods);
    }
    return this.noMoreGoodsText;
  }
}
