package com.valdanor.pinduoduo.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.app_base_entity.R;
import com.valdanor.pinduoduo.util.StringFacade;

public class PushOrderUserInfo {
    private String avatar;
    private String nickname;
    private int is_multi_members;
    private String goods_name;

    public PushOrderUserInfo() {

    }

    public String getAvatar() {
        return avatar;

    }

    public String getNickname() {
        // An empty nickname is overwritten in the field with the default-nickname string, so later
        // calls return that string.
        if (TextUtils.isEmpty(nickname)) {
            nickname = StringFacade.getString(R.string.im_default_nickname);
        }
        return nickname;
    }

    public int getIs_multi_members() {
        return is_multi_members;
    }

    public String getGoods_name() {
        return goods_name;
    }
}
