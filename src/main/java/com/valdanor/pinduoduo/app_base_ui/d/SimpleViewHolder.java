/*
 * Minimal view holder that only wraps its item view, with no cached child views.
 */
package com.valdanor.pinduoduo.app_base_ui.d;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleViewHolder extends RecyclerView.ViewHolder {
   public SimpleViewHolder(View itemView) {
  super(itemView);
  }
}
