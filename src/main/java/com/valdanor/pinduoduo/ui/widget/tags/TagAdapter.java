package com.valdanor.pinduoduo.ui.widget.tags;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Adapter of a SeeMoreTagLayout: the tag views, plus the view shown after the last tag that fits
 * when some tags don't.
 */
public abstract class TagAdapter extends BaseAdapter {

    public abstract View getSeeMoreView();
}
