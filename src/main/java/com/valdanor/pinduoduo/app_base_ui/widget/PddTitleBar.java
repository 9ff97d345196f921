/*
 * Provides the app's standard title bar: it inflates a fixed layout into itself and forwards
 * clicks on the left, share and right icons and the title area to one OnTitleBarListener.
 * Visibility flags and the title text come from XML attributes and are applied once in initView.
 * Every setter that can change how wide the side areas are re-runs updateTitleWidth. That method
 * posts a task which sizes the center layout to the screen width minus twice the wider side, so
 * the title stays centered.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.widget.IconSVGView;

public class PddTitleBar extends RelativeLayout implements View.OnClickListener {
    private Context context;
    private TextView titleView;
    private IconSVGView leftIcon;
    private IconSVGView shareIcon;
    private IconSVGView rightIcon;
    private LinearLayout leftLayout;
    private LinearLayout leftSubLayout;
    private LinearLayout centerLayout;
    private LinearLayout rightLayout;
    private View titleArea;
    private ImageView logoView;
    private View dividerView;
    private OnTitleBarListener listener;
    private String titleText;
    private boolean leftIconVisible;
    private boolean shareVisible;
    private boolean dividerVisible;
    private boolean centerVisible;

    public interface OnTitleBarListener {
        void onLeftClick(View view);

        void onShareClick(View view);

        void onRightClick(View view);

        void onTitleClick(View view);
    }

    /**
     * Reads the styled attributes into fields before calling initView, because initView applies
     * them to the inflated children. The left icon and divider default to shown; the share icon
     * and center area default to hidden.
     */
    public PddTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PddTitleBar);
        leftIconVisible = a.getBoolean(R.styleable.PddTitleBar_title_left_icon_visible, true);
        shareVisible = a.getBoolean(R.styleable.PddTitleBar_title_share_visible, false);
        centerVisible = a.getBoolean(R.styleable.PddTitleBar_title_center_visible, false);
        dividerVisible = a.getBoolean(R.styleable.PddTitleBar_title_divider_visible, true);
        titleText = a.getString(R.styleable.PddTitleBar_title_text);
        a.recycle();

        initView(context);
    }

    /**
     * Reads no styled attributes, so all four visibility flags stay false and titleText stays
     * null. initView then hides the center area, left icon, share icon and divider.
     */
    public PddTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        // Inflates with this bar as the root, so the layout's views become its children. The later
        // methods assume each of these lookups found its view.
        View view = LayoutInflater.from(context).inflate(R.layout.app_base_pdd_title_bar, this);
        titleView = view.findViewById(R.id.tv_title);
        leftIcon = view.findViewById(R.id.iv_left);
        shareIcon = view.findViewById(R.id.iv_share);
        rightIcon = view.findViewById(R.id.iv_right);
        leftLayout = view.findViewById(R.id.ll_left);
        leftSubLayout = view.findViewById(R.id.left_ll);
        centerLayout = view.findViewById(R.id.ll_center);
        titleArea = view.findViewById(R.id.cl_title_area);
        rightLayout = view.findViewById(R.id.ll_right);
        logoView = view.findViewById(R.id.iv_logo);
        dividerView = view.findViewById(R.id.view_divider);

        // The right layout and logo are not given listeners here; only these four views reach
        // onClick.
        leftIcon.setOnClickListener(this);
        titleArea.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);

        centerLayout.setVisibility(centerVisible ? VISIBLE : GONE);
        leftIcon.setVisibility(leftIconVisible ? VISIBLE : GONE);
        shareIcon.setVisibility(shareVisible ? VISIBLE : GONE);

        SafeCollections.setVisibility(dividerView, dividerVisible ? VISIBLE : GONE);

        SafeCollections.setText(titleView, titleText);
        titleArea.setContentDescription(titleText);

        updateTitleWidth();
    }

    // Keeps the centered title clear of the wider of the two side areas.
    private void updateTitleWidth() {
        // Posting defers reading the widths to a later turn of the main thread, after the pending
        // change has had a chance to be measured and laid out.
        post(new Runnable() {
            @Override
            public void run() {
                // The left side counts both left containers together, while the right side is its
                // single container.
                int leftWidth = leftLayout.getWidth() + leftSubLayout.getWidth();
                int rightWidth = rightLayout.getWidth();
                int maxSideWidth = Math.max(leftWidth, rightWidth);
                int margin = ScreenUtil.dip2px(18);
                // Example: left 40 + 20 = 60 px and right 90 px give a max of 90. With an 18 dp
                // margin of 54 px, the sides take (90 + 54) * 2 = 288 px, so a 1080 px display
                // leaves 792 px for the center.
                int totalSideWidth = (maxSideWidth + margin) * 2;
                int centerWidth = ScreenUtil.getDisplayWidthV2(context) - totalSideWidth;

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) centerLayout.getLayoutParams();
                params.width = centerWidth;
                // Margins are zeroed so the computed width alone sets the space, keeping the gap
                // equal on both sides.
                params.leftMargin = 0;
                params.rightMargin = 0;
                centerLayout.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // With no listener set, every click is ignored.
        if (listener == null) return;

        int id = v.getId();
        if (id == R.id.iv_left) {
            listener.onLeftClick(v);
        } else if (id == R.id.iv_share) {
            listener.onShareClick(v);
        } else if (id == R.id.iv_right) {
            listener.onRightClick(v);
        } else if (id == R.id.cl_title_area) {
            listener.onTitleClick(v);
        }
    }

    /**
     * The content description is kept in step with the title text, and the width is recomputed
     * because the text may change the layout.
     */
    public void setTitle(String title) {
        SafeCollections.setText(titleView, title);
        titleArea.setContentDescription(title);
        updateTitleWidth();
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitleVisibility(boolean visible) {
        centerLayout.setVisibility(visible ? VISIBLE : GONE);
        updateTitleWidth();
    }

    /**
     * Only a visible icon takes up width, so a hidden one does not trigger a width pass.
     */
    public void setRightIconText(String text) {
        rightIcon.setSvgCode(text);
        if (rightIcon.getVisibility() == View.VISIBLE) {
            updateTitleWidth();
        }
    }

    public void setRightIconVisibility(boolean visible) {
        rightIcon.setVisibility(visible ? VISIBLE : GONE);
        updateTitleWidth();
    }

    public void setShareText(String text) {
        shareIcon.setSvgCode(text);
        if (shareIcon.getVisibility() == View.VISIBLE) {
            updateTitleWidth();
        }
    }

    public void setShareVisibility(boolean visible) {
        shareIcon.setVisibility(visible ? VISIBLE : GONE);
        updateTitleWidth();
    }

    public void setLeftIconText(String text) {
        leftIcon.setSvgCode(text);
        if (leftIcon.getVisibility() == View.VISIBLE) {
            updateTitleWidth();
        }
    }

    public void setLeftIconVisibility(boolean visible) {
        leftIcon.setVisibility(visible ? VISIBLE : GONE);
        updateTitleWidth();
    }

    /**
     * The string is passed on as SVG code for the right icon, the same as setRightIconText.
     */
    public void setRightBackgroundResource(String resId) {
        setRightIconText(resId);
    }

    public void setOnTitleBarListener(OnTitleBarListener listener) {
        this.listener = listener;
    }

    /**
     * Only the divider changes, so no width pass is needed.
     */
    public void setDividerVisibility(boolean visible) {
        SafeCollections.setVisibility(dividerView, visible ? VISIBLE : GONE);
    }
}
