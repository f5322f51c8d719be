/*
 * Supplies a ScoreDetailsPresenter on demand: each get() takes a TrainingViewModelFactory from the
 * stored provider and passes it to ScoreDetailsModule.providePresenter, so every call builds a new
 * presenter.
 */
package app.scoredetails;

import viewmodel.TrainingViewModelFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ScoreDetailsModule_ProvidePresenterFactory implements Factory<ScoreDetailsPresenter> {
  private final Provider<TrainingViewModelFactory> viewModelFactoryProvider;

  public ScoreDetailsModule_ProvidePresenterFactory(
      Provider<TrainingViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public ScoreDetailsPresenter get() {
    // A null result from the module method fails here with this message rather than reaching the
    // injecting code.
    return Preconditions.checkNotNull(
        ScoreDetailsModule.providePresenter(viewModelFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ScoreDetailsPresenter> create(
      Provider<TrainingViewModelFactory> viewModelFactoryProvider) {
    return new ScoreDetailsModule_ProvidePresenterFactory(viewModelFactoryProvider);
  }
}
