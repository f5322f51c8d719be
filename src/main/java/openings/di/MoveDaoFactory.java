/*
 * Dagger factory for the move DAO: get asks databaseProvider for the database and passes it to the
 * module's provideMoveDao, which returns that database's moveDao. The constructor and create only
 * store their arguments.
 */
package openings.di;

import app.openings.db.MoveDao;
import com.talvazo.chessrepertoiretrainer.data.db.OpeningsDatabase;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class MoveDaoFactory implements Factory {
  private final OpeningsDatabaseModule module;

  /**
   * Asked once on each get call, so the factory itself caches neither database nor DAO.
   */
  private final Provider databaseProvider;

  public MoveDaoFactory(OpeningsDatabaseModule module,
      Provider databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MoveDao get() {
    // databaseProvider must yield an OpeningsDatabase, or the cast throws ClassCastException. A
    // null DAO goes to Preconditions.checkNotNull with this message.
    return Preconditions.checkNotNull(module.provideMoveDao((OpeningsDatabase) databaseProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory create(OpeningsDatabaseModule module,
      Provider databaseProvider) {
    return new MoveDaoFactory(module, databaseProvider);
  }
}
