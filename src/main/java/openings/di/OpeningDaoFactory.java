package openings.di;

import app.openings.db.OpeningDao;
import com.talvazo.chessrepertoiretrainer.data.db.OpeningsDatabase;

import factory.ProvisionChecks;
import factory.ProvisionFactory;

import provider.InstanceProvider;

/**
 * Supplies the OpeningDao from the module, using the database given by databaseProvider. It caches
 * nothing, so every get() asks both again.
 */
public final class OpeningDaoFactory implements ProvisionFactory {
  private final OpeningsDatabaseModule module;

  private final InstanceProvider databaseProvider;

  public OpeningDaoFactory(OpeningsDatabaseModule module,
      InstanceProvider databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public OpeningDao get() {
    // databaseProvider must yield an OpeningsDatabase, or the cast throws ClassCastException. A
    // null DAO goes to ProvisionChecks.requireNonNull with this message.
    return (OpeningDao) ProvisionChecks.requireNonNull(module.provideOpeningDao((OpeningsDatabase) databaseProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvisionFactory create(OpeningsDatabaseModule module,
      InstanceProvider databaseProvider) {
    return new OpeningDaoFactory(module, databaseProvider);
  }
}
