/*
 * Forwards foreground and user-info changes to TitanLogic once the native library is loaded;
 * before that, it keeps only the latest value of each in static fields. supplementaryLogic replays
 * those saved values through the same entry points, so it reaches TitanLogic only if it runs after
 * loading succeeds.
 */
package com.valdanor.basiccomponent.titan.jni;

import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaUserInfo;
import com.valdanor.core.log.XLogger;

/**
 * 对TitanLogic接口的再包装：so 未加载时先记录调用，加载成功后由 supplementaryLogic 补调
 */
public class NovaWrapper {
  private static final String TAG = "NovaWrapper";
  /**
   * -1 means no foreground state has been saved; any other value is the last one passed while the
   * library was not loaded.
   */
  private static int foreGroundRecord = -1;
  private static StNovaUserInfo stNovaUserInfo;
  private static NovaWrapper sInstance;

  public static void Init(StNovaSetupConfig stNovaSetupConfig) {
     TitanLogic.Init(stNovaSetupConfig);
  }

  public static void OnForegroundForNova(int foreGround) {
    if (TitanSoManager.isSoLoadSucc()) {
      // Only a value of 1 counts as foreground; any other int is sent as false.
      TitanLogic.OnForegroundForNova(foreGround == 1);
    } else {
      foreGroundRecord = foreGround;
      XLogger.info(TAG, "so not load! OnForegroundForNova:%s", foreGround);
    }
  }

  public static void OnUserInfoChange(StNovaUserInfo userInfo) {
    if (TitanSoManager.isSoLoadSucc()) {
      TitanLogic.OnUserInfoChange(userInfo);
    } else {
      stNovaUserInfo = userInfo;
      XLogger.info(TAG, "so not load! OnUserInfoChange:%s", userInfo.uid);

    }
  }

  public static void supplementaryLogic() {
    if (foreGroundRecord != -1) {
      int tmpFore = foreGroundRecord;
      XLogger.info(TAG, "supplementaryLogic:foreGroundRecord:%d", tmpFore);
      OnForegroundForNova(tmpFore);
    }
    if (stNovaUserInfo != null) {
      XLogger.info(TAG, "supplementaryLogic:stNovaUserInfo:%s", stNovaUserInfo.uid);
      OnUserInfoChange(stNovaUserInfo);
    }
  }

  private NovaWrapper() {
  }
}
