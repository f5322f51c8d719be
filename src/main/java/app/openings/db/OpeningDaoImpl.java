/*
 * Maps Opening objects to and from rows of the SQLite openings table through Room. The constructor
 * builds three statement adapters over one RoomDatabase, and each write method wraps a single
 * adapter call in a transaction. getAll and findByNameAndColor instead return LiveData whose
 * compute step runs the query on the database's query executor and runs again whenever the
 * invalidation tracker reports a change to the openings table. Columns are bound and read in the
 * same order in both directions, and the color is stored as an integer through ColorCode.
 */
package app.openings.db;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import model.ColorCode;
import model.Opening;
import model.OpeningColor;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room DAO for the openings table. Each write runs its adapter call between __db.beginTransaction() and __db.endTransaction().
 */
public final class OpeningDaoImpl extends OpeningDao {
  /**
   * The one database shared by all three adapters, every transaction and both queries, so writes
   * made here invalidate the LiveData returned here.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Opening> __insertionAdapterOfOpening;

  private final EntityDeletionOrUpdateAdapter<Opening> __deletionAdapterOfOpening;

  private final EntityDeletionOrUpdateAdapter<Opening> __updateAdapterOfOpening;

  public OpeningDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Used by insert and insertAndReturnId; createQuery gives the statement the adapter compiles
    // and bind fills it for each entity.
    this.__insertionAdapterOfOpening = new EntityInsertionAdapter<Opening>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL and leaves any other id as given, so id 0 is stored as
        // NULL while id 7 stays 7. With OR REPLACE, a row that conflicts on a unique key is
        // replaced instead of failing.
        return "INSERT OR REPLACE INTO `openings`(`id`,`opening_name`,`opening_color`,`opening_folder`,`min_depth`,`max_depth`,`max_position_depth`,`version`,`is_favorite_mode_enabled`,`initial_position_fen`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Opening entity) {
        bindInsertValues( statement, entity );
      }

      // The parameter positions follow the column list in createQuery. Nullable string fields are
      // bound as SQL NULL when null, and the numeric fields are bound directly as longs.
      public void bindInsertValues(final SupportSQLiteStatement statement, final Opening entity) {
        statement.bindLong(1, entity.id);
        if (entity.openingName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.openingName);
        }
        // The enum is stored as the integer ColorCode.toCode gives, and getAll and
        // findByNameAndColor turn it back with ColorCode.toColor.
        statement.bindLong(3, ColorCode.toCode(entity.openingColor));
        if (entity.openingFolder == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.openingFolder);
        }
        statement.bindLong(5, entity.minDepth);
        statement.bindLong(6, entity.maxDepth);
        statement.bindLong(7, entity.maxPositionDepth);
        statement.bindLong(8, entity.version);
        statement.bindLong(9, entity.isFavoriteModeEnabled);
        if (entity.initialPositionFen == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.initialPositionFen);
        }
      }
    };
    // Only the id identifies the row to delete, so all other fields of the passed Opening are
    // ignored.
    this.__deletionAdapterOfOpening = new EntityDeletionOrUpdateAdapter<Opening>(__db) {
      @Override
      public String createQuery() {
        // If no row has that id, the statement changes nothing and raises no error.
        return "DELETE FROM `openings` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Opening entity) {
        bindDeleteValues( statement, entity );
      }

      public void bindDeleteValues(final SupportSQLiteStatement statement, final Opening entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.__updateAdapterOfOpening = new EntityDeletionOrUpdateAdapter<Opening>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation abort the statement. The id is written back into
        // itself, and the WHERE clause selects the row by the eleventh parameter.
        return "UPDATE OR ABORT `openings` SET `id` = ?,`opening_name` = ?,`opening_color` = ?,`opening_folder` = ?,`min_depth` = ?,`max_depth` = ?,`max_position_depth` = ?,`version` = ?,`is_favorite_mode_enabled` = ?,`initial_position_fen` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Opening entity) {
        bindUpdateValues( statement, entity );
      }

      // Positions 1 to 10 match bindInsertValues; only position 11 is added for the WHERE clause.
      public void bindUpdateValues(final SupportSQLiteStatement statement, final Opening entity) {
        statement.bindLong(1, entity.id);
        if (entity.openingName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.openingName);
        }
        statement.bindLong(3, ColorCode.toCode(entity.openingColor));
        if (entity.openingFolder == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.openingFolder);
        }
        statement.bindLong(5, entity.minDepth);
        statement.bindLong(6, entity.maxDepth);
        statement.bindLong(7, entity.maxPositionDepth);
        statement.bindLong(8, entity.version);
        statement.bindLong(9, entity.isFavoriteModeEnabled);
        if (entity.initialPositionFen == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.initialPositionFen);
        }
        // The same id as position 1, so an Opening whose id matches no row updates nothing.
        statement.bindLong(11, entity.id);
      }
    };
  }

  @Override
  public void delete(final Opening opening) {
    // __db.endTransaction() sits in finally, so it runs even when the adapter throws. __db.setTransactionSuccessful() is skipped in
    // that case.
    __db.beginTransaction();
    try {
      // handle returns the number of rows affected; it is discarded here, so a delete that matched
      // nothing still completes normally.
      __deletionAdapterOfOpening.handle(opening);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final Opening opening) {
    __db.beginTransaction();
    try {
      // Same statement as insertAndReturnId; only the new row id is not returned.
      __insertionAdapterOfOpening.insert(opening);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAndReturnId(final Opening opening) {
    __db.beginTransaction();
    try {
      // The id is read before __db.setTransactionSuccessful() and returned only after finally has run __db.endTransaction().
      final long _result = __insertionAdapterOfOpening.insertAndReturnId(opening);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData getAll() {
    final String _sql = "SELECT * FROM openings";
    // A pooled statement with no parameters; it is held for the life of the returned LiveData and
    // given back in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute runs on the query executor, not the caller's thread, and getLiveData hands out the
    // LiveData it feeds.
    return new ComputableLiveData<List<Opening>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer observer;

      @Override
      protected List<Opening> compute() {
        // The observer is built on the first run only and kept in the field. It is therefore
        // registered with __db.getInvalidationTracker() once per returned LiveData, and its onInvalidated fires for the
        // openings table.
        if (observer == null) {
          observer = new InvalidationTracker.Observer("openings") {
            @Override
            public void onInvalidated(final Set tables) {
              // invalidate makes ComputableLiveData schedule compute again, so observers get a
              // fresh list after any write to openings.
              invalidate();
            }
          };
          // The tracker holds the observer only weakly, which is why it is kept in a field of this
          // ComputableLiveData.
          __db.getInvalidationTracker().addWeakObserver(observer);
        }
        // Every run reuses the same _statement, so the query text and bindings never change
        // between runs.
        final Cursor _cursor = __db.query(_statement);
        try {
          // The column positions are looked up once per run, before the loop;
          // getColumnIndexOrThrow throws if a column is missing from the result.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfOpeningName = _cursor.getColumnIndexOrThrow("opening_name");
          final int _cursorIndexOfOpeningColor = _cursor.getColumnIndexOrThrow("opening_color");
          final int _cursorIndexOfOpeningFolder = _cursor.getColumnIndexOrThrow("opening_folder");
          final int _cursorIndexOfMinDepth = _cursor.getColumnIndexOrThrow("min_depth");
          final int _cursorIndexOfMaxDepth = _cursor.getColumnIndexOrThrow("max_depth");
          final int _cursorIndexOfMaxPositionDepth = _cursor.getColumnIndexOrThrow("max_position_depth");
          final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
          final int _cursorIndexOfIsFavoriteModeEnabled = _cursor.getColumnIndexOrThrow("is_favorite_mode_enabled");
          final int _cursorIndexOfInitialPositionFen = _cursor.getColumnIndexOrThrow("initial_position_fen");
          // Sized to the row count up front. An empty table yields an empty list, never null.
          final List<Opening> _result = new ArrayList<Opening>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Opening _item;
            _item = new Opening();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.openingName = _cursor.getString(_cursorIndexOfOpeningName);
            _item.openingColor = ColorCode.toColor(_cursor.getInt(_cursorIndexOfOpeningColor));
            _item.openingFolder = _cursor.getString(_cursorIndexOfOpeningFolder);
            _item.minDepth = _cursor.getInt(_cursorIndexOfMinDepth);
            _item.maxDepth = _cursor.getInt(_cursorIndexOfMaxDepth);
            _item.maxPositionDepth = _cursor.getInt(_cursorIndexOfMaxPositionDepth);
            _item.version = _cursor.getInt(_cursorIndexOfVersion);
            // is_favorite_mode_enabled is read as the raw int it was written as, with no
            // conversion to boolean.
            _item.isFavoriteModeEnabled = _cursor.getInt(_cursorIndexOfIsFavoriteModeEnabled);
            _item.initialPositionFen = _cursor.getString(_cursorIndexOfInitialPositionFen);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed in finally, so it is released even when reading a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement only when this object is finalized, not when observers stop
        // observing.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData findByNameAndColor(final String name, final OpeningColor color) {
    // In SQLite, LIKE compares ASCII letters without regard to case and treats % and _ in the
    // bound name as wildcards, so "sicilian" also matches "Sicilian".
    final String _sql = "SELECT * FROM openings WHERE opening_name LIKE ? AND opening_color LIKE ?";
    // Both arguments are bound once here, so every later run of compute queries with the same name
    // and color.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // A null name binds NULL, and opening_name LIKE NULL is never true, so this LiveData then
    // always delivers null.
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    // The color is bound as its integer code, the same value the adapters store.
    _statement.bindLong(2, ColorCode.toCode(color));
    return new ComputableLiveData<Opening>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer observer;

      @Override
      protected Opening compute() {
        // Same one-time observer setup as in getAll.
        if (observer == null) {
          observer = new InvalidationTracker.Observer("openings") {
            @Override
            public void onInvalidated(final Set tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfOpeningName = _cursor.getColumnIndexOrThrow("opening_name");
          final int _cursorIndexOfOpeningColor = _cursor.getColumnIndexOrThrow("opening_color");
          final int _cursorIndexOfOpeningFolder = _cursor.getColumnIndexOrThrow("opening_folder");
          final int _cursorIndexOfMinDepth = _cursor.getColumnIndexOrThrow("min_depth");
          final int _cursorIndexOfMaxDepth = _cursor.getColumnIndexOrThrow("max_depth");
          final int _cursorIndexOfMaxPositionDepth = _cursor.getColumnIndexOrThrow("max_position_depth");
          final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
          final int _cursorIndexOfIsFavoriteModeEnabled = _cursor.getColumnIndexOrThrow("is_favorite_mode_enabled");
          final int _cursorIndexOfInitialPositionFen = _cursor.getColumnIndexOrThrow("initial_position_fen");
          final Opening _result;
          // Only the first row is used when several match; when none match, compute returns null
          // and observers receive null.
          if(_cursor.moveToFirst()) {
            _result = new Opening();
            _result.id = _cursor.getLong(_cursorIndexOfId);
            _result.openingName = _cursor.getString(_cursorIndexOfOpeningName);
            _result.openingColor = ColorCode.toColor(_cursor.getInt(_cursorIndexOfOpeningColor));
            _result.openingFolder = _cursor.getString(_cursorIndexOfOpeningFolder);
            _result.minDepth = _cursor.getInt(_cursorIndexOfMinDepth);
            _result.maxDepth = _cursor.getInt(_cursorIndexOfMaxDepth);
            _result.maxPositionDepth = _cursor.getInt(_cursorIndexOfMaxPositionDepth);
            _result.version = _cursor.getInt(_cursorIndexOfVersion);
            _result.isFavoriteModeEnabled = _cursor.getInt(_cursorIndexOfIsFavoriteModeEnabled);
            _result.initialPositionFen = _cursor.getString(_cursorIndexOfInitialPositionFen);
          } else {
            _result = null;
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
    }.getLiveData();
  }

  @Override
  public void update(final Opening opening) {
    __db.beginTransaction();
    try {
      // Runs the UPDATE OR ABORT statement; if it throws, endTransaction still runs and the
      // transaction is not marked successful.
      __updateAdapterOfOpening.handle(opening);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
