/*
 * Builds and opens the SQLite schema behind OpeningsDatabase. There are three tables: openings,
 * positions and moves. Positions cascade from openings, and moves cascade from positions. A
 * RoomOpenHelper delegate creates, drops, opens and validates these tables, while the class also
 * provides change tracking for them and a way to wipe their contents. Each of the three DAOs is
 * created lazily, only once, and then shared by every caller.
 */
package com.talvazo.chessrepertoiretrainer.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.openings.db.MoveDao;
import app.openings.db.MoveDaoImpl;
import app.openings.db.OpeningDao;
import app.openings.db.OpeningDaoImpl;
import app.openings.db.PositionDao;
import app.openings.db.PositionDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class OpeningsDatabase_Impl extends OpeningsDatabase {
  /**
   * Each DAO field starts as null and is filled on the first accessor call. Because the fields are
   * volatile, the unsynchronized read in the accessors sees a fully constructed object once
   * another thread has published it.
   */
  private volatile OpeningDao _openingDao;

  private volatile PositionDao _positionDao;

  private volatile MoveDao _moveDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The number passed to the delegate is the schema version. The first string after the delegate
    // must equal the value that createAllTables writes into room_master_table, because
    // RoomOpenHelper compares the stored value against it when the database opens.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The unique index on name and color lets one opening name exist once for each color, and
        // a second insert with the same pair fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `openings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `opening_name` TEXT, `opening_color` INTEGER, `opening_folder` TEXT, `min_depth` INTEGER NOT NULL, `max_depth` INTEGER NOT NULL, `max_position_depth` INTEGER NOT NULL, `version` INTEGER NOT NULL, `is_favorite_mode_enabled` INTEGER NOT NULL, `initial_position_fen` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX `index_openings_opening_name_opening_color` ON `openings` (`opening_name`, `opening_color`)");
        // Deleting or re-keying an opening cascades to its positions. The unique index lets a FEN
        // appear once per opening, though the same FEN may appear under different openings.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `positions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fen_notation` TEXT, `tag` TEXT, `opening_id` INTEGER NOT NULL, `pass_counter` INTEGER NOT NULL, `fail_counter` INTEGER NOT NULL, `last_results` TEXT, `last_result_timestamp_in_hours` INTEGER NOT NULL, `position_depth` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `fens_leading_to_current_fen` TEXT, FOREIGN KEY(`opening_id`) REFERENCES `openings`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_positions_opening_id_fen_notation` ON `positions` (`opening_id`, `fen_notation`)");
        // The only foreign key on moves is on position_id, so its opening_id is not enforced.
        // Moves are removed only through their position's cascade. Each position can hold just one
        // row per source/destination tile pair.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `moves` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tileCoordinate_source` INTEGER NOT NULL, `tileCoordinate_destination` INTEGER NOT NULL, `opening_id` INTEGER NOT NULL, `position_id` INTEGER NOT NULL, `label` TEXT, `occurrence` INTEGER NOT NULL, `priority_order` INTEGER NOT NULL, FOREIGN KEY(`position_id`) REFERENCES `positions`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_moves_position_id_tileCoordinate_source_tileCoordinate_destination` ON `moves` (`position_id`, `tileCoordinate_source`, `tileCoordinate_destination`)");
        // The fixed row id 42 keeps a single identity-hash row, which INSERT OR REPLACE overwrites
        // on recreation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"aee732cd304cd6ba514967d31ebab19f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is not dropped here. Its row is overwritten when createAllTables runs
        // again.
        _db.execSQL("DROP TABLE IF EXISTS `openings`");
        _db.execSQL("DROP TABLE IF EXISTS `positions`");
        _db.execSQL("DROP TABLE IF EXISTS `moves`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Registered callbacks are run in list order once the tables exist. A null list simply
        // means no callbacks are registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // After a migration, the live schema of each table is read back with TableInfo.read and
      // compared with the expected definition, including columns, types, NOT NULL, primary-key
      // position, foreign keys and indices. The first mismatch throws IllegalStateException
      // showing both descriptions, so the app stops rather than run on a schema the DAOs don't
      // expect.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsOpenings = new HashMap<String, TableInfo.Column>(10);
        // The Column arguments are name, type, not-null flag and primary-key position. Here 1
        // marks id as the first key column, and 0 marks a column that is not part of the key.
        _columnsOpenings.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsOpenings.put("opening_name", new TableInfo.Column("opening_name", "TEXT", false, 0));
        _columnsOpenings.put("opening_color", new TableInfo.Column("opening_color", "INTEGER", false, 0));
        _columnsOpenings.put("opening_folder", new TableInfo.Column("opening_folder", "TEXT", false, 0));
        _columnsOpenings.put("min_depth", new TableInfo.Column("min_depth", "INTEGER", true, 0));
        _columnsOpenings.put("max_depth", new TableInfo.Column("max_depth", "INTEGER", true, 0));
        _columnsOpenings.put("max_position_depth", new TableInfo.Column("max_position_depth", "INTEGER", true, 0));
        _columnsOpenings.put("version", new TableInfo.Column("version", "INTEGER", true, 0));
        _columnsOpenings.put("is_favorite_mode_enabled", new TableInfo.Column("is_favorite_mode_enabled", "INTEGER", true, 0));
        _columnsOpenings.put("initial_position_fen", new TableInfo.Column("initial_position_fen", "TEXT", false, 0));
        // Openings reference no other table, so the expected foreign-key set is empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysOpenings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOpenings = new HashSet<TableInfo.Index>(1);
        _indicesOpenings.add(new TableInfo.Index("index_openings_opening_name_opening_color", true, Arrays.asList("opening_name","opening_color")));
        final TableInfo _infoOpenings = new TableInfo("openings", _columnsOpenings, _foreignKeysOpenings, _indicesOpenings);
        final TableInfo _existingOpenings = TableInfo.read(_db, "openings");
        if (! _infoOpenings.equals(_existingOpenings)) {
          throw new IllegalStateException("Migration didn't properly handle openings(com.talvazo.chessrepertoiretrainer.data.model.Opening).\n"
                  + " Expected:\n" + _infoOpenings + "\n"
                  + " Found:\n" + _existingOpenings);
        }
        final HashMap<String, TableInfo.Column> _columnsPositions = new HashMap<String, TableInfo.Column>(11);
        _columnsPositions.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPositions.put("fen_notation", new TableInfo.Column("fen_notation", "TEXT", false, 0));
        _columnsPositions.put("tag", new TableInfo.Column("tag", "TEXT", false, 0));
        _columnsPositions.put("opening_id", new TableInfo.Column("opening_id", "INTEGER", true, 0));
        _columnsPositions.put("pass_counter", new TableInfo.Column("pass_counter", "INTEGER", true, 0));
        _columnsPositions.put("fail_counter", new TableInfo.Column("fail_counter", "INTEGER", true, 0));
        _columnsPositions.put("last_results", new TableInfo.Column("last_results", "TEXT", false, 0));
        _columnsPositions.put("last_result_timestamp_in_hours", new TableInfo.Column("last_result_timestamp_in_hours", "INTEGER", true, 0));
        _columnsPositions.put("position_depth", new TableInfo.Column("position_depth", "INTEGER", true, 0));
        _columnsPositions.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0));
        _columnsPositions.put("fens_leading_to_current_fen", new TableInfo.Column("fens_leading_to_current_fen", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPositions = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns. This has to match the positions
        // DDL exactly, or validation fails.
        _foreignKeysPositions.add(new TableInfo.ForeignKey("openings", "CASCADE", "CASCADE", Arrays.asList("opening_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPositions = new HashSet<TableInfo.Index>(1);
        _indicesPositions.add(new TableInfo.Index("index_positions_opening_id_fen_notation", true, Arrays.asList("opening_id","fen_notation")));
        final TableInfo _infoPositions = new TableInfo("positions", _columnsPositions, _foreignKeysPositions, _indicesPositions);
        final TableInfo _existingPositions = TableInfo.read(_db, "positions");
        if (! _infoPositions.equals(_existingPositions)) {
          throw new IllegalStateException("Migration didn't properly handle positions(com.talvazo.chessrepertoiretrainer.data.model.OpeningPosition).\n"
                  + " Expected:\n" + _infoPositions + "\n"
                  + " Found:\n" + _existingPositions);
        }
        final HashMap<String, TableInfo.Column> _columnsMoves = new HashMap<String, TableInfo.Column>(8);
        _columnsMoves.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMoves.put("tileCoordinate_source", new TableInfo.Column("tileCoordinate_source", "INTEGER", true, 0));
        _columnsMoves.put("tileCoordinate_destination", new TableInfo.Column("tileCoordinate_destination", "INTEGER", true, 0));
        _columnsMoves.put("opening_id", new TableInfo.Column("opening_id", "INTEGER", true, 0));
        _columnsMoves.put("position_id", new TableInfo.Column("position_id", "INTEGER", true, 0));
        _columnsMoves.put("label", new TableInfo.Column("label", "TEXT", false, 0));
        _columnsMoves.put("occurrence", new TableInfo.Column("occurrence", "INTEGER", true, 0));
        _columnsMoves.put("priority_order", new TableInfo.Column("priority_order", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMoves = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysMoves.add(new TableInfo.ForeignKey("positions", "CASCADE", "CASCADE", Arrays.asList("position_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesMoves = new HashSet<TableInfo.Index>(1);
        _indicesMoves.add(new TableInfo.Index("index_moves_position_id_tileCoordinate_source_tileCoordinate_destination", true, Arrays.asList("position_id","tileCoordinate_source","tileCoordinate_destination")));
        final TableInfo _infoMoves = new TableInfo("moves", _columnsMoves, _foreignKeysMoves, _indicesMoves);
        final TableInfo _existingMoves = TableInfo.read(_db, "moves");
        if (! _infoMoves.equals(_existingMoves)) {
          throw new IllegalStateException("Migration didn't properly handle moves(com.talvazo.chessrepertoiretrainer.data.model.OpeningMove).\n"
                  + " Expected:\n" + _infoMoves + "\n"
                  + " Found:\n" + _existingMoves);
        }
      }
    }, "aee732cd304cd6ba514967d31ebab19f", "3af7fcc61776b2de40c0a4b20e244484");
    // The database name comes from the caller's configuration, and the open helper above is
    // installed as the callback. This lets it create, upgrade and open the database when the
    // factory-built helper first opens a connection.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openHelper)
        .build();
    final SupportSQLiteOpenHelper _db = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _db;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Room watches these three tables, so an observer of any of them is notified after writes to
    // that table.
    return new InvalidationTracker(this, "openings","positions","moves");
  }

  @Override
  public void clearAllTables() {
    // This throws if it is called on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deferring foreign-key checks to commit allows the three deletes to run in any order
      // without a mid-transaction violation. Deleting openings first already cascades through
      // positions to moves.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `openings`");
      _db.execSQL("DELETE FROM `positions`");
      _db.execSQL("DELETE FROM `moves`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full WAL checkpoint runs after the transaction ends, and its cursor is closed at once.
      // VACUUM runs only when no outer transaction is still open, because SQLite refuses VACUUM
      // inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public OpeningDao openingDao() {
    // This is double-checked locking on the database instance. The fast path skips the lock once
    // the DAO exists. The second null check inside the lock stops two racing threads from each
    // building a separate OpeningDaoImpl.
    if (_openingDao != null) {
      return _openingDao;
    } else {
      synchronized(this) {
        if(_openingDao == null) {
          _openingDao = new OpeningDaoImpl(this);
        }
        return _openingDao;
      }
    }
  }

  @Override
  public MoveDao moveDao() {
    if (_moveDao != null) {
      return _moveDao;
    } else {
      synchronized(this) {
        // Same double-checked pattern as openingDao.
        if(_moveDao == null) {
          // Like the other DAOs, this one is bound to this database instance and shared by every
          // caller after the first call.
          _moveDao = new MoveDaoImpl(this);
        }
        return _moveDao;
      }
    }
  }

  @Override
  public PositionDao positionDao() {
    // The same lazy, lock-guarded, one-time creation is used here for the positions DAO.
    if (_positionDao != null) {
      return _positionDao;
    } else {
      synchronized(this) {
        if(_positionDao == null) {
          _positionDao = new PositionDaoImpl(this);
        }
        return _positionDao;
      }
    }
  }
}
