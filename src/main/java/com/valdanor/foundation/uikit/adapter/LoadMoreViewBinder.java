/*
 * Binds LoadMoreItem footers to a view inflated from holder_load_footer and maps each status code
 * to the visibility of a spinner layout and a message text. The holder looks up its views once and
 * keeps one rotation animation. It starts the animation for the loading state and cancels it for
 * the others.
 */
package com.valdanor.foundation.uikit.adapter;

import a.a.a.c;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class LoadMoreViewBinder extends c<LoadMoreItem, LoadMoreViewBinder.LoadMoreViewHolder> {

    @Override
    protected LoadMoreViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        // Passing false for attachToRoot leaves adding the view to RecyclerView, while parent
        // still supplies layout params.
        return new LoadMoreViewHolder(inflater.inflate(R.layout.holder_load_footer, parent, false));
    }

    @Override
    protected void a(LoadMoreViewHolder holder, LoadMoreItem item) {
        holder.showStatus(item.status);
    }

    static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout loadingLayout;
        private TextView messageView;
        private ImageView loadingIcon;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);

            this.loadingLayout = itemView.findViewById(R.id.message_layout);
            this.messageView = itemView.findViewById(R.id.tv_load_message);
            this.loadingIcon = itemView.findViewById(R.id.iv_loading_icon);
        }

        /**
         * Each visible case sets both loadingLayout and messageView, so a recycled holder keeps
         * nothing from its previous status; GONE hides the whole item and leaves the inner views
         * alone. A value outside the four constants matches no case, and the views stay as last
         * bound.
         */
        public void showStatus(int status) {
            switch (status) {
                case LoadMoreStatus.LOADMORE_STATUS_GONE:
                    SafeCollections.setVisibility(this.itemView, View.GONE);
                    cancelAnimation(this.loadingIcon);
                    break;
                case LoadMoreStatus.LOADMORE_STATUS_LOADING:
                    SafeCollections.setVisibility(this.itemView, View.VISIBLE);
                    this.loadingLayout.setVisibility(View.VISIBLE);
                    // The same Animation instance is reused on every bind of this holder;
                    // startAnimation restarts it from the beginning.
                    this.loadingIcon.startAnimation(this.getRotateAnimation());
                    this.messageView.setVisibility(View.GONE);
                    break;
                case LoadMoreStatus.LOADMORE_STATUS_ERROR:
                    SafeCollections.setVisibility(this.itemView, View.VISIBLE);
                    this.loadingLayout.setVisibility(View.GONE);
                    this.messageView.setVisibility(View.VISIBLE);
                    cancelAnimation(this.loadingIcon);
                    SafeCollections.setText(this.messageView, "网络异常，请稍后重试");
                    break;
                case LoadMoreStatus.LOADMORE_STATUS_NOMORE:
                    SafeCollections.setVisibility(this.itemView, View.VISIBLE);
                    this.messageView.setVisibility(View.VISIBLE);
                    this.loadingLayout.setVisibility(View.GONE);
                    cancelAnimation(this.loadingIcon);
                    SafeCollections.setText(this.messageView, "没有更多了");
                    break;

            }
        }

        /**
         * Loaded from uikit_rotate_animation on first use and then kept for the life of the
         * holder.
         */
        Animation rotateAnimation;
        private Animation getRotateAnimation() {
            if (rotateAnimation == null) {
                rotateAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.uikit_rotate_animation);
            }
            return rotateAnimation;
        }

        private void cancelAnimation(View view) {
            // findViewById returns null when the layout lacks the view, hence the guard; only an
            // animation already attached to the view is cancelled.
            if (view == null) {
                return;
            }

            if (view.getAnimation() != null) {
                view.getAnimation().cancel();
            }
        }

    }

}
