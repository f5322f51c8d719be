package openings.di;

import com.talvazo.chessrepertoiretrainer.data.db.OpeningsDatabase;

import factory.ProvisionChecks;
import factory.ProvisionFactory;

public final class DatabaseFactory implements ProvisionFactory {
  private final OpeningsDatabaseModule module;

  public DatabaseFactory(OpeningsDatabaseModule module) {
    this.module = module;
  }

  @Override
  public OpeningsDatabase get() {
    // Returns the single database the module built in its constructor, so every get() yields the
    // same instance.
    return (OpeningsDatabase) ProvisionChecks.requireNonNull(module.getDatabase(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvisionFactory create(OpeningsDatabaseModule module) {
    return new DatabaseFactory(module);
  }
}
