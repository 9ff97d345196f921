package com.valdanor.pinduoduo.amui.flexibleview.squire;

/**
 * Called when a text or image part of a SquireTextView is tapped.
 */
public interface SquireClickListener {
    void onClick();
}
