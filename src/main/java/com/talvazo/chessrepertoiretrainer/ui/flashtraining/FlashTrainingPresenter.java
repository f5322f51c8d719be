/*
 * Runs a position drill for one stored opening. It picks stored positions where the trained side
 * is to move, lets the user answer by tap or drag, and judges the answer against the first move
 * stored for that position. loadFromIntent or restoreState sets up the board and settings and
 * calls loadTrainingData, whose chained observers fill positionsByFen and movesByPositionId before
 * the first position is chosen. A correct move goes through handleMove and playMove, which set
 * positionData; its observer sees the opponent to move, blocks input and starts MoveDelayTask,
 * which picks the next weighted position in the background, waits for the comment to be read and
 * shows it on the UI thread. Results are saved through the repository, and board, selection and
 * recent picks survive recreation through saveState and restoreState.
 */
package com.talvazo.chessrepertoiretrainer.ui.flashtraining;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.MoveTransition;
import com.talvazo.chessrepertoiretrainer.engine.board.Tile;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Bishop;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Knight;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Queen;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Rook;

import model.ColorCode;
import model.OpeningColor;
import model.OpeningMove;
import model.Opening;
import model.PositionRecord;

import viewmodel.OpeningRepository;
import viewmodel.TrainingViewModelFactory;

import app.pgn.FenUtils;

import contract.FlashTrainingController;
import contract.FlashTrainingView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view given to attachView has to be a FlashTrainingActivity, because nearly every method
 * casts it to reach resources, dialogs, the theme or the UI thread.
 */
public class FlashTrainingPresenter implements FlashTrainingController
{

    /*****************************************************************************
     *
     * MEMBERS
     *
     * ***************************************************************************/

    // View
    private FlashTrainingView view;

    // Model-View adapter (viewmodel)
    private OpeningRepository viewModel;

    // Viewmodel factory
    private TrainingViewModelFactory viewModelFactory;

    // data

    private String openingName;
    /**
     * Colour read from the intent or bundle; together with openingName it selects the opening that
     * loadTrainingData fetches.
     */
    private OpeningColor openingSide;
    private Opening trainingOpening;
    /**
     * True when the opening colour is black; it is passed to every board redraw and reverses the
     * drag arithmetic in onTileTouched.
     */
    private Boolean boardFlipped;
    private Piece selectedPiece;
    /**
     * Tile picked by the first tap; while null, the next tap in onTileClicked selects instead of
     * moving.
     */
    private Tile selectedTile;
    private Tile targetTile;
    /**
     * Engine board that is shown; it is replaced only by playMove, by MoveDelayTask on the UI
     * thread, or from the saved FEN in restoreState.
     */
    private Board board;
    // The next position's board: chosen in the background, set on the UI thread
    private Board nextBoard;
    /**
     * Record matching the shown board; each new value fires the observer set in loadTrainingData,
     * which loads that position's stored moves and may start the next position.
     */
    private MutableLiveData<PositionRecord> positionData = new MutableLiveData<>();
    /**
     * Set by the best-moves callback to the record of the shown board, and read by MoveDelayTask
     * to size the comment delay from its tag.
     */
    private PositionRecord currentPosition = null;
    private LiveData<List<OpeningMove>> bestMovesData = new MutableLiveData<>();
    /**
     * Stored moves from the current position, refilled in place by the best-moves observer; only
     * element 0 is accepted as the answer.
     */
    private List<OpeningMove> bestMoves = new ArrayList<>();
    private LiveData<List<PositionRecord>> positionsData = new MutableLiveData<>();
    /**
     * Kept in a field so the observer can remove itself after the first positions list arrives,
     * leaving later database updates out of the maps.
     */
    private Observer<List<PositionRecord>> positionsObserver;
    /**
     * Keyed by the full FEN from FenUtils.toFen with trainingOpening, so every lookup has to build
     * its key the same way.
     */
    private HashMap<String, PositionRecord> positionsByFen = new HashMap<>();
    /**
     * Stored moves per position id, in load order; for black openings element 0 at the start
     * position is the move played before drilling.
     */
    private HashMap<Long, ArrayList<OpeningMove>> movesByPositionId = new HashMap<>();
    private LiveData<List<OpeningMove>> openingMovesData = new MutableLiveData<>();
    /**
     * One player shared by all sound paths; each new sound releases the previous player before
     * creating another.
     */
    private static MediaPlayer moveSound;
    /**
     * Positions whose depth is above this are left out of every pick; 10 is used when the opening
     * stores 0.
     */
    private int maxDepth;
    private Boolean showBestMove;
    /**
     * First stored move of the current position, drawn on the board only while showBestMove is
     * true.
     */
    private OpeningMove bestMove;
    private Boolean soundEnabled;
    private Boolean showLegalMoves;
    private Boolean showTags;
    private Boolean showArrows;
    private int commentDelaySeconds;

    // Control
    private Random random;

    // Graphics

    private ArrayList<Integer> redTiles = new ArrayList<Integer>();
    private ArrayList<Integer> yellowTiles = new ArrayList<Integer>();
    private ArrayList<Integer> greenTiles = new ArrayList<Integer>();

    /**
     * Arrow marks parsed from a "[%cal ...]" tag; each inner list holds the source tile then the
     * destination tile.
     */
    private ArrayList<ArrayList<Integer>> redArrows = new ArrayList<ArrayList<Integer>>();
    private ArrayList<ArrayList<Integer>> yellowArrows = new ArrayList<ArrayList<Integer>>();
    private ArrayList<ArrayList<Integer>> greenArrows = new ArrayList<ArrayList<Integer>>();

    /**
     * Selected tile and its legal destinations, sent to the view and kept across recreation by
     * saveState.
     */
    private ArrayList<Integer> selectedTiles = new ArrayList<>();
    private ArrayList<Integer> legalTiles = new ArrayList<>();
    /**
     * Tile of the king in check, or -1 when the side to move is not in check.
     */
    private int checkedKingTile = -1;

    /**
     * Maps a FEN key of board, side to move and castling to a list holding the ECO code, name and
     * moves.
     */
    private HashMap<String, ArrayList<String>> ecoOpenings;

    /**
     * Becomes true once the first non-null position record arrives; together with trainingActive
     * and inputEnabled it gates onTileClicked.
     */
    private Boolean dataLoaded = false;
    /**
     * Cleared whenever loadNextPositionBoard finds nothing to drill, which makes onTileClicked
     * ignore taps.
     */
    private Boolean trainingActive = false;
    private boolean dragging;
    /**
     * Tile where the current touch began; hoveredTile is the tile under a drag, or -1 for none.
     */
    private int pressedTile;
    private int hoveredTile;
    /**
     * Cleared when the opponent is to move so taps and a second restart are blocked, and set again
     * once MoveDelayTask shows the next position.
     */
    private Boolean inputEnabled = true;
    /**
     * Set by closeTraining, suppressSound and destroy; every sound path checks it before creating
     * a player.
     */
    private Boolean soundSuppressed = false;
    int tallyA = 0;
    int tallyB = 0;
    StringBuffer textBufferA = new StringBuffer("");
    StringBuffer textBufferB = new StringBuffer("");
    /**
     * Ids of the last pick (A) and the one before (B); both are excluded from the next pick, and
     * -1 means no id is held.
     */
    private long lastPositionIdA = -1L;
    private long lastPositionIdB = -1L;
    /**
     * Tags of every position joined with spaces, fed to language identification.
     */
    private String allComments = "";
    private boolean commentsLanguageDetected = false;// whether the comment language detection has run
    /**
     * Set by cancelDelay to end MoveDelayTask's wait early; the task clears it again after
     * waiting.
     */
    private boolean delayCancelled = false;

    // Long press
    private float touchDownX;
    /**
     * Press position, latest move position and release position of the current touch, in view
     * pixels.
     */
    private float touchDownY;
    private float touchX;
    private float touchY;
    private float releaseX;
    private float releaseY;
    /**
     * Created on the thread that builds the presenter; it schedules and cancels the long-press
     * action.
     */
    private final Handler handler = new Handler();
    /**
     * Runs after the system long-press timeout unless a move beyond 20 px or a release removes it
     * first.
     */
    private Runnable longPressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Resetting the press point to (-1, -1) means later move and release distances in this
            // touch are measured from that corner rather than from the press.
            touchDownX = -1f;
            touchDownY = -1f;
            ((FlashTrainingActivity) view).chessBoardAndMovesFrame.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // The pressed tile is clicked once, as a tap would, before the FEN of the current
            // position is copied.
            onTileClicked(pressedTile);
            // Clearing dragging lets a following move start a fresh drag that clicks the pressed
            // tile again.
            dragging = false;
            copyFenToClipboard();
        }
    };

    /*****************************************************************************
     *
     * METHODS
     *
     * ***************************************************************************/

    // ==============================================================================
    // CONSTRUCTOR
    // ==============================================================================
    public FlashTrainingPresenter(TrainingViewModelFactory viewModelFactory)
    {
        this.viewModelFactory = viewModelFactory;
    }


    // ==============================================================================
    // HELPER METHODS
    // ==============================================================================

    /**
     * Passes the move string to a move factory and returns the created move.
     */
    public static Move createMove(OpeningMove moveToExecute, Board board)
    {
        // Check if it's a promotion move
        Piece.PieceType promotionPieceType = null;
        // The label is upper-cased, so "e8=q" and "e8=Q" both give a queen promotion; a label
        // without any "=" marker falls through to a plain move.
        if (moveToExecute.label.toUpperCase().contains("=Q"))
        {
            promotionPieceType = Piece.PieceType.QUEEN;
        }
        else if (moveToExecute.label.toUpperCase().contains("=R"))
        {
            promotionPieceType = Piece.PieceType.ROOK;

        }
        else if (moveToExecute.label.toUpperCase().contains("=B"))
        {
            promotionPieceType = Piece.PieceType.BISHOP;
        }
        else if (moveToExecute.label.toUpperCase().contains("=N"))
        {
            promotionPieceType = Piece.PieceType.KNIGHT;
        }

        if (promotionPieceType != null)
        {
            // Only the stored source and destination coordinates and the piece type reach the
            // factory; the rest of the label is not used here.
            return Move.MoveFactory.createPromotionMove(
                    board,
                    moveToExecute.tileCoordinateSource,
                    moveToExecute.tileCoordinateDestination,
                    promotionPieceType);
        }
        else
        {
            // Non-promotion moves come straight from the factory on the given board.
            return Move.MoveFactory.createMove(
                    board,
                    moveToExecute.tileCoordinateSource,
                    moveToExecute.tileCoordinateDestination);
        }
    }


    /**
     * Judges a played move against a stored one: same source, destination and label. Shared with the
     * training screen.
     */
    public static boolean isExpectedMove(Move move, OpeningMove expectedMove)
    {
        // All three must match, and the label must equal the engine move's toString text exactly,
        // so a move with the right squares but other label text counts as wrong.
        return (move.getCurrentCoordinate() == expectedMove.tileCoordinateSource) &&
                (move.getDestinationCoordinate() == expectedMove.tileCoordinateDestination) &&
                (move.toString().equals(expectedMove.label));
    }

    /**
     * Records a try on the position: "p" or "f" joins the last five results, the matching counter
     * goes up and the hour is stamped. Shared with the training screen.
     */
    public static void recordResult(PositionRecord currentTrainedPosition, boolean correct)
    {
        // Hours since the epoch by integer division; for example 7,200,000 ms gives 2.
        long currTimeInHours = System.currentTimeMillis() / (1000 * 60 * 60);
        String result = correct ? "p" : "f";

        // Update the array of statuses
        if (currentTrainedPosition.lastResults == null)
        {
            // The first result starts the window as a single character.
            currentTrainedPosition.lastResults = result;
        }
        else
        {
            // lastResults keeps a sliding window of the last five outcomes. For example,
            // "ppfpf" followed by a correct move becomes "pfpfp".
            if (currentTrainedPosition.lastResults.length() < 5)
            {
                // Under five results the new one is appended, so "pf" followed by a correct move
                // becomes "pfp".
                currentTrainedPosition.lastResults = new StringBuilder(currentTrainedPosition.lastResults).append(result).toString();
            }
            else
            {
                currentTrainedPosition.lastResults = new StringBuilder(currentTrainedPosition.lastResults.substring(1)).append(result).toString();
            }
        }

        // The counters keep all-time totals, unlike the five-character window above.
        if (correct)
        {
            // Update the amount of correct tries
            currentTrainedPosition.passCounter++;
        }
        else
        {
            // Update the amount of failed tries
            currentTrainedPosition.failCounter++;
        }

        // Mark the last tested position
        currentTrainedPosition.lastResultTimestampInHours = currTimeInHours;
    }

    // ==============================
    // UPDATE VIEW
    // ==============================

    // Selects the tile and collects the legal destination tiles of its piece
    private void selectTile(int tile)
    {
        // Old selection is cleared first, so a tap on an empty tile leaves nothing selected.
        selectedTiles.clear();
        legalTiles.clear();
        targetTile = null;
        selectedTile = board.getTile(tile);
        selectedPiece = selectedTile.getPiece();
        // An empty tile leaves selectedTile null, so the next tap is handled as a new selection.
        if (selectedPiece == null)
        {
            selectedTile = null;
        }
        else
        {
            selectedTiles.add(tile);
            // Only the side to move's moves are scanned, so an opponent piece is selected without
            // any destinations.
            for (Move move : board.currentPlayer().getLegalMoves())
            {
                // The selected tile is current coordinate
                if (move.getCurrentCoordinate() == selectedTile.getTileCoordinate())
                {
                    // The move is legal
                    if (board.currentPlayer().makeMove(move).getMoveStatus().isDone())
                    {
                        // A destination is kept only when makeMove reports the transition done;
                        // moves the engine rejects are left out.
                        legalTiles.add(move.getDestinationCoordinate());
                    }
                }
            }
        }
    }

    /**
     * Execute the move on internal board but do not store it in any variation.
     */
    private void playMove(Move move, MoveTransition moveTransition)
    {
        // The plain move sound is used unless the destination holds a piece, in which case the
        // capture sound is chosen.
        int soundEffectId = R.raw.move_self;
        if (board.getTile(move.getDestinationCoordinate()).isTileOccupied())
        {
            soundEffectId = R.raw.capture;
        }

        // En passant lands on an empty tile, so it is recognised separately: the destination is
        // the tile eight squares from the pawn in its side's opposite direction.
        Piece enPassantPawn = board.getEnPassantPawn();
        if (enPassantPawn != null)
        {
            if (enPassantPawn.getPiecePosition() + (board.getEnPassantPawn().getPieceAlliance().getOppositeDirection() * 8)
                    == move.getDestinationCoordinate())
            {
                // Execute en passant
                soundEffectId = R.raw.capture;
            }
        }

        // The serial executor plays sound tasks one after another in the order they were started.
        new SoundEffectTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, soundEffectId);

        // The board becomes the transition's result, and the selection is cleared because its
        // tiles belong to the previous board.
        board = moveTransition.getToBoard();
        selectedTiles.clear();
        legalTiles.clear();
        targetTile = null;
        selectedTile = null;

        // loadCurrentPosition runs before the redraw so positionData matches the new board; its
        // change fires the observer that may start the next drill position.
        loadCurrentPosition();
        refreshPositionView();
    }


    /**
     * Utility method to get the side-to-move code of a board.
     */
    private int sideIndexOf(Board board)
    {
        // Works on any board; loadNextPositionBoard uses it on each stored position's parsed FEN
        // to compare against the opening colour code.
        int color = ColorCode.toCode(OpeningColor.WHITE);
        if (board.currentPlayer().getAlliance() == Alliance.BLACK)
        {
            color = ColorCode.toCode(OpeningColor.BLACK);
        }
        return color;
    }


    /**
     * Utility method to get the side-to-move code of the engine board used.
     */
    private int currentTurnSide()
    {
        // Same mapping as sideIndexOf, applied to the shown board.
        int playerColor = ColorCode.toCode(OpeningColor.WHITE);
        if (board.currentPlayer().getAlliance() == Alliance.BLACK)
        {
            playerColor = ColorCode.toCode(OpeningColor.BLACK);
        }
        return playerColor;
    }

    /**
     * Shows a number picker between min and max, starting at initialValue; OK stores the value as
     * the opening's max depth and cancel leaves it untouched.
     */
    private void showDepthPicker(String title, int initialValue, int min, int max)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                (FlashTrainingActivity) view, R.style.CustomDialog);
        builder.setTitle(title);

        // Create number picker
        final NumberPicker picker = new NumberPicker((FlashTrainingActivity) view);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // No wrapping, so scrolling stops at min and max instead of jumping round.
        picker.setWrapSelectorWheel(false);
        picker.setValue(initialValue);
        // Set the widget on the dialog
        LinearLayout linear = new LinearLayout((FlashTrainingActivity) view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linear.setGravity(Gravity.CENTER);
        float density = ((FlashTrainingActivity) view).getResources().getDisplayMetrics().density;
        // 24 dp becomes pixels through the screen density; at density 2.0 the margin is 48 px on
        // every side.
        int pixelMargin = (int) (24 * density);
        params.setMargins(pixelMargin, pixelMargin, pixelMargin, pixelMargin);
        linear.addView(picker);
        picker.setLayoutParams(params);
        builder.setView(linear);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The new depth takes effect in the field, the label and the stored opening, so
                // the next pick already uses it.
                maxDepth = picker.getValue();
                ((FlashTrainingActivity) view).setMaxDepthText(String.valueOf(maxDepth));
                trainingOpening.maxDepth = maxDepth;
                viewModel.updateOpening(trainingOpening);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        // The dialog can be closed only through its two buttons.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        if (!((FlashTrainingActivity) view).isFinishing() || ((FlashTrainingActivity) view).isDestroyed())
        {
            dialog.show();
        }
    }

    /**
     * Returns the board of the training position that should be played next
     */
    private Board loadNextPositionBoard()
    {
        // Starts from the standard set-up; for black openings it is advanced by the first stored
        // move below.
        Board standardBoard = Board.createStandardBoard();

        // Avoid a null starting FEN
        if (trainingOpening.initialPositionFen == null)
        {
            // An empty starting FEN stands for the standard start, so null is folded into that
            // case.
            trainingOpening.initialPositionFen = "";
        }

        PositionRecord startingPosition;
        // A custom start FEN that differs from the standard one gets a placeholder record with id
        // -1, which no stored record shares, so no stored position is excluded as the start.
        if ((!trainingOpening.initialPositionFen.equals(""))
                && (!trainingOpening.initialPositionFen.equals(FenUtils.toFen(Board.createStandardBoard(), trainingOpening))))
        {
            // Non-standard opening
            startingPosition = new PositionRecord();
            startingPosition.id = -1L;
        }
        else
        {
            // Standard opening
            startingPosition = positionsByFen.get(FenUtils.toFen(standardBoard, trainingOpening));
        }

        // For black openings, the first stored move from the start is played on the start board before
        // positions are chosen.
        if ((trainingOpening.openingColor == OpeningColor.BLACK))
        {
            // Black openings play the first stored move from the start; the position after it, for
            // example after 1.e4, becomes the start excluded from picks.
            if (movesByPositionId.get(startingPosition.id) != null)
            {
                // Opposite plays next
                Move blackMove = createMove(movesByPositionId.get(startingPosition.id).get(0), standardBoard);
                standardBoard = standardBoard.currentPlayer().makeMove(blackMove).getToBoard();
                startingPosition = positionsByFen.get(FenUtils.toFen(standardBoard, trainingOpening));
            }
            else if (startingPosition.id != -1L)
            {
                // Opposite will play next but no move is stored
                trainingActive = false;
                ((FlashTrainingActivity) view).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted to the UI thread because this method also runs on MoveDelayTask's
                        // background thread.
                        view.showNoMoreToast();

                        // Get the default primary text colour in theme
                        TypedValue typedValue = new TypedValue();
                        ((FlashTrainingActivity) view).getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                        // The theme's primary text colour is resolved for the cue, with white as
                        // the fallback when the attribute is missing.
                        final int color = typedValue.data;
                        int[] textColorAttr = new int[]{android.R.attr.textColorPrimary};
                        TypedArray attributes = ((FlashTrainingActivity) view).obtainStyledAttributes(color, textColorAttr);
                        int textColorPrimary = attributes.getColor(0, Color.WHITE);
                        attributes.recycle();

                        view.setCueText(((FlashTrainingActivity) view).getResources().getString(R.string.choice_not_listed), textColorPrimary);
                    }
                });
                return Board.createStandardBoard();
            }
        }

        // Collect the candidate positions with a move and their selection weights

        int index = 0;
        // candidatePositions and probabilities are filled together, so equal indexes belong to the
        // same position.
        ArrayList<PositionRecord> candidatePositions = new ArrayList<>();
        candidatePositions.clear();
        ArrayList<Integer> probabilities = new ArrayList<>();
        probabilities.clear();
        for (PositionRecord pos : positionsByFen.values())
        {
            // Skip the starting position, the last tested positions and positions that are too deep
            if (((pos.id != startingPosition.id) && (pos.id != lastPositionIdA) && (pos.id != lastPositionIdB)) && (pos.positionDepth <= maxDepth))
            {
                // With favourite mode on, only positions marked favourite are considered; with it
                // off, all are.
                if ((trainingOpening.isFavoriteModeEnabled == 1 && pos.favorite == 1) || (trainingOpening.isFavoriteModeEnabled == 0))
                {
                    // Check if this position has the right side to play
                    if ((sideIndexOf(FenUtils.parseFen(pos.fenNotation)) == ColorCode.toCode(trainingOpening.openingColor)))
                    {
                        // Check that there is a move from this position
                        if (movesByPositionId.get(pos.id) != null)
                        {
                            // Only positions with at least one stored move become candidates;
                            // their weight is summed from four parts below.
                            candidatePositions.add(pos);

                            // Calculate the probability

                            // Weakness criterion (failed more often than succeeded)
                            int failedTries = pos.failCounter;
                            // Weakness is the failure share in percent, for example 3 failures and
                            // 1 pass give 300 / 4 = 75.
                            int successTries = pos.passCounter;
                            Integer weaknessValue = 0;
                            if ((successTries + failedTries) > 0)
                            {
                                weaknessValue = failedTries * 100 / (successTries + failedTries);
                            }
                            else
                            {
                                // A position never tried gets the middle weakness value of 50.
                                weaknessValue = 50;
                            }

                            // Recent results criterion (share of failures in the last results)
                            Integer knownValue = 0;
                            // lastResults holds the latest outcomes as 'p' (correct) and 'f' (failed),
                            // at most five characters. Without results the middle value is used.
                            if (pos.lastResults == null)
                            {
                                knownValue = 50;
                            }
                            else
                            {
                                StringBuilder results = new StringBuilder(pos.lastResults);
                                if (pos.lastResults.length() > 1)
                                {
                                    // Failures are counted by removing the "p" characters and
                                    // divided by one less than the window length, so "pffpf" gives
                                    // 3 * 100 / 4 = 75 and "fffff" gives 125.
                                    knownValue = ((results.toString().replace("p", "").length()) * 100) / (pos.lastResults.length() - 1);
                                }
                                else
                                {
                                    // A single result gives 0 for "p" and 100 for "f".
                                    knownValue = ((results.toString().replace("p", "").length()) * 100) / (pos.lastResults.length());
                                }
                            }

                            // Inactivity criterion
                            Integer inactivityValue = 0;
                            // A lastResultTimestampInHours of 0 means the position was never tested. It gets
                            // the same value as the capped maximum below.
                            if (pos.lastResultTimestampInHours == 0)
                            {
                                // This position was never tested
                                inactivityValue = 100;
                            }
                            else
                            {
                                // Hours since the last try; for example 90 idle hours give 90 / 3
                                // = 30, and anything above 300 hours is cut to 300, giving 100.
                                long idleHours = (System.currentTimeMillis() / (1000 * 60 * 60)) - pos.lastResultTimestampInHours;
                                if (idleHours > 300L)
                                {
                                    // Shorten extremely long inactivity
                                    idleHours = 300L;
                                }

                                // Return a value from 0 to 100 depending on how long it was since it was tested
                                inactivityValue = (int) (idleHours / 3);
                            }

                            // Enable every position to be nonzero probability to allow repetetitions
                            Integer boost = 1;

                            // For example weakness 75, recent 75, inactivity 30 and boost 1 give a
                            // weight of 181; the boost keeps every weight at least 1.
                            Integer probability = weaknessValue + knownValue + inactivityValue + boost;

                            probabilities.add(probability);
                        }
                        else
                        {
                            // Positions without a stored move read their side to move from the
                            // second FEN field.
                            String stm = pos.fenNotation.split("\\s+")[1].toLowerCase();

                            OpeningColor stmSide = OpeningColor.BLACK;
                            if (stm.equals("w"))
                            {
                                stmSide = OpeningColor.WHITE;
                            }

                            // A trained-side position with no stored answer and no passes gets one
                            // pass and is saved, so this happens once per position.
                            if ((stmSide == trainingOpening.openingColor) && (pos.passCounter == 0))
                            {
                                pos.passCounter = 1;
                                viewModel.updatePosition(pos);
                            }
                        }
                    }
                }
            }
        }

        // Training stops only when nothing qualifies and no earlier pick is remembered; the
        // opening's start board is then returned.
        if ((candidatePositions.size() == 0) && (lastPositionIdA == -1L))
        {
            // No positions left in the training; stop training for now
            trainingActive = false;
            ((FlashTrainingActivity) view).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    view.showNoMoreToast();

                    // Get the default primary text colour in theme
                    TypedValue typedValue = new TypedValue();
                    ((FlashTrainingActivity) view).getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                    final int color = typedValue.data;
                    int[] textColorAttr = new int[]{android.R.attr.textColorPrimary};
                    TypedArray attributes = ((FlashTrainingActivity) view).obtainStyledAttributes(color, textColorAttr);
                    int textColorPrimary = attributes.getColor(0, Color.WHITE);
                    attributes.recycle();

                    view.setCueText(((FlashTrainingActivity) view).getResources().getString(R.string.choice_not_listed), textColorPrimary);
                }
            });

            // Avoid a null starting FEN
            if (trainingOpening.initialPositionFen == null)
            {
                trainingOpening.initialPositionFen = "";
            }

            // Check if standard opening
            if ((!trainingOpening.initialPositionFen.equals("")) && (!(trainingOpening.initialPositionFen.equals(FenUtils.toFen(Board.createStandardBoard(), trainingOpening)))))
            {
                // Return the starting position of the opening
                return FenUtils.parseFen(trainingOpening.initialPositionFen);
            }
            else
            {
                return Board.createStandardBoard();
            }
        }
        else
        {
            // Positions exist for training, find the probability
            trainingActive = true;
            int sumOfProbabilities = 0;
            for (Integer probability : probabilities)
            {
                sumOfProbabilities += probability;
            }
            // A random number in [0, sum) is drawn; with weights 51, 151 and 101 the sum is 303.
            int probabilityNumber = random.nextInt(sumOfProbabilities);
            index = 0;
            int currProb = 0;
            // Weights are walked as running totals until the number falls below one; for 120 the
            // totals are 51 then 202, so index 1 is picked.
            for (Integer probability : probabilities)
            {
                currProb += probability;
                if (probabilityNumber < currProb)
                {
                    break;
                }
                index++;
            }

            // Remember the last tested positions so they are not repeated right away
            if ((candidatePositions.size() > 2) || ((candidatePositions.size() > 1) && (lastPositionIdA != -1L)))
            {
                if (lastPositionIdA != -1L)
                {
                    lastPositionIdB = lastPositionIdA;
                    lastPositionIdA = candidatePositions.get(index).id;
                }
                else
                {
                    lastPositionIdB = -1L;
                    lastPositionIdA = candidatePositions.get(index).id;
                }
            }
            else if ((candidatePositions.size() > 1) || ((candidatePositions.size() > 0) && (lastPositionIdA != -1L)))
            {
                lastPositionIdB = -1L;
                lastPositionIdA = candidatePositions.get(index).id;
            }
            else
            {
                // Otherwise nothing is remembered, which lets a single remaining position repeat.
                lastPositionIdB = -1L;
                lastPositionIdA = -1L;
            }
        }

        // Return the board of the next training position
        return FenUtils.parseFen(candidatePositions.get(index).fenNotation);
    }


    /**
     * Asks for the promotion piece before the move is judged, since the stored label decides which
     * piece is correct.
     */
    private void showPromotionDialog(final Move move, final int currentTurnSideAsInt, final int tile)
    {
        // Display a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(
                (FlashTrainingActivity) view, R.style.CustomDialog);
        // Set the title
        builder.setTitle(R.string.pick_promotion_piece);
        builder.setCancelable(false);
        // Set its contents and default selection
        CharSequence[] promotionOptions = {
                ((FlashTrainingActivity) view).getResources().getString(R.string.toolbar_queen_icon),
                ((FlashTrainingActivity) view).getResources().getString(R.string.toolbar_rook_icon),
                ((FlashTrainingActivity) view).getResources().getString(R.string.toolbar_bishop_icon),
                ((FlashTrainingActivity) view).getResources().getString(R.string.toolbar_knight_icon)};
        // One-element arrays let the listeners replace the chosen piece; the default queen matches
        // the preselected item 0.
        final Piece[] promotionPiece = {move.getPromotionPiece()};
        final Piece[] chosenPromotionPiece = {new Queen(promotionPiece[0].getPieceAlliance(), promotionPiece[0].getPiecePosition())};
        builder.setSingleChoiceItems(promotionOptions, 0, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The item index follows the option order queen, rook, bishop, knight, and each
                // new piece keeps the pawn's colour and position.
                switch (which)
                {
                    case 0:
                        promotionPiece[0] = move.getPromotionPiece();
                        chosenPromotionPiece[0] = new Queen(promotionPiece[0].getPieceAlliance(), promotionPiece[0].getPiecePosition());
                        break;
                    case 1:
                        promotionPiece[0] = move.getPromotionPiece();
                        chosenPromotionPiece[0] = new Rook(promotionPiece[0].getPieceAlliance(), promotionPiece[0].getPiecePosition());
                        break;
                    case 2:
                        promotionPiece[0] = move.getPromotionPiece();
                        chosenPromotionPiece[0] = new Bishop(promotionPiece[0].getPieceAlliance(), promotionPiece[0].getPiecePosition());
                        break;
                    case 3:
                        promotionPiece[0] = move.getPromotionPiece();
                        chosenPromotionPiece[0] = new Knight(promotionPiece[0].getPieceAlliance(), promotionPiece[0].getPiecePosition());
                        break;
                }
            }
        });

        // Set listeners
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The original pawn move is wrapped with the chosen piece, and handleMove judges
                // it like any other move.
                Move newMove = new Move.PromotionMove(move, chosenPromotionPiece[0]);

                handleMove(tile, newMove);

                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        if (!((FlashTrainingActivity) view).isFinishing() || ((FlashTrainingActivity) view).isDestroyed())
        {
            dialog.show();
        }
    }

    /**
     * Redraws everything derived from positionData: language detection, board marks, tag, score,
     * ECO name, board, highlights and buttons.
     */
    private void refreshPositionView()
    {
        // Check languages of the received comments
        String noCommentsMsg = ((FlashTrainingActivity) view).getResources().getString(R.string.game_no_comment);
        if (trainingOpening.openingColor == OpeningColor.BLACK)
        {
            // Get a predefined comment for black openings
            noCommentsMsg = ((FlashTrainingActivity) view).getResources().getString(R.string.game_opponent_move);
        }

        // Only run this at the beginning of training
        if (commentsLanguageDetected == false)
        {
            // Set this to true and don't run next time
            commentsLanguageDetected = true;
            // Runs once per presenter: all tags are joined on a background thread and passed to
            // language identification, whose result goes to the view.
            Thread commentLanguageDetection = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Create a list of comments
                    StringBuilder sb = new StringBuilder("");
                    // The map values are copied into a list before they are walked.
                    List<PositionRecord> positionRecordList = new ArrayList<>(positionsByFen.values());
                    for (PositionRecord position : positionRecordList)
                    {
                        if (position.tag != null)
                        {
                            sb.append(position.tag.trim());
                            sb.append(" ");
                        }

                    }
                    allComments = sb.toString();
                    Log.v("CRT", "all comments: " + allComments);
                    // Get the language
                    com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage.getInstance().getLanguageIdentification().identifyLanguage(allComments)
                            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<String>()
                            {
                                @Override
                                public void onSuccess(String languageCode)
                                {
                                    // The detected code is handed to the view for the comment
                                    // text.
                                    view.setCommentLanguage(languageCode);
                                    commentsLanguageDetected = true;
                                    Log.v("CRT", "Language code: " + languageCode);
                                }
                            })
                            .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener()
                            {
                                @Override
                                public void onFailure(Exception e)
                                {
                                    // The language was not detected
                                    view.setCommentLanguage("und");
                                    // On failure the view gets "und" and the flag is cleared, so
                                    // the next refresh tries detection again.
                                    commentsLanguageDetected = false;
                                }
                            });
                }
            });
            commentLanguageDetection.start();
        }

        // =====================================
        // Load arrows and circles and tags
        // =====================================

        // Clear arrays of arrows to draw on the board
        greenTiles.clear();
        // All marks are cleared first, so those of the previous position disappear even when
        // arrows are off or the tag is empty.
        yellowTiles.clear();
        redTiles.clear();
        greenArrows.clear();
        yellowArrows.clear();
        redArrows.clear();

        if (showArrows == true)
        {
            // Marks are parsed only from a non-empty tag of the current record.
            if ((positionData.getValue() != null) && (positionData.getValue().tag != null) && (!positionData.getValue().tag.equals("")))
            {
                // Check for circles
                Pattern circlePattern = Pattern.compile(".*\\[%[Cc][Ss][Ll]\\s+(.*?)\\].*");
                // The group takes the text after "[%csl " up to the first "]", so "[%csl Ge4,Rd5]"
                // yields "Ge4,Rd5".
                Matcher circleMatcher = circlePattern.matcher(positionData.getValue().tag);
                if (circleMatcher.find())
                {
                    String circlesList = circleMatcher.group(1);
                    if (!circlesList.equals(""))
                    {
                        String[] circleArray = circlesList.split(",");
                        for (String circle : circleArray)
                        {
                            circle = circle.trim();
                            // An entry too short for a colour and a square (a stray comma) is skipped
                            if (circle.length() < 3)
                                continue;
                            // The first character is the colour and the rest the square, so "Rd5"
                            // puts a red circle on d5.
                            Character firstLetter = circle.toUpperCase().charAt(0);
                            switch (firstLetter)
                            {
                                case 'R':
                                    redTiles.add(BoardUtils.getCoordinateAtPosition(circle.substring(1)));
                                    break;
                                case 'Y':
                                    yellowTiles.add(BoardUtils.getCoordinateAtPosition(circle.substring(1)));
                                    break;
                                case 'G':
                                    greenTiles.add(BoardUtils.getCoordinateAtPosition(circle.substring(1)));
                                    break;
                                // An unknown colour letter clears all three circle lists, dropping
                                // entries read before it; later entries are still read.
                                default:
                                    greenTiles.clear();
                                    yellowTiles.clear();
                                    redTiles.clear();
                            }
                        }
                    }
                }


                // Check for arrows
                Pattern arrowPattern = Pattern.compile(".*\\[%[Cc][Aa][Ll]\\s+(.*?)\\].*");
                // Same capture for arrows, so "[%cal Ge2e4]" yields "Ge2e4".
                Matcher arrowMatcher = arrowPattern.matcher(positionData.getValue().tag);
                if (arrowMatcher.find())
                {
                    String arrowsList = arrowMatcher.group(1);
                    if (!arrowsList.equals(""))
                    {
                        String[] arrowArray = arrowsList.split(",");
                        for (String arrow : arrowArray)
                        {
                            arrow = arrow.trim();
                            // An entry too short for a colour and two squares is skipped
                            if (arrow.length() < 5)
                                continue;
                            Character firstLetter = arrow.toUpperCase().charAt(0);
                            switch (firstLetter)
                            {
                                case 'R':
                                    // Make the array for red arrows
                                    ArrayList<Integer> redArrowSourceDestArray = new ArrayList<>();
                                    // Characters 1 to 2 give the source square and the rest the
                                    // destination, so "Ge2e4" becomes e2 to e4.
                                    redArrowSourceDestArray.add(BoardUtils.getCoordinateAtPosition(arrow.substring(1, 3)));
                                    redArrowSourceDestArray.add(BoardUtils.getCoordinateAtPosition(arrow.substring(3)));
                                    redArrows.add(redArrowSourceDestArray);
                                    break;
                                case 'Y':
                                    // Make the array for yellow arrows
                                    ArrayList<Integer> yellowArrowSourceDestArray = new ArrayList<>();
                                    yellowArrowSourceDestArray.add(BoardUtils.getCoordinateAtPosition(arrow.substring(1, 3)));
                                    yellowArrowSourceDestArray.add(BoardUtils.getCoordinateAtPosition(arrow.substring(3)));
                                    yellowArrows.add(yellowArrowSourceDestArray);
                                    break;
                                case 'G':
                                    // Make the array for green arrows
                                    ArrayList<Integer> greenArrowSourceDestArray = new ArrayList<>();
                                    greenArrowSourceDestArray.add(BoardUtils.getCoordinateAtPosition(arrow.substring(1, 3)));
                                    greenArrowSourceDestArray.add(BoardUtils.getCoordinateAtPosition(arrow.substring(3)));
                                    greenArrows.add(greenArrowSourceDestArray);
                                    break;
                                // An unknown arrow colour clears all three arrow lists, as for
                                // circles.
                                default:
                                    greenArrows.clear();
                                    yellowArrows.clear();
                                    redArrows.clear();
                            }
                        }
                    }
                }
            }
        }

        // The full tag, marks included, is handed to the view when tags are on; otherwise the tag
        // line is blanked.
        if (showTags)
        {
            view.setPositionTag(positionData.getValue().tag);
        }
        else
        {
            view.setPositionTag("");
        }

        // Fill in the score
        Integer failedTries = positionData.getValue().failCounter;
        // Score is the share of correct tries; a record without tries shows the default text on a
        // transparent background.
        Integer correctTries = positionData.getValue().passCounter;
        String score = "";
        int colorOfScore = android.R.color.transparent;
        if (correctTries + failedTries > 0)
        {
            // Share of correct tries
            int scoreInt = correctTries * 100 / (correctTries + failedTries);
            // For example 7 correct and 3 failed give 70 %, which passes 65 and 68 but not 71, so
            // quality_green2 is used.
            score = String.valueOf(scoreInt) + "%";
            // Base score colour
            colorOfScore = R.color.quality_low;
            // Each threshold three points higher picks a greener colour, from 65 up to 98; below
            // 65 quality_low stays.
            if (scoreInt >= 65)
                colorOfScore = R.color.quality_green1;
            if (scoreInt >= 68)
                colorOfScore = R.color.quality_green2;
            if (scoreInt >= 71)
                colorOfScore = R.color.quality_green3;
            if (scoreInt >= 74)
                colorOfScore = R.color.quality_green4;
            if (scoreInt >= 77)
                colorOfScore = R.color.quality_green5;
            if (scoreInt >= 80)
                colorOfScore = R.color.quality_green6;
            if (scoreInt >= 83)
                colorOfScore = R.color.quality_green7;
            if (scoreInt >= 86)
                colorOfScore = R.color.quality_green8;
            if (scoreInt >= 89)
                colorOfScore = R.color.quality_green9;
            if (scoreInt >= 92)
                colorOfScore = R.color.quality_green10;
            if (scoreInt >= 95)
                colorOfScore = R.color.quality_green11;
            if (scoreInt >= 98)
                colorOfScore = R.color.quality_green12;
        }
        else
        {
            // Untried positions show the default score string without a coloured background.
            score = ((FlashTrainingActivity) view).getResources().getString(R.string.move_score_default);
            colorOfScore = android.R.color.transparent;
        }
        view.setMoveScore(score, ((FlashTrainingActivity) view).getResources().getColor(colorOfScore));

        // Update the (eco, current position)
        String ecoName = "";
        String ecoCode = "";
        // Board, side to move and castling fields form the key, so positions differing only in en
        // passant square or move counters share an ECO entry.
        String fenBoardPart = positionData.getValue().fenNotation.split("\\s+")[0];
        String moveSide = positionData.getValue().fenNotation.split("\\s+")[1];
        String castling = positionData.getValue().fenNotation.split("\\s+")[2];
        ArrayList<String> ecoPositionInfo = ecoOpenings.get(fenBoardPart + " " + moveSide + " " + castling);
        if (ecoPositionInfo != null)
        {
            // The code is padded with spaces for display; a position without an entry shows " -- "
            // and an empty name.
            ecoCode = " " + ecoPositionInfo.get(0) + " ";
            ecoName = ecoPositionInfo.get(1);
        }
        else
        {
            // No name for this position
            ecoCode = " -- ";
        }

        // Update the text strings
        view.setEcoInfo(ecoCode, ecoName);

        // The board is redrawn after the marks are parsed so the new circles are drawn with it.
        refreshBoardView();

        // -1 means no tile is hovered by a drag.
        view.showBestMoveHighlights(null, bestMove, showBestMove, boardFlipped, greenArrows, yellowArrows, redArrows, -1);

        // The help button is turned off on every refresh; a wrong answer turns it on again.
        view.disableHelpButton();

        // Check if this is a favorite and update UI
        if (trainingOpening.isFavoriteModeEnabled == 1)
        {
            // The favourite button reflects the opening's mode on each refresh.
            view.setFavoriteActive();
        }
        else
        {
            view.updateFavoriteButton();
        }

        // Set the max depth text
        ((FlashTrainingActivity) view).setMaxDepthText(String.valueOf(maxDepth));

        // Set positive / negative indicators
        view.setResultBackgrounds(positionData.getValue().lastResults);
    }

    /**
     * Judges a move made on the shown board: a legal move is compared with the first stored move,
     * and an illegal one turns the tapped tile into a new selection.
     */
    private void handleMove(int tile, Move move)
    {
        // makeMove returns a transition without changing the board field; the board is replaced
        // only in playMove.
        MoveTransition moveTransition = board.currentPlayer().makeMove(move);

        // Check if move is legal
        if (moveTransition.getMoveStatus().isDone())
        {

            // An empty list means the position has no stored answer, so a legal move is only
            // deselected.
            if (bestMoves.size() > 0)
            {
                final PositionRecord currentTrainedPosition = positionData.getValue();
                final OpeningMove bestMove = bestMoves.get(0);

                // Correct move: same source, destination and label


                if (isExpectedMove(move, bestMove))
                {
                    // Correct: a pass is recorded and the best-move hint is hidden before the move
                    // is shown.
                    recordResult(currentTrainedPosition, true);

                    // Hide the button
                    this.bestMove = null;
                    showBestMove = false;

                    // playMove updates positionData, whose observer sees the opponent to move and
                    // starts loading the next drill position.
                    playMove(move, moveTransition);

                    view.setCueText(((FlashTrainingActivity) view).getResources().getString(R.string.choice_correct), Color.GREEN);

                    // Save to database
                    viewModel.updatePosition(currentTrainedPosition);
                }
                else
                {
                    // Incorrect move
                    recordResult(currentTrainedPosition, false);
                    // Wrong: a failure is recorded and the board is not changed, so the same
                    // position has to be answered again.
                    view.setCueText(((FlashTrainingActivity) view).getResources().getString(R.string.choice_wrong), Color.RED);

                    // Save to database
                    viewModel.updatePosition(currentTrainedPosition);

                    // Play the sound
                    new SoundEffectTask().execute(R.raw.illegal_move);
                    // The help button lets the user reveal the expected move after a wrong try.
                    view.enableHelpButton();

                    selectedTile = null;
                    targetTile = null;
                    selectedTiles.clear();
                    legalTiles.clear();

                    // Refreshing shows the updated score and result marks for the same position.
                    refreshPositionView();

                    view.enableHelpButton();
                }
            }
            else
            {
                // No expected move for this position
                selectedTile = null;
                // Selection is cleared and only the board is redrawn, with no result recorded.
                targetTile = null;
                selectedTiles.clear();
                legalTiles.clear();
                refreshBoardView();
            }
        }
        else
        {
            // An illegal move, such as tapping another own piece, makes the tapped tile the new
            // selection.
            selectTile(tile);
            refreshBoardView();

        }
    }

    // ===============================================================
    // LOADERS TO INITIALIZE LISTENERS
    // ===============================================================

    /**
     * Handles a background loading of game data.
     */
    private synchronized void loadTrainingData()
    {
        // Loads opening, moves and positions through nested observers, each started from the
        // previous one's callback, and watches positionData for the rest of the session.
        viewModel.reset();

        // Get the opening corresponding to the specific name
        viewModel.getOpening(openingName, openingSide).observe((FlashTrainingActivity) view, new Observer<Opening>()
        {
            @Override
            public void onChanged(Opening newOpening)
            {
                // Each change of the stored opening restarts the chain, including the max depth
                // chosen below.
                trainingOpening = newOpening;

                // Set the max depth
                if (trainingOpening.maxDepth == 0)
                {
                    // No max depth stored for this opening yet
                    maxDepth = 10;
                }
                else
                {
                    // Used opening
                    maxDepth = trainingOpening.maxDepth;
                }

                // Get the moves of the opening
                openingMovesData = viewModel.getOpeningMoves(trainingOpening.id);
                // Positions are requested each time the moves list changes, so both maps are
                // filled from the same load.
                openingMovesData.observe((FlashTrainingActivity) view,
                        new Observer<List<OpeningMove>>()
                        {
                            @Override
                            public void onChanged(List<OpeningMove> openingMoves)
                            {
                                positionsData = viewModel.getPositions(trainingOpening.id);
                                positionsObserver = new Observer<List<PositionRecord>>()
                                {
                                    @Override
                                    public void onChanged(List<PositionRecord> positions)
                                    {
                                        // Load positions in the hashmap
                                        for (PositionRecord record : positions)
                                        {
                                            // Records are keyed by their full FEN string, which is
                                            // produced by FenUtils.toFen for the lookups
                                            // elsewhere.
                                            positionsByFen.put(record.fenNotation, record);
                                        }
                                        // Load moves in the hashmap
                                        for (OpeningMove move : openingMoves)
                                        {
                                            // A copy of the stored list plus the new move replaces
                                            // the entry, so positions with several moves keep them
                                            // in load order.
                                            ArrayList<OpeningMove> movesAtPosition = new ArrayList<>();
                                            if (movesByPositionId.get(move.positionId) != null)
                                            {
                                                movesAtPosition.addAll(movesByPositionId.get(move.positionId));
                                            }

                                            movesAtPosition.add(move);
                                            movesByPositionId.put(move.positionId, movesAtPosition);
                                        }

                                        // A board still at the standard start means a fresh
                                        // session, so the first drill position is picked here; a
                                        // restored board keeps its own position.
                                        if ((FenUtils.toFen(board, trainingOpening).equals(FenUtils.toFen(Board.createStandardBoard(), trainingOpening))))
                                        {
                                            // loadNextPositionBoard runs on the UI thread here,
                                            // unlike in MoveDelayTask.
                                            board = loadNextPositionBoard();

                                            PositionRecord firstTrainingPosition = positionsByFen.get(FenUtils.toFen(board, trainingOpening));
                                            // Setting the record fires the positionData observer,
                                            // which loads that position's stored moves.
                                            positionData.setValue(firstTrainingPosition);

                                            // Clear the board and generate legal moves and update the view
                                            refreshPositionView();

                                            if (soundSuppressed == false)
                                            {
                                                // Play sound
                                                float value = 0f;
                                                if (soundEnabled)
                                                {
                                                    value = 1.0f;
                                                }
                                                if (moveSound != null)
                                                {
                                                    moveSound.release();
                                                }
                                                // Same sound handling as in MoveDelayTask: the old
                                                // player is released and the new one plays at zero
                                                // volume when sound is off.
                                                moveSound = MediaPlayer.create((FlashTrainingActivity) view, R.raw.new_position);
                                                moveSound.setVolume(value, value);
                                                moveSound.start();
                                                moveSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                                                {
                                                    @Override
                                                    public void onCompletion(MediaPlayer mp)
                                                    {
                                                        moveSound.release();
                                                    }
                                                });
                                            }
                                        }
                                        else
                                        {
                                            // A restored board goes on with its own position
                                            trainingActive = true;
                                            // A restored board is drilled again and its own record
                                            // becomes current.
                                            positionData.setValue(positionsByFen.get(FenUtils.toFen(board, trainingOpening)));
                                        }

                                        // Remove positionsObserver after the first load
                                        positionsData.removeObserver(positionsObserver);
                                    }
                                };
                                // When a complete list of legal positions is loaded
                                positionsData.observe((FlashTrainingActivity) view, positionsObserver);

                            }
                        });
            }
        });

        // When the current position of the game changes
        positionData.observe((FlashTrainingActivity) view, new Observer<PositionRecord>()
        {
            @Override
            public void onChanged(PositionRecord positionRecord)
            {
                // When the opponent is to move during active training, input is blocked first so
                // later changes of positionData during the wait cannot start a second restart.
                if ((currentTurnSide() != (ColorCode.toCode(trainingOpening.openingColor)))
                        && (trainingActive == true) && (inputEnabled == true))
                {
                    // Set the user input to "disabled"
                    inputEnabled = false;

                    restartTraining();
                }

                // A null record, for a board not in the map, loads no moves.
                if (positionRecord != null)
                {
                    // Obtain all moves that can be played from the position in the database
                    // (the previous position's moves, if they come late, must not replace these)
                    bestMovesData.removeObservers((FlashTrainingActivity) view);
                    bestMovesData = viewModel.getMovesFromPosition(positionRecord.id);
                    // Obtain all best moves in an ArrayList
                    bestMovesData.observe((FlashTrainingActivity) view, new Observer<List<OpeningMove>>()
                    {
                        @Override
                        public void onChanged(List<OpeningMove> openingMoves)
                        {
                            // The list is refilled in place because bestMoves is the same object
                            // read by handleMove and loadCurrentPosition.
                            bestMoves.clear();
                            bestMoves.addAll(openingMoves);

                            // currentPosition is looked up from the board at callback time, for
                            // the comment delay in MoveDelayTask.
                            currentPosition = positionsByFen.get(FenUtils.toFen(board, trainingOpening));

                            // Check if the position exists in the db
                            loadCurrentPosition();

                            // Clear the board and generate legal moves and update the view
                            refreshPositionView();

                        }
                    });

                    // Taps are accepted from the first non-null record onward.
                    dataLoaded = true;

                }
            }
        });
    }

    // ===============================================================
    // INTERFACE METHODS
    // ===============================================================

    @Override
    public void attachView(FlashTrainingView view)
    {
        // Init the view
        this.view = view;

        // Init the viewmodel
        viewModel = new ViewModelProvider((FlashTrainingActivity) view, viewModelFactory).get(OpeningRepository.class);

        // Set the theme
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((FlashTrainingActivity) view);

        // Match the theme and night mode to user settings
        boolean darkModeOn = prefs.getBoolean("dark_mode_on", false);
        // Night bits of the configuration decide whether the device is in light mode.
        boolean deviceLightModeOn = ((((FlashTrainingActivity) view).getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO);

        // Night mode is forced only when the setting is on and the device is in light mode;
        // otherwise the default is left alone.
        if (darkModeOn & deviceLightModeOn)
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        // Settings "1" to "7" select the base theme, with the default theme for any other value.
        String theme = prefs.getString("theme_color", "1");
        switch (theme)
        {
            case "1":
                ((FlashTrainingActivity) view).setTheme(R.style.AppTheme);
                break;
            case "2":
                ((FlashTrainingActivity) view).setTheme(R.style.orangeAppTheme);
                break;
            case "3":
                ((FlashTrainingActivity) view).setTheme(R.style.brownAppTheme);
                break;
            case "4":
                ((FlashTrainingActivity) view).setTheme(R.style.greenAppTheme);
                break;
            case "5":
                ((FlashTrainingActivity) view).setTheme(R.style.violetAppTheme);
                break;
            case "6":
                ((FlashTrainingActivity) view).setTheme(R.style.blueAppTheme);
                break;
            case "7":
                ((FlashTrainingActivity) view).setTheme(R.style.grayAppTheme);
                break;
            default:
                ((FlashTrainingActivity) view).setTheme(R.style.AppTheme);
        }
        // The board colour overlay is set after the base theme, "1" to "3", with blue as the
        // fallback.
        String colorTheme = prefs.getString("board_color", "1");
        switch (colorTheme)
        {
            case "1":
                ((FlashTrainingActivity) view).setTheme(R.style.BlueThemeOverlay);
                break;
            case "2":
                ((FlashTrainingActivity) view).setTheme(R.style.GreenThemeOverlay);
                break;
            case "3":
                ((FlashTrainingActivity) view).setTheme(R.style.BrownThemeOverlay);
                break;
            default:
                ((FlashTrainingActivity) view).setTheme(R.style.BlueThemeOverlay);
        }

        // Load eco tags
        try
        {
            // The ECO asset text is parsed as one object holding the "eco_openings" array.
            JSONObject jsonObject = new JSONObject(readEcoJson());
            JSONArray entries = jsonObject.getJSONArray("eco_openings");
            ecoOpenings = new HashMap<String, ArrayList<String>>();

            for (int i = 0; i < entries.length(); i++)
            {
                JSONObject entry = entries.getJSONObject(i);

                String fen = entry.getString("fen");
                String name = entry.getString("name");
                String eco = entry.getString("eco");
                String moves = entry.getString("moves");

                // Order is code, name, moves; refreshPositionView reads index 0 as the code and 1
                // as the name.
                ArrayList<String> ecoNameMoves = new ArrayList<>();
                ecoNameMoves.add(eco);
                ecoNameMoves.add(name);
                ecoNameMoves.add(moves);

                // Store in hashmap
                ecoOpenings.put(fen, ecoNameMoves);
            }
        }
        catch (JSONException e)
        {
            // A parse error is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Reads the ECO asset in one read into a buffer sized by available(), and returns null when
     * the asset cannot be read.
     */
    public String readEcoJson()
    {
        String json = null;
        try
        {
            InputStream is = view.getAppContext().getAssets().open("eco/eco.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Bytes are decoded as UTF-8.
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    @Override
    public void onTileClicked(int tile)
    {
        // Taps count only after data has loaded, while training is active and while input is not
        // blocked between positions.
        if (dataLoaded && trainingActive && inputEnabled)
        {
            if (selectedTile == null)
            {
                // User must choose a piece first
                selectTile(tile);
                refreshBoardView();
            }
            else if (selectedTile.getTileCoordinate() == tile)
            {
                // Deselect tile if reselected
                selectedTile = null;
                targetTile = null;
                selectedTiles.clear();
                legalTiles.clear();
                refreshBoardView();
            }
            else
            {
                // Try to move the selected piece to the chosen tile. If this fails, change the selected tile instead
                targetTile = board.getTile(tile);

                // The move is built from the selected tile to the tapped one; legality is decided
                // later in handleMove.
                final Move move = Move.MoveFactory.createMove(
                        board,
                        selectedTile.getTileCoordinate(),
                        targetTile.getTileCoordinate());

                final int currentTurnSideAsInt = currentTurnSide();

                // Check if it's a promotion move
                if (move.isPawnPromotionMove())
                {
                    // Promotions go through the dialog, whose OK button calls handleMove with the
                    // chosen piece.
                    showPromotionDialog(move, currentTurnSideAsInt, tile);
                }
                else
                {
                    handleMove(tile, move);
                }

            }
        }
    }

    @Override
    public void closeTraining()
    {
        // Cancel audio
        soundSuppressed = true;

        // Sound is suppressed before closing so sound tasks still running stay silent.
        view.closeActivity();
    }

    @Override
    public void loadFromIntent(Intent intent)
    {
        // Recent picks and flags are reset, so taps are ignored until the first record loads.
        lastPositionIdA = -1L;
        lastPositionIdB = -1L;
        dataLoaded = false;
        trainingActive = false;

        // Load user settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((FlashTrainingActivity) view);

        // Settings are read with their defaults: sound, legal-move dots, tags and arrows on,
        // comment delay one second.
        soundEnabled = prefs.getBoolean("sound_on", true);
        showLegalMoves = prefs.getBoolean("training_show_legal_moves", true);
        showTags = prefs.getBoolean("training_show_tags", true);
        showArrows = prefs.getBoolean("training_show_arrows", true);
        commentDelaySeconds = prefs.getInt("comment_posting_delay", 1);

        showBestMove = false;
        bestMove = null;
        // Black openings are shown from black's side.
        boardFlipped = ColorCode.toColor(intent.getIntExtra("opening_color", 0)) == OpeningColor.BLACK;

        // A standard board tells loadTrainingData to pick the first drill position itself.
        board = Board.createStandardBoard();

        openingName = intent.getStringExtra("opening_name");
        openingSide = ColorCode.toColor(intent.getIntExtra("opening_color", 0));

        random = new Random(System.currentTimeMillis());

        loadTrainingData();
    }

    @Override
    public void suppressSound()
    {
        // Cancel audio
        soundSuppressed = true;
    }

    @Override
    public void cancelDelay()
    {
        // Cancel a comment delay
        delayCancelled = true;
    }

    /**
     * Clears the selection and the hint, then loads the next position through MoveDelayTask.
     */
    public void restartTraining()
    {
        // Clear the selection and load the next position
        legalTiles.clear();
        selectedTiles.clear();
        targetTile = null;
        selectedTile = null;
        showBestMove = false;
        new MoveDelayTask().execute();
    }

    /**
     * Makes positionData match the board: a known position is set and its first stored move
     * becomes the hint; an unknown one is inserted as a new record.
     */
    public void loadCurrentPosition()
    {
        // Check if position was saved in DB
        PositionRecord currentPositionScanned = positionsByFen.get(FenUtils.toFen(board, trainingOpening));
        if (currentPositionScanned != null)
        {
            // This position is not new
            // (set only when it changes: setting it again makes the observers reload its moves and come back here)
            if (positionData.getValue() != currentPositionScanned)
            {
                // Set only when it changes: setting it again makes the observers reload its moves
                // and call this method again.
                positionData.setValue(currentPositionScanned);
            }

            // Find best move
            if ((bestMoves != null) && (bestMoves.size() >= 1))
            {
                // Take the first move in the list of best moves
                bestMove = bestMoves.get(0);
            }
        }
        else
        {
            // Add new position to the database with available information
            final PositionRecord newPosition = new PositionRecord();
            // New record for an unseen position, with empty tag and zero counters; its depth is
            // not set here.
            newPosition.openingId = trainingOpening.id;
            newPosition.fenNotation = FenUtils.toFen(board, trainingOpening);
            newPosition.tag = "";
            newPosition.passCounter = 0;
            newPosition.failCounter = 0;

            // The returned id is kept so stored moves and exclusions can refer to the record.
            newPosition.id = viewModel.insertPosition(newPosition);
            positionsByFen.put(newPosition.fenNotation, newPosition);
            positionData.setValue(newPosition);
        }
    }

    @Override
    public void resumeSound()
    {
        // Resuming audio
        soundSuppressed = false;
    }

    @Override
    public void allowSound()
    {
        // Resuming audio
        soundSuppressed = false;
    }

    @Override
    public void toggleFavorite()
    {
        // Both branches clear the recent picks, since switching favourite mode changes which
        // positions qualify.
        if (trainingOpening.isFavoriteModeEnabled == 1)
        {
            // Clear tracking of positions
            lastPositionIdA = -1L;
            lastPositionIdB = -1L;

            view.updateFavoriteButton();
            // Unfavorite
            trainingOpening.isFavoriteModeEnabled = 0;
            viewModel.updateOpening(trainingOpening);
        }
        else
        {
            // Clear tracking of positions
            lastPositionIdA = -1L;
            lastPositionIdB = -1L;

            view.setFavoriteActive();
            // Favorite
            trainingOpening.isFavoriteModeEnabled = 1;
            viewModel.updateOpening(trainingOpening);
        }
    }

    /**
     * Picks and shows the next drill position: the pick runs in the background, then it waits long
     * enough to read the comment, plays the new-position sound and swaps the board.
     */
    private class MoveDelayTask extends AsyncTask<Integer, Void, Void>
    {

        @Override
        protected Void doInBackground(Integer... params)
        {
            // First load the new position to start playing
            long startTime = System.currentTimeMillis();
            // The pick is kept in nextBoard and only applied to board on the UI thread after the
            // wait.
            nextBoard = loadNextPositionBoard();

            long endTime = System.currentTimeMillis();
            long durationMillis = endTime - startTime;

            // 1500 ms is used when tags are off or the comment has no text beyond its marks.
            long commentDelayMillis = 1500;

            if (showTags == true)
            {
                if ((currentPosition.tag != null))
                {
                    // Check for circles
                    String circles = "";
                    // Whole circle and arrow marks are found so they can be cut out of the comment
                    // before counting words.
                    Pattern circlePattern = Pattern.compile("\\[%[Cc][Ss][Ll]\\s+.*?]");
                    Matcher circleMatcher = circlePattern.matcher(currentPosition.tag);
                    if (circleMatcher.find())
                    {
                        circles = circleMatcher.group();
                    }

                    // Check for arrows
                    String arrows = "";
                    Pattern arrowPattern = Pattern.compile("\\[%[Cc][Aa][Ll]\\s+.*?]");
                    Matcher arrowMatcher = arrowPattern.matcher(currentPosition.tag);
                    if (arrowMatcher.find())
                    {
                        arrows = arrowMatcher.group();
                    }

                    // Remove tags from the comment
                    String editedComment = currentPosition.tag.replace(circles, "").replace(arrows, "").trim();
                    // The delay is based on the words left once marks are removed.
                    if (!(editedComment.equals("")))
                    {
                        String[] editedCommentArray = editedComment.split("\\s+");
                        // 200 ms per word plus 300 ms; for example 8 words give 1900 ms.
                        commentDelayMillis = 2 * 100 * editedCommentArray.length + 300;
                        // The setting in seconds sets a floor, so with 1 second a 2-word comment
                        // (700 ms) waits 1000 ms.
                        long minimalMillis = commentDelaySeconds * 1000;
                        if (commentDelayMillis > minimalMillis)
                        {
                            // Use the time required for the comment to be read
                        }
                        else
                        {
                            // Use the user preference comment delay time
                            commentDelayMillis = minimalMillis;
                        }
                    }
                }
            }

            // At least wait for a specified minimum delay time before playing the next move (account for the processing time)
            final long delayTimeInMillis = commentDelayMillis;
            // Time spent picking is subtracted; for example a 1000 ms delay after a 200 ms pick
            // waits 800 ms.
            if (durationMillis < delayTimeInMillis)
            {
                durationMillis = delayTimeInMillis - durationMillis;
                if (durationMillis > delayTimeInMillis)
                    durationMillis = delayTimeInMillis;
                // Waits in 100 ms steps so cancelDelay can end the wait at the next step.
                for (long j = 0; j < durationMillis && !delayCancelled; j += 100)
                {
                    SystemClock.sleep(100);
                }
                // Cleared so the next wait starts uncancelled.
                delayCancelled = false;
            }

            // The new-position sound plays here unless sound is suppressed, at zero volume when
            // sound is off.
            if (soundSuppressed == false)
            {
                // Play sound
                float value = 0f;
                if (soundEnabled)
                {
                    value = 1.0f;
                }
                if (moveSound != null)
                {
                    moveSound.release();
                }
                moveSound = MediaPlayer.create((FlashTrainingActivity) view, R.raw.new_position);
                moveSound.setVolume(value, value);
                moveSound.start();
                moveSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        moveSound.release();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);
            // A further 100 ms pause before the board is swapped.
            SystemClock.sleep(100);

            // Switch to UI thread
            ((FlashTrainingActivity) view).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // board is swapped only here, then loadCurrentPosition sets the new record and
                    // its hint.
                    board = nextBoard;
                    loadCurrentPosition();

                    // Get the default primary text colour in theme
                    TypedValue typedValue = new TypedValue();
                    ((FlashTrainingActivity) view).getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                    final int color = typedValue.data;
                    int[] textColorAttr = new int[]{android.R.attr.textColorPrimary};
                    TypedArray attributes = ((FlashTrainingActivity) view).obtainStyledAttributes(color, textColorAttr);
                    int textColorPrimary = attributes.getColor(0, Color.WHITE);
                    attributes.recycle();

                    // The cue returns to the prompt in the theme's primary text colour.
                    view.setCueText(((FlashTrainingActivity) view).getResources().getString(R.string.choice_move), textColorPrimary);

                    // Clear the board and generate legal moves and update the view
                    refreshPositionView();

                    // Re-enable user input
                    inputEnabled = true;
                }
            });

        }
    }

    @Override
    public void start()
    {

    }

    @Override
    public void refreshBoardView()
    {
        // The king of the side to move is highlighted when in check; -1 clears the highlight.
        if (board.currentPlayer().isInCheck())
        {
            // If the current player is in check, highlight the the tile of their king
            checkedKingTile = board.currentPlayer().getPlayerKing().getPiecePosition();
        }
        else
        {
            checkedKingTile = -1;
        }
        // Update the selectedTiles array
        if (showLegalMoves)
        {
            view.updateBoard(boardFlipped, board, selectedTiles, legalTiles, checkedKingTile, greenTiles, yellowTiles, redTiles);
        }
        else
        {
            // Player chose "don't show where pieces can go" off.
            legalTiles.clear();
            view.updateBoard(boardFlipped, board, selectedTiles, legalTiles, checkedKingTile, greenTiles, yellowTiles, redTiles);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState)
    {
        // Taps stay blocked until loadTrainingData has loaded a record again.
        dataLoaded = false;
        trainingActive = false;

        openingName = savedInstanceState.getString("opening_name");
        openingSide = ColorCode.toColor(savedInstanceState.getInt("opening_color", 0));

        // Keys have to match those written in saveState exactly, spelling included.
        showBestMove = savedInstanceState.getBoolean("dipslay_best_move");
        bestMove = (OpeningMove) savedInstanceState.getSerializable("best_move");
        soundEnabled = savedInstanceState.getBoolean("is_sound_on");
        showLegalMoves = savedInstanceState.getBoolean("is_tiles_on");
        showTags = savedInstanceState.getBoolean("is_tag_on");
        showArrows = savedInstanceState.getBoolean("is_arrows_on", true);
        commentDelaySeconds = savedInstanceState.getInt("comment_posting_delay");
        boardFlipped = savedInstanceState.getBoolean("is_board_flipped");
        // The saved FEN is not the standard start in the usual case, so loadTrainingData keeps
        // this board and its record.
        board = FenUtils.parseFen(savedInstanceState.getString("current_board_fen"));
        selectedTile = null;
        targetTile = null;
        // -1 marks no selected tile, as written by saveState.
        if (savedInstanceState.getInt("source_tile") != -1)
        {
            selectedTile = board.getTile(savedInstanceState.getInt("source_tile"));
        }
        if (savedInstanceState.getInt("destination_tile") != -1)
        {
            targetTile = board.getTile(savedInstanceState.getInt("destination_tile"));
        }

        selectedTiles = savedInstanceState.getIntegerArrayList("selected_tiles");
        legalTiles = savedInstanceState.getIntegerArrayList("legal_tiles");

        // Restoring the recent picks keeps them excluded after recreation.
        lastPositionIdA = savedInstanceState.getLong("last_tested_position_id1");
        lastPositionIdB = savedInstanceState.getLong("last_tested_position_id2");
        maxDepth = savedInstanceState.getInt("max_depth");

        random = new Random(System.currentTimeMillis());

        // Reload user data from database
        loadTrainingData();
    }

    @Override
    public void saveState(Bundle savedInstanceState)
    {
        // Writes the settings, board FEN, selection and recent picks under the keys restoreState
        // reads back.
        savedInstanceState.putBoolean("dipslay_best_move", showBestMove);
        savedInstanceState.putSerializable("best_move", bestMove);
        savedInstanceState.putBoolean("is_sound_on", soundEnabled);
        savedInstanceState.putBoolean("is_tiles_on", showLegalMoves);
        savedInstanceState.putBoolean("is_tag_on", showTags);
        // A null showArrows is saved as false.
        savedInstanceState.putBoolean("is_arrows_on", Boolean.TRUE.equals(showArrows));
        savedInstanceState.putInt("comment_posting_delay", commentDelaySeconds);
        savedInstanceState.putBoolean("is_board_flipped", boardFlipped);
        savedInstanceState.putString("current_board_fen", FenUtils.toFen(board, trainingOpening));
        // Missing selections are saved as -1 for restoreState.
        if (selectedTile != null)
        {
            savedInstanceState.putInt("source_tile", selectedTile.getTileCoordinate());
        }
        else
        {
            savedInstanceState.putInt("source_tile", -1);
        }
        if (targetTile != null)
        {
            savedInstanceState.putInt("destination_tile", targetTile.getTileCoordinate());
        }
        else
        {
            savedInstanceState.putInt("destination_tile", -1);
        }

        savedInstanceState.putIntegerArrayList("selected_tiles", selectedTiles);
        savedInstanceState.putIntegerArrayList("legal_tiles", legalTiles);
        savedInstanceState.putString("opening_name", openingName);
        savedInstanceState.putInt("opening_color", ColorCode.toCode(openingSide));

        savedInstanceState.putLong("last_tested_position_id1", lastPositionIdA);
        savedInstanceState.putLong("last_tested_position_id2", lastPositionIdB);
        savedInstanceState.putInt("max_depth", maxDepth);
    }

    @Override
    public void destroy()
    {
        // Primarily called to suppress sound
        soundSuppressed = true;
    }

    /**
     * Turns raw touches into taps, drags and long presses, all of which end in onTileClicked.
     */
    @Override
    public void onTileTouched(int tile, int tileSize, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchDownX = event.getX();
            touchDownY = event.getY();

            // The pressed tile is kept for the long press, a drag and the release.
            pressedTile = tile;
            // Start long press
            handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
            // A new press has no hovered tile until the finger moves.
            hoveredTile = -1;
            //Show arrows
            view.showBestMoveHighlights(null, bestMove, showBestMove, boardFlipped, greenArrows, yellowArrows, redArrows, -1);

        }

        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            touchX = event.getX();
            touchY = event.getY();

            // Movement counts as a drag only beyond 20 px from the press point.
            double distance = Math.sqrt(Math.pow(touchX - touchDownX, 2) + Math.pow(touchY - touchDownY, 2));
            if (distance > 20)
            {
                // A drag cancels the pending long press.
                handler.removeCallbacks(longPressRunnable);
                if (dragging == false)
                {
                    // Start of the drag selects the pressed tile
                    onTileClicked(pressedTile);
                    // The first drag event clicks the pressed tile once, selecting its piece.
                    dragging = true;
                }

                // Dragging a piece around the board
                Tile sourceTile = board.getTile(pressedTile);
                Piece piece = sourceTile.getPiece();
                // Empty tiles and opponent pieces get no hover tile while dragged.
                if (piece == null)
                {

                }
                else if (piece.getPieceAlliance() != board.currentPlayer().getAlliance())
                {

                }
                else
                {
                    hoveredTile = -1;
                    float x;
                    float y;
                    // Offsets are pushed half a tile away from zero before truncation, rounding to
                    // the nearest tile; with 100 px tiles a 160 px drag gives 2 tiles and a 40 px
                    // drag gives 0.
                    x = touchX - touchDownX;
                    if (x < 0)
                    {
                        x -= tileSize / 2;
                    }
                    else
                    {
                        x += tileSize / 2;
                    }
                    y = touchY - touchDownY;
                    if (y < 0)
                    {
                        y -= tileSize / 2;
                    }
                    else
                    {
                        y += tileSize / 2;
                    }
                    int yCells = (int) (y / tileSize);
                    int xCells = (int) (x / tileSize);
                    // Tiles are numbered 0 to 63 row by row, so row is index / 8 and column is
                    // index % 8.
                    int row = pressedTile / 8;
                    int col = pressedTile % 8;

                    // On a flipped board screen directions run opposite to tile order, so the
                    // offsets are subtracted.
                    if (boardFlipped)
                    {
                        row -= yCells;
                        col -= xCells;
                    }
                    else
                    {
                        row += yCells;
                        col += xCells;
                    }
                    // A finger off the board leaves hoveredTile at -1.
                    if ((row >= 0) && (row <= 7) && (col >= 0) && (col <= 7))
                    {
                        hoveredTile = col + row * 8;
                    }

                    //Show the drag & drop
                    view.showBestMoveHighlights(null, bestMove, showBestMove, boardFlipped, greenArrows, yellowArrows, redArrows, hoveredTile);
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            releaseX = event.getX();
            releaseY = event.getY();

            handler.removeCallbacks(longPressRunnable);

            // Release within 20 px of the press point counts as a tap on the pressed tile.
            double distance = Math.sqrt(Math.pow(releaseX - touchDownX, 2) + Math.pow(releaseY - touchDownY, 2));
            // Single press
            if (distance <= 20)
            {
                hoveredTile = -1;
                onTileClicked(pressedTile);
            }
            else
            {
                // Dropping off the board or back on the start clicks the pressed tile again, which
                // deselects it.
                if ((hoveredTile == -1) || (hoveredTile == pressedTile))
                {
                    // Just reselect initial square
                    onTileClicked(pressedTile);
                }
                else
                {
                    // Drop on the hovered tile
                    onTileClicked(hoveredTile);
                }
            }

            // Hover and drag state are reset for the next touch.
            hoveredTile = -1;

            dragging = false;

            // Show highlights
            view.showBestMoveHighlights(null, bestMove, showBestMove, boardFlipped, greenArrows, yellowArrows, redArrows, -1);
        }
    }

    @Override
    public void copyFenToClipboard()
    {
        // The FEN of the current record, not of the board, is copied.
        ClipboardManager clipboard = (ClipboardManager) view.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", positionData.getValue().fenNotation);
        clipboard.setPrimaryClip(clip);
        view.showFenCopiedToast();
    }

    @Override
    public void onMaxDepthClicked()
    {
        // Depth is chosen from 2 to 50; recent picks are cleared right after the dialog opens,
        // whether OK or cancel follows.
        showDepthPicker("", maxDepth, 2, 50);
        lastPositionIdA = -1L;
        lastPositionIdB = -1L;
    }

    @Override
    public void revealBestMove()
    {
        // Shows the hint and turns the help button off until the next wrong answer.
        showBestMove = true;
        view.showBestMoveHighlights(null, bestMove, showBestMove, boardFlipped, greenArrows, yellowArrows, redArrows, -1);
        view.disableHelpButton();
    }

    /**
     * Plays one sound resource given as the first parameter, unless sound is suppressed.
     */
    private class SoundEffectTask extends AsyncTask<Integer, Void, Void>
    {

        @Override
        protected Void doInBackground(Integer... params)
        {
            // Play sound
            if (soundSuppressed)
            {
                // Do nothing
            }
            else
            {
                // With sound off the player still starts, at zero volume.
                float value = 0f;
                if (soundEnabled)
                {
                    value = 1.0f;
                }
                // The previous player is released before a new one replaces it in the shared
                // field.
                if (moveSound != null)
                {
                    moveSound.release();
                }
                moveSound = MediaPlayer.create((FlashTrainingActivity) view, params[0]);
                moveSound.setVolume(value, value);
                moveSound.start();
                // Each player releases the shared field when done, which at that moment holds the
                // newest player.
                moveSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        moveSound.release();
                    }
                });
            }

            return null;
        }
    }

    @Override
    public void stop()
    {
    }

}
