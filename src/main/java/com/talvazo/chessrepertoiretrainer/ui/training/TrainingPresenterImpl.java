/*
 * Runs the training screen for one opening. attachView has to come first, then initFromIntent or
 * restoreState, which load the opening, its moves and its positions through chained LiveData
 * observers and key each position by its FEN, so any board can look up its record, tag and
 * counters. collectLines walks the stored moves into lines, buildRun shuffles them into the queue
 * that nextLine pops, and continueLine then either waits for the user or posts the other side's
 * move on a main-looper Handler. play and answer each advance ply and call continueLine again.
 * showPosition redraws everything from the current board, and nextLine, settingsChanged, back and
 * destroy cancel a posted move first.
 */
package com.talvazo.chessrepertoiretrainer.ui.training;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.MoveTransition;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.talvazo.chessrepertoiretrainer.ui.flashtraining.FlashTrainingPresenter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.pgn.FenUtils;
import contract.TrainingPresenter;
import contract.TrainingView;
import model.ColorCode;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import viewmodel.OpeningRepository;
import viewmodel.TrainingViewModelFactory;

/**
 * Drills the stored lines of an opening. Each line runs from the start position to the max depth (in
 * moves); before the min depth both sides move by themselves, from there on only the side not trained
 * does, and the user answers. Every answer is judged against the line's move and recorded on its
 * position. Each line comes up repeat times in a shuffled run, which ends with the done toast.
 */
public class TrainingPresenterImpl implements TrainingPresenter {

    /**
     * Used once, in attachView, to get the OpeningRepository for the hosting activity.
     */
    private final TrainingViewModelFactory viewModelFactory;
    /**
     * Bound to the main looper, so the delayed moves of the other side run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only source of the order in which a run's lines are shuffled.
     */
    private final Random random = new Random();
    private TrainingView view;
    private OpeningRepository viewModel;
    /**
     * Keyed by the first three FEN fields (placement, side to move, castling), each giving {ECO
     * code, name}; left empty when the asset can't be read.
     */
    private HashMap<String, String[]> ecoOpenings = new HashMap<>();

    private String openingName;
    private OpeningColor openingColor;
    private Opening opening;
    private Board startBoard;
    /**
     * The key is FenUtils.toFen(board, opening), and walk, answer, tagOf and showScore all look
     * boards up by that same string.
     */
    private final HashMap<String, PositionRecord> positionsByFen = new HashMap<>();
    /**
     * Stored moves grouped by the id of the position they start from, each group in the order the
     * repository gave them.
     */
    private final HashMap<Long, List<OpeningMove>> movesByPositionId = new HashMap<>();
    /**
     * Becomes true on the first positions delivery; onPlayClick and onMaxDepthClick do nothing
     * until then.
     */
    private boolean dataLoaded;
    /**
     * Move number of the longest stored line, at least 1; this is the upper bound onMaxDepthClick
     * cycles to.
     */
    private int deepestDepth;

    /**
     * Depths count moves, as depthOf gives them, not plies.
     */
    private int minDepth = 1;
    private int maxDepth;
    private int repeats;
    private int commentDelaySeconds;
    private boolean flipped;

    /** The lines still to play in this run; null while no run is going on. */
    private ArrayList<List<OpeningMove>> queue;
    /**
     * The line being played, and ply, the index of its next move, which equals the number of moves
     * already on board.
     */
    private List<OpeningMove> line;
    private int ply;
    /**
     * The position after ply moves of line; it is startBoard again at the start of each line.
     */
    private Board board;
    /**
     * The last move played, drawn as an arrow; null at the start of a line.
     */
    private OpeningMove lastMove;
    /**
     * Whether the expected-move arrow is shown. It is cleared at each new position, like failed.
     */
    private boolean hintShown;
    /**
     * Set by a wrong answer, and lets the play button play the line's move instead.
     */
    private boolean failed;
    /**
     * The one opponent move waiting on the handler, or null when none is waiting.
     */
    private Runnable pendingMove;

    /**
     * The tile of the selected piece, -1 when none. selectedTiles holds the same tile as a list
     * for the view, and legalTiles holds the destinations that pass makeMove.
     */
    private int selectedTile = -1;
    private final ArrayList<Integer> selectedTiles = new ArrayList<>();
    private final ArrayList<Integer> legalTiles = new ArrayList<>();
    /**
     * Index 0 is green, 1 yellow and 2 red, in the order of "GYR" in readMarks.
     */
    private final ArrayList<Integer>[] markedTiles = new ArrayList[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
    /**
     * Each arrow is a two-element list, [from tile, to tile].
     */
    private final ArrayList<ArrayList<Integer>>[] markedArrows = new ArrayList[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
    /**
     * The tile where the current touch went down; drag offsets are measured from it and from
     * touchDownX and touchDownY.
     */
    private int pressedTile;
    /**
     * The square under a dragging finger for the crosshair, -1 when there is no drag.
     */
    private int hoveredTile = -1;
    private float touchDownX;
    private float touchDownY;

    public TrainingPresenterImpl(TrainingViewModelFactory viewModelFactory) {
        this.viewModelFactory = viewModelFactory;
    }

    // ==============================================================================
    // RULES
    // ==============================================================================

    /** The move number of a ply counted from the start position: plies 0 and 1 are move 1. */
    static int depthOf(int ply) {
        // Plies 0 and 1 give 1, ply 2 gives 2, and ply 5 gives 3.
        return ply / 2 + 1;
    }

    /**
     * Every stored line from the start board that is cut at maxDepth moves and ends with a move of the
     * trained side at or past minDepth; lines that become equal once cut count once. Stored moves that are
     * illegal on their board are left out and counted in illegalMoves[0].
     */
    static List<List<OpeningMove>> collectLines(Board start, Opening opening, Map<String, PositionRecord> positionsByFen,
                                                Map<Long, List<OpeningMove>> movesByPositionId,
                                                int minDepth, int maxDepth, int[] illegalMoves) {
        // The trained side makes the even moves of a line when it is to move at the start, else the odd ones.
        boolean trainedStarts = (start.currentPlayer().getAlliance() == Alliance.BLACK) == (opening.openingColor == OpeningColor.BLACK);
        // Whole stored paths before cutting; walk fills this list.
        List<List<OpeningMove>> found = new ArrayList<>();
        // 2 * maxDepth plies bound the walk: maxDepth 2 allows at most 4 moves, White and Black
        // counted separately.
        walk(opening, positionsByFen, movesByPositionId, 2 * maxDepth, new ArrayList<>(), start, found, illegalMoves);
        List<List<OpeningMove>> result = new ArrayList<>();
        for (List<OpeningMove> line : found) {
            // The line ends with the last answer of the trained side.
            int end = line.size();
            // Index i is a move of the trained side when (i % 2 == 0) == trainedStarts. Example
            // with trainedStarts true and a 4-ply line: index 3 is odd, so end drops to 3; index 2
            // is even, so the loop stops.
            while (end > 0 && ((end - 1) % 2 == 0) != trainedStarts) {
                end--;
            }
            // A copy, so the cut line does not keep a view into the walked path.
            List<OpeningMove> cut = new ArrayList<>(line.subList(0, end));
            // end 0 means the trained side never moved in the line. In the example, depthOf(2) is
            // 2, so with minDepth 3 the line is dropped. Equal cut lines are kept only once.
            if (end > 0 && depthOf(end - 1) >= minDepth && !containsLine(result, cut)) {
                result.add(cut);
            }
        }
        // The list may be empty; startRun then shows the no-move toast.
        return result;
    }

    /** Follows the stored moves from the board, adding each path that ends or reaches maxPlies to the lines. */
    private static void walk(Opening opening, Map<String, PositionRecord> positionsByFen,
                             Map<Long, List<OpeningMove>> movesByPositionId, int maxPlies, ArrayList<OpeningMove> path,
                             Board board, List<List<OpeningMove>> lines, int[] illegalMoves) {
        // The record of this board; with no record, the board has no stored moves and ends a path.
        PositionRecord position = positionsByFen.get(FenUtils.toFen(board, opening));
        List<OpeningMove> moves = position == null ? null : movesByPositionId.get(position.id);
        boolean extended = false;
        // path.size() reaching maxPlies stops the descent, which also ends any loop of stored
        // positions.
        if (moves != null && path.size() < maxPlies) {
            for (OpeningMove openingMove : moves) {
                // Each stored move is rebuilt for this board and played. A move that is illegal or
                // leaves the king in check is counted, and nothing below it is walked.
                MoveTransition transition = board.currentPlayer().makeMove(FlashTrainingPresenter.createMove(openingMove, board));
                if (!transition.getMoveStatus().isDone()) {
                    illegalMoves[0]++;
                    continue;
                }
                // At least one move was played, so this board is not a line end.
                extended = true;
                path.add(openingMove);
                // path is shared across the recursion: the move is added before the call and taken
                // off after it, so each branch sees only its own moves.
                walk(opening, positionsByFen, movesByPositionId, maxPlies, path, transition.getToBoard(), lines, illegalMoves);
                path.remove(path.size() - 1);
            }
        }
        // A leaf adds a copy of the path. The start board with no playable moves adds nothing,
        // since its path is empty.
        if (!extended && !path.isEmpty()) {
            lines.add(new ArrayList<>(path));
        }
    }

    /**
     * Joins the move ids with spaces: ids 3 and 7 give "3 7 ", so two lines match only when every
     * move id matches in order.
     */
    private static String keyOf(List<OpeningMove> line) {
        StringBuilder key = new StringBuilder();
        for (OpeningMove move : line) {
            key.append(move.id).append(' ');
        }
        return key.toString();
    }

    /**
     * Linear scan that builds each key again, so deduplicating n lines costs about n squared
     * comparisons.
     */
    private static boolean containsLine(List<List<OpeningMove>> lines, List<OpeningMove> line) {
        for (List<OpeningMove> other : lines) {
            if (keyOf(other).equals(keyOf(line))) {
                return true;
            }
        }
        return false;
    }

    /** A run: each line repeats times, shuffled. */
    static ArrayList<List<OpeningMove>> buildRun(List<List<OpeningMove>> lines, int repeats, Random random) {
        // Three lines with repeats 2 make six entries, each line twice. repeats 0 makes an empty
        // run, and nextLine then ends it at once.
        ArrayList<List<OpeningMove>> run = new ArrayList<>();
        for (int i = 0; i < repeats; i++) {
            run.addAll(lines);
        }
        // Shuffling after repeating lets copies of the same line come up back to back.
        Collections.shuffle(run, random);
        return run;
    }

    // ==============================================================================
    // LOADING
    // ==============================================================================

    @Override
    public void attachView(TrainingView view) {
        this.view = view;
        // The cast requires the view to be a FragmentActivity; the repository belongs to that
        // activity.
        viewModel = new ViewModelProvider((FragmentActivity) view, viewModelFactory).get(OpeningRepository.class);
        // ECO codes and names by the first three FEN fields, as the flash cards read them.
        try (InputStream in = view.getAppContext().getAssets().open("eco/eco.json")) {
            // The \A delimiter makes Scanner return the whole stream as one token, which is the
            // entire JSON text.
            JSONArray entries = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("eco_openings");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                ecoOpenings.put(entry.getString("fen"), new String[]{entry.getString("eco"), entry.getString("name")});
            }
        } catch (Exception e) {
            // Any read or parse failure empties the map, so partial data never shows; showPosition
            // then shows " -- ".
            ecoOpenings.clear();
        }
    }

    @Override
    public void initFromIntent(Intent intent) {
        // Relies on attachView having set view, and loadTrainingData relies on viewModel.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getAppContext());
        openingName = intent.getStringExtra("opening_name");
        // A missing extra reads as code 0, which ColorCode turns into a colour.
        openingColor = ColorCode.toColor(intent.getIntExtra("opening_color", 0));
        repeats = prefs.getInt("repeat_count", 1);
        maxDepth = prefs.getInt("search_depth", 2);
        // A fresh start resets minDepth to 1, while restoreState keeps the saved value.
        minDepth = 1;
        commentDelaySeconds = prefs.getInt("comment_posting_delay", 1);
        // Black openings are shown from Black's side.
        flipped = openingColor == OpeningColor.BLACK;
        loadTrainingData();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // These keys are the ones saveState writes; each default applies only when a key is
        // missing.
        openingName = savedInstanceState.getString("opening_name");
        openingColor = ColorCode.toColor(savedInstanceState.getInt("opening_color", 0));
        repeats = savedInstanceState.getInt("repeat_count", 1);
        minDepth = savedInstanceState.getInt("min_depth", 1);
        maxDepth = savedInstanceState.getInt("max_depth", 2);
        commentDelaySeconds = savedInstanceState.getInt("comment_posting_delay", 1);
        flipped = savedInstanceState.getBoolean("is_board_flipped");
        loadTrainingData();
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        // Saves only the settings and the board side, not the run, so a restored screen waits for
        // play again.
        savedInstanceState.putString("opening_name", openingName);
        savedInstanceState.putInt("opening_color", ColorCode.toCode(openingColor));
        savedInstanceState.putInt("repeat_count", repeats);
        savedInstanceState.putInt("min_depth", minDepth);
        savedInstanceState.putInt("max_depth", maxDepth);
        savedInstanceState.putInt("comment_posting_delay", commentDelaySeconds);
        savedInstanceState.putBoolean("is_board_flipped", flipped);
    }

    /** Loads the opening, then its moves, then its positions; later changes only refresh the positions. */
    private void loadTrainingData() {
        // Until the first positions delivery, onPlayClick and onMaxDepthClick do nothing.
        dataLoaded = false;
        FragmentActivity owner = (FragmentActivity) view;
        viewModel.reset();
        viewModel.getOpening(openingName, openingColor).observe(owner, newOpening -> {
            // Ignores null and every later opening emission, so the moves and positions observers
            // are added only for the first opening.
            if (newOpening == null || opening != null) {
                return;
            }
            opening = newOpening;
            // Each moves delivery rebuilds the grouping from scratch, so deleted moves disappear.
            viewModel.getOpeningMoves(opening.id).observe(owner, moves -> {
                movesByPositionId.clear();
                for (OpeningMove move : moves) {
                    if (!movesByPositionId.containsKey(move.positionId)) {
                        movesByPositionId.put(move.positionId, new ArrayList<>());
                    }
                    movesByPositionId.get(move.positionId).add(move);
                }
                // Positions are observed only once moves have arrived, because onDataLoaded's line
                // walk needs both maps.
                viewModel.getPositions(opening.id).observe(owner, positions -> {
                    positionsByFen.clear();
                    for (PositionRecord position : positions) {
                        positionsByFen.put(position.fenNotation, position);
                    }
                    // Later deliveries, for example after updatePosition saves counters, only
                    // refresh positionsByFen, so showScore reads the new counts.
                    if (!dataLoaded) {
                        dataLoaded = true;
                        onDataLoaded(positions);
                    }
                });
            });
        });
    }

    private void onDataLoaded(List<PositionRecord> positions) {
        // The standard start is kept when the opening has no FEN or when its FEN fails to parse;
        // the failure also shows a toast.
        startBoard = Board.createStandardBoard();
        if (opening.initialPositionFen != null && !opening.initialPositionFen.isEmpty()) {
            try {
                startBoard = FenUtils.parseFen(opening.initialPositionFen);
            } catch (IllegalArgumentException e) {
                view.showTileErrorFenToast();
            }
        }
        board = startBoard;
        int[] illegalMoves = {0};
        deepestDepth = 1;
        // A walk with min 1 and max 100 finds the deepest line and counts illegal stored moves; it
        // is not used for play.
        for (List<OpeningMove> found : collectLines(startBoard, opening, positionsByFen, movesByPositionId, 1, 100, illegalMoves)) {
            // found.size() - 1 is the index of the last ply: a 5-ply line ends at depthOf(4) = 3.
            deepestDepth = Math.max(deepestDepth, depthOf(found.size() - 1));
        }
        // One toast covers all the illegal moves found.
        if (illegalMoves[0] > 0) {
            view.showBoardErrorToast();
        }
        detectCommentLanguage(positions);
        showSettings();
        showReady();
    }

    /** Tells the view the language of the comments so that it reads them with a matching voice. */
    private void detectCommentLanguage(List<PositionRecord> positions) {
        // All tags of the opening, trimmed and joined with spaces, make one sample text.
        StringBuilder comments = new StringBuilder();
        for (PositionRecord position : positions) {
            if (position.tag != null) {
                comments.append(position.tag.trim()).append(' ');
            }
        }
        // Language identification runs asynchronously, so the view learns the code later; on
        // failure it gets "und".
        com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage.getInstance().getLanguageIdentification()
                .identifyLanguage(comments.toString())
                .addOnSuccessListener(languageCode -> view.setCommentLanguage(languageCode))
                .addOnFailureListener(e -> view.setCommentLanguage("und"));
    }

    // ==============================================================================
    // THE RUN
    // ==============================================================================

    private void startRun() {
        // The lines are collected again at each run start, so a run uses the current min and max
        // depth and the current stored moves.
        int[] illegalMoves = {0};
        List<List<OpeningMove>> lines = collectLines(startBoard, opening, positionsByFen, movesByPositionId, minDepth, maxDepth, illegalMoves);
        // queue stays null, so the next play click tries again.
        if (lines.isEmpty()) {
            view.showNoMoveToast();
            return;
        }
        queue = buildRun(lines, repeats, random);
        nextLine();
    }

    private void nextLine() {
        // Cancels first so that a move posted for the previous line never plays on the new one.
        cancelPendingMove();
        // null queue and line mean no run is going on, so the next play click starts a new one.
        if (queue.isEmpty()) {
            queue = null;
            line = null;
            view.showTrainingDoneToast();
            showReady();
            return;
        }
        // The lines are taken in their shuffled order.
        line = queue.remove(0);
        ply = 0;
        board = startBoard;
        lastMove = null;
        continueLine();
    }

    private boolean isUserTurn() {
        // Example: with minDepth 3, plies 0 to 3 (moves 1 and 2) are played automatically for both
        // sides, and only from ply 4 on does the trained side wait for the user.
        return line != null && ply < line.size() && depthOf(ply) >= minDepth
                && board.currentPlayer().getAlliance() == (openingColor == OpeningColor.BLACK ? Alliance.BLACK : Alliance.WHITE);
    }

    /**
     * Hint and failure belong to one position, so both reset whenever the position changes.
     */
    private void continueLine() {
        hintShown = false;
        failed = false;
        clearSelection();
        // ply has passed the last move: the line is complete.
        if (ply == line.size()) {
            // The line is done: its moves show, and the play button, blinking, goes on to the next one.
            view.showToast(lineText(line), Toast.LENGTH_SHORT);
            view.disableHelpButton();
            // After the last line, nextLine shows the done toast right away instead of waiting for
            // play.
            if (queue.isEmpty()) {
                nextLine();
            } else {
                // Otherwise the run waits until onPlayClick sees ply == line.size() and calls
                // nextLine.
                view.resumePlayButton();
                showPosition();
            }
        } else if (isUserTurn()) {
            view.showCue(view.getAppContext().getString(R.string.choice_move), textColor());
            view.enableHelpButton();
            view.disablePlayButton();
            showPosition();
        } else {
            // The opponent cue appears only at the start of a line, not before each automatic
            // move.
            if (ply == 0) {
                view.showCue(view.getAppContext().getString(R.string.game_opponent_move), textColor());
            }
            view.disableHelpButton();
            view.startPlayButtonBlink();
            showPosition();
            // The runnable clears pendingMove before playing, so play's continueLine can post the
            // next one and a later cancel does not remove it.
            pendingMove = () -> {
                pendingMove = null;
                play(line.get(ply));
            };
            // The delay gives time to read the comment of the position shown before the move.
            handler.postDelayed(pendingMove, readingDelayMillis());
        }
    }

    /** Time to read the shown comment before the next move: 200 ms a word plus 300, at least the delay setting. */
    private long readingDelayMillis() {
        // Counts words of the comment without its [%csl] and [%cal] marks.
        String comment = stripMarks(tagOf(board));
        if (comment.isEmpty()) {
            // Without a comment the delay is a fixed 500 ms, whatever the delay setting.
            return 500;
        }
        // A 10-word comment gives 200 * 10 + 300 = 2300 ms; a setting of 3 seconds raises it to
        // 3000 ms.
        return Math.max(200L * comment.split("\\s+").length + 300, commentDelaySeconds * 1000L);
    }

    /**
     * Used for the other side's moves and, after a wrong answer, for the expected move.
     */
    private void play(OpeningMove openingMove) {
        MoveTransition transition = board.currentPlayer().makeMove(FlashTrainingPresenter.createMove(openingMove, board));
        // A stored move that can't be played here ends the line with an error toast, and the run
        // goes on with the next line.
        if (!transition.getMoveStatus().isDone()) {
            view.showBoardErrorToast();
            nextLine();
            return;
        }
        board = transition.getToBoard();
        lastMove = openingMove;
        ply++;
        continueLine();
    }

    /** Judges the user's move against the line's move, records the result and goes on or lets retry. */
    private void answer(Move move) {
        // The board is still the one before the move, so the result is recorded on the position
        // where the choice had to be made.
        OpeningMove expected = line.get(ply);
        boolean correct = FlashTrainingPresenter.isExpectedMove(move, expected);
        PositionRecord position = positionsByFen.get(FenUtils.toFen(board, opening));
        if (position != null) {
            // Each try records a result, so retrying after a wrong answer adds another entry for
            // the same position.
            FlashTrainingPresenter.recordResult(position, correct);
            viewModel.updatePosition(position);
        }
        if (correct) {
            view.showCue(view.getAppContext().getString(R.string.choice_correct), Color.GREEN);
            // onSquareSelected has already checked that makeMove is done, so getToBoard is the new
            // board.
            board = board.currentPlayer().makeMove(move).getToBoard();
            lastMove = expected;
            ply++;
            continueLine();
        } else {
            // The position stays; play now plays the right move.
            view.showCue(view.getAppContext().getString(R.string.choice_wrong), Color.RED);
            // isUserTurn still holds, so the user can try again, or press play to let play() make
            // the line's move.
            failed = true;
            clearSelection();
            view.highlightPlayButton();
            showPosition();
        }
    }

    /**
     * This is the idle state between runs, and after a settings change.
     */
    private void showReady() {
        view.showCue(view.getAppContext().getString(R.string.training_press_play), textColor());
        view.enablePlayButton();
        view.disableHelpButton();
        showPosition();
    }

    /**
     * removeCallbacks only drops the runnable if it has not run yet; nulling the field marks that
     * nothing waits.
     */
    private void cancelPendingMove() {
        if (pendingMove != null) {
            handler.removeCallbacks(pendingMove);
            pendingMove = null;
        }
    }

    // ==============================================================================
    // DRAWING
    // ==============================================================================

    private String tagOf(Board shown) {
        // Null before the opening has loaded and for positions without a record.
        PositionRecord position = opening == null ? null : positionsByFen.get(FenUtils.toFen(shown, opening));
        return position == null ? null : position.tag;
    }

    private static String stripMarks(String tag) {
        // Removes the first-to-last bracketed [%csl ...] and [%cal ...] blocks, matching the
        // letters in either case; for example "Good [%cal Ge2e4] move" keeps "Good" and "move".
        return tag == null ? "" : tag.replaceAll("\\[%[Cc][Ss][Ll]\\s+.*?]", "").replaceAll("\\[%[Cc][Aa][Ll]\\s+.*?]", "").trim();
    }

    /** Reads the comment's [%csl Gd4,Re5] squares and [%cal Ge2e4] arrows into green, yellow and red lists. */
    private void readMarks(String tag) {
        // The lists are cleared first, so a position without a tag shows no marks left over from
        // the last one.
        for (int i = 0; i < 3; i++) {
            markedTiles[i].clear();
            markedArrows[i].clear();
        }
        if (tag == null) {
            return;
        }
        for (String kind : new String[]{"csl", "cal"}) {
            // find() runs once, so only the first [%csl] block and the first [%cal] block of a tag
            // are read.
            Matcher matcher = Pattern.compile("\\[%" + kind + "\\s+(.*?)]", Pattern.CASE_INSENSITIVE).matcher(tag);
            if (!matcher.find()) {
                continue;
            }
            for (String mark : matcher.group(1).split(",")) {
                mark = mark.trim();
                // The first letter picks the list: G gives 0, Y gives 1, R gives 2, and any other
                // letter skips the mark.
                int color = mark.isEmpty() ? -1 : "GYR".indexOf(Character.toUpperCase(mark.charAt(0)));
                // A square mark needs a colour and a square (3 characters), an arrow needs a
                // colour and two squares (5); extra characters are ignored.
                if (color < 0 || mark.length() < (kind.equals("csl") ? 3 : 5)) {
                    continue;
                }
                if (kind.equals("csl")) {
                    // The square name in characters 1 to 2 goes through
                    // BoardUtils.getCoordinateAtPosition, as do both ends of an arrow.
                    markedTiles[color].add(BoardUtils.getCoordinateAtPosition(mark.substring(1, 3)));
                } else {
                    ArrayList<Integer> arrow = new ArrayList<>();
                    arrow.add(BoardUtils.getCoordinateAtPosition(mark.substring(1, 3)));
                    arrow.add(BoardUtils.getCoordinateAtPosition(mark.substring(3, 5)));
                    markedArrows[color].add(arrow);
                }
            }
        }
    }

    private void showPosition() {
        // board is null until onDataLoaded runs, so early calls draw nothing.
        if (board == null) {
            return;
        }
        String tag = tagOf(board);
        readMarks(tag);
        // isInCheck is false when the side has no king, so getPlayerKing is non-null whenever it
        // is called here.
        int checkSquare = board.currentPlayer().isInCheck() ? board.currentPlayer().getPlayerKing().getPiecePosition() : -1;
        view.updateBoard(flipped, board, selectedTiles, legalTiles, checkSquare, markedTiles[0], markedTiles[1], markedTiles[2]);
        showArrows();
        view.showPositionTag(tag);
        showScore();
        showTakenPieces();
        // The first three FEN fields are the key format of ecoOpenings, so move counters do not
        // block a match.
        String[] fields = FenUtils.toFen(board, opening).split("\\s+");
        String[] eco = ecoOpenings.get(fields[0] + " " + fields[1] + " " + fields[2]);
        view.showOpening(eco == null ? " -- " : " " + eco[0] + " ", eco == null ? "" : eco[1]);
    }

    private void showArrows() {
        // The expected move is passed only on the user's turn; hintShown tells the view whether to
        // draw it.
        OpeningMove hint = isUserTurn() ? line.get(ply) : null;
        view.showMoveArrows(lastMove, hint, hintShown, flipped, markedArrows[0], markedArrows[1], markedArrows[2], hoveredTile);
    }

    /** The share of right answers in this position, on a colour from red to green. */
    private void showScore() {
        PositionRecord position = positionsByFen.get(FenUtils.toFen(board, opening));
        // passCounter and failCounter are the stored counts of right and wrong answers.
        int tries = position == null ? 0 : position.passCounter + position.failCounter;
        if (tries == 0) {
            view.showMoveScore(view.getAppContext().getString(R.string.move_score_default), Color.TRANSPARENT);
            return;
        }
        // Integer percent: 13 passes and 7 fails give 1300 / 20 = 65, which shows green; 64 and
        // below show the low colour.
        int score = position.passCounter * 100 / tries;
        int color = score >= 65 ? R.color.quality_green6 : R.color.quality_low;
        view.showMoveScore(score + "%", view.getAppContext().getResources().getColor(color));
    }

    /** The pieces each side has taken, as figurines. */
    private void showTakenPieces() {
        // Pieces whose upper-cased toString is not one of P, N, B, R or Q, such as kings, are not
        // counted.
        String types = "PNBRQ";
        String[] figurines = {"♙♘♗♖♕", "♟♞♝♜♛"};
        // The full set per side, in the order of types.
        int[] full = {8, 2, 2, 2, 1};
        int[][] counts = new int[2][5];
        for (Piece piece : board.getAllPieces()) {
            int type = types.indexOf(piece.toString().toUpperCase());
            if (type >= 0) {
                counts[piece.getPieceAlliance() == Alliance.WHITE ? 0 : 1][type]++;
            }
        }
        StringBuilder[] taken = {new StringBuilder(), new StringBuilder()};
        for (int side = 0; side < 2; side++) {
            for (int type = 0; type < 5; type++) {
                // Missing pieces are the full count minus the pieces on board: a White side with 6
                // pawns adds two white pawns to Black's list. A count above full, after a
                // promotion, adds nothing.
                for (int i = counts[side][type]; i < full[type]; i++) {
                    // What White has taken is Black's loss, and the other way round.
                    taken[1 - side].append(figurines[side].charAt(type));
                }
            }
        }
        view.showTakenPieces(taken[0].toString(), taken[1].toString(), flipped);
    }

    private int textColor() {
        // The theme's primary text colour, or black when the theme has none; recycle releases the
        // TypedArray.
        TypedArray attributes = ((FragmentActivity) view).obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        return color;
    }

    /**
     * Numbers every even index as a new move: plies e4, e5, Nf3 give "1. e4 e5 2. Nf3".
     */
    private static String lineText(List<OpeningMove> line) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < line.size(); i++) {
            if (i % 2 == 0) {
                text.append(i / 2 + 1).append(". ");
            }
            text.append(line.get(i).label).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * Called before each new selection and at each new position, so old highlights never carry
     * over.
     */
    private void clearSelection() {
        selectedTile = -1;
        selectedTiles.clear();
        legalTiles.clear();
    }

    // ==============================================================================
    // THE BOARD
    // ==============================================================================

    @Override
    public void onSquareSelected(int tile) {
        // Taps are ignored while the other side moves, between lines and between runs.
        if (!isUserTurn()) {
            return;
        }
        // The first tap selects; a second tap on the same tile deselects.
        if (selectedTile == -1 || selectedTile == tile) {
            boolean reselect = selectedTile == tile;
            clearSelection();
            if (!reselect) {
                select(tile);
            }
            showPosition();
            return;
        }
        // The second tap makes a move from the selected tile to this one.
        Move move = Move.MoveFactory.createMove(board, selectedTile, tile);
        OpeningMove expected = line.get(ply);
        // The tap can't pick a promotion piece, so when the squares match the expected move, that
        // move with its piece is used instead.
        if (move.isPawnPromotionMove() && move.getCurrentCoordinate() == expected.tileCoordinateSource
                && move.getDestinationCoordinate() == expected.tileCoordinateDestination) {
            move = FlashTrainingPresenter.createMove(expected, board);
        }
        // Only a trial: the resulting board is dropped, and answer plays the move again.
        if (!board.currentPlayer().makeMove(move).getMoveStatus().isDone()) {
            // Not a move: the tap chooses another piece.
            clearSelection();
            // select ignores empty and enemy squares, so such a tap leaves nothing selected.
            select(tile);
            showPosition();
            return;
        }
        answer(move);
    }

    /** Selects a piece of the side to move and collects the squares it can go to. */
    private void select(int tile) {
        // getLegalMoves lists moves that may leave the king in check, so each one is tried with
        // makeMove before its destination counts.
        Piece piece = board.getTile(tile).getPiece();
        if (piece == null || piece.getPieceAlliance() != board.currentPlayer().getAlliance()) {
            return;
        }
        selectedTile = tile;
        selectedTiles.add(tile);
        for (Move move : board.currentPlayer().getLegalMoves()) {
            if (move.getCurrentCoordinate() == tile && board.currentPlayer().makeMove(move).getMoveStatus().isDone()) {
                // A promotion comes once per piece type, so its square may be added up to four
                // times.
                legalTiles.add(move.getDestinationCoordinate());
            }
        }
    }

    /**
     * A touch that starts on tile: a release near where it went down is a tap on it; a drag shows the
     * crosshair on the square under the finger and, when released there, moves the piece to it.
     */
    @Override
    public void onBoardTouch(int tile, int squareSize, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drag offsets and the crosshair both start from this point.
                pressedTile = tile;
                touchDownX = motionEvent.getX();
                touchDownY = motionEvent.getY();
                hoveredTile = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // The crosshair follows the finger only on the user's turn, and only once the
                // square size is known.
                if (squareSize > 0 && isUserTurn()) {
                    hoveredTile = squareUnderFinger(motionEvent, squareSize);
                    showArrows();
                }
                break;
            case MotionEvent.ACTION_UP:
                // With no square size the release counts as a tap on the pressed tile.
                int target = squareSize > 0 ? squareUnderFinger(motionEvent, squareSize) : pressedTile;
                hoveredTile = -1;
                // A release on the same square, or off the board, is a tap.
                if (target == pressedTile || target == -1) {
                    onSquareSelected(pressedTile);
                } else {
                    // Dragging a piece that isn't selected first selects it; clearing first makes
                    // that call select instead of trying a move.
                    if (selectedTile != pressedTile) {
                        clearSelection();
                        onSquareSelected(pressedTile);
                    }
                    // The second tap then makes the move from the pressed tile to the target.
                    onSquareSelected(target);
                }
                // Redraws the arrows so the crosshair disappears after the release.
                if (isUserTurn()) {
                    showArrows();
                }
                break;
            default:
        }
    }

    /** The square under the finger, from the offset to where the touch went down; -1 off the board. */
    private int squareUnderFinger(MotionEvent motionEvent, int squareSize) {
        // Rounded square offsets: with 100-pixel squares, a 160-pixel drag to the right gives
        // Math.round(1.6) = 2 columns.
        int columns = Math.round((motionEvent.getX() - touchDownX) / squareSize);
        int rows = Math.round((motionEvent.getY() - touchDownY) / squareSize);
        // On a flipped board the screen directions run opposite to the tile numbering.
        if (flipped) {
            columns = -columns;
            rows = -rows;
        }
        // Tiles are row * 8 + column: tile 52 is row 6, column 4, and two rows up gives row 4, or
        // 36.
        int row = pressedTile / 8 + rows;
        int column = pressedTile % 8 + columns;
        return row < 0 || row > 7 || column < 0 || column > 7 ? -1 : row * 8 + column;
    }

    @Override
    public void handleBoardEvent() {
        // The board has been drawn anew: the arrows go back on top of it.
        if (board != null) {
            showArrows();
        }
    }

    // ==============================================================================
    // BUTTONS
    // ==============================================================================

    @Override
    public void flipBoard() {
        // The flipped state is saved in saveState, so a restored screen keeps the board side.
        flipped = !flipped;
        showPosition();
    }

    /** Shows or hides the arrow of the move the line expects. */
    @Override
    public void onHelpClick() {
        // The hint exists only on the user's turn, since showArrows passes no expected move
        // otherwise.
        if (!isUserTurn()) {
            return;
        }
        hintShown = !hintShown;
        if (hintShown) {
            view.resetHelpButton();
        } else {
            view.enableHelpButton();
        }
        showArrows();
    }

    /** Starts a run; after a line, goes on to the next; after a wrong answer, plays the right move. */
    @Override
    public void onPlayClick() {
        // Before the data loads there are no maps to build lines from.
        if (!dataLoaded) {
            return;
        }
        // No run yet: start one.
        if (queue == null) {
            startRun();
        } else if (line != null && ply == line.size()) {
            nextLine();
        } else if (failed && isUserTurn()) {
            play(line.get(ply));
        }
    }

    /** Skips the rest of the line. */
    @Override
    public boolean onPlayLongClick() {
        // Returning false leaves the long click unconsumed when no run is going on.
        if (queue == null) {
            return false;
        }
        // On the last line this ends the run with the done toast.
        nextLine();
        return true;
    }

    /** The comment is read: the next move comes at once. */
    @Override
    public void onCheckmarkClick() {
        view.disableCheckmarkButton();
        if (pendingMove != null) {
            // Copied before cancelPendingMove, which nulls the field, and run right away instead
            // of after the delay.
            Runnable move = pendingMove;
            cancelPendingMove();
            move.run();
        }
    }

    @Override
    public void onRepeatClick() {
        // Cycles from 1 to 99: 99 goes back to 1.
        repeats = repeats < 99 ? repeats + 1 : 1;
        settingsChanged();
    }

    @Override
    public void onMinDepthClick() {
        // Cycles from 1 to maxDepth: with max 3 it goes 1, 2, 3, 1.
        minDepth = minDepth < maxDepth ? minDepth + 1 : 1;
        settingsChanged();
    }

    /** Deepens the lines up to the opening's deepest one, where the toast tells so; one more starts from the min. */
    @Override
    public void onMaxDepthClick() {
        // Before the data loads, deepestDepth is not yet known.
        if (!dataLoaded) {
            return;
        }
        // Example with deepest 5 and min 2: max 4 becomes 5 with the toast, then 5 wraps to 2.
        // When min equals deepest, wrapping also shows the toast.
        maxDepth = maxDepth < deepestDepth ? maxDepth + 1 : minDepth;
        if (maxDepth == deepestDepth) {
            view.showMaxDepthToast();
        }
        settingsChanged();
    }

    /** A new range or repeat count takes effect with a new run. */
    private void settingsChanged() {
        // The settings text updates even when no run is going on.
        showSettings();
        // A running run is dropped, and the board goes back to the start to wait for play.
        if (queue != null) {
            cancelPendingMove();
            queue = null;
            line = null;
            board = startBoard;
            lastMove = null;
            clearSelection();
            showReady();
        }
    }

    /**
     * Depths and repeats are shown as plain numbers.
     */
    private void showSettings() {
        view.setMinDepthText(String.valueOf(minDepth));
        view.setMaxDepthText(String.valueOf(maxDepth));
        view.setRepeatText(String.valueOf(repeats));
    }

    // ==============================================================================
    // LIFECYCLE
    // ==============================================================================

    @Override
    public void onBackPressed() {
        // Cancelling before leaving stops a delayed move from running after the screen is gone.
        cancelPendingMove();
        view.exitActivity();
    }

    @Override
    public void destroy() {
        // The main-looper handler would otherwise still run a posted move against this presenter's
        // view.
        cancelPendingMove();
    }

    /**
     * This and the hooks below do nothing. A posted opponent move keeps waiting through pause and
     * stop, and is cancelled only by nextLine, settings changes, the checkmark, back or destroy.
     */
    @Override
    public void start() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onPostCreate() {
    }
}
