/*
 * Stores a test opening built from UCI lines, starts the training screen on it, and plays through
 * it with square taps and button clicks. `open` writes the positions and moves before the screen
 * is started, then waits for the press-play cue. `idle` advances the main looper's clock, so timed
 * replies and pauses fire. Results are checked in the repository with `stored` and in the view
 * through the cue, toasts and the drawn board squares.
 */
package com.talvazo.chessrepertoiretrainer.ui.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.pgn.FenUtils;
import model.ColorCode;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import viewmodel.OpeningRepository;

/** The training screen as select training starts it, on an opening stored in the app's database. */
@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest {
    private ActivityController<TrainingActivity> controller;
    private TrainingActivity activity;
    private OpeningRepository data;
    private Opening opening;
    /**
     * Keyed by FEN and shared across lines, so a position reached by several lines is stored once.
     */
    private final Map<String, PositionRecord> positions = new HashMap<>();

    /** Starts the screen on an opening whose lines are given as "e2e4 e7e5 ...", the comments by FEN. */
    private void open(OpeningColor color, Map<String, String> comments, String... lines) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingActivity.class)
                .putExtra("opening_name", "Test").putExtra("opening_color", ColorCode.toCode(color));
        // Only created here: the opening is written before start and resume, so the screen reads
        // it complete.
        controller = Robolectric.buildActivity(TrainingActivity.class, intent).create();
        activity = controller.get();
        data = new ViewModelProvider(activity).get(OpeningRepository.class);
        opening = new Opening();
        opening.openingName = "Test";
        opening.openingColor = color;
        // The id ties the positions and moves to this opening and is what `stored` queries by.
        opening.id = data.saveOpening(opening);
        Map<String, Boolean> moves = new HashMap<>();
        for (String line : lines) {
            Board board = Board.createStandardBoard();
            // The trailing "-" makes the position after the last move get stored before the loop
            // breaks; for example "e2e4 e7e5" stores three positions and two moves.
            for (String uci : (line + " -").split(" ")) {
                // The FEN is built with the opening, which both keys the map and looks up the
                // comments.
                String fen = FenUtils.toFen(board, opening);
                if (!positions.containsKey(fen)) {
                    PositionRecord position = new PositionRecord();
                    position.openingId = opening.id;
                    position.fenNotation = fen;
                    position.tag = comments.get(fen);
                    position.id = data.insertPosition(position);
                    positions.put(fen, position);
                }
                if (uci.equals("-")) {
                    break;
                }
                Move move = Move.MoveFactory.createMove(board, square(uci.substring(0, 2)), square(uci.substring(2)));
                // put returns null only the first time, so a move shared by several lines is
                // stored once.
                if (moves.put(fen + uci, true) == null) {
                    OpeningMove stored = new OpeningMove();
                    stored.openingId = opening.id;
                    stored.positionId = positions.get(fen).id;
                    stored.tileCoordinateSource = move.getCurrentCoordinate();
                    stored.tileCoordinateDestination = move.getDestinationCoordinate();
                    stored.label = move.toString();
                    data.insertMove(stored);
                }
                // The board is advanced by the current player's move, ready for the next UCI step.
                board = board.currentPlayer().makeMove(move).getToBoard();
            }
        }
        // A last write waits for the moves before the screen reads them.
        data.insertPosition(positions.values().iterator().next());
        controller.start().resume().visible();
        // Up to 500 rounds, until the cue shows press play, meaning the screen has loaded the
        // opening.
        for (int i = 0; i < 500 && !cue().equals(activity.getString(R.string.training_press_play)); i++) {
            idle(Duration.ofMillis(10));
        }
        assertEquals(activity.getString(R.string.training_press_play), cue());
    }

    private static int square(String name) {
        return BoardUtils.getCoordinateAtPosition(name);
    }

    private static void idle(Duration time) {
        try {
            // The real 5 ms sleep gives background threads time to run; idleFor then moves the
            // looper clock by `time`, firing delayed posts, and Duration.ZERO runs only what is
            // already due.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private String cue() {
        return ((TextView) activity.findViewById(R.id.cueTextView)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    /** The user moves as the board hands on taps: the piece's square, then its destination. */
    private void move(String from, String to) {
        // Two taps, on the piece's square and then its destination, as the board reports them.
        activity.onSquareSelected(square(from));
        activity.onSquareSelected(square(to));
        idle(Duration.ZERO);
    }

    /** The stored record of the position, as the screen's data now holds it. */
    private PositionRecord stored(String fen) {
        // Polls up to 500 rounds of 10 ms looper time for a record of this FEN with at least one
        // result; it fails if none appears.
        for (int i = 0; i < 500; i++) {
            idle(Duration.ofMillis(10));
            for (PositionRecord position : data.getPositions(opening.id).getValue()) {
                if (position.fenNotation.equals(fen) && position.passCounter + position.failCounter > 0) {
                    return position;
                }
            }
        }
        throw new AssertionError("no result recorded for " + fen);
    }

    private int drawn(int square) {
        // The frame's first child is a grid of 8 rows of 8 ImageViews: square / 8 picks the row
        // and square % 8 the column, so 0 is top-left and 63 bottom-right. The result is the
        // drawable's resource id, or 0 for an empty square.
        ViewGroup board = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.chessBoardFrame)).getChildAt(0);
        ImageView view = (ImageView) ((ViewGroup) board.getChildAt(square / 8)).getChildAt(square % 8);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRunPlaysTheLinesTheUserAnswersAndEachAnswerIsJudgedAndRecorded() {
        open(OpeningColor.WHITE, new HashMap<>(), "e2e4 e7e5 g1f3 b8c6 f1b5");
        String start = FenUtils.toFen(Board.createStandardBoard(), opening);
        click(R.id.playButton);
        assertEquals(activity.getString(R.string.choice_move), cue());
        move("e2", "e4");
        assertEquals(activity.getString(R.string.choice_correct), cue());
        // A pass is recorded as "p".
        assertEquals("p", stored(start).lastResults);
        assertEquals(1, stored(start).passCounter);
        // Black answers by itself.
        idle(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.choice_move), cue());
        move("d2", "d4");
        assertEquals(activity.getString(R.string.choice_wrong), cue());
        // The FEN after 1. e4 e5 goes through parseFen and toFen with the opening, so it matches
        // the stored key.
        String afterE5 = FenUtils.toFen(FenUtils.parseFen("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2"), opening);
        assertEquals(1, stored(afterE5).failCounter);
        move("g1", "f3");
        assertEquals(1, stored(afterE5).passCounter);
        // The results are kept in the order they were given: the fail, then the pass.
        assertEquals("fp", stored(afterE5).lastResults);
        // search_depth 2: the line ends after 2. Nf3, and the one-line run with it.
        assertEquals(activity.getString(R.string.toast_we_are_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theButtonsSetRepeatsAndDepthsFlipHelpAcknowledgeAndPlay() {
        Map<String, String> comments = new HashMap<>();
        // The comment carries a [%cal ...] annotation, which the tag shown after 1. e4 leaves out.
        comments.put(FenUtils.toFen(FenUtils.parseFen("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1"), new Opening()),
                "Black takes the centre too [%cal Ge7e5]");
        open(OpeningColor.WHITE, comments, "e2e4 e7e5 g1f3 b8c6 f1b5");
        assertEquals("1", text(R.id.repeatButton));
        // Repeat goes 1 to 2, min depth to 2, max depth to 3 with a toast, and a second max depth
        // press back to 2.
        click(R.id.repeatButton);
        assertEquals("2", text(R.id.repeatButton));
        click(R.id.minDepthButton);
        assertEquals("2", text(R.id.minDepthButton));
        click(R.id.maxDepthButton);
        assertEquals("3", text(R.id.maxDepthButton));
        assertEquals(activity.getString(R.string.toast_max_depth_enabled), ShadowToast.getTextOfLatestToast());
        click(R.id.maxDepthButton);
        assertEquals("2", text(R.id.maxDepthButton));

        // Before flipping, the top-left square holds Black's rook; after flipping, White's.
        assertEquals(R.drawable.black_rook_default, drawn(0));
        click(R.id.flipBoardButton);
        assertEquals(R.drawable.white_rook_default, drawn(0));

        // Before the min depth both sides move by themselves; the comment after 1. e4 holds the run until read.
        click(R.id.playButton);
        idle(Duration.ofMillis(600));
        assertTrue(activity.findViewById(R.id.checkmarkButton).isEnabled());
        assertEquals("Black takes the centre too", text(R.id.positionTagTextView));
        click(R.id.checkmarkButton);
        assertEquals(activity.getString(R.string.choice_move), cue());

        click(R.id.helpButton);
        // Help turns the button's icon grey.
        assertEquals(R.drawable.ic_pan_tool_grey_20dp, shadowOf(((ImageView) activity.findViewById(R.id.helpButton)).getDrawable()).getCreatedFromResId());
        move("d2", "d4");
        click(R.id.playButton);
        // After the wrong move, play shows the line being trained as a toast.
        assertEquals("1. e4 e5 2. Nf3", ShadowToast.getTextOfLatestToast());
        // The line comes twice: a long press goes on to it, another skips it, and the run is done.
        assertTrue(activity.onPlayButtonLongClick());
        assertTrue(activity.onPlayButtonLongClick());
        assertEquals(activity.getString(R.string.toast_we_are_done), ShadowToast.getTextOfLatestToast());
        // Once the run is done, a long press is no longer handled.
        assertFalse(activity.onPlayButtonLongClick());
    }

    @Test
    public void forBlackWhiteOpensByItselfTheRunEndsWithTheDoneToastAndBackLeaves() {
        // Two lines, whose order in the run the test does not assume; it reads the board to tell
        // them apart.
        open(OpeningColor.BLACK, new HashMap<>(), "e2e4 c7c5", "d2d4 d7d5");
        assertEquals(R.drawable.white_rook_default, drawn(0));
        for (int line = 0; line < 2; line++) {
            click(R.id.playButton);
            // One second of looper time for White's automatic first move.
            idle(Duration.ofSeconds(1));
            assertEquals(activity.getString(R.string.choice_move), cue());
            // The board is shown from Black's side, so e4 is drawn at 63 - e4.
            boolean kingsPawn = drawn(63 - square("e4")) == R.drawable.white_pawn_default_rounded;
            move(kingsPawn ? "c7" : "d7", kingsPawn ? "c5" : "d5");
        }
        assertEquals(activity.getString(R.string.toast_we_are_done), ShadowToast.getTextOfLatestToast());
        // Once the run is over, back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
