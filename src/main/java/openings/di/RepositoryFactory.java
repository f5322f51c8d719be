/*
 * Dagger factory for OpeningsRepository: get asks each of the three DAO providers once, casts the
 * results to their DAO types and passes them to the module's provideRepository, which builds a new
 * repository on every call.
 */
package openings.di;

import app.openings.db.MoveDao;
import app.openings.db.OpeningDao;
import app.openings.db.PositionDao;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

import repository.OpeningsRepository;

public final class RepositoryFactory implements Factory {
  private final OpeningsDatabaseModule module;

  private final Provider openingDaoProvider;

  private final Provider positionDaoProvider;

  private final Provider moveDaoProvider;

  /**
   * The providers are taken in opening, position, move order, the same order provideRepository
   * takes them.
   */
  public RepositoryFactory(OpeningsDatabaseModule module,
      Provider openingDaoProvider, Provider positionDaoProvider,
      Provider moveDaoProvider) {
    this.module = module;
    this.openingDaoProvider = openingDaoProvider;
    this.positionDaoProvider = positionDaoProvider;
    this.moveDaoProvider = moveDaoProvider;
  }

  @Override
  public OpeningsRepository get() {
    // Each cast throws ClassCastException if its provider yields another type, and a null
    // repository fails Preconditions.checkNotNull.
    return Preconditions.checkNotNull(module.provideRepository((OpeningDao) openingDaoProvider.get(),
        (PositionDao) positionDaoProvider.get(), (MoveDao) moveDaoProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory create(OpeningsDatabaseModule module,
      Provider openingDaoProvider, Provider positionDaoProvider,
      Provider moveDaoProvider) {
    return new RepositoryFactory(module, openingDaoProvider, positionDaoProvider, moveDaoProvider);
  }
}
