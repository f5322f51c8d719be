/*
 * Writes the given presenter straight into a TrainingActivity's presenter field, replacing any
 * earlier value.
 */
package com.talvazo.chessrepertoiretrainer.ui.training;

import contract.TrainingPresenter;

public abstract class TrainingActivityHelper {
	
	public static void injectPresenter(TrainingActivity trainingActivity, TrainingPresenter presenter) {
		trainingActivity.presenter = presenter;
	}
}
