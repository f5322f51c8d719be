/*
 * Stores OpeningMove objects as rows of the `moves` table through Room and reads them back. Each
 * write method opens a transaction, hands the work to one of three prebuilt adapters or to the
 * pooled delete statement, and marks the transaction successful before ending it in a finally
 * block. If the work throws, that mark is skipped and endTransaction rolls everything back. The
 * two read methods bind their filter once and return LiveData whose list is recomputed on the
 * database query executor after any change to the `moves` table. All adapters and statements are
 * built in the constructor against the one RoomDatabase they share.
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

import model.OpeningMove;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class MoveDaoImpl extends MoveDao {
  private final RoomDatabase database;

  /**
   * Used by both insert and insertAll, so the two write through the same INSERT OR REPLACE
   * statement.
   */
  private final EntityInsertionAdapter insertionAdapter;

  /**
   * Deletes by the move's id alone; no other field of the passed object is bound.
   */
  private final EntityDeletionOrUpdateAdapter deletionAdapter;

  /**
   * Rewrites every column of the row whose id matches the passed move.
   */
  private final EntityDeletionOrUpdateAdapter updateAdapter;

  /**
   * Pooled DELETE used only by deleteById; each use must acquire it and later release it.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  public MoveDaoImpl(final RoomDatabase _db) {
    this.database = _db;
    this.insertionAdapter = new EntityInsertionAdapter<OpeningMove>(_db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an unsaved move with id 0 goes in without an
        // explicit id, while id 12 goes in as 12. OR REPLACE removes a row that clashes on a key
        // and writes the new one in its place, instead of failing the insert.
        return "INSERT OR REPLACE INTO `moves`(`id`,`tileCoordinate_source`,`tileCoordinate_destination`,`opening_id`,`position_id`,`label`,`occurrence`,`priority_order`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OpeningMove value) {
        // Bind indexes follow the column order of the INSERT, from 1 for id to 8 for
        // priority_order.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tileCoordinateSource);
        stmt.bindLong(3, value.tileCoordinateDestination);
        stmt.bindLong(4, value.openingId);
        stmt.bindLong(5, value.positionId);
        // label is the only field that can be null here, so it needs an explicit bindNull; the
        // numeric fields always bind a number.
        if (value.label == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.label);
        }
        stmt.bindLong(7, value.occurrence);
        stmt.bindLong(8, value.priorityOrder);
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<OpeningMove>(_db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `moves` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OpeningMove value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<OpeningMove>(_db) {
      @Override
      public String createQuery() {
        // id is both set and matched, so an update keeps the row's id. OR ABORT makes a constraint
        // clash throw instead of being skipped.
        return "UPDATE OR ABORT `moves` SET `id` = ?,`tileCoordinate_source` = ?,`tileCoordinate_destination` = ?,`opening_id` = ?,`position_id` = ?,`label` = ?,`occurrence` = ?,`priority_order` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OpeningMove value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tileCoordinateSource);
        stmt.bindLong(3, value.tileCoordinateDestination);
        stmt.bindLong(4, value.openingId);
        stmt.bindLong(5, value.positionId);
        if (value.label == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.label);
        }
        stmt.bindLong(7, value.occurrence);
        stmt.bindLong(8, value.priorityOrder);
        // Index 9 fills the WHERE clause. With id 4 the statement rewrites row 4; if there is no
        // row 4, nothing changes and no error is raised.
        stmt.bindLong(9, value.id);
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(_db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM moves WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void delete(final OpeningMove move) {
    // If the adapter throws, the success mark is skipped and the row stays in the table.
    database.beginTransaction();
    try {
      deletionAdapter.handle(move);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll(final OpeningMove... moves) {
    database.beginTransaction();
    try {
      // handleMultiple runs the one-id DELETE once per element inside this single transaction; an
      // empty array deletes nothing.
      deletionAdapter.handleMultiple(moves);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(final OpeningMove move) {
    database.beginTransaction();
    try {
      // Only rows already present are touched; a move whose id matches no row leaves the table
      // unchanged.
      updateAdapter.handle(move);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteById(final long id) {
    // The shared statement is taken before the bracket and given back in the finally block after
    // database.endTransaction(). It is released even when the delete throws.
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      // An id with no matching row deletes nothing.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public void deleteByIds(final Long... ids) {
    database.beginTransaction();
    try {
      // All ids go through the superclass inside one bracket. database.setTransactionSuccessful() is reached only if none
      // of those deletes threw.
      super.deleteByIds(ids);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertAll(final OpeningMove... moves) {
    database.beginTransaction();
    try {
      // All moves share one transaction, so if any insert throws, none of them stay written.
      insertionAdapter.insert(moves);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(final OpeningMove move) {
    database.beginTransaction();
    try {
      insertionAdapter.insert(move);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData getMovesByOpening(final long openingId) {
    // LIKE with a bound number and no wildcard compares text forms, so opening 7 matches
    // opening_id 7 but not 17 or 70.
    final String _sql = "SELECT * FROM moves WHERE opening_id LIKE ?";
    // The query comes from Room's pool with one argument slot and is bound here once, so the
    // returned LiveData always filters on this openingId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, openingId);
    // ComputableLiveData runs compute on the query executor when the LiveData becomes active, and
    // again after each invalidate.
    return (new androidx.lifecycle.ComputableLiveData<List<OpeningMove>>(database.getQueryExecutor()){
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<OpeningMove> compute() {
        // The observer is built and passed to database.getInvalidationTracker().addWeakObserver(...) only on the first computation.
        // Later runs skip this block.
        if (_observer == null) {
          // The observer watches the whole `moves` table, so a change to any move, even one from
          // another opening, triggers a fresh query.
          _observer = new InvalidationTracker.Observer("moves") {
            @Override
            public void onInvalidated(final Set<String> tables) {
              // re-runs the query when the table changes
              invalidate();
            }
          };
          // The tracker holds the observer weakly; the _observer field keeps it reachable for as
          // long as this object lives.
          database.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = database.query(_statement);
        try {
          // Column indexes are looked up on every run; a missing column throws
          // IllegalArgumentException instead of reading the wrong field.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTileCoordinateSource = _cursor.getColumnIndexOrThrow("tileCoordinate_source");
          final int _cursorIndexOfTileCoordinateDestination = _cursor.getColumnIndexOrThrow("tileCoordinate_destination");
          final int _cursorIndexOfOpeningId = _cursor.getColumnIndexOrThrow("opening_id");
          final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("position_id");
          final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
          final int _cursorIndexOfOccurrence = _cursor.getColumnIndexOrThrow("occurrence");
          final int _cursorIndexOfPriorityOrder = _cursor.getColumnIndexOrThrow("priority_order");
          // The list is sized to the row count; no matching rows gives an empty list, not null.
          final List<OpeningMove> _result = new ArrayList<OpeningMove>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OpeningMove _item;
            _item = new OpeningMove();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.tileCoordinateSource = _cursor.getInt(_cursorIndexOfTileCoordinateSource);
            _item.tileCoordinateDestination = _cursor.getInt(_cursorIndexOfTileCoordinateDestination);
            _item.openingId = _cursor.getLong(_cursorIndexOfOpeningId);
            _item.positionId = _cursor.getLong(_cursorIndexOfPositionId);
            _item.label = _cursor.getString(_cursorIndexOfLabel);
            _item.occurrence = _cursor.getInt(_cursorIndexOfOccurrence);
            _item.priorityOrder = _cursor.getInt(_cursorIndexOfPriorityOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor in finally frees it even when a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // _statement is handed to release() only when this LiveData object is finalized, because each
        // recomputation before then reuses it.
        _statement.release();
      }
    }).getLiveData();
  }

  @Override
  public LiveData getMovesByPosition(final long positionId) {
    // Same pattern as getMovesByOpening, but filtered on position_id: 5 matches 5 but not 15 or 50.
    final String _sql = "SELECT * FROM moves WHERE position_id LIKE ?";
    // Bound once, so this LiveData stays tied to the given positionId for its whole life.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, positionId);
    return (new androidx.lifecycle.ComputableLiveData<List<OpeningMove>>(database.getQueryExecutor()){
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<OpeningMove> compute() {
        if (_observer == null) {
          // This observer also watches the whole `moves` table, so edits to moves at other
          // positions refresh this list too.
          _observer = new InvalidationTracker.Observer("moves") {
            @Override
            public void onInvalidated(final Set<String> tables) {
              // re-runs the query when the table changes
              invalidate();
            }
          };
          database.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTileCoordinateSource = _cursor.getColumnIndexOrThrow("tileCoordinate_source");
          final int _cursorIndexOfTileCoordinateDestination = _cursor.getColumnIndexOrThrow("tileCoordinate_destination");
          final int _cursorIndexOfOpeningId = _cursor.getColumnIndexOrThrow("opening_id");
          final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("position_id");
          final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
          final int _cursorIndexOfOccurrence = _cursor.getColumnIndexOrThrow("occurrence");
          final int _cursorIndexOfPriorityOrder = _cursor.getColumnIndexOrThrow("priority_order");
          final List<OpeningMove> _result = new ArrayList<OpeningMove>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OpeningMove _item;
            _item = new OpeningMove();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.tileCoordinateSource = _cursor.getInt(_cursorIndexOfTileCoordinateSource);
            _item.tileCoordinateDestination = _cursor.getInt(_cursorIndexOfTileCoordinateDestination);
            _item.openingId = _cursor.getLong(_cursorIndexOfOpeningId);
            _item.positionId = _cursor.getLong(_cursorIndexOfPositionId);
            _item.label = _cursor.getString(_cursorIndexOfLabel);
            _item.occurrence = _cursor.getInt(_cursorIndexOfOccurrence);
            _item.priorityOrder = _cursor.getInt(_cursorIndexOfPriorityOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }).getLiveData();
  }
}
