/*
 * Builds one pager page: it inflates the picture layout, starts a Glide load of the given url into
 * its image view, and keeps the root view. getView returns that view once createView has run.
 */
package com.valdanor.deliver.assignment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.glide.GlideUtils;

public class PicturePage {
    private String url;
    private ImageView pictureView;
    private View rootView;

    public View createView(Context context, String url) {
        this.url = url;
        rootView = LayoutInflater.from(context).inflate(R.layout.vh_picture_page, null);
        pictureView = rootView.findViewById(R.id.picture_view);
        GlideUtils.with(context)
                .load(this.url)
                .into(pictureView);
        return rootView;
    }

    public View getView() {
        return rootView;
    }


}
