// Stand-in for Room's runtime (android.arch.persistence.room:runtime), which no registry serves:
// only the members the project calls, over the SupportSQLite API.
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import java.util.List;

public class DatabaseConfiguration {
    public final SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory;
    public final Context context;
    public final String name;
    public final List<Migration> migrations;
    public final boolean allowMainThreadQueries;
    public final boolean requireMigration;

    DatabaseConfiguration(Context context, String name, SupportSQLiteOpenHelper.Factory factory,
            List<Migration> migrations, boolean allowMainThreadQueries, boolean requireMigration) {
        this.context = context;
        this.name = name;
        this.sqliteOpenHelperFactory = factory;
        this.migrations = migrations;
        this.allowMainThreadQueries = allowMainThreadQueries;
        this.requireMigration = requireMigration;
    }

    /**
     * The migrations that lead from one version to another in steps, or null when there is no
     * such path.
     */
    List<Migration> findMigrationPath(int from, int to) {
        List<Migration> path = new java.util.ArrayList<>();
        int current = from;
        while (current < to) {
            Migration next = null;
            for (Migration migration : migrations) {
                if (migration.startVersion == current && migration.endVersion <= to
                        && (next == null || migration.endVersion > next.endVersion)) {
                    next = migration;
                }
            }
            if (next == null) {
                return null;
            }
            path.add(next);
            current = next.endVersion;
        }
        return current == to ? path : null;
    }
}
