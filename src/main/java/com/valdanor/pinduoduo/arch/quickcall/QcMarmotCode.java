/*
 * Holds integer event codes for quick-call error reporting under module 30308 with base 0; each
 * code is described above its declaration.
 */
package com.valdanor.pinduoduo.arch.quickcall;

public class QcMarmotCode {
    public static final class QcMarmotCode30308 {
        public static final int MODULE = 30308;
        public static final int BASE = 0;

        /**
         *  清理 请求 超时事件
         */
        public static final int QC_MARMOT_FOR_CLEAR_REQUEST_TIMEOOUT_MODEL = 1;

        /**
         * QuickClient 获取 CallFactory 异常
         */
        public static final int QC_MARMOT_FOR_QUICKCLIENT_GETCALLFACTORY_THROWABLE = 2;

        /**
         * quickcall 运行过程出现的异常
         */
        public static final int QC_MARMOT_FOR_QUICKCALL_BIZLOGIC_THROWABLE = 3;

    }
}
