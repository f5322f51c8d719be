package com.talvazo.chessrepertoiretrainer.ui.training;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;

import ui.debounce.DebouncedClickListener;
import binding.ViewFinder;

import com.talvazo.chessrepertoiretrainer.R;

/**
 * Binds views from source into the target's fields and attaches their click handlers. Every id
 * here must exist in the inflated layout with the stated type, and the quoted text names the field
 * and handlers that depend on that id.
 */
public class TrainingActivity_ViewBinding implements Unbinder {
  private TrainingActivity target;

  private View view2131296462;

  private View view2131296474;

  private View view2131296535;

  private View view2131296531;

  private View view2131296640;

  private View view2131296610;

  private View view2131296371;

  /**
   * The listeners capture target, so every handler they call must be reachable from this package.
   */
  public TrainingActivity_ViewBinding(final TrainingActivity target, View source) {
    this.target = target;

    // One local is reused for each clickable view, so the cast and the listener always apply to
    // the same lookup.
    View view;
    target.trainingLayout = ViewFinder.findRequiredViewAsType(source, R.id.training_layout, "field 'trainingLayout'", LinearLayout.class);
    target.trainingPanelLayout = ViewFinder.findRequiredViewAsType(source, R.id.training_panel_layout, "field 'trainingPanelLayout'", LinearLayout.class);
    target.chessBoardAndMovesFrame = ViewFinder.findRequiredViewAsType(source, R.id.chessboard_and_moves_frame, "field 'chessBoardAndMovesFrame'", FrameLayout.class);
    target.movesFrame = ViewFinder.findRequiredViewAsType(source, R.id.moves_frame, "field 'movesFrame'", FrameLayout.class);
    target.chessBoardFrame = ViewFinder.findRequiredViewAsType(source, R.id.chessboard_frame, "field 'chessBoardFrame'", FrameLayout.class);
    target.scrollViewTag = ViewFinder.findRequiredViewAsType(source, R.id.scroll_view_tag, "field 'scrollViewTag'", ScrollView.class);
    target.positionTagTextView = ViewFinder.findRequiredViewAsType(source, R.id.position_tag_text_view, "field 'positionTagTextView'", TextView.class);
    target.cueTextView = ViewFinder.findRequiredViewAsType(source, R.id.cue_text_view, "field 'cueTextView'", TextView.class);
    target.moveScoreTextView = ViewFinder.findRequiredViewAsType(source, R.id.move_score_textview, "field 'moveScoreTextView'", TextView.class);
    view = ViewFinder.findRequiredView(source, R.id.flip_board_button, "field 'flipBoardButton' and method 'onFlipBoardButtonClick'");
    target.flipBoardButton = ViewFinder.castView(view, R.id.flip_board_button, "field 'flipBoardButton'", ImageButton.class);
    view2131296462 = view;
    // The handler runs from onDebouncedClick rather than onClick, so whatever filtering
    // DebouncedClickListener applies happens before the target sees the click.
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onFlipBoardButtonClick();
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.help_button, "field 'helpButton' and method 'onHelpButtonClick'");
    target.helpButton = ViewFinder.castView(view, R.id.help_button, "field 'helpButton'", ImageButton.class);
    view2131296474 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onHelpButtonClick();
      }
    });
    target.depthTextView = ViewFinder.findRequiredViewAsType(source, R.id.depth_text_view, "field 'depthTextView'", TextView.class);
    target.repeatTextView = ViewFinder.findRequiredViewAsType(source, R.id.repeat_text_view, "field 'repeatTextView'", TextView.class);
    // The field minDepthButton is bound to minus_depth_button and maxDepthButton to
    // plus_depth_button. Renaming either side means updating both the id and the quoted text.
    view = ViewFinder.findRequiredView(source, R.id.minus_depth_button, "field 'minDepthButton' and method 'onMinDepthButtonClick'");
    target.minDepthButton = ViewFinder.castView(view, R.id.minus_depth_button, "field 'minDepthButton'", Button.class);
    view2131296535 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onMinDepthButtonClick();
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.plus_depth_button, "field 'maxDepthButton' and method 'onMaxDepthButtonClick'");
    target.maxDepthButton = ViewFinder.castView(view, R.id.plus_depth_button, "field 'maxDepthButton'", Button.class);
    view2131296531 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onMaxDepthButtonClick();
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.repeat_button, "field 'repeatButton' and method 'onRepeatButtonClick'");
    target.repeatButton = ViewFinder.castView(view, R.id.repeat_button, "field 'repeatButton'", Button.class);
    view2131296640 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onRepeatButtonClick();
      }
    });
    // This view gets both a click and a long-click listener.
    view = ViewFinder.findRequiredView(source, R.id.play_button, "field 'playButton', method 'onPlayButtonClick', and method 'onPlayButtonLongClick'");
    target.playButton = ViewFinder.castView(view, R.id.play_button, "field 'playButton'", ImageButton.class);
    view2131296610 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onPlayButtonClick();
      }
    });
    // Only the plain click goes through DebouncedClickListener. If the target returns true, the
    // long press is consumed and no click follows on release.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onPlayButtonLongClick();
      }
    });
    // The doubled "Button" in onCheckmarkButtonButtonClick must match the method name on
    // TrainingActivity exactly.
    view = ViewFinder.findRequiredView(source, R.id.checkmark_button, "field 'checkmarkButton' and method 'onCheckmarkButtonButtonClick'");
    target.checkmarkButton = ViewFinder.castView(view, R.id.checkmark_button, "field 'checkmarkButton'", ImageButton.class);
    view2131296371 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onCheckmarkButtonButtonClick();
      }
    });
    target.topTakenPiecesTextView = ViewFinder.findRequiredViewAsType(source, R.id.top_taken_pieces_textview, "field 'topTakenPiecesTextView'", TextView.class);
    target.bottomTakenPiecesTextView = ViewFinder.findRequiredViewAsType(source, R.id.bottom_taken_pieces_textview, "field 'bottomTakenPiecesTextView'", TextView.class);
    target.ecoCode = ViewFinder.findRequiredViewAsType(source, R.id.eco_code, "field 'ecoCode'", TextView.class);
    target.ecoName = ViewFinder.findRequiredViewAsType(source, R.id.eco_name, "field 'ecoName'", TextView.class);
  }
}
