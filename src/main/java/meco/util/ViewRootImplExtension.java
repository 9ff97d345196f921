package meco.util;

/**
 * A view that can hand out its ViewRootImpl without the reflective lookup.
 */
public interface ViewRootImplExtension {

    Object getViewRootImplExtension();
}
