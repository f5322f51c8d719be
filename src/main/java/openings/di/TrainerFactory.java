/*
 * Dagger factory for TrainingViewModelFactory: get takes the repository from repositoryProvider
 * and passes it to the module's provideTrainer, so each get builds a new TrainingViewModelFactory
 * around it.
 */
package openings.di;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

import repository.OpeningsRepository;

import viewmodel.TrainingViewModelFactory;

public final class TrainerFactory implements Factory {
  private final OpeningsDatabaseModule module;

  /**
   * Asked once on each get call; the factory stores no repository itself.
   */
  private final Provider repositoryProvider;

  public TrainerFactory(OpeningsDatabaseModule module,
      Provider repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TrainingViewModelFactory get() {
    // repositoryProvider must yield an OpeningsRepository, or the cast throws ClassCastException.
    // A null result goes to Preconditions.checkNotNull with this message.
    return Preconditions.checkNotNull(module.provideTrainer((OpeningsRepository) repositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory create(OpeningsDatabaseModule module,
      Provider repositoryProvider) {
    return new TrainerFactory(module, repositoryProvider);
  }
}
