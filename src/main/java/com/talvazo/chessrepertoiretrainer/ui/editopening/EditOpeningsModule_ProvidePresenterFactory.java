/*
 * Dagger factory for the openings presenter: each get pulls a view-model factory and an Intent
 * from their providers and passes both to EditOpeningsModule.providePresenter.
 */
package com.talvazo.chessrepertoiretrainer.ui.editopening;

import android.content.Intent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import presenter.OpeningsPresenter;
import viewmodel.TrainingViewModelFactory;

public final class EditOpeningsModule_ProvidePresenterFactory implements Factory<OpeningsPresenter> {
    private final Provider<TrainingViewModelFactory> viewModelFactoryProvider;
    /**
     * Queried on each get, so whatever Intent this provider yields at that moment goes into the
     * new presenter.
     */
    private final Provider<Intent> intentProvider;

    public EditOpeningsModule_ProvidePresenterFactory(Provider<TrainingViewModelFactory> viewModelFactoryProvider, Provider<Intent> intentProvider) {
        this.viewModelFactoryProvider = viewModelFactoryProvider;
        this.intentProvider = intentProvider;
    }

    @Override
    public OpeningsPresenter get() {
        // No caching happens here, so every call builds a new EditOpeningPresenter, and a null
        // result raises a NullPointerException with the message below.
        return Preconditions.checkNotNull(EditOpeningsModule.providePresenter(this.viewModelFactoryProvider.get(), this.intentProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<OpeningsPresenter> create(Provider<TrainingViewModelFactory> viewModelFactoryProvider, Provider<Intent> intentProvider) {
        return new EditOpeningsModule_ProvidePresenterFactory(viewModelFactoryProvider, intentProvider);
    }
}
