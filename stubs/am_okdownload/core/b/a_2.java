// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.b;

/**
 * Why a task ended.
 */
public enum a_2 {
    COMPLETED,
    ERROR,
    CANCELED,
    FILE_BUSY,
    SAME_TASK_BUSY,
    PRE_ALLOCATE_FAILED
}
