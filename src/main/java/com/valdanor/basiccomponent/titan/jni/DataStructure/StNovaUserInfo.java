/*
 * Holds a user id and access token as public mutable fields, with value equality and hashing over
 * both fields, so two instances match when each field is equal or both are null.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public class StNovaUserInfo {
  public String uid;
  public String token;

  public StNovaUserInfo(String uid, String accessToken) {
    this.uid = uid;
    this.token = accessToken;
  }

  /**
   * The exact-class check means a subclass instance never equals this one, and each field
   * comparison treats null as equal only to null.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StNovaUserInfo that = (StNovaUserInfo) o;

    if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
    return token != null ? token.equals(that.token) : that.token == null;
  }

  @Override public int hashCode() {
    int result = uid != null ? uid.hashCode() : 0;
    result = 31 * result + (token != null ? token.hashCode() : 0);
    return result;
  }

  @Override public String toString() {
    return "StNovaUserInfo{" +
        "uid='" + uid + '\'' +
        ", token='" + token + '\'' +
        '}';
  }
}
