/*
 * Shows a popup built from a PopupResponse: a title line, an optional details line, and up to two
 * text items that may be links. setContent must be called before showing, because onViewCreated
 * reads the nested popup data only once. The title and the close icon dismiss the popup. The
 * details line reports the popup info to a ToastActionListener, and link items open through the
 * router.
 */
package com.valdanor.foundation.uikit.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.foundation.PopupResponse;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.List;

public class NewToastDialog extends BaseDialog {

    protected TextView itemView1;
    protected TextView itemView2;
    protected TextView titleView;
    protected TextView detailView;
    private PopupResponse content;
    private ToastActionListener actionListener;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.dialog_toast_new, parent, false);
        initViews(view);
        return view;
    }

    public void setContent(PopupResponse content) {
        this.content = content;
    }

    protected void initViews(View view) {
        itemView1 = view.findViewById(R.id.tv_dialog_toast_item1);
        itemView2 = view.findViewById(R.id.tv_dialog_toast_item2);
        titleView = view.findViewById(R.id.tv_dialog_toast_title);
        detailView = view.findViewById(R.id.tv_dialog_toast_details);
        View closeView = view.findViewById(R.id.iv_dialog_close);
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each missing level returns before the texts or the title and details listeners are set,
        // leaving only the close icon active.
        if (content == null) {
            return;
        }
        PopupResponse.PopupWrapper popupWrapper = content.data;
        if (popupWrapper == null) {
            return;
        }
        PopupResponse.PopupWrapper.PopupInfo info = popupWrapper.popupData;
        if (info == null) {
            return;
        }
        // The title view shows the popup's cancelText and keeps its layout text when that is
        // empty.
        String title = info.cancelText;
        if (!TextUtils.isEmpty(title)) {
            SafeCollections.setText(
                titleView,
                title
            );
        }
        String details = info.confirmText;
        // The details view is made visible only when confirmText is non-empty.
        if (!TextUtils.isEmpty(details)) {
            detailView.setVisibility(View.VISIBLE);
            SafeCollections.setText(
                detailView,
                details
            );
        }
        List<PopupResponse.PopupWrapper.PopupInfo.PopupTextItem> textList = info.contentText;
        // Only the first two items are bound, to itemView1 and itemView2. Further items are
        // ignored, and a one-item list leaves itemView2 untouched.
        if (textList != null && SafeCollections.size(textList) > 0) {
            PopupResponse.PopupWrapper.PopupInfo.PopupTextItem item1 = SafeCollections.get(textList, 0);
            bindItem(itemView1, item1);
            if (SafeCollections.size(textList) > 1) {
                PopupResponse.PopupWrapper.PopupInfo.PopupTextItem item2 = SafeCollections.get(textList, 1);
                bindItem(itemView2, item2);
            }
        }
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are dropped. The dialog is not dismissed here, so closing it
                // is up to the listener.
                if (Debounce.isRapidClick()) {
                    return;
                }
                if (actionListener != null) {
                    actionListener.onAction(info);
                }
            }
        });
    }

    /**
     * The view is shown only when its item has text. A type-2 item with a link is recolored and
     * opens the link through the view's own context, even if its text was empty.
     */
    public void bindItem(TextView itemView, PopupResponse.PopupWrapper.PopupInfo.PopupTextItem item) {
        int textType = item.textType;
        String text = item.text;
        if (!TextUtils.isEmpty(text)) {
            SafeCollections.setText(
                itemView,
                text
            );
            itemView.setVisibility(View.VISIBLE);
        }
        if (textType == 2 && !TextUtils.isEmpty(item.link)) {
            itemView.setTextColor(0xFFE53B43);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UrlRouter.getInstance().open(
                        view.getContext(),
                        item.link
                    );
                }
            });
        }
    }

    public interface ToastActionListener {
        void onAction(PopupResponse.PopupWrapper.PopupInfo info);
    }

    /**
     * With no listener set, taps on the details line do nothing.
     */
    public void setActionListener(ToastActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
