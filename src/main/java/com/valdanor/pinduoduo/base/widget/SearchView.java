/*
 * A search box view that reports user actions to an optional OnDeleteListener. A click on
 * tv_search, and the input gaining focus, both pass the current input text to onSearch. A click on
 * et_iv_delete empties the input and then calls onClear. setHeight resizes the view itself through
 * its layout params.
 */
package com.valdanor.pinduoduo.base.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valdanor.pinduoduo.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class SearchView extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {
    private View contentView;
    protected SearchViewListener searchViewListener;
    /**
     * Optional: every callback site checks it for null, so with no listener the delete click still
     * clears the text but nothing is reported.
     */
    protected OnDeleteListener deleteListener;
    protected EditText etInput;

    public interface SearchViewListener {
    }

    public void setSearchViewListener(SearchViewListener listener) {
        this.searchViewListener = listener;
    }

    public interface OnDeleteListener {
        void onSearch(String input);
        void onClear();
    }

    public void setOnDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setText(CharSequence text) {
        etInput.setText(text);
        // EditText.setText moves the cursor back to the start, so the selection is set only after
        // the new text is in place.
        etInput.setSelection(SafeCollections.length(text));
    }

    public void setBackColor(int backColor) {
        etInput.setBackgroundColor(backColor);
    }

    public void setBackRes(int backRes) {
        etInput.setBackgroundResource(backRes);
    }

    public EditText getEtInput() {
        return etInput;
    }

    public void setHint(String hint) {
        etInput.setHint(hint);
    }

    public void setRichHint(CharSequence hint) {
        etInput.setHint(hint);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_search) {
            if (deleteListener != null && etInput.getText() != null) {
                deleteListener.onSearch(etInput.getText().toString());
            }
        } else if (id == R.id.et_iv_delete) {
            // The text is cleared before onClear runs, so the listener already sees an empty
            // input.
            etInput.setText("");
            if (deleteListener != null) {
                deleteListener.onClear();
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            if (deleteListener != null) {
                deleteListener.onSearch(etInput.getText().toString());
            }
        }
    }

    public void setHeight(int height) {
        // contentView is this view, so it must already have layout params (normally once it has a
        // parent) or the height write throws; passing the params back through setLayoutParams
        // triggers a new layout.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.height = height;
        contentView.setLayoutParams(layoutParams);
    }

    protected SearchView() {
        super(null);
        contentView = this;
    }
}
