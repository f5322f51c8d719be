/*
 * Binds ScoreDetailsActivity's positions list from a layout into its positionsListView field and
 * sets that field back to null on unbind.
 */
package com.talvazo.chessrepertoiretrainer.ui.scoredetails;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvazo.chessrepertoiretrainer.R;

public class ScoreDetailsActivity_ViewBinding implements Unbinder {
  private ScoreDetailsActivity activity;

  /**
   * The lookup throws IllegalStateException if view has no positions_listView or that view is not
   * a ListView.
   */
  public ScoreDetailsActivity_ViewBinding(ScoreDetailsActivity activity, View view) {
    this.activity = activity;

    // Find the view for the @BindView field and assign it.
    activity.positionsListView = Utils.findRequiredViewAsType(
            view,
            R.id.positions_listView,
            "field 'positionsListView'",
            ListView.class
    );
  }

  @Override
  public void unbind() {
    ScoreDetailsActivity activity = this.activity;
    // Throws only when the binding was given no activity.
    if (activity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    // Set all butter knife ref to null
    activity.positionsListView = null;

  }
}
