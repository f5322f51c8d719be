package openings.di;

import app.openings.db.PositionDao;
import com.talvazo.chessrepertoiretrainer.data.db.OpeningsDatabase;

import factory.ProvisionChecks;
import factory.ProvisionFactory;

import provider.InstanceProvider;

/**
 * Supplies the PositionDao from the module, using the database given by databaseProvider. It
 * caches nothing, so every get() asks both again.
 */
public final class PositionDaoFactory implements ProvisionFactory {
  private final OpeningsDatabaseModule module;

  private final InstanceProvider databaseProvider;

  public PositionDaoFactory(OpeningsDatabaseModule module,
      InstanceProvider databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PositionDao get() {
    // databaseProvider must yield an OpeningsDatabase, or the cast throws ClassCastException. A
    // null DAO goes to ProvisionChecks.requireNonNull with this message.
    return (PositionDao) ProvisionChecks.requireNonNull(module.providePositionDao((OpeningsDatabase) databaseProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvisionFactory create(OpeningsDatabaseModule module,
      InstanceProvider databaseProvider) {
    return new PositionDaoFactory(module, databaseProvider);
  }
}
