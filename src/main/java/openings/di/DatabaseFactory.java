/*
 * Dagger factory that hands out the module's database: each get returns the one OpeningsDatabase
 * built in the module's constructor, and a null from getDatabase fails Preconditions.checkNotNull.
 */
package openings.di;

import com.talvazo.chessrepertoiretrainer.data.db.OpeningsDatabase;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class DatabaseFactory implements Factory {
  private final OpeningsDatabaseModule module;

  public DatabaseFactory(OpeningsDatabaseModule module) {
    this.module = module;
  }

  @Override
  public OpeningsDatabase get() {
    return Preconditions.checkNotNull(module.getDatabase(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory create(OpeningsDatabaseModule module) {
    return new DatabaseFactory(module);
  }
}
