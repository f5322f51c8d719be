/*
 * Wires the layout's views into a CreateNewOpeningActivity and routes its button presses to the
 * activity's matching handler methods. The constructor looks up every required view under the
 * given root by id and writes each into a field on the activity. It keeps the ten clickable views
 * in its own fields and attaches listeners to them that call the activity's on...Click methods.
 * unbind reverses this: it nulls the activity's view fields, removes the listeners and drops its
 * own references. The binding is built once and unbound once; a second unbind throws because the
 * activity reference is already cleared.
 */
package com.talvazo.chessrepertoiretrainer.ui.newopening;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvazo.chessrepertoiretrainer.R;

/**
 * ViewBinding for CreateNewOpeningActivity
 */
public class CreateNewOpeningActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; unbind sets it to null, and a null value is what marks the binding as
   * cleared.
   */
  private CreateNewOpeningActivity activity;

  /**
   * The clickable views are held here as plain View so unbind can remove the listeners the
   * constructor attached; the activity's own button fields are nulled first and cannot serve for
   * that.
   */
  private View firstPositionButtonView;
  private View previousPositionButtonView;
  private View previousBranchButtonView;
  private View nextPositionButtonView;
  private View flipBoardButtonView;
  private View tagPositionButtonView;
  private View deleteMoveButtonView;
  private View moveOccurrenceButtonView;
  private View importButtonView;
  private View engineButtonView;

  /**
   * view is the root searched for every id. Each lookup throws IllegalStateException, naming the
   * field from its quoted description, when the id is missing or the view has the wrong type, so a
   * layout change must keep every id and type below.
   */
  public CreateNewOpeningActivity_ViewBinding(CreateNewOpeningActivity activity, View view) {
    // Kept so unbind can reach the activity's fields later.
    this.activity = activity;

    // Find the view for each @BindView field and assign it.
    activity.createNewOpeningLayout = Utils.findRequiredViewAsType(
            view,
            R.id.create_new_opening_layout,
            "field 'createNewOpeningLayout'",
            FrameLayout.class
    );
    // progressBar receives a LinearLayout container, while the ProgressBar widget itself is bound
    // to progress.
    activity.progressBar = Utils.findRequiredViewAsType(
            view,
            R.id.progressBar,
            "field 'progressBar'",
            LinearLayout.class
    );
    activity.progress = Utils.findRequiredViewAsType(
            view,
            R.id.progress,
            "field 'progress'",
            ProgressBar.class
    );
    activity.progressBarMessage = Utils.findRequiredViewAsType(
            view,
            R.id.progress_bar_message,
            "field 'progressBarMessage'",
            TextView.class
    );
    activity.chessBoardAndMovesFrame = Utils.findRequiredViewAsType(
            view,
            R.id.chess_board_and_moves_frame,
            "field 'chessBoardAndMovesFrame'",
            FrameLayout.class
    );
    activity.movesFrame = Utils.findRequiredViewAsType(
            view,
            R.id.moves_frame,
            "field 'movesFrame'",
            FrameLayout.class
    );
    activity.openingNameTextView = Utils.findRequiredViewAsType(
            view,
            R.id.opening_name,
            "field 'openingNameTextView'",
            TextView.class
    );
    activity.positionTagTextView = Utils.findRequiredViewAsType(
            view,
            R.id.position_tag,
            "field 'positionTagTextView'",
            TextView.class
    );
    activity.favoriteImageView = Utils.findRequiredViewAsType(
            view,
            R.id.favorite,
            "field 'favoriteImageView'",
            ImageView.class
    );
    activity.playerToMoveTextView = Utils.findRequiredViewAsType(
            view,
            R.id.player_to_move,
            "field 'playerToMoveTextView'",
            TextView.class
    );
    activity.playerCueTextView = Utils.findRequiredViewAsType(
            view,
            R.id.player_cue,
            "field 'playerCueTextView'",
            TextView.class
    );
    activity.movesListView = Utils.findRequiredViewAsType(
            view,
            R.id.movesListView,
            "field 'movesListView'",
            ListView.class
    );

    // Find the views that also get a listener
    firstPositionButtonView = Utils.findRequiredView(view, R.id.first_position_button,
            "field 'firstPositionButton' and method 'onFirstPositionButtonClick'");
    // The description names both methods because this one view gets both a click and a long-click
    // listener.
    previousPositionButtonView = Utils.findRequiredView(view, R.id.previous_position_button,
            "field 'previousPositionButton', method 'onPreviousPositionButtonClick', and method 'onPreviousPositionButtonLongClick'");
    previousBranchButtonView = Utils.findRequiredView(view, R.id.previous_branch_button,
            "field 'previousBranchButton' and method 'onPreviousBranchButtonClick'");
    nextPositionButtonView = Utils.findRequiredView(view, R.id.next_position_button,
            "field 'nextPositionButton' and method 'onNextPositionButtonClick'");
    flipBoardButtonView = Utils.findRequiredView(view, R.id.flip_board_button,
            "field 'flipBoardButton' and method 'onFlipBoardButtonClick'");
    tagPositionButtonView = Utils.findRequiredView(view, R.id.tag_position_button,
            "field 'tagPositionButton' and method 'onTagPositionButtonClick'");
    deleteMoveButtonView = Utils.findRequiredView(view, R.id.delete_move_button,
            "field 'deleteMoveButton' and method 'onDeleteMoveButtonClick'");
    moveOccurrenceButtonView = Utils.findRequiredView(view, R.id.move_occurrence_button,
            "field 'moveOccurrenceButton' and method 'onMoveOccurrenceButtonClick'");
    importButtonView = Utils.findRequiredView(view, R.id.import_button,
            "field 'importButton' and method 'onImportButtonClick'");
    engineButtonView = Utils.findRequiredView(view, R.id.engine_button,
            "field 'engineButton' and method 'onEngineButtonClick'");

    // castView only casts the view already found above instead of searching the tree again; a view
    // that is not an ImageButton fails here with the field description.
    activity.firstPositionButton = Utils.castView(
            firstPositionButtonView,
            R.id.first_position_button,
            "field 'firstPositionButton'",
            ImageButton.class
    );
    activity.previousPositionButton = Utils.castView(
            previousPositionButtonView,
            R.id.previous_position_button,
            "field 'previousPositionButton'",
            ImageButton.class
    );
    activity.previousBranchButton = Utils.castView(
            previousBranchButtonView,
            R.id.previous_branch_button,
            "field 'previousBranchButton'",
            ImageButton.class
    );
    activity.nextPositionButton = Utils.castView(
            nextPositionButtonView,
            R.id.next_position_button,
            "field 'nextPositionButton'",
            ImageButton.class
    );
    activity.flipBoardButton = Utils.castView(
            flipBoardButtonView,
            R.id.flip_board_button,
            "field 'flipBoardButton'",
            ImageButton.class
    );
    activity.tagPositionButton = Utils.castView(
            tagPositionButtonView,
            R.id.tag_position_button,
            "field 'tagPositionButton'",
            ImageButton.class
    );
    activity.deleteMoveButton = Utils.castView(
            deleteMoveButtonView,
            R.id.delete_move_button,
            "field 'deleteMoveButton'",
            ImageButton.class
    );
    activity.moveOccurrenceButton = Utils.castView(
            moveOccurrenceButtonView,
            R.id.move_occurrence_button,
            "field 'moveOccurrenceButton'",
            ImageButton.class
    );
    activity.importButton = Utils.castView(
            importButtonView,
            R.id.import_button,
            "field 'importButton'",
            ImageButton.class
    );
    activity.engineButton = Utils.castView(
            engineButtonView,
            R.id.engine_button,
            "field 'engineButton'",
            ImageButton.class
    );
    // These lookups come after the button lookups; if any of them throws, no listener has been
    // attached yet, although the earlier fields on the activity are already set.
    activity.engineScore1 = Utils.findRequiredViewAsType(
            view,
            R.id.engineScore1,
            "field 'engineScore1'",
            TextView.class
    );
    activity.engineScore2 = Utils.findRequiredViewAsType(
            view,
            R.id.engineScore2,
            "field 'engineScore2'",
            TextView.class
    );
    activity.topTakenPiecesTextView = Utils.findRequiredViewAsType(
            view,
            R.id.top_taken_pieces,
            "field 'topTakenPiecesTextView'",
            TextView.class
    );
    activity.bottomTakenPiecesTextView = Utils.findRequiredViewAsType(
            view,
            R.id.bottom_taken_pieces,
            "field 'bottomTakenPiecesTextView'",
            TextView.class
    );
    activity.ecoCode = Utils.findRequiredViewAsType(
            view,
            R.id.ecoCode,
            "field 'ecoCode'",
            TextView.class
    );
    activity.ecoName = Utils.findRequiredViewAsType(
            view,
            R.id.ecoName,
            "field 'ecoName'",
            TextView.class
    );

    // Create a listener for each button click
    firstPositionButtonView.setOnClickListener(new DebouncingOnClickListener() {
      // DebouncingOnClickListener passes a click to doClick only while clicks are enabled, then
      // disables them until the main thread runs a re-enable task, so a rapid second tap, even on
      // another button bound this way, is dropped.
      @Override
      public void doClick(View v) {
        activity.onFirstPositionButtonClick();
      }
    });
    previousPositionButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onPreviousPositionButtonClick();
      }
    });
    // The long-click listener is a plain one, not debounced, and sits beside the click listener on
    // the same view.
    previousPositionButtonView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Returning the activity's result tells Android whether the long press was consumed; when
        // it is true, the click handler is not also run for that press.
        return activity.onPreviousPositionButtonLongClick();
      }
    });
    previousBranchButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onPreviousBranchButtonClick();
      }
    });
    nextPositionButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onNextPositionButtonClick();
      }
    });
    flipBoardButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onFlipBoardButtonClick();
      }
    });
    tagPositionButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onTagPositionButtonClick();
      }
    });
    deleteMoveButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onDeleteMoveButtonClick();
      }
    });
    moveOccurrenceButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onMoveOccurrenceButtonClick();
      }
    });
    importButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onImportButtonClick();
      }
    });
    engineButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onEngineButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The field is read into a local so the method can null the field and still clear the
    // activity's views through the local.
    CreateNewOpeningActivity activity = this.activity;
    // The check guards against a binding not (or no longer) given an activity, because activity
    // is the only state that tells whether binding took place.
    if (activity == null) {
      // Reached when unbind runs a second time or the binding was built with a null activity.
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Clearing the field before the work below means a repeat call stops at the exception above
    // rather than touching the views again.
    this.activity = null;

    // Set all butter knife ref to null
    activity.createNewOpeningLayout = null;
    activity.progressBar = null;
    activity.progress = null;
    activity.progressBarMessage = null;
    activity.movesFrame = null;
    activity.openingNameTextView = null;
    activity.positionTagTextView = null;
    activity.favoriteImageView = null;
    activity.playerToMoveTextView = null;
    activity.playerCueTextView = null;
    activity.chessBoardAndMovesFrame = null;
    activity.movesFrame = null;
    activity.movesListView = null;
    // Nulling the button fields leaves the views themselves untouched; their listeners are removed
    // separately through the fields kept in this binding.
    activity.firstPositionButton = null;
    activity.previousPositionButton = null;
    activity.previousBranchButton = null;
    activity.nextPositionButton = null;
    activity.flipBoardButton = null;
    activity.tagPositionButton = null;
    activity.deleteMoveButton = null;
    activity.moveOccurrenceButton = null;
    activity.importButton = null;
    activity.engineButton = null;
    activity.engineScore1 = null;
    activity.engineScore2 = null;
    activity.topTakenPiecesTextView = null;
    activity.bottomTakenPiecesTextView = null;
    activity.ecoCode = null;
    activity.ecoName = null;

    // Remove the listeners and drop the references to their views.
    firstPositionButtonView.setOnClickListener(null);
    // The anonymous listeners captured the constructor's activity parameter, not the field, so
    // removing them is what stops these views from keeping the activity reachable.
    firstPositionButtonView = null;
    previousPositionButtonView.setOnClickListener(null);
    // The long-click listener is removed as well, since it captured the same activity.
    previousPositionButtonView.setOnLongClickListener(null);
    previousPositionButtonView = null;
    previousBranchButtonView.setOnClickListener(null);
    previousBranchButtonView = null;
    nextPositionButtonView.setOnClickListener(null);
    nextPositionButtonView = null;
    flipBoardButtonView.setOnClickListener(null);
    flipBoardButtonView = null;
    tagPositionButtonView.setOnClickListener(null);
    tagPositionButtonView = null;
    deleteMoveButtonView.setOnClickListener(null);
    deleteMoveButtonView = null;
    moveOccurrenceButtonView.setOnClickListener(null);
    moveOccurrenceButtonView = null;
    importButtonView.setOnClickListener(null);
    importButtonView = null;
    // Every view that received a listener in the constructor is released in this block, so the two
    // lists must change together when a button is added or removed.
    engineButtonView.setOnClickListener(null);
    engineButtonView = null;
  }
}
