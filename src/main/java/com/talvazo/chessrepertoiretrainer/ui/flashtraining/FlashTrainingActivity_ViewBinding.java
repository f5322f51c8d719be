/*
 * Connects the flash-training layout to an activity. The constructor finds sixteen display views
 * (layouts, frames, a scroll view and text views) and four buttons by id, stores each on the
 * target, and wires the buttons' clicks to the activity's handler methods. The button Views are
 * also kept in this object's own fields, because unbind needs them to detach listeners after the
 * activity's fields are nulled. unbind works once per binding and clears every reference it set.
 */
package com.talvazo.chessrepertoiretrainer.ui.flashtraining;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvazo.chessrepertoiretrainer.R;

public class FlashTrainingActivity_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run, which is how a repeated unbind is detected.
   */
  private FlashTrainingActivity target;

  /**
   * The four View fields mirror the activity's button fields and exist only for listener removal
   * in unbind.
   */
  private View helpView;

  private View favoriteView;

  private View maxDepthView;

  private View checkmarkView;

  public FlashTrainingActivity_ViewBinding(final FlashTrainingActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an exception naming the quoted field when the id is absent or the
    // view is of another class, so a layout change that drops one of these ids breaks binding when
    // the screen is created.
    target.trainingLayout = Utils.findRequiredViewAsType(source, R.id.training_layout, "field 'trainingLayout'", LinearLayout.class);
    target.trainingPanelLayout = Utils.findRequiredViewAsType(source, R.id.training_panel_layout, "field 'trainingPanelLayout'", LinearLayout.class);
    target.chessBoardAndMovesFrame = Utils.findRequiredViewAsType(source, R.id.chess_board_and_moves_frame, "field 'chessBoardAndMovesFrame'", FrameLayout.class);
    target.movesFrame = Utils.findRequiredViewAsType(source, R.id.moves_frame, "field 'movesFrame'", FrameLayout.class);
    target.chessBoardFrame = Utils.findRequiredViewAsType(source, R.id.chess_board_frame, "field 'chessBoardFrame'", FrameLayout.class);
    target.scrollViewTag = Utils.findRequiredViewAsType(source, R.id.scroll_view_tag, "field 'scrollViewTag'", ScrollView.class);
    target.positionTagTextView = Utils.findRequiredViewAsType(source, R.id.position_tag_text_view, "field 'positionTagTextView'", TextView.class);
    target.cueTextView = Utils.findRequiredViewAsType(source, R.id.cue_text_view, "field 'cueTextView'", TextView.class);
    target.moveScoreTextView = Utils.findRequiredViewAsType(source, R.id.move_score_text_view, "field 'moveScoreTextView'", TextView.class);
    // The five result text views are bound one by one; adding a sixth needs a new field here and a
    // matching null in unbind.
    target.result1TextView = Utils.findRequiredViewAsType(source, R.id.result_1_text_view, "field 'result1TextView'", TextView.class);
    target.result2TextView = Utils.findRequiredViewAsType(source, R.id.result_2_text_view, "field 'result2TextView'", TextView.class);
    target.result3TextView = Utils.findRequiredViewAsType(source, R.id.result_3_text_view, "field 'result3TextView'", TextView.class);
    target.result4TextView = Utils.findRequiredViewAsType(source, R.id.result_4_text_view, "field 'result4TextView'", TextView.class);
    target.result5TextView = Utils.findRequiredViewAsType(source, R.id.result_5_text_view, "field 'result5TextView'", TextView.class);
    // The description names both the field and the handler, so a failed lookup of help_button
    // reports which binding broke.
    view = Utils.findRequiredView(source, R.id.help_button, "field 'helpButton' and method 'onHelpButtonClick'");
    target.helpButton = Utils.castView(view, R.id.help_button, "field 'helpButton'", ImageButton.class);
    helpView = view;
    // The listener captures the final target parameter; the debouncing base class ignores clicks
    // arriving in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHelpButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.favorite_button, "field 'favoriteButton' and method 'onFavoriteButtonClick'");
    target.favoriteButton = Utils.castView(view, R.id.favorite_button, "field 'favoriteButton'", ImageButton.class);
    favoriteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFavoriteButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.max_depth_button, "field 'maxDepthButton' and method 'onMaxButtonClick'");
    // Unlike the other buttons this one is cast to Button, so the layout must supply a Button or a
    // subclass under max_depth_button, and its click runs onMaxButtonClick.
    target.maxDepthButton = Utils.castView(view, R.id.max_depth_button, "field 'maxDepthButton'", Button.class);
    maxDepthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMaxButtonClick();
      }
    });
    // The handler name onCheckmarkButtonClick must match the activity method exactly.
    // Renaming either side means editing this call.
    view = Utils.findRequiredView(source, R.id.checkmark_button, "field 'checkmarkButton' and method 'onCheckmarkButtonClick'");
    target.checkmarkButton = Utils.castView(view, R.id.checkmark_button, "field 'checkmarkButton'", ImageButton.class);
    checkmarkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckmarkButtonClick();
      }
    });
    // The ECO text views are bound after the buttons; these lookups are independent, so their
    // order has no effect.
    target.ecoCode = Utils.findRequiredViewAsType(source, R.id.eco_code, "field 'ecoCode'", TextView.class);
    target.ecoName = Utils.findRequiredViewAsType(source, R.id.eco_name, "field 'ecoName'", TextView.class);
  }

  @Override
  public void unbind() {
    FlashTrainingActivity target = this.target;
    // A second unbind throws here, because the first call set the field to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields means the activity no longer holds references to these views
    // after unbind.
    target.trainingLayout = null;
    target.trainingPanelLayout = null;
    target.chessBoardAndMovesFrame = null;
    target.movesFrame = null;
    target.chessBoardFrame = null;
    target.scrollViewTag = null;
    target.positionTagTextView = null;
    target.cueTextView = null;
    target.moveScoreTextView = null;
    target.result1TextView = null;
    target.result2TextView = null;
    target.result3TextView = null;
    target.result4TextView = null;
    target.result5TextView = null;
    target.helpButton = null;
    target.favoriteButton = null;
    target.maxDepthButton = null;
    target.checkmarkButton = null;
    target.ecoCode = null;
    target.ecoName = null;

    // Detaching listeners breaks the link from each view to the activity that its anonymous
    // listener holds through the captured target.
    helpView.setOnClickListener(null);
    helpView = null;
    favoriteView.setOnClickListener(null);
    favoriteView = null;
    maxDepthView.setOnClickListener(null);
    maxDepthView = null;
    checkmarkView.setOnClickListener(null);
    checkmarkView = null;
  }
}
