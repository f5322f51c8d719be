/*
 * Tests the opening editor end to end under Robolectric: board taps play moves, the move list and
 * navigation buttons walk the stored move tree, and long-press menus and the comment dialog write
 * a position's tag. Each test first calls open, which starts the activity with name and colour
 * extras, saves a matching opening through the activity's repository, and waits until the board
 * and move list are filled. Most waits go through until, which keeps idling the main looper
 * because the repository works in the background. Squares are addressed by a tile index into the
 * rows of the board fragment.
 */
package com.talvazo.chessrepertoiretrainer.ui.newopening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewmodel.OpeningRepositoryTest.await;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;

import java.time.Duration;
import java.util.List;

import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import viewmodel.OpeningRepository;

/** The create-opening screen as edit openings starts it, with the extras opening_name and opening_color. */
@RunWith(RobolectricTestRunner.class)
public class CreateNewOpeningActivityTest {
    /**
     * The standard starting position in FEN, with white to move.
     */
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private CreateNewOpeningActivity activity;
    private OpeningRepository repository;
    private Opening opening;

    /** Stores the opening and opens it, as edit openings does. */
    private void open(String startFen, int firstPiece) throws Exception {
        // Gives every media data source a 100 ms duration and no preparation delay, so that
        // ShadowMediaPlayer can prepare anything the screen plays.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateNewOpeningActivity.class)
                .putExtra("opening_name", "Test").putExtra("opening_color", 0);
        activity = Robolectric.buildActivity(CreateNewOpeningActivity.class, intent).setup().get();
        repository = new ViewModelProvider(activity).get(OpeningRepository.class);
        opening = new Opening();
        opening.openingName = "Test";
        opening.openingColor = OpeningColor.WHITE;
        opening.version = 1;
        opening.initialPositionFen = startFen;
        // saveOpening returns the new row id, and the moves and positions queries in later helpers
        // look up by that id.
        opening.id = repository.saveOpening(opening);
        // firstPiece must be a tile that holds a piece in startFen; the wait ends once that
        // piece's image is drawn and the move list has an adapter.
        until(() -> square(firstPiece).getDrawable() != null && activity.movesListView.getAdapter() != null);
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the check holds. */
    private void until(Check check) throws Exception {
        // Runs up to 400 rounds with 5 ms sleeps, about two seconds, then does one last idle and
        // asserts, so a check that never holds fails the test.
        for (int i = 0; i < 400 && !check.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.holds());
    }

    private ImageView square(int tile) {
        ViewGroup board = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.chessBoardFrame).getView();
        // Tiles count row by row: tile / 8 picks the row view and tile % 8 the square within it,
        // so tile 52 is row 6, square 4, which is the e2 pawn in START on an unflipped board.
        return (ImageView) ((ViewGroup) board.getChildAt(tile / 8)).getChildAt(tile % 8);
    }

    private int color(int tile) {
        return ((ColorDrawable) square(tile).getBackground()).getColor();
    }

    private void touch(int tile, int action) {
        square(tile).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    private void tap(int tile) {
        touch(tile, MotionEvent.ACTION_DOWN);
        touch(tile, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a move on the board and waits until the screen has loaded the position it leads to. */
    private void play(int from, int to) throws Exception {
        String toMove = activity.playerToMoveTextView.getText().toString();
        tap(from);
        tap(to);
        // A move changes the side to move, so a change in the player-to-move text shows that the
        // next position has loaded.
        until(() -> !activity.playerToMoveTextView.getText().toString().equals(toMove));
    }

    private void click(View button) throws Exception {
        button.performClick();
        // The buttons' debouncing listener takes clicks again once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return activity.movesListView;
    }

    private String row(int index) {
        return list().getAdapter().getItem(index).toString();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(int item) {
        // Selects the list item in the newest dialog, then confirms with its positive button.
        dialog().getListView().performItemClick(new View(activity), item, item);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<OpeningMove> moves() throws Exception {
        return await(repository.getOpeningMoves(opening.id), list -> true);
    }

    private PositionRecord position(String fenStart) throws Exception {
        for (PositionRecord position : await(repository.getPositions(opening.id), list -> true)) {
            // Matching by prefix lets callers pass just the board and side to move, without
            // castling rights or move counters.
            if (position.fenNotation.startsWith(fenStart)) {
                return position;
            }
        }
        return null;
    }

    @Test
    public void startShowsAndPlayingStoresMovesAndPositions() throws Exception {
        open(START, 0);
        // Tile 60 is e1, so on the unflipped board it must show the white king, while tile 36, e4,
        // is empty at the start.
        assertEquals(R.drawable.white_king_default, shadowOf(square(60).getDrawable()).getCreatedFromResId());
        assertNull(square(36).getDrawable());

        tap(52);
        int legal = activity.getResources().getColor(R.color.square_legal);
        // Touching the e2 pawn colours e3 (44) and e4 (36) as legal targets, but not d4 (35).
        assertTrue(color(44) == legal && color(36) == legal && color(35) != legal);
        tap(36);
        until(() -> square(36).getDrawable() != null);
        // After 1.e4, black is to move, and the stored position's FEN starts with this board and
        // side.
        until(() -> position("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b") != null);
        assertEquals("e4", moves().get(0).label);

        click(activity.previousPositionButton);
        until(() -> list().getAdapter().getCount() == 1);
        // Back at the start, the list shows the single stored move with its move number.
        assertEquals("1.e4", row(0));

        // The repertoire side keeps one move a position: another one replaces it after asking.
        tap(51);
        tap(35);
        // A second white move from the start brings up a confirmation; accepting it leaves d4 as
        // the only stored move.
        assertTrue(dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> moves().size() == 1 && moves().get(0).label.equals("d4"));
    }

    @Test
    public void pawnOnTheLastRankAsksForThePiece() throws Exception {
        // Only the two kings and a white pawn on a7 (tile 8) are on the board, so moving it to a8
        // (tile 0) is a promotion.
        open("4k3/P7/8/8/8/8/8/4K3 w - - 0 1", 8);
        tap(8);
        tap(0);
        // The promotion dialog offers four pieces; item 3 gives a knight, stored as a8=N and drawn
        // with the knight image.
        assertEquals(4, dialog().getListView().getCount());
        choose(3);
        until(() -> moves().size() == 1);
        assertEquals("a8=N", moves().get(0).label);
        until(() -> shadowOf(square(0).getDrawable()).getCreatedFromResId() == R.drawable.white_knight_default_elongated);
    }

    @Test
    public void aPieceOnTheSquareAPawnPassedTakesNothing() throws Exception {
        // The black knight stands on g4 (tile 38); after 1.e4 it jumps to e3 (tile 44), the square
        // the pawn passed over, so neither taken-pieces text gets an entry.
        open("rnbqkb1r/pppppppp/8/8/6n1/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 60);
        play(52, 36);
        play(38, 44);
        assertEquals("", activity.topTakenPiecesTextView.getText().toString() + activity.bottomTakenPiecesTextView.getText());
    }

    @Test
    public void buttonsStepThroughTheLinesAndFlipTheBoard() throws Exception {
        open(START, 0);
        play(52, 36);
        play(12, 28);
        click(activity.firstPositionButton);
        // The first-position button returns to the start, where the e2 pawn is drawn again.
        until(() -> square(52).getDrawable() != null);
        assertTrue(activity.nextPositionButton.isEnabled());
        click(activity.nextPositionButton);
        until(() -> square(36).getDrawable() != null && square(52).getDrawable() == null);
        click(activity.nextPositionButton);
        until(() -> square(28).getDrawable() != null);
        click(activity.previousPositionButton);
        until(() -> square(28).getDrawable() == null && square(12).getDrawable() != null);
        // From the position after 1.e4, the previous-branch button goes back to the start here,
        // and there the previous-position button is disabled.
        click(activity.previousBranchButton);
        until(() -> square(52).getDrawable() != null);
        assertFalse(activity.previousPositionButton.isEnabled());

        // After the flip, the top-left tile holds a white rook and the first rank label reads 8.
        click(activity.flipBoardButton);
        assertEquals(R.drawable.white_rook_default, shadowOf(square(0).getDrawable()).getCreatedFromResId());
        assertEquals("8", ((TextView) activity.findViewById(R.id.l1)).getText().toString());
    }

    @Test
    public void moveListSelectsReordersSetsOccurrenceAndDeletesWithTheBranch() throws Exception {
        open(START, 0);
        play(52, 36);
        play(12, 28);
        play(62, 45);
        click(activity.previousPositionButton);
        click(activity.previousPositionButton);
        until(() -> list().getAdapter().getCount() == 1);
        // From the position after 1.e4, c5 is added beside e5, so that position now has two stored
        // black answers.
        play(10, 26);
        click(activity.previousPositionButton);
        until(() -> list().getAdapter().getCount() == 2);
        // Black moves are shown with three dots; e5 was stored first, so it is listed first.
        assertEquals("1...e5", row(0));

        // Selecting a row enables the delete and occurrence buttons.
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertTrue(activity.deleteMoveButton.isEnabled() && activity.moveOccurrenceButton.isEnabled());

        // Long-clicking the e5 row and then clicking the c5 row asks to reorder; confirming puts
        // c5 first, with priorityOrder 1 against e5's 2.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        list().performItemClick(list().getChildAt(1), 1, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> row(0).equals("1...c5"));
        repository.reset(); // read the stored moves anew, not the screen's objects
        until(() -> moveLabelled("c5").priorityOrder == 1 && moveLabelled("e5").priorityOrder == 2);

        list().performItemClick(list().getChildAt(0), 0, 0);
        click(activity.moveOccurrenceButton);
        // Choosing item 2 in the occurrence dialog stores an occurrence of 5 for c5.
        choose(2);
        until(() -> moveLabelled("c5").occurrence == 5);

        list().performItemClick(list().getChildAt(1), 1, 1);
        click(activity.deleteMoveButton);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting e5 also removes its branch: the Nf3 move after it and the position after 1...e5
        // are gone, while c5 stays.
        until(() -> moveLabelled("e5") == null && moveLabelled("Nf3") == null && moveLabelled("c5") != null);
        until(() -> position("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w") == null);
    }

    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first search that returns the first EditText it finds, here the comment dialog's
        // text field.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private OpeningMove moveLabelled(String label) throws Exception {
        for (OpeningMove move : moves()) {
            if (move.label.equals(label)) {
                return move;
            }
        }
        return null;
    }

    /** Holds the finger on the square until the long-press menu opens, then lifts it. */
    private void longPress(int tile) {
        touch(tile, MotionEvent.ACTION_DOWN);
        // Moving the looper clock on by one second runs the pending long-press callback while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(tile, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressMenuAndCommentDialogWriteThePositionsComment() throws Exception {
        open(START, 0);
        longPress(36);
        // Menu item 0 copies the position's FEN to the clipboard.
        choose(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(START, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(36);
        choose(1);
        // Item 1 marks the position as a favourite: the star becomes visible and the stored flag
        // becomes 1.
        assertEquals(View.VISIBLE, activity.favoriteImageView.getVisibility());
        until(() -> position(START).favorite == 1);

        longPress(52);
        // Item 2 starts an arrow at the long-pressed e2; the next tap on e4 ends it, and it is
        // stored as the green %cal entry.
        choose(2);
        tap(36);
        until(() -> "[%cal Ge2e4]".equals(position(START).tag));
        longPress(44);
        // Item 6 marks e3 yellow; its %csl entry is appended after the arrow, and the square's
        // background turns yellow.
        choose(6);
        until(() -> "[%cal Ge2e4][%csl Ye3]".equals(position(START).tag));
        until(() -> color(44) == activity.getResources().getColor(R.color.square_yellow));

        click(activity.tagPositionButton);
        EditText text = find(dialog().getWindow().getDecorView());
        text.setText("Main line");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed comment is stored before the arrow and square marks in the tag, while the tag
        // view shows only the text.
        until(() -> "Main line[%cal Ge2e4][%csl Ye3]".equals(position(START).tag));
        until(() -> activity.positionTagTextView.getText().toString().equals("Main line"));

        longPress(52);
        // Item 8, chosen on e2, drops the e2-e4 arrow and keeps both the comment and the square
        // mark.
        choose(8);
        until(() -> "Main line[%csl Ye3]".equals(position(START).tag));
    }

    @Test
    public void eachPositionShowsItsOwnMarkedSquares() throws Exception {
        open(START, 0);
        play(52, 36);
        longPress(35);
        // Item 5 marks d4 green in the position after 1.e4; the start position does not show it,
        // and stepping forward again brings the mark back.
        choose(5);
        int green = activity.getResources().getColor(R.color.square_green);
        until(() -> color(35) == green);
        click(activity.firstPositionButton);
        until(() -> square(52).getDrawable() != null);
        assertNotEquals(green, color(35));
        click(activity.nextPositionButton);
        until(() -> square(36).getDrawable() != null);
        assertEquals(green, color(35));
    }
}
