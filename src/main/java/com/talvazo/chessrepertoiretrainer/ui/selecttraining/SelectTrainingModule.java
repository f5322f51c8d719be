package com.talvazo.chessrepertoiretrainer.ui.selecttraining;

import android.content.Intent;

import com.talvazo.chessrepertoiretrainer.ui.flashtraining.FlashTrainingActivity;
import com.talvazo.chessrepertoiretrainer.ui.scoredetails.ScoreDetailsActivity;
import com.talvazo.chessrepertoiretrainer.ui.training.TrainingActivity;

import contract.SelectTrainingPresenter;
import contract.SelectTrainingView;
import viewmodel.TrainingViewModelFactory;

/**
 * Gives the select-training presenter the Intents of the three screens it starts. The presenter
 * puts the chosen opening's opening_name and opening_color extras on each before starting it.
 */
public abstract class SelectTrainingModule {

  static Intent createReviewIntent(SelectTrainingView selectTrainingView) {
    return new Intent((SelectTrainingActivity) selectTrainingView, ScoreDetailsActivity.class);
  }

  static Intent createStudyIntent(SelectTrainingView selectTrainingView) {
    return new Intent((SelectTrainingActivity) selectTrainingView, FlashTrainingActivity.class);
  }

  static Intent createTrainIntent(SelectTrainingView selectTrainingView) {
    return new Intent((SelectTrainingActivity) selectTrainingView, TrainingActivity.class);
  }

  static SelectTrainingPresenter providePresenter(TrainingViewModelFactory viewModelFactory,
      SelectTrainingView selectTrainingView) {
    // The constructor takes the Intents in the order review, study, train.
    return new SelectTrainingPresenterImpl(viewModelFactory, createReviewIntent(selectTrainingView),
        createStudyIntent(selectTrainingView), createTrainIntent(selectTrainingView));
  }
}
