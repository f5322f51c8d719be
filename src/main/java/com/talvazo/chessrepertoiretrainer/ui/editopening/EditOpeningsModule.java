/*
 * Supplies the edit-openings dependencies: an Intent that opens CreateNewOpeningActivity from the
 * editing screen, and a presenter built from the view-model factory and that Intent.
 */
package com.talvazo.chessrepertoiretrainer.ui.editopening;

import android.content.Intent;

import com.talvazo.chessrepertoiretrainer.ui.newopening.CreateNewOpeningActivity;

import presenter.EditOpeningsView;
import presenter.OpeningsPresenter;
import viewmodel.TrainingViewModelFactory;

public abstract class EditOpeningsModule {

  static Intent createNewOpeningIntent(EditOpeningsView editOpeningsView) {
    // The cast throws ClassCastException unless the view is an EditOpeningsActivity, which also
    // serves as the Context.
    return new Intent((EditOpeningsActivity)editOpeningsView, CreateNewOpeningActivity.class);
  }

  static OpeningsPresenter providePresenter(TrainingViewModelFactory viewModelFactory, Intent createNewOpeningIntent) {
    return new EditOpeningPresenter(viewModelFactory, createNewOpeningIntent);
  }
}
