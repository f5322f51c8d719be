package com.talvazo.chessrepertoiretrainer.ui.editopening;

import android.content.Intent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import presenter.OpeningsPresenter;
import viewmodel.TrainingViewModelFactory;

/**
 * Each get() resolves both providers and constructs a new presenter. No instance is cached here.
 */
public final class EditOpeningsModule_ProvidePresenterFactory implements Factory<OpeningsPresenter> {
    private final Provider<TrainingViewModelFactory> moduleProvider;
    private final Provider<Intent> intentProvider;

    public EditOpeningsModule_ProvidePresenterFactory(Provider<TrainingViewModelFactory> moduleProvider, Provider<Intent> intentProvider) {
        this.moduleProvider = moduleProvider;
        this.intentProvider = intentProvider;
    }

    @Override
    public OpeningsPresenter get() {
        // The view-model factory is fetched before the Intent. A null presenter throws
        // NullPointerException here rather than being injected.
        return Preconditions.checkNotNull(EditOpeningsModule.providePresenter(this.moduleProvider.get(), this.intentProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<OpeningsPresenter> create(Provider<TrainingViewModelFactory> moduleProvider, Provider<Intent> intentProvider) {
        return new EditOpeningsModule_ProvidePresenterFactory(moduleProvider, intentProvider);
    }
}
