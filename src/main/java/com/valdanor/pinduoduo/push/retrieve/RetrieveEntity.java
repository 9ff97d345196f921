/*
 * Gson-mapped holder for one JSON message: msg_type and cid strings plus the nested command
 * object, parsed into b_2 and exposed through plain getters and setters.
 */
package com.valdanor.pinduoduo.push.retrieve;

import com.google.gson.annotations.SerializedName;

public class RetrieveEntity {
  @SerializedName("msg_type")
  private String msgType;

  @SerializedName("cid")
  private String cid;

  @SerializedName("command")
  private b_2 commandEntity;

  public b_2 getCommandEntity() {
    return commandEntity;
  }


  public void setCommandEntity(b_2 commandEntity) {
    this.commandEntity = commandEntity;
  }

  public String getMsgType() {
    return msgType;
  }

  public void setMsgType(String msgType) {
    this.msgType = msgType;
  }

  public String getCid() {
    return cid;
  }

  public void setCid(String cid) {
    this.cid = cid;
  }
}
