// Stand-in for the maker's app-runtime library, which no registry serves.
package xmg.mobilebase.core.app.info;

/**
 * The facts about the running app that a component's provider hands over; RuntimeInfo is the one
 * kept. The build reads them through RuntimeInfo, so this type declares none.
 */
public interface AppInfoProvider {
}
