package com.talvazo.chessrepertoiretrainer.ui.flashtraining;

import controller.FlashTrainingController;

public abstract class FlashTrainingActivityInjector {

    public static void injectPresenter(FlashTrainingActivity activity, FlashTrainingController presenter) {
        activity.presenter = presenter;
    }
}
