/*
 * Moves an activity's content up while a soft keyboard covers part of the window. The constructor
 * takes the first child of android.R.id.content and registers a global layout listener. On each
 * layout pass, adjustLayout compares the visible window height with the root view height and
 * translates the content. When the activity is a StateListener, it also tells the activity whether
 * the keyboard counts as shown.
 */
package com.valdanor.foundation.uikit.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.valdanor.foundation.uikit.widgets.StateListener;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class KeyboardAdjuster {
    public int offsetPx = ScreenUtil.dip2px(30.0f);
    public int keyboardHeight = -1;
    private int lastVisibleHeight;
    // activity的根视图
    private View contentView;
    // contentView的布局参数
    private FrameLayout.LayoutParams layoutParams;
    private Activity activity;

    public KeyboardAdjuster(Activity activity) {
        this.activity = activity;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // The activity's content view must already be set, otherwise there is no first child to
        // adjust.
        contentView = content.getChildAt(0);

        // 监听视图变化
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayout();
            }
        });

        layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    // 调整视图
    private void adjustLayout() {
        int visibleHeight = getVisibleHeight();
        // lastVisibleHeight starts at 0, so the first layout pass is always handled, and later
        // passes with an unchanged height do nothing.
        if (visibleHeight != lastVisibleHeight) {
            // 获得根视图的高度
            int rootViewHeight = contentView.getRootView().getHeight();
            // 计算高度差来确定隐藏区域高度
            int heightDifference = rootViewHeight - visibleHeight;
            // 当高度差超过视图高度1/4视为软件盘弹出
            if (heightDifference > (rootViewHeight / 4)
                    && (keyboardHeight == -1 || rootViewHeight - keyboardHeight < heightDifference)) {
                // Example: root 2000 and visible 1200 give a difference of 800, which is above
                // 2000/4. With offsetPx 90 and a 72px status bar, the translation is -800 + 67 +
                // 72 = -661. Once keyboardHeight is set, the difference must also exceed root
                // minus keyboardHeight.
                contentView.setTranslationY(-heightDifference + (int) (offsetPx * 0.75) + ScreenUtil.getStatusBarHeight(contentView.getContext()));
                if (activity instanceof StateListener) {
                    ((StateListener) activity).onStateChanged(true, heightDifference);
                }
            } else {
                contentView.setTranslationY(0);
                if (activity instanceof StateListener) {
                    ((StateListener) activity).onStateChanged(false, 0);
                }
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        Rect visibleRect = new Rect();
        contentView.getWindowVisibleDisplayFrame(visibleRect);
        return visibleRect.bottom - visibleRect.top;
    }
}
