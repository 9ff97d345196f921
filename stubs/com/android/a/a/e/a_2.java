// Stand-in for an interface of the web-kernel SDK, which no registry serves.
package com.android.a.a.e;

/**
 * Extension interface of a kernel WebView (WebView.getMecoExtension); no caller uses a member.
 */
public interface a_2 {
}
