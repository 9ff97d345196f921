// Stand-in for Room's runtime (android.arch.persistence.room:runtime), which no registry serves:
// only the members the project calls. Table observers are not supported; nothing here calls them.
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;

public class InvalidationTracker {

    public InvalidationTracker(RoomDatabase database, String... tableNames) {
    }

    /**
     * Called when the database opens: with no table observers there is nothing to set up.
     */
    void internalInit(SupportSQLiteDatabase db) {
    }
}
