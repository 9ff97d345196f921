// Stand-in for Room's runtime (android.arch.persistence.room:runtime), which no registry serves:
// only the members the project calls. Table observers are not supported; nothing here calls them.
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;

public class InvalidationTracker {
    private final RoomDatabase database;
    private final String[] tableNames;
    private volatile boolean initialized;

    public InvalidationTracker(RoomDatabase database, String... tableNames) {
        this.database = database;
        this.tableNames = tableNames;
    }

    void internalInit(SupportSQLiteDatabase db) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
