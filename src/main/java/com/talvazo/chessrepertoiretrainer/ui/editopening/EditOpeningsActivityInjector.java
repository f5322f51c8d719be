/*
 * Hands a presenter to the activity by writing it straight into its package-visible presenter
 * field.
 */
package com.talvazo.chessrepertoiretrainer.ui.editopening;

import presenter.OpeningsPresenter;

public abstract class EditOpeningsActivityInjector {

    public static void injectPresenter(EditOpeningsActivity activity, OpeningsPresenter presenter) {
        activity.presenter = presenter;
    }
}
