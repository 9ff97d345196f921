// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.b;

/**
 * Why a task starts from the beginning instead of its breakpoint.
 */
public enum b_2 {
    INFO_DIRTY
}
