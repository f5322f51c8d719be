package openings.di;

import factory.ProvisionChecks;
import factory.ProvisionFactory;

import provider.InstanceProvider;

import repository.OpeningsRepository;

import training.TrainingViewModelFactory;

/**
 * Supplies the TrainingViewModelFactory from the module, using the repository given by
 * repositoryProvider. A new one is built on every get().
 */
public final class TrainerFactory implements ProvisionFactory {
  private final OpeningsDatabaseModule module;

  private final InstanceProvider repositoryProvider;

  public TrainerFactory(OpeningsDatabaseModule module,
      InstanceProvider repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TrainingViewModelFactory get() {
    // repositoryProvider must yield an OpeningsRepository, or the cast throws ClassCastException.
    // A null result goes to ProvisionChecks.requireNonNull with this message.
    return (TrainingViewModelFactory) ProvisionChecks.requireNonNull(module.provideTrainer((OpeningsRepository) repositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvisionFactory create(OpeningsDatabaseModule module,
      InstanceProvider repositoryProvider) {
    return new TrainerFactory(module, repositoryProvider);
  }
}
