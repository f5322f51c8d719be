/*
 * Runs FlashTrainingActivity on openings written through a repository from
 * OpeningRepositoryTest.open on the app's database module. line stores a line's positions, with
 * depths and the moves played from them, sharing one record per FEN. start launches the screen for
 * an opening name and colour code and waits until it has loaded. Moves are played by sending touch
 * events to the board fragment's square views. Checks read the cue text and colour, the drawable
 * on each square and the buttons, and re-read stored records with stored until the expected
 * counters appear.
 */
package com.talvazo.chessrepertoiretrainer.ui.flashtraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;

import app.pgn.FenUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import model.ColorCode;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import openings.di.OpeningsDatabaseModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import viewmodel.OpeningRepository;
import viewmodel.OpeningRepositoryTest;

/** The flash-card screen as select training starts it, on openings stored in the app's database. */
@RunWith(RobolectricTestRunner.class)
public class FlashTrainingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One repository per test instance, used for every write and read in that test.
     */
    private final OpeningRepository data = OpeningRepositoryTest.open(new OpeningsDatabaseModule(app));
    /**
     * Keyed by FEN, so lines passing through the same position share one record. For example, the
     * two lines in favoriteSwitchesToTheFavoritePositions share the starting position.
     */
    private final Map<String, PositionRecord> positions = new HashMap<>();

    @Before
    public void soundPlays() {
        // Giving every media source a MediaInfo lets ShadowMediaPlayer prepare the move sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private long opening(String name, OpeningColor color, String startFen) {
        Opening opening = new Opening();
        opening.openingName = name;
        opening.openingColor = color;
        opening.initialPositionFen = startFen;
        // A null initialPositionFen is used for openings that start from the standard position.
        return data.saveOpening(opening);
    }

    /** Stores a line such as "e2e4", "e7e5" ("b7b8n" promotes): each position, at its depth, and the move played from it. */
    private PositionRecord[] line(long openingId, Board board, String... moves) {
        PositionRecord[] line = new PositionRecord[moves.length + 1];
        // Runs moves.length + 1 times, one position per ply plus the last. It returns at the last
        // position, so no move is stored from it.
        for (int ply = 0; ; ply++) {
            String fen = FenUtils.toFen(board, null);
            PositionRecord position = positions.get(fen);
            if (position == null) {
                position = new PositionRecord();
                position.openingId = openingId;
                position.fenNotation = fen;
                // A record reused from the map keeps the depth at which it was first stored.
                position.positionDepth = ply;
                position.id = data.insertPosition(position);
                positions.put(fen, position);
            }
            line[ply] = position;
            if (ply == moves.length) {
                return line;
            }
            int source = BoardUtils.getCoordinateAtPosition(moves[ply].substring(0, 2));
            int destination = BoardUtils.getCoordinateAtPosition(moves[ply].substring(2, 4));
            // A fifth character, as in "b7b8n", names the promotion piece through Piece.typeOf.
            Move move = moves[ply].length() == 5
                    ? Move.MoveFactory.createPromotionMove(board, source, destination, Piece.typeOf(moves[ply].charAt(4)))
                    : Move.MoveFactory.createMove(board, source, destination);
            OpeningMove stored = new OpeningMove();
            stored.openingId = openingId;
            stored.positionId = position.id;
            stored.tileCoordinateSource = source;
            stored.tileCoordinateDestination = destination;
            // The label is the move's SAN, such as "Nf3".
            stored.label = move.toString();
            data.insertMove(stored);
            // The board moves on only after the move is stored, so positionId is always the
            // position the move is played from.
            board = board.currentPlayer().makeMove(move).getToBoard();
        }
    }

    /** Saves the changed position; the insert after it waits until the writes are done. */
    private void save(PositionRecord position) {
        data.updatePosition(position);
        data.insertPosition(position);
    }

    /** White's opening whose one position to train is 1.e4 e5, answered by 2.Nf3. */
    private PositionRecord italian() {
        long id = opening("Italian", OpeningColor.WHITE, null);
        // Element 2 is the position after 1.e4 e5, with Nf3 stored from it.
        return line(id, Board.createStandardBoard(), "e2e4", "e7e5", "g1f3")[2];
    }

    private FlashTrainingActivity start(String name, OpeningColor color) {
        Intent intent = new Intent(app, FlashTrainingActivity.class)
                .putExtra("opening_name", name).putExtra("opening_color", ColorCode.toCode(color));
        FlashTrainingActivity activity = Robolectric.buildActivity(FlashTrainingActivity.class, intent).setup().get();
        // Text in the move score view marks the screen as loaded.
        until(() -> activity.moveScoreTextView.getText().length() > 0);
        return activity;
    }

    /** Runs the main looper until the condition holds, and a little longer for the loads still on their way. */
    private static void until(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition counts only after round 10, so loads still queued can land. After 300
            // rounds of about 10 ms each, the method fails.
            if (condition.getAsBoolean() && i > 10) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the screen did not get there");
    }

    /** The square of the board fragment that shows the tile (a8 = 0). */
    private static View square(FlashTrainingActivity activity, String tile, boolean flipped) {
        int index = BoardUtils.getCoordinateAtPosition(tile);
        if (flipped) {
            // On a flipped board the index is mirrored, so a8 (0) is drawn at 63.
            index = 63 - index;
        }
        ViewGroup board = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.movesFragmentFrame).getView();
        // The fragment's view holds 8 rows of 8 squares, so e4 (36) is row 4, column 4.
        return ((ViewGroup) board.getChildAt(index / 8)).getChildAt(index % 8);
    }

    private static int piece(FlashTrainingActivity activity, String tile, boolean flipped) {
        // The resource the square's drawable was created from identifies the piece shown there.
        return shadowOf(((ImageView) square(activity, tile, flipped)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(FlashTrainingActivity activity, String tile) {
        View square = square(activity, tile, false);
        // A down and an up at (5, 5) inside the square, 10 ms apart, make a tap. Tiles are always
        // located unflipped.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        square.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Clicks, then lets the buttons' debouncing enable them again. */
    private static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(FlashTrainingActivity activity, String from, String to) {
        tap(activity, from);
        tap(activity, to);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Reads the database anew until the value passes the check. */
    private <T> T stored(Supplier<LiveData<T>> query, Predicate<T> check) {
        for (int i = 0; i < 50; i++) {
            // Each of up to 50 rounds resets the repository and builds a new query, so later
            // rounds can see writes that finished after earlier ones.
            data.reset();
            LiveData<T> live = query.get();
            // LiveData produces a value only while it has an active observer, and observeForever
            // makes it active without a lifecycle.
            live.observeForever(value -> { });
            until(() -> live.getValue() != null);
            if (check.test(live.getValue())) {
                return live.getValue();
            }
        }
        throw new AssertionError("not stored: " + query.get().getValue());
    }

    private PositionRecord stored(PositionRecord position, Predicate<PositionRecord> check) {
        Predicate<PositionRecord> same = record -> record.id == position.id;
        // Polls the opening's positions until the record with this id passes the check, then
        // returns that record.
        return stored(() -> data.getPositions(position.openingId), list -> list.stream().anyMatch(same.and(check)))
                .stream().filter(same).findFirst().get();
    }

    @Test
    public void repertoireMoveShowsGreenCueRecordsPassAndGoesOn() {
        PositionRecord trained = italian();
        FlashTrainingActivity activity = start("Italian", OpeningColor.WHITE);
        // The trained position is after 1.e4 e5: a black pawn on e5, with the knight still on g1.
        assertEquals(R.drawable.black_pawn_default_rounded, piece(activity, "e5", false));
        assertEquals(R.drawable.white_knight_default_elongated, piece(activity, "g1", false));

        play(activity, "g1", "f3");
        assertEquals(text(R.string.choice_correct), activity.cueTextView.getText().toString());
        assertEquals(Color.GREEN, activity.cueTextView.getCurrentTextColor());
        assertEquals(R.drawable.white_knight_default_elongated, piece(activity, "f3", false));
        // The right move adds one pass and no fail to the trained record.
        stored(trained, record -> record.passCounter == 1 && record.failCounter == 0);

        // The cue goes back to choice_move when the next position is shown. The knight is back on
        // g1 because the same single position comes up again.
        until(() -> activity.cueTextView.getText().toString().equals(text(R.string.choice_move)));
        assertEquals(R.drawable.white_knight_default_elongated, piece(activity, "g1", false));
    }

    @Test
    public void otherMoveShowsRedCueRecordsFailAndEnablesHelp() {
        PositionRecord trained = italian();
        FlashTrainingActivity activity = start("Italian", OpeningColor.WHITE);
        assertFalse(activity.helpButton.isEnabled());

        play(activity, "d2", "d4");
        assertEquals(text(R.string.choice_wrong), activity.cueTextView.getText().toString());
        assertEquals(Color.RED, activity.cueTextView.getCurrentTextColor());
        // A wrong move is taken back, so the pawn is back on d2.
        assertEquals(R.drawable.white_pawn_default_rounded, piece(activity, "d2", false));
        assertTrue(activity.helpButton.isEnabled());
        stored(trained, record -> record.failCounter == 1 && "f".equals(record.lastResults));
    }

    @Test
    public void helpShowsTheRepertoireMove() {
        italian();
        FlashTrainingActivity activity = start("Italian", OpeningColor.WHITE);
        play(activity, "d2", "d4");
        // movesFrame is empty until help adds the repertoire move, and then help turns itself off.
        assertEquals(0, activity.movesFrame.getChildCount());

        click(activity.helpButton);
        assertEquals(1, activity.movesFrame.getChildCount());
        assertFalse(activity.helpButton.isEnabled());
    }

    @Test
    public void resultRecordKeepsTheLastFiveResultsTheCountersAndTheHour() {
        PositionRecord trained = italian();
        // The last five results slide: a pass turns "ppfpf" into "pfpfp" by dropping the first
        // letter and adding "p". A later fail turns that into "fpfpf".
        trained.lastResults = "ppfpf";
        trained.passCounter = 3;
        trained.failCounter = 2;
        save(trained);
        FlashTrainingActivity activity = start("Italian", OpeningColor.WHITE);

        // Hours since the epoch. The check allows a difference of one in case an hour boundary
        // passes during the move.
        long hour = System.currentTimeMillis() / 3600000;
        play(activity, "g1", "f3");
        PositionRecord record = stored(trained, position -> position.passCounter == 4);
        assertEquals("pfpfp", record.lastResults);
        assertEquals(2, record.failCounter);
        assertTrue(Math.abs(record.lastResultTimestampInHours - hour) <= 1);

        until(() -> activity.cueTextView.getText().toString().equals(text(R.string.choice_move)));
        int green = app.getResources().getColor(R.color.green_answer);
        int red = app.getResources().getColor(R.color.red_answer);
        assertEquals(green, ((ColorDrawable) activity.result1TextView.getBackground()).getColor());
        assertEquals(red, ((ColorDrawable) activity.result2TextView.getBackground()).getColor());
        // Nc3 is not the stored Nf3, so it counts as a fail and the pass counter stays 4.
        play(activity, "b1", "c3");
        record = stored(trained, position -> position.failCounter == 3);
        assertEquals("fpfpf", record.lastResults);
        assertEquals(4, record.passCounter);
    }

    @Test
    public void favoriteSwitchesToTheFavoritePositions() {
        long id = opening("Openings", OpeningColor.WHITE, null);
        line(id, Board.createStandardBoard(), "e2e4", "e7e5", "g1f3");
        // Only the position after 1.d4 d5 is marked favourite. With favourite mode on, every round
        // shows it, with a pawn on d4.
        PositionRecord favorite = line(id, Board.createStandardBoard(), "d2d4", "d7d5", "g1f3")[2];
        favorite.favorite = 1;
        save(favorite);
        FlashTrainingActivity activity = start("Openings", OpeningColor.WHITE);

        click(activity.favoriteButton);
        // The mode is kept on the opening, as isFavoriteModeEnabled = 1.
        stored(() -> data.getOpening("Openings", OpeningColor.WHITE), opening -> opening.isFavoriteModeEnabled == 1);
        for (int round = 0; round < 2; round++) {
            play(activity, "g1", "f3");
            until(() -> activity.cueTextView.getText().toString().equals(text(R.string.choice_move)));
            assertEquals(R.drawable.white_pawn_default_rounded, piece(activity, "d4", false));
        }
    }

    @Test
    public void maxDepthIsChosenAndKeptForTheOpening() {
        italian();
        FlashTrainingActivity activity = start("Italian", OpeningColor.WHITE);
        // The depth starts at 10 for an opening that has none set.
        assertEquals("10", activity.maxDepthButton.getText().toString());

        click(activity.maxDepthButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker sits two levels inside the dialog's custom frame and allows 2 to 50.
        NumberPicker picker = (NumberPicker) ((ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
        assertEquals(2, picker.getMinValue());
        assertEquals(50, picker.getMaxValue());
        picker.setValue(5);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("5", activity.maxDepthButton.getText().toString());
        stored(() -> data.getOpening("Italian", OpeningColor.WHITE), opening -> opening.maxDepth == 5);

        // A new screen reads the depth of 5 back from the stored opening.
        assertEquals("5", start("Italian", OpeningColor.WHITE).maxDepthButton.getText().toString());
    }

    @Test
    public void checkmarkEndsTheWaitForReadingTheComment() {
        PositionRecord trained = italian();
        trained.tag = "Develop the knight towards the centre where it guards the pawn on e5 and prepares to castle "
                + "short before anything else happens on the board in this opening";
        save(trained);
        FlashTrainingActivity activity = start("Italian", OpeningColor.WHITE);
        // The tag has 28 words, so the reading time is 2 * 100 * 28 + 300 = 5900 ms.
        long readingTime = 2 * 100 * trained.tag.split(" ").length + 300;
        assertTrue(activity.checkmarkButton.isEnabled());

        long before = SystemClock.uptimeMillis();
        play(activity, "g1", "f3");
        until(() -> activity.cueTextView.getText().toString().equals(text(R.string.choice_move)));
        // Without the checkmark, the screen waits at least the reading time before showing the
        // next position. After the checkmark is pressed, the wait is shorter.
        assertTrue(SystemClock.uptimeMillis() - before >= readingTime);

        click(activity.checkmarkButton);
        before = SystemClock.uptimeMillis();
        play(activity, "g1", "f3");
        until(() -> activity.cueTextView.getText().toString().equals(text(R.string.choice_move)));
        assertTrue(SystemClock.uptimeMillis() - before < readingTime);
    }

    @Test
    public void promotionAsksForThePiece() {
        // The White pawn on b7 promotes on b8, and the stored move makes a knight.
        long id = opening("Endgame", OpeningColor.WHITE, "7k/1P6/8/8/8/8/8/K7 w - - 0 1");
        PositionRecord trained = line(id, FenUtils.parseFen("7k/1P6/8/8/8/8/8/K7 w - - 0 1"), "b7b8n")[0];
        FlashTrainingActivity activity = start("Endgame", OpeningColor.WHITE);

        // A queen is not the stored knight: it counts as wrong; the knight then counts.
        for (int piece : new int[]{0, 3}) {
            play(activity, "b7", "b8");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(4, dialog.getListView().getCount());
            shadowOf(dialog.getListView()).performItemClick(piece);
            click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            until(() -> activity.cueTextView.getText().length() > 0);
        }
        stored(trained, record -> record.passCounter == 1 && "fp".equals(record.lastResults));
    }

    @Test
    public void blackOpeningShowsBlackToMoveFromBlacksSide() {
        long id = opening("French", OpeningColor.BLACK, null);
        // The stored French line opens with White's 1.e4, so the board shows Black to move.
        line(id, Board.createStandardBoard(), "e2e4", "e7e6", "d2d4", "d7d5");
        FlashTrainingActivity activity = start("French", OpeningColor.BLACK);
        // Flipped: h1 (White's rook) is drawn at the top left, and 1.e4 has been played.
        assertEquals(R.drawable.white_rook_default, shadowOf(((ImageView) square(activity, "a8", false)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.white_pawn_default_rounded, piece(activity, "e4", true));
        assertEquals(R.drawable.black_pawn_default_rounded, piece(activity, "d7", true));
    }

    @Test
    public void withoutAPositionToTrainTheScreenSaysSoAndTakesNoMove() {
        long id = opening("Short", OpeningColor.WHITE, null);
        // A line of one move leaves no position to train. The screen shows the noMoreAlert toast
        // and choice_not_listed, and ignores taps, so the pawn stays on e2.
        line(id, Board.createStandardBoard(), "e2e4");
        FlashTrainingActivity activity = start("Short", OpeningColor.WHITE);
        assertEquals(text(R.string.noMoreAlert), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.choice_not_listed), activity.cueTextView.getText().toString());

        play(activity, "e2", "e4");
        assertEquals(R.drawable.white_pawn_default_rounded, piece(activity, "e2", false));
    }

    @Test
    public void recreatedScreenGoesOnWithItsPosition() {
        PositionRecord trained = italian();
        Intent intent = new Intent(app, FlashTrainingActivity.class).putExtra("opening_name", "Italian").putExtra("opening_color", 0);
        // recreate destroys the activity and builds a new one from the same Intent; get returns
        // the new instance.
        FlashTrainingActivity activity = Robolectric.buildActivity(FlashTrainingActivity.class, intent).setup().recreate().get();
        until(() -> activity.moveScoreTextView.getText().length() > 0);

        play(activity, "g1", "f3");
        assertEquals(text(R.string.choice_correct), activity.cueTextView.getText().toString());
        stored(trained, record -> record.passCounter == 1);
    }

    @Test
    public void backLeavesTheScreen() {
        italian();
        FlashTrainingActivity activity = start("Italian", OpeningColor.WHITE);
        // Back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
