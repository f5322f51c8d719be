package app.scoredetails;

import android.content.Intent;

import ui.BasePresenter;

/**
 * <h3>Base interface implemented by presenters for the {@link ScoreDetailsActivity}.</h3>
 *
 */
public interface ScoreDetailsPresenter extends BasePresenter {
  /**
   * Attach the activity view and intent to the presenter.
   */
  void attach(ScoreDetailsView view, Intent intent);

  /**
   * Load the activity data.
   */
  void loadData();
}
