package com.dalvatra.netprobe;

/**
 * 网络探测结果回调
 */
public interface ProbeCallback {
    /**
     * Called once per check, on a background thread.
     * @param status            是否成功
     * @param cost_millisecond  耗时(毫秒)
     * @param detail            探测结果, 失败时为原因
     */
    void onCallback(boolean status, long cost_millisecond, String detail);
}
