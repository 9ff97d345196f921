package com.valdanor.foundation.basekit.slider;

import java.io.Serializable;

/**
 * Fields are public and read directly by the adapter. action_type selects which of the link fields
 * a click uses.
 */
public class BannerInfo implements Serializable {
    public String img_url;

    public boolean show_banner;
    public int action_type;
    public String action_link;
    public String bottom_action_link;
    public String bottom_applet_config;

    public String popup_api;

    public String scene;

}
