/*
 * Declares the Room database for the openings, positions and moves tables and the three DAO
 * accessors callers use to reach them. A concrete subclass supplies the SQLite open helper and the
 * invalidation tracker.
 */
package com.talvazo.chessrepertoiretrainer.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.openings.db.MoveDao;
import app.openings.db.OpeningDao;
import app.openings.db.PositionDao;

public abstract class OpeningsDatabase extends RoomDatabase {

    public abstract OpeningDao openingDao();

    public abstract MoveDao moveDao();

    public abstract PositionDao positionDao();

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        return null;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return null;
    }
}
