/*
 * Plain view holder for a loading row; its public loadingHeader field is left null by the
 * constructor.
 */
package com.valdanor.pinduoduo.app_base_ui.d;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.app_base_ui.widget.LoadingHeader;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
  public LoadingHeader loadingHeader;

  public LoadingViewHolder(View itemView) {
    super(itemView);
  }
}
