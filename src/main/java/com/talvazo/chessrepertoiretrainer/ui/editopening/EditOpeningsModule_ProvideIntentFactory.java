/*
 * Dagger factory that builds the create-new-opening Intent on demand, asking the activity provider
 * for the current view on every get call.
 */
package com.talvazo.chessrepertoiretrainer.ui.editopening;

import android.content.Intent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import presenter.EditOpeningsView;

public final class EditOpeningsModule_ProvideIntentFactory implements Factory<Intent> {
    private final Provider<EditOpeningsView> activityProvider;

    public EditOpeningsModule_ProvideIntentFactory(Provider<EditOpeningsView> activityProvider) {
        this.activityProvider = activityProvider;
    }

    @Override
    public Intent get() {
        // checkNotNull throws a NullPointerException with this message if the module method
        // returns null.
        return Preconditions.checkNotNull(EditOpeningsModule.createNewOpeningIntent(this.activityProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<Intent> create(Provider<EditOpeningsView> activityProvider) {
        return new EditOpeningsModule_ProvideIntentFactory(activityProvider);
    }
}
