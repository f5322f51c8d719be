package app.scoredetails;

import dagger.Module;
import dagger.Provides;

import viewmodel.TrainingViewModelFactory;

/**
 * Module for providing presenters that get injected into activities.
 */
@Module
public abstract class ScoreDetailsModule {

  /**
   * No scope annotation here, so each injection builds a new presenter around the given factory.
   */
  @Provides
  static ScoreDetailsPresenter providePresenter(TrainingViewModelFactory viewModelFactory) {
    return new ScoreDetailsPresenterImpl(viewModelFactory);
  }
}
