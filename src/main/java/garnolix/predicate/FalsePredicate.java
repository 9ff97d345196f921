/*
 * An implementation of c whose a() returns false on every call.
 */
package garnolix.predicate;

import com.android.a.a.e.c;

public class FalsePredicate implements c {
    @Override
    public boolean a() {
        return false;
    }
}
