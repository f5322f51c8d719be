package com.talvazo.chessrepertoiretrainer.ui.newopening;

import contract.BoardListener;

/**
 * Sets the injected dependency on a {@link CreateNewOpeningActivity}.
 */
public abstract class CreateNewOpeningActivityPresenterInjector {

  /**
   * Only assigns the field. It must run before the activity first uses boardListener.
   */
  public static void injectPresenter(CreateNewOpeningActivity activity,
      BoardListener boardListener) {

    activity.boardListener = boardListener;
  }
}
