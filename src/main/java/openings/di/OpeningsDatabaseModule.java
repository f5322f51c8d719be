/*
 * Opens the app's Room database of openings, positions and moves, and supplies the DAOs,
 * repository and trainer factory that the factories in this package ask for. The constructor first
 * swaps in a pending restore file if one exists, then builds the database with TRUNCATE journaling
 * and the chain of migrations from version 1 to 10. The provide methods only read from the
 * database or objects they are given, and getDatabase returns the single instance built here.
 */
package openings.di;

import android.app.Application;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.openings.db.MoveDao;
import app.openings.db.OpeningDao;
import app.openings.db.PositionDao;
import com.talvazo.chessrepertoiretrainer.data.db.OpeningsDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import repository.OpeningsRepository;

import viewmodel.TrainingViewModelFactory;

public class OpeningsDatabaseModule {
    private final OpeningsDatabase database;
    private final String databaseName = "Openings.db";
    /**
     * Rollback journal kept beside the database file; restoreDatabase deletes it so a leftover
     * journal is not paired with the restored file.
     */
    private final String journalName = "Openings.db-journal";
    /**
     * Its presence in the database directory at startup is what triggers restoreDatabase.
     */
    private final String restoreName = "restore.db";

    /**
     * Each migration moves the schema by one version and Room chains them, so a version 3 database
     * runs 3 to 4, then 4 to 5, and so on up to 10.
     */
    static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE openings " +
                " ADD COLUMN opening_folder TEXT;");
        }
    };

    static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DROP INDEX index_moves_tileCoordinate_source_tileCoordinate_destination_position_id");
            // Creating a unique index fails if existing rows already repeat the same position_id,
            // source and destination.
            database.execSQL("CREATE UNIQUE INDEX index_moves_position_id_tileCoordinate_source_tileCoordinate_destination ON moves (position_id, tileCoordinate_source, tileCoordinate_destination)");
        }
    };

    static final Migration migration3To4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite only adds a NOT NULL column with a default, so existing rows get 0.
            database.execSQL("ALTER TABLE openings " +
                " ADD COLUMN min_depth INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE openings " +
                " ADD COLUMN max_depth INTEGER NOT NULL DEFAULT 0;");
        }
    };

    static final Migration migration4To5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Nullable column, so existing positions get null.
            database.execSQL("ALTER TABLE positions " +
                " ADD COLUMN last_results TEXT;");
            database.execSQL("ALTER TABLE positions " +
                " ADD COLUMN last_result_timestamp_in_hours INTEGER NOT NULL DEFAULT 0;");
        }
    };

    static final Migration migration5To6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE positions " +
                " ADD COLUMN position_depth INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE positions " +
                " ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE openings " +
                " ADD COLUMN max_position_depth INTEGER NOT NULL DEFAULT 0;");
        }
    };

    static final Migration migration6To7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE positions " +
                " ADD COLUMN fens_leading_to_current_fen TEXT;");
            database.execSQL("ALTER TABLE openings " +
                " ADD COLUMN version INTEGER NOT NULL DEFAULT 0;");
        }
    };

    static final Migration migration7To8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE moves " +
                " ADD COLUMN priority_order INTEGER NOT NULL DEFAULT 0;");
        }
    };

    static final Migration migration8To9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE openings " +
                " ADD COLUMN is_favorite_mode_enabled INTEGER NOT NULL DEFAULT 0;");
        }
    };

    static final Migration migration9To10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE openings " +
                " ADD COLUMN initial_position_fen TEXT;");
        }
    };

    public OpeningsDatabaseModule(Application app) {
        File restore = app.getDatabasePath(restoreName);
        // The swap happens before the builder runs, so the built database uses the restored file.
        if (restore.exists()) {
            this.restoreDatabase(app, restore);
        }

        // TRUNCATE mode empties the journal file instead of deleting it, so the file named
        // journalName can stay on disk between uses.
        database = Room.databaseBuilder(
                app, OpeningsDatabase.class, databaseName
            )
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .addMigrations(
                migration1To2,
                migration2To3,
                migration3To4,
                migration4To5,
                migration5To6,
                migration6To7,
                migration7To8,
                migration8To9,
                migration9To10
            )
            .build();
    }

    // Replaces the current database files with a pending restore file, then deletes it
    private void restoreDatabase(Application app, File restore) {
        // The current database is set aside, not deleted, until the copy has succeeded.
        File kept = app.getDatabasePath(databaseName + ".old");
        // On success the old database is renamed to Openings.db.old, the journal removed,
        // restore.db copied into a new Openings.db, and both restore.db and the .old file deleted.
        try {
            File db = app.getDatabasePath(databaseName);
            if (db.exists()) {
                // Renamed rather than deleted so the catch block can move it back.
                db.renameTo(kept);
            }

            File journal = app.getDatabasePath(journalName);
            if (journal.exists()) {
                journal.delete();
            }

            db = app.getDatabasePath(databaseName);
            FileChannel src = new FileInputStream(restore).getChannel();
            FileChannel dst = new FileOutputStream(db).getChannel();
            // Copies src.size() bytes from the start of restore.db into the new file.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            // restore.db is deleted only after the copy, so a failed copy leaves it to be tried
            // again on the next startup.
            restore.delete();
            kept.delete();
        } catch (Exception ex) {
            // The set-aside database is put back.
            kept.renameTo(app.getDatabasePath(databaseName));
            // The error is logged under CRT and the constructor still builds the database from
            // whichever file is in place.
            Log.e("CRT", "Was unable to restore openings database", ex);
        }
    }

    /**
     * Each provide method returns the DAO from the database passed in; nothing is cached here.
     */
    OpeningDao provideOpeningDao(OpeningsDatabase db) {
        return db.openingDao();
    }

    MoveDao provideMoveDao(OpeningsDatabase db) {
        return db.moveDao();
    }

    PositionDao providePositionDao(OpeningsDatabase db) {
        return db.positionDao();
    }

    /**
     * Builds a new repository on each call.
     */
    OpeningsRepository provideRepository(OpeningDao openingDao, PositionDao positionDao, MoveDao moveDao) {
        return new OpeningsRepository(openingDao, positionDao, moveDao);
    }

    TrainingViewModelFactory provideTrainer(OpeningsRepository repository) {
        return new TrainingViewModelFactory(repository);
    }

    /**
     * Always the instance built in the constructor.
     */
    OpeningsDatabase getDatabase() {
        return database;
    }
}
