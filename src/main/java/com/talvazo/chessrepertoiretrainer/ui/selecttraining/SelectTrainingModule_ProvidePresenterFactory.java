/*
 * Dagger factory for the select-training presenter. It reads the view-model factory and the
 * SelectTrainingView from their providers and passes both to
 * SelectTrainingModule.providePresenter, which casts the view to SelectTrainingActivity.
 */
package com.talvazo.chessrepertoiretrainer.ui.selecttraining;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import contract.SelectTrainingPresenter;
import contract.SelectTrainingView;
import viewmodel.TrainingViewModelFactory;

/**
 * Each get() builds a new presenter with new Intents for the activity that the provider gives.
 */
public final class SelectTrainingModule_ProvidePresenterFactory implements Factory<SelectTrainingPresenter> {
  /**
   * Both providers are read again on every get(), never cached here.
   */
  private final Provider<TrainingViewModelFactory> viewModelFactoryProvider;
  private final Provider<SelectTrainingView> activityProvider;

  public SelectTrainingModule_ProvidePresenterFactory(
      Provider<TrainingViewModelFactory> viewModelFactoryProvider,
      Provider<SelectTrainingView> activityProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.activityProvider = activityProvider;
  }

  @Override
  public SelectTrainingPresenter get() {
    // If the module returns null, checkNotNull throws a NullPointerException carrying this message
    // instead of handing out null.
    return Preconditions.checkNotNull(
        SelectTrainingModule.providePresenter(viewModelFactoryProvider.get(), activityProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static Factory<SelectTrainingPresenter> create(
      Provider<TrainingViewModelFactory> viewModelFactoryProvider,
      Provider<SelectTrainingView> activityProvider) {
    return new SelectTrainingModule_ProvidePresenterFactory(viewModelFactoryProvider, activityProvider);
  }
}
