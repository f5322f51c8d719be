package com.talvazo.chessrepertoiretrainer.ui.scoredetails;

import app.scoredetails.ScoreDetailsPresenter;

/**
 * Sets the injected presenter on a {@link ScoreDetailsActivity}.
 */
public abstract class ScoreDetailsActivityPresenterInjector {

    /**
     * Plain field assignment. It must run before onCreate, which calls presenter.attach
     * immediately.
     */
    public static void injectPresenter(ScoreDetailsActivity activity,
                                ScoreDetailsPresenter presenter) {
        activity.presenter = presenter;
    }
}
