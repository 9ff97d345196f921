/*
 * Holds four Gson-mapped text strings: a top reminder and the title, content and button text of a
 * dialog; unlike the response types, it does not extend BaseHttpEntity.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;

public class UnpackRemindEntity {
    @SerializedName("remind_top")
    public String remindTop;
    @SerializedName("remind_dialog_title")
    public String remindDialogTitle;
    @SerializedName("remind_dialog_content")
    public String remindDialogContent;
    @SerializedName("remind_dialog_btn")
    public String remindDialogBtn;
}
