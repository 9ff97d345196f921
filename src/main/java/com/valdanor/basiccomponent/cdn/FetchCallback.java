package com.valdanor.basiccomponent.cdn;

/**
 * 数据下载回调。
 */
public interface FetchCallback {
    /**
     * 获取数据完成后的回调。
     *
     * @param data             获取到的文件内容。
     * @param error            获取过程中发生的异常。
     */
    void onResult(byte[] data, Exception error);
}
