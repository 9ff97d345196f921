/*
 * Holds two source-only annotation types whose int constants name a DAU strategy and a disappear
 * strategy, marking which set an int value belongs to.
 */
package com.valdanor.pinduoduo.push.refactor.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DrogonStarkData {

  /**
   * DAU_DEGRADE is 0, the default for an unset int, while DAU_NONE is 1.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface DauStrategy {
    /** 不进行降级，逐所声明消息权重 */
    int DAU_NONE = 1;
    /**
     * DAU 降级，非活跃用户保留用户可视消息
     */
    int DAU_DEGRADE = 0;
  }

  @Retention(RetentionPolicy.SOURCE)
  public @interface DisappearStrategy {
    /** 用户非可视情况下不消失，可视时正常展示 */
    int DISAPPEAR_CANCEL = 0;
    /** 用户可视时包括滚动状态，不展示消息 */
    int DISAPPEAR_ONLY_STAY = 1;
    /** 用户常驻页面时，不展示消息，其它场景下，比如滚动仍可展示 */
    int DISAPPEAR_ONLY_RESIDENT = 2;
    /** 用户停留与滚动时均可见，但是只允许头部可见 */
    int DISAPPEAR_ONLY_TOP = 3;
  }
}
