package com.valdanor.pinduoduo.amui.flexibleview.squire;

/**
 * One part of a SquireTextView's text: type 0 is styled text, type 1 an image (url, size in dp)
 * that takes the place of the text. A colour or size of 0 means unset.
 */
public class SquireEntity {
    private int type;
    private String text;
    private int fontColor;
    private int bgColor;
    private int fontSize;
    private int pressColor;
    private String url;
    private int width;
    private int height;
    private int marginLeft;
    private int marginRight;
    transient SquireClickListener listener;

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getPressColor() {
        return pressColor;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public SquireClickListener getListener() {
        return listener;
    }
}
