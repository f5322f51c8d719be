package openings.di;

import app.openings.db.EntityDao;
import app.openings.db.OpeningDao;
import app.openings.db.PositionDao;

import factory.ProvisionChecks;
import factory.ProvisionFactory;

import provider.InstanceProvider;

import repository.OpeningsRepository;

public final class RepositoryFactory implements ProvisionFactory {
  private final OpeningsDatabaseModule module;

  private final InstanceProvider openingDaoProvider;

  private final InstanceProvider positionDaoProvider;

  private final InstanceProvider moveDaoProvider;

  /**
   * Providers come in the same order as the parameters of provideRepository: opening, position,
   * move. Swapping any two makes the casts in get() throw ClassCastException.
   */
  public RepositoryFactory(OpeningsDatabaseModule module,
      InstanceProvider openingDaoProvider, InstanceProvider positionDaoProvider,
      InstanceProvider moveDaoProvider) {
    this.module = module;
    this.openingDaoProvider = openingDaoProvider;
    this.positionDaoProvider = positionDaoProvider;
    this.moveDaoProvider = moveDaoProvider;
  }

  @Override
  public OpeningsRepository get() {
    // All three providers are asked on every call, and provideRepository constructs a new
    // repository each time, so repeated calls return distinct instances.
    return (OpeningsRepository) ProvisionChecks.requireNonNull(module.provideRepository((OpeningDao) openingDaoProvider.get(),
        (PositionDao) positionDaoProvider.get(), (EntityDao) moveDaoProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvisionFactory create(OpeningsDatabaseModule module,
      InstanceProvider openingDaoProvider, InstanceProvider positionDaoProvider,
      InstanceProvider moveDaoProvider) {
    return new RepositoryFactory(module, openingDaoProvider, positionDaoProvider, moveDaoProvider);
  }
}
