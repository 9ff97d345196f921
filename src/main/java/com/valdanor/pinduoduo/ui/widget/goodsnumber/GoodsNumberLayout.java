/*
 * A quantity stepper: minus and plus buttons around a number, shown both as text and in an edit
 * field, kept within a minimum and a maximum. Button clicks and committed input both go through
 * applyNumber, which clamps the value, switches the button icons at the bounds, updates the texts
 * and notifies an OnChangedListener. Out-of-range values trigger onMinReached or onMaxReached and
 * are replaced by the bound. Through allowChange, the listener also decides whether clicks may
 * change the number.
 */
package com.valdanor.pinduoduo.ui.widget.goodsnumber;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;

public class GoodsNumberLayout extends LinearLayout implements View.OnClickListener {
    private int buttonBackground;
    private int buttonSelectedBackground;
    private OnChangedListener changedListener;
    private ImageView decreaseButton;
    private EditText editText;
    private int textBackgroundRes;
    private Context context;
    /**
     * Starts at -1, so within a non-negative range the first number applied counts as a change.
     */
    private long currentNumber;
    /**
     * A value of -1 marks the density as not yet read; dpToPx loads it on first use.
     */
    private float density;
    private ImageView increaseButton;
    private long maxNumber;
    private Space maxSpace;
    private int maxSpaceWidth;
    private long minNumber;
    private Space minSpace;
    private int minSpaceWidth;
    private int minWidth;
    private int minusIcon;
    private int minusSelectedIcon;
    private int plusIcon;
    private int plusSelectedIcon;
    private TextView numberText;


    public GoodsNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.currentNumber = -1;
        // Must be set before initViews, whose dpToPx calls read it; left at 0, every default width
        // would come out as 0.
        this.density = -1.0f;
        initViews(context, attrs, 0, 0);
    }

    public GoodsNumberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.currentNumber = -1;
        this.density = -1.0f;
        initViews(context, attrs, defStyleAttr, 0);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.app_base_view_goods_number, this);
        this.context = context;
        this.decreaseButton = (ImageView) root.findViewById(R.id.decrease_number_button);
        this.increaseButton = (ImageView) root.findViewById(R.id.increase_number_button);
        this.numberText = (TextView) root.findViewById(R.id.text_number);
        this.editText = (EditText) root.findViewById(R.id.edit);
        this.minSpace = (Space) root.findViewById(R.id.space_min);
        this.maxSpace = (Space) root.findViewById(R.id.space_max);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.goods_number);
        if (a != null) {
            // Default sizes are given in dp and converted to pixels; the minimum and maximum
            // default to 0 and 1.
            this.minWidth = a.getDimensionPixelSize(R.styleable.goods_number_goods_min_width, dpToPx(47.0f));
            this.minSpaceWidth = a.getDimensionPixelSize(R.styleable.goods_number_goods_min_space_width, dpToPx(2.0f));
            this.maxSpaceWidth = a.getDimensionPixelSize(R.styleable.goods_number_goods_max_space_width, dpToPx(2.0f));
            this.minNumber = (long) a.getInt(R.styleable.goods_number_goods_min_number, 0);
            this.maxNumber = (long) a.getInt(R.styleable.goods_number_goods_max_number, 1);
            this.textBackgroundRes = a.getResourceId(R.styleable.goods_number_goods_text_background, R.drawable.bg_goods_number);
            this.minusIcon = a.getResourceId(R.styleable.goods_number_goods_minus_icon, R.drawable.goods_number_m);
            this.minusSelectedIcon = a.getResourceId(R.styleable.goods_number_goods_minus_selected_icon, R.drawable.goods_number_m_b);
            this.plusIcon = a.getResourceId(R.styleable.goods_number_goods_plus_icon, R.drawable.goods_number_p);
            this.plusSelectedIcon = a.getResourceId(R.styleable.goods_number_goods_plus_selected_icon, R.drawable.goods_number_p_b);
            this.buttonBackground = a.getResourceId(R.styleable.goods_number_goods_button_background, R.drawable.bg_goods_number);
            this.buttonSelectedBackground = a.getResourceId(R.styleable.goods_number_goods_button_selected_background, R.drawable.bg_goods_number_b);
            a.recycle();
        }
        // Only backgrounds are set from the attributes here; the button icons are changed later by
        // applyNumber and the min and max setters.
        this.decreaseButton.setBackgroundResource(this.buttonBackground);
        this.increaseButton.setBackgroundResource(this.buttonBackground);
        this.editText.setBackgroundResource(this.textBackgroundRes);
        this.numberText.setBackgroundResource(this.textBackgroundRes);
        this.editText.setVisibility(View.GONE);
        this.decreaseButton.setOnClickListener(this);
        this.increaseButton.setOnClickListener(this);
        this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field commits what was typed.
                if (!hasFocus) {
                    GoodsNumberLayout.this.commitInput();
                }
            }
        });
        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Action 6 also commits; returning false leaves the default editor handling in
                // place.
                if (actionId == 6) {
                    GoodsNumberLayout.this.commitInput();
                    return false;
                }
                return false;
            }
        });
        this.editText.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                // The cursor is shown only when the listener allows a change; returning false lets
                // the field handle the touch normally.
                if (GoodsNumberLayout.this.changedListener.allowChange()) {
                    GoodsNumberLayout.this.editText.setCursorVisible(true);
                }
                return false;
            }
        });
        // A width of 0 or less leaves the views' own minimum widths in place.
        if (this.minWidth > 0) {
            this.numberText.setMinWidth(this.minWidth);
            this.numberText.setMinimumWidth(this.minWidth);
            this.editText.setMinWidth(this.minWidth);
            this.editText.setMinimumWidth(this.minWidth);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After each layout the spacers are forced to their configured widths; requestLayout
        // triggers another pass only when a width differs.
        if (this.minSpace.getMeasuredWidth() != this.minSpaceWidth) {
            this.minSpace.getLayoutParams().width = this.minSpaceWidth;
            this.minSpace.requestLayout();
        }
        if (this.maxSpace.getMeasuredWidth() != this.maxSpaceWidth) {
            this.maxSpace.getLayoutParams().width = this.maxSpaceWidth;
            this.maxSpace.requestLayout();
        }
    }

    /**
     * Uses the stored bounds and treats the value as programmatic, so both texts are rewritten.
     */
    public boolean setNumber(long number, boolean notify) {
        return applyNumber(this.minNumber, this.maxNumber, number, notify, false);
    }

    public boolean setNumber(long number, boolean notify, boolean fromInput) {
        return applyNumber(this.minNumber, this.maxNumber, number, notify, fromInput);
    }

    public boolean applyNumber(long min, long max, long number, boolean notify, boolean fromInput) {
        // The cursor is hidden once typed input is applied, and the touch listener shows it again.
        if (fromInput && this.editText.isFocused()) {
            this.editText.setCursorVisible(false);
        }
        boolean isChange = true;
        // An out-of-range value is reported, then replaced by the requested bound, and false is
        // returned. Because that retry is not from input, the field is rewritten. Example: with
        // min 1, typing 0 gives onMinReached(true) and the text "1".
        if (number < min) {
            if (this.changedListener != null) {
                this.changedListener.onMinReached(fromInput);
            }
            applyNumber(min, max, min, notify, false);
            return false;
        } else if (number > max) {
            if (this.changedListener != null) {
                this.changedListener.onMaxReached(fromInput);
            }
            applyNumber(min, max, max, notify, false);
            return false;
        } else {
            // The new bounds are stored before the comparisons below, so the bound icons reflect
            // the range just passed in.
            setMinNumber(min);
            setMaxNumber(max);
            // A value equal to the current one still refreshes the icons and text, but it does not
            // notify.
            if (!updateCurrentNumber(number)) {
                isChange = false;
            }
            // At a bound, the button shows its selected icon and background; elsewhere it gets a
            // tinted drawable whose color changes while pressed.
            if (number == this.minNumber) {
                this.decreaseButton.setImageResource(this.minusSelectedIcon);
                this.decreaseButton.setBackgroundResource(this.buttonSelectedBackground);
            } else {
                this.decreaseButton.setImageDrawable(TintDrawables.createStateDrawable(this.context, this.minusIcon, R.color.choice_icon_unpressed_color, R.color.choice_icon_pressed_color));
                this.decreaseButton.setBackgroundResource(this.buttonBackground);
            }
            if (number == this.maxNumber) {
                this.increaseButton.setImageResource(this.plusSelectedIcon);
                this.increaseButton.setBackgroundResource(this.buttonSelectedBackground);
            } else {
                this.increaseButton.setImageDrawable(TintDrawables.createStateDrawable(this.context, this.plusIcon, R.color.choice_icon_unpressed_color, R.color.choice_icon_pressed_color));
                this.increaseButton.setBackgroundResource(this.buttonBackground);
            }
            // Typed input leaves the edit field as the user left it; every other source rewrites
            // both texts.
            if (!fromInput) {
                SafeCollections.setText(this.numberText, String.valueOf(number));
                this.editText.setText(String.valueOf(number));
            }
            // Notifies only when a listener is set, notify is true and the value differs from the
            // previous one.
            if (!(this.changedListener == null || !notify || !isChange)) {
                this.changedListener.onNumberChanged(number);
            }
            // numberText always ends up mirroring the edit field, including text that was typed.
            SafeCollections.setText(this.numberText, this.editText.getText());
            return true;
        }
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.changedListener = listener;
    }

    public void setMinNumber(long minNumber) {
        // Lowering the minimum restores the normal minus icon and background, which the old
        // minimum may have replaced with the selected look.
        if (this.minNumber > minNumber) {
            this.decreaseButton.setImageResource(this.minusIcon);
            this.decreaseButton.setBackgroundResource(this.buttonBackground);
        }
        this.minNumber = minNumber;
    }

    public void setMaxNumber(long maxNumber) {
        // Raising the maximum likewise restores the normal plus icon and background.
        if (this.maxNumber < maxNumber) {
            this.increaseButton.setImageResource(this.plusIcon);
            this.increaseButton.setBackgroundResource(this.buttonBackground);
        }
        this.maxNumber = maxNumber;
    }

    private boolean updateCurrentNumber(long number) {
        boolean changed = this.currentNumber != number;
        if (changed) {
            this.currentNumber = number;
        }
        return changed;
    }

    /**
     * Holds -1 until a number is first applied.
     */
    public long getCurrentNumber() {
        return this.currentNumber;
    }

    public long getMaxNumber() {
        return this.maxNumber;
    }

    public long getMinNumber() {
        return this.minNumber;
    }

    private int dpToPx(float dp) {
        if (this.density == -1.0f) {
            this.density = getContext().getApplicationContext().getResources().getDisplayMetrics().density;
        }
        // Rounds to the nearest pixel. Example: 47 dp at density 1.5 gives 70.5, plus 0.5,
        // truncated to 71.
        return (int) ((dp * this.density) + 0.5f);
    }

    public void onClick(View view) {
        // Clicks do nothing while the listener refuses changes; with no listener, they are always
        // allowed.
        if (canChange()) {
            int i = view.getId();
            if (i == R.id.decrease_number_button) {
                // Steps from currentNumber. Before any number is set it is -1, so increase gives 0
                // and decrease gives -2, and applyNumber clamps either one to the range.
                setNumber(this.currentNumber - 1, true);
            } else if (i == R.id.increase_number_button) {
                setNumber(this.currentNumber + 1, true);
            }
        }
    }

    public boolean commitInput() {
        // Applied as input, so a valid value leaves the field text as typed, while an out-of-range
        // value is replaced by the bound.
        return setNumber(NumberParser.parseLong(this.editText.getText().toString(), 0L), true, true);
    }

    private boolean canChange() {
        return this.changedListener == null || this.changedListener.allowChange();
    }

    public interface OnChangedListener {
        /**
         * Consulted before each button press and on each touch of the edit field.
         */
        boolean allowChange();

        /**
         * fromInput tells whether the out-of-range value arrived as typed input.
         */
        void onMaxReached(boolean fromInput);

        void onMinReached(boolean fromInput);

        void onNumberChanged(long number);
    }
}
