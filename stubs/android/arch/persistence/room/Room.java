// Stand-in for Room's runtime (android.arch.persistence.room:runtime), which no registry serves:
// only the members the project calls, over the SupportSQLite API.
package android.arch.persistence.room;

import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Room {

    public static <T extends RoomDatabase> Builder<T> databaseBuilder(Context context, Class<T> klass, String name) {
        return new Builder<>(context, klass, name);
    }

    public static class Builder<T extends RoomDatabase> {
        private final Context context;
        private final Class<T> klass;
        private final String name;
        private final List<Migration> migrations = new ArrayList<>();
        private boolean allowMainThreadQueries;
        private boolean requireMigration = true;

        Builder(Context context, Class<T> klass, String name) {
            this.context = context;
            this.klass = klass;
            this.name = name;
        }

        public Builder<T> addMigrations(Migration... migrations) {
            this.migrations.addAll(Arrays.asList(migrations));
            return this;
        }

        public Builder<T> allowMainThreadQueries() {
            allowMainThreadQueries = true;
            return this;
        }

        public Builder<T> fallbackToDestructiveMigration() {
            requireMigration = false;
            return this;
        }

        /**
         * Builds the generated subclass named after the database class with the suffix "_Impl".
         */
        public T build() {
            DatabaseConfiguration configuration = new DatabaseConfiguration(context, name, new FrameworkSQLiteOpenHelperFactory(),
                    migrations, allowMainThreadQueries, requireMigration);
            try {
                @SuppressWarnings("unchecked")
                T db = (T) Class.forName(klass.getName() + "_Impl").getDeclaredConstructor().newInstance();
                db.init(configuration);
                return db;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create an instance of " + klass.getName() + "_Impl", e);
            }
        }
    }
}
