/*
 * Hands the flash-training controller to the activity by writing it into its presenter field.
 */
package com.talvazo.chessrepertoiretrainer.ui.flashtraining;

import contract.FlashTrainingController;

public abstract class FlashTrainingActivityInjector {

    public static void injectPresenter(FlashTrainingActivity activity, FlashTrainingController presenter) {
        activity.presenter = presenter;
    }
}
