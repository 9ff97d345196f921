package meco.util;

/**
 * Told of each long task the kernel's render process reports.
 */
public interface RenderLongTaskObserver {

    void onRenderLongTask(String task, String pageUrl, String resourceUrl, long threshold, long startTime, long endTime,
                          boolean taskWasBlockedOrLowPriority);
}
