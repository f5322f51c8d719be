/*
 * Connects TrainingActivity to its layout. The constructor looks up each required view in the
 * source view by resource id and stores it in the matching activity field. It also wires click
 * handlers that forward to the activity's methods. Seven buttons get listeners, and each is also
 * kept in a private field here so that unbind can detach those listeners later. unbind reverses
 * all of this: it clears every activity field and every listener. It can run only once, because a
 * second call throws.
 */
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
import butterknife.internal.Utils;

import com.talvazo.chessrepertoiretrainer.R;

public class TrainingActivity_ViewBinding implements Unbinder {
  /**
   * This is the activity whose fields are filled in. unbind sets it to null, and that null is how
   * a repeated unbind is detected.
   */
  private TrainingActivity target;

  /**
   * The seven View fields below each hold one button that got a listener, so unbind can remove it.
   * They are declared in the same order as their buttons: flip board, help, min depth, max depth,
   * repeat, play, checkmark.
   */
  private View view2131296462;

  private View view2131296474;

  private View view2131296535;

  private View view2131296531;

  private View view2131296640;

  private View view2131296610;

  private View view2131296371;

  /**
   * target is the activity whose fields are assigned, and source is the root view searched for
   * every id. A lookup throws when an id is absent from source, and the quoted text naming the
   * field and method appears in that error.
   */
  public TrainingActivity_ViewBinding(final TrainingActivity target, View source) {
    this.target = target;

    // This variable is reused for each button: the button is found as a plain View, cast for the
    // field, stored for unbind, then given its listener.
    View view;
    // Views with no handler use findRequiredViewAsType, which finds and casts in one step, so a
    // layout with the wrong view type fails here rather than at first use.
    target.trainingLayout = Utils.findRequiredViewAsType(source, R.id.trainingLayout, "field 'trainingLayout'", LinearLayout.class);
    target.trainingPanelLayout = Utils.findRequiredViewAsType(source, R.id.trainingPanelLayout, "field 'trainingPanelLayout'", LinearLayout.class);
    target.chessBoardAndMovesFrame = Utils.findRequiredViewAsType(source, R.id.chessBoardAndMovesFrame, "field 'chessBoardAndMovesFrame'", FrameLayout.class);
    target.movesFrame = Utils.findRequiredViewAsType(source, R.id.movesFrame, "field 'movesFrame'", FrameLayout.class);
    target.chessBoardFrame = Utils.findRequiredViewAsType(source, R.id.chessBoardFrame, "field 'chessBoardFrame'", FrameLayout.class);
    target.scrollViewTag = Utils.findRequiredViewAsType(source, R.id.scrollViewTag, "field 'scrollViewTag'", ScrollView.class);
    target.positionTagTextView = Utils.findRequiredViewAsType(source, R.id.positionTagTextView, "field 'positionTagTextView'", TextView.class);
    target.cueTextView = Utils.findRequiredViewAsType(source, R.id.cueTextView, "field 'cueTextView'", TextView.class);
    target.moveScoreTextView = Utils.findRequiredViewAsType(source, R.id.moveScoreTextView, "field 'moveScoreTextView'", TextView.class);
    // The lookup and the cast are split so that the same View reference can be kept in
    // view2131296462 and given a listener.
    view = Utils.findRequiredView(source, R.id.flipBoardButton, "field 'flipBoardButton' and method 'onFlipBoardButtonClick'");
    target.flipBoardButton = Utils.castView(view, R.id.flipBoardButton, "field 'flipBoardButton'", ImageButton.class);
    view2131296462 = view;
    // The anonymous listener captures the final target parameter, not this.target. It keeps
    // calling the activity even after unbind nulls the field, until unbind also removes the
    // listener.
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onFlipBoardButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.helpButton, "field 'helpButton' and method 'onHelpButtonClick'");
    target.helpButton = Utils.castView(view, R.id.helpButton, "field 'helpButton'", ImageButton.class);
    view2131296474 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onHelpButtonClick();
      }
    });
    target.depthTextView = Utils.findRequiredViewAsType(source, R.id.depthTextView, "field 'depthTextView'", TextView.class);
    target.repeatTextView = Utils.findRequiredViewAsType(source, R.id.repeatTextView, "field 'repeatTextView'", TextView.class);
    // The field minDepthButton is bound to minDepthButton and maxDepthButton to
    // maxDepthButton. Renaming either side means updating both the id and the quoted text.
    view = Utils.findRequiredView(source, R.id.minDepthButton, "field 'minDepthButton' and method 'onMinDepthButtonClick'");
    target.minDepthButton = Utils.castView(view, R.id.minDepthButton, "field 'minDepthButton'", Button.class);
    view2131296535 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onMinDepthButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.maxDepthButton, "field 'maxDepthButton' and method 'onMaxDepthButtonClick'");
    target.maxDepthButton = Utils.castView(view, R.id.maxDepthButton, "field 'maxDepthButton'", Button.class);
    view2131296531 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onMaxDepthButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeatButton, "field 'repeatButton' and method 'onRepeatButtonClick'");
    target.repeatButton = Utils.castView(view, R.id.repeatButton, "field 'repeatButton'", Button.class);
    view2131296640 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onRepeatButtonClick();
      }
    });
    // playButton is the only view with two handlers, so its description names both methods and
    // unbind clears both listeners.
    view = Utils.findRequiredView(source, R.id.playButton, "field 'playButton', method 'onPlayButtonClick', and method 'onPlayButtonLongClick'");
    target.playButton = Utils.castView(view, R.id.playButton, "field 'playButton'", ImageButton.class);
    view2131296610 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onPlayButtonClick();
      }
    });
    // Long clicks use a plain View.OnLongClickListener with no debouncing. The boolean from
    // onPlayButtonLongClick is passed back as is; true marks the long press as consumed, so no
    // click follows it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onPlayButtonLongClick();
      }
    });
    // The handler name onCheckmarkButtonClick must match the method name on
    // TrainingActivity exactly.
    view = Utils.findRequiredView(source, R.id.checkmarkButton, "field 'checkmarkButton' and method 'onCheckmarkButtonClick'");
    target.checkmarkButton = Utils.castView(view, R.id.checkmarkButton, "field 'checkmarkButton'", ImageButton.class);
    view2131296371 = view;
    view.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        target.onCheckmarkButtonClick();
      }
    });
    target.topTakenPiecesTextView = Utils.findRequiredViewAsType(source, R.id.topTakenPiecesTextView, "field 'topTakenPiecesTextView'", TextView.class);
    target.bottomTakenPiecesTextView = Utils.findRequiredViewAsType(source, R.id.bottomTakenPiecesTextView, "field 'bottomTakenPiecesTextView'", TextView.class);
    target.ecoCode = Utils.findRequiredViewAsType(source, R.id.ecoCode, "field 'ecoCode'", TextView.class);
    target.ecoName = Utils.findRequiredViewAsType(source, R.id.ecoName, "field 'ecoName'", TextView.class);
  }

  @Override
  public void unbind() {
    TrainingActivity target = this.target;
    // This fails fast on a second call, since target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any repeat call hits the check above even if a later
    // step throws.
    this.target = null;

    target.trainingLayout = null;
    target.trainingPanelLayout = null;
    target.chessBoardAndMovesFrame = null;
    target.movesFrame = null;
    target.chessBoardFrame = null;
    target.scrollViewTag = null;
    target.positionTagTextView = null;
    target.cueTextView = null;
    target.moveScoreTextView = null;
    target.flipBoardButton = null;
    target.helpButton = null;
    target.depthTextView = null;
    target.repeatTextView = null;
    target.minDepthButton = null;
    target.maxDepthButton = null;
    target.repeatButton = null;
    target.playButton = null;
    target.checkmarkButton = null;
    target.topTakenPiecesTextView = null;
    target.bottomTakenPiecesTextView = null;
    target.ecoCode = null;
    target.ecoName = null;

    // Each listener is removed before its field is nulled, because the field is the only reference
    // this class keeps to that view.
    view2131296462.setOnClickListener(null);
    view2131296462 = null;
    view2131296474.setOnClickListener(null);
    view2131296474 = null;
    view2131296535.setOnClickListener(null);
    view2131296535 = null;
    view2131296531.setOnClickListener(null);
    view2131296531 = null;
    view2131296640.setOnClickListener(null);
    view2131296640 = null;
    view2131296610.setOnClickListener(null);
    // playButton also carries a long-click listener, so both listeners are cleared here.
    view2131296610.setOnLongClickListener(null);
    view2131296610 = null;
    view2131296371.setOnClickListener(null);
    view2131296371 = null;
  }
}
