/*
 * Stores PositionRecord objects in the `positions` table through Room and reads them back as
 * LiveData. Single-row writes each run in their own transaction around a prebuilt adapter or the
 * pooled delete statement. deleteAll and updateAll wrap the inherited loops from PositionDao in
 * one outer transaction, so every per-row call nests inside it. Inserts use INSERT OR IGNORE, so
 * when a record clashes with an existing row on a key, the stored row is kept.
 * getPositionsByOpening binds its filter once and requeries after any change to the `positions`
 * table.
 */
package app.openings.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import model.PositionRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class PositionDaoImpl extends PositionDao {
  private final RoomDatabase database;

  /**
   * Shared by insert, insertAll and insertAndReturnId, so all three go through the same OR IGNORE
   * statement.
   */
  private final EntityInsertionAdapter insertionAdapter;

  private final EntityDeletionOrUpdateAdapter deletionAdapter;

  private final EntityDeletionOrUpdateAdapter updateAdapter;

  private final SharedSQLiteStatement deleteByIdStatement;

  public PositionDaoImpl(final RoomDatabase _db) {
    this.database = _db;
    this.insertionAdapter = new EntityInsertionAdapter<PositionRecord>(_db) {
      @Override
      public String createQuery() {
        // nullif maps an id of 0 to NULL, so a new record goes in without an explicit id, while a
        // nonzero id is used as given. OR IGNORE skips a record that clashes on a key, leaving the
        // stored row untouched and raising no error.
        return "INSERT OR IGNORE INTO `positions`(`id`,`fen_notation`,`tag`,`opening_id`,`pass_counter`,`fail_counter`,`last_results`,`last_result_timestamp_in_hours`,`position_depth`,`favorite`,`fens_leading_to_current_fen`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PositionRecord value) {
        // Indexes 1 to 11 follow the column order of the INSERT; the four String fields bind NULL
        // when unset, and the numeric ones always bind a value.
        stmt.bindLong(1, value.id);
        if (value.fenNotation == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.fenNotation);
        }
        if (value.tag == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.tag);
        }
        stmt.bindLong(4, value.openingId);
        stmt.bindLong(5, value.passCounter);
        stmt.bindLong(6, value.failCounter);
        if (value.lastResults == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.lastResults);
        }
        stmt.bindLong(8, value.lastResultTimestampInHours);
        stmt.bindLong(9, value.positionDepth);
        stmt.bindLong(10, value.favorite);
        if (value.fensLeadingToCurrentFen == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.fensLeadingToCurrentFen);
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<PositionRecord>(_db) {
      @Override
      public String createQuery() {
        // Only the record's id is bound; no other field affects which row is deleted.
        return "DELETE FROM `positions` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PositionRecord value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<PositionRecord>(_db) {
      @Override
      public String createQuery() {
        // id is both set and matched, so an update keeps the row's id. OR ABORT turns a constraint
        // clash into an exception, which rolls back the caller's transaction.
        return "UPDATE OR ABORT `positions` SET `id` = ?,`fen_notation` = ?,`tag` = ?,`opening_id` = ?,`pass_counter` = ?,`fail_counter` = ?,`last_results` = ?,`last_result_timestamp_in_hours` = ?,`position_depth` = ?,`favorite` = ?,`fens_leading_to_current_fen` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PositionRecord value) {
        stmt.bindLong(1, value.id);
        if (value.fenNotation == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.fenNotation);
        }
        if (value.tag == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.tag);
        }
        stmt.bindLong(4, value.openingId);
        stmt.bindLong(5, value.passCounter);
        stmt.bindLong(6, value.failCounter);
        if (value.lastResults == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.lastResults);
        }
        stmt.bindLong(8, value.lastResultTimestampInHours);
        stmt.bindLong(9, value.positionDepth);
        stmt.bindLong(10, value.favorite);
        if (value.fensLeadingToCurrentFen == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.fensLeadingToCurrentFen);
        }
        // Index 12 fills the WHERE clause; a record whose id matches no row changes nothing.
        stmt.bindLong(12, value.id);
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(_db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM positions WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void deleteById(final long positionId) {
    // The statement is taken before the bracket and released after database.endTransaction() in the finally
    // block, so a failed delete still gives it back.
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, positionId);
      // An id with no matching row deletes nothing and raises no error.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll(final Long... positionIds) {
    database.beginTransaction();
    try {
      // The inherited loop calls this class's deleteById for each id, and each call runs its own
      // beginTransaction()/endTransaction() pair inside this outer one.
      super.deleteAll(positionIds);
      // Reached only if every nested delete returned normally; otherwise the exception skips it
      // and the outer endTransaction rolls back all deletes in the batch.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertAll(final PositionRecord... positions) {
    database.beginTransaction();
    try {
      // One transaction covers the whole array. An ignored duplicate does not stop the rest, but a
      // thrown error rolls all of them back.
      insertionAdapter.insert(positions);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(final PositionRecord position) {
    database.beginTransaction();
    try {
      insertionAdapter.insert(position);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public long insertAndReturnId(final PositionRecord position) {
    // Holds the row id returned for the insert. When OR IGNORE skips a clashing record, that value
    // is -1, not the id of the existing row.
    long _result;
    database.beginTransaction();
    try {
      // If insertAndReturnId throws, database.endTransaction() still runs and the exception propagates. The return below is
      // therefore only reached with an assigned result.
      _result = insertionAdapter.insertAndReturnId(position);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return _result;
  }

  @Override
  public LiveData getPositionsByOpening(final long openingId) {
    // LIKE with a bound number and no wildcard matches on text form, so opening 3 selects
    // opening_id 3 but not 13 or 30.
    final String _sql = "SELECT * FROM positions WHERE opening_id LIKE ?";
    // The query comes from the pool with one argument slot and is bound once here; every
    // recomputation reuses this binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, openingId);
    // compute runs on the query executor when the LiveData becomes active, and again after each
    // invalidate.
    return (new androidx.lifecycle.ComputableLiveData<List<PositionRecord>>(database.getQueryExecutor()){
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<PositionRecord> compute() {
        // Built and passed to database.getInvalidationTracker().addWeakObserver(...) on the first computation only. It watches the
        // `positions` table.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("positions") {
            @Override
            public void onInvalidated(final Set<String> tables) {
              // re-runs the query when the table changes
              invalidate();
            }
          };
          // The tracker holds the observer weakly; the _observer field keeps it alive while this
          // LiveData exists.
          database.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = database.query(_statement);
        try {
          // Index lookups throw if the result lacks a column, so a renamed column fails loudly
          // instead of filling the wrong fields.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfFenNotation = _cursor.getColumnIndexOrThrow("fen_notation");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfOpeningId = _cursor.getColumnIndexOrThrow("opening_id");
          final int _cursorIndexOfPassCounter = _cursor.getColumnIndexOrThrow("pass_counter");
          final int _cursorIndexOfFailCounter = _cursor.getColumnIndexOrThrow("fail_counter");
          final int _cursorIndexOfLastResults = _cursor.getColumnIndexOrThrow("last_results");
          final int _cursorIndexOfLastResultTimestampInHours = _cursor.getColumnIndexOrThrow("last_result_timestamp_in_hours");
          final int _cursorIndexOfPositionDepth = _cursor.getColumnIndexOrThrow("position_depth");
          final int _cursorIndexOfFavorite = _cursor.getColumnIndexOrThrow("favorite");
          final int _cursorIndexOfFensLeadingToCurrentFen = _cursor.getColumnIndexOrThrow("fens_leading_to_current_fen");
          // No matching rows yields an empty list, not null.
          final List<PositionRecord> _result = new ArrayList<PositionRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PositionRecord _item;
            _item = new PositionRecord();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.fenNotation = _cursor.getString(_cursorIndexOfFenNotation);
            _item.tag = _cursor.getString(_cursorIndexOfTag);
            _item.openingId = _cursor.getLong(_cursorIndexOfOpeningId);
            _item.passCounter = _cursor.getInt(_cursorIndexOfPassCounter);
            _item.failCounter = _cursor.getInt(_cursorIndexOfFailCounter);
            _item.lastResults = _cursor.getString(_cursorIndexOfLastResults);
            // Apart from id and opening_id, the timestamp is the only numeric field read as a
            // long; the counters, depth and favorite are read as int.
            _item.lastResultTimestampInHours = _cursor.getLong(_cursorIndexOfLastResultTimestampInHours);
            _item.positionDepth = _cursor.getInt(_cursorIndexOfPositionDepth);
            _item.favorite = _cursor.getInt(_cursorIndexOfFavorite);
            _item.fensLeadingToCurrentFen = _cursor.getString(_cursorIndexOfFensLeadingToCurrentFen);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally, so a throwing lookup does not leak the cursor.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // _statement is handed to release() only when this LiveData is finalized, since recomputations
        // reuse it until then.
        _statement.release();
      }
    }).getLiveData();
  }

  @Override
  public void updateAll(final PositionRecord... positionRecords) {
    database.beginTransaction();
    try {
      // Each record goes through update, which runs its own bracket inside this one. database.setTransactionSuccessful()
      // here is reached only if none of those updates threw.
      super.updateAll(positionRecords);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(final PositionRecord position) {
    database.beginTransaction();
    try {
      // When called from updateAll, a throw here propagates out before the outer success mark, so
      // earlier records in that batch are rolled back too.
      updateAdapter.handle(position);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
