/*
 * Forwards a() to the wrapped c, returning false when built with null.
 */
package garnolix.predicate;

import com.android.a.a.e.c;

public class DelegatingPredicate implements c {
    private c delegate;

    public DelegatingPredicate(c delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean a() {
        return delegate != null && delegate.a();
    }
}
