package com.talvazo.chessrepertoiretrainer.ui.selecttraining;

import contract.SelectTrainingPresenter;

public abstract class PresenterInjector {
    /**
     * Must run before onCreate, which calls attach on this presenter.
     */
    public static void injectPresenter(SelectTrainingActivity view, SelectTrainingPresenter presenter) {
        view.presenter = presenter;
    }
}
