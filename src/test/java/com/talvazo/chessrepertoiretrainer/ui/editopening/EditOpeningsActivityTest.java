/*
 * Drives EditOpeningsActivity with openings written through the OpeningRepository that the
 * activity's ViewModelProvider hands out. Stored openings appear in the list only after reopen.
 * The tests tap rows of the nested ExpandableListViews and press dialog buttons. Results are read
 * from button state, the Intents the activity started, toasts, and repository data awaited with
 * OpeningRepositoryTest.await. setUp waits until the first load is done before it takes the
 * repository.
 */
package com.talvazo.chessrepertoiretrainer.ui.editopening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewmodel.OpeningRepositoryTest.await;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.ui.newopening.CreateNewOpeningActivity;

import java.util.List;

import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import viewmodel.OpeningRepository;

@RunWith(RobolectricTestRunner.class)
public class EditOpeningsActivityTest {
    /**
     * The standard starting FEN, used as each stored opening's initial position and as its first
     * stored position.
     */
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * One controller per test instance: setUp builds the activity with it, and reopen pauses and
     * resumes the same instance.
     */
    private final ActivityController<EditOpeningsActivity> controller = Robolectric.buildActivity(EditOpeningsActivity.class);
    private EditOpeningsActivity activity;
    private OpeningRepository repository;

    @Before
    public void startScreen() throws Exception {
        activity = controller.setup().get();
        loaded();
        repository = new ViewModelProvider(activity).get(OpeningRepository.class);
    }

    /** Runs the main looper until the screen has loaded its openings. */
    private void loaded() throws Exception {
        // The loop runs while parent_layout is visible, for at most 1000 rounds of 5 ms. It does
        // not fail on timeout; the asserts that follow do.
        for (int i = 0; i < 1000 && activity.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs the work posted while the layout was being hidden.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores an opening with two positions and the move between them. */
    private Opening store(String name, String folder, OpeningColor color) throws Exception {
        Opening opening = new Opening();
        opening.openingName = name;
        opening.openingFolder = folder;
        opening.openingColor = color;
        opening.version = 1;
        opening.initialPositionFen = START;
        // saveOpening returns the new id. It is kept on the object so the positions and move below
        // refer to it.
        opening.id = repository.saveOpening(opening);
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            PositionRecord position = new PositionRecord();
            position.openingId = opening.id;
            // The second position is the one after 1.e4, with Black to move.
            position.fenNotation = i == 0 ? START : "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1";
            ids[i] = repository.insertPosition(position);
        }
        OpeningMove move = new OpeningMove();
        move.openingId = opening.id;
        move.positionId = ids[0];
        move.label = "e4";
        // With a8 = 0, e2 is 6 * 8 + 4 = 52 and e4 is 4 * 8 + 4 = 36.
        move.tileCoordinateSource = 52;
        move.tileCoordinateDestination = 36;
        repository.insertMoves(move);
        // Waiting until the move can be read makes sure the writes are finished before the test
        // shows or changes the data.
        await(repository.getOpeningMoves(opening.id), list -> list.size() == 1);
        return opening;
    }

    /** Shows what is stored, as coming back to the screen does. */
    private void reopen() throws Exception {
        controller.pause().resume();
        loaded();
    }

    /** Taps the opening at this row of this colour group and folder, as a user does. */
    private void tap(int group, int folder, int row) {
        // The child view at (group, folder) is itself an ExpandableListView of that folder's
        // openings, built fresh because no view is passed for reuse.
        ExpandableListView list = (ExpandableListView) activity.openingsAdapter.getChildView(group, folder, false, null, activity.openingsListView);
        // Position 0 of the inner list is its header. Once that is expanded, opening row r sits at
        // flat position r + 1 with id r.
        if (!list.isGroupExpanded(0)) {
            list.performItemClick(new View(activity), 0, 0);
        }
        // A second tap on the same row clears the choice, as the first test checks.
        list.performItemClick(new View(activity), row + 1, row);
    }

    private AlertDialog click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the button's dialog be shown before the latest one is fetched.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first for a TextView whose text equals the given text exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private String fenError(int message, Object... args) {
        // The toast is the invalid_fen_error text followed by the specific message. For example,
        // not_enough_squares is formatted with "7" for a bad seventh rank.
        return activity.getString(R.string.invalid_fen_error) + String.format(activity.getString(message), args);
    }

    @Test
    public void listShowsOpeningsUnderColourAndFolderAndChoosingOneEnablesItsButtons() throws Exception {
        store("Italian", "e4", OpeningColor.WHITE);
        // A blank folder is listed as "Untitled". Colour groups list Black before White, and
        // folder rows carry a "b_" or "w_" prefix.
        store("Sicilian", " ", OpeningColor.BLACK);
        reopen();

        assertEquals("Black", activity.openingsAdapter.getGroup(0));
        assertEquals("b_Untitled", activity.openingsAdapter.getChild(0, 0));
        assertEquals("w_e4", activity.openingsAdapter.getChild(1, 0));
        ExpandableListView folder = (ExpandableListView) activity.openingsAdapter.getChildView(1, 0, false, null, activity.openingsListView);
        View row = folder.getExpandableListAdapter().getChildView(0, 0, false, null, folder);
        assertTrue(shows(row, "Italian"));
        // Nothing is chosen yet, so the buttons that act on an opening are off.
        assertFalse(activity.editOpeningButton.isEnabled());

        tap(1, 0, 0);
        assertTrue(activity.editOpeningButton.isEnabled() && activity.deleteOpeningButton.isEnabled()
                && activity.renameOpeningButton.isEnabled() && activity.copyOpeningButton.isEnabled());
        tap(1, 0, 0);
        assertFalse(activity.editOpeningButton.isEnabled() || activity.deleteOpeningButton.isEnabled());
    }

    @Test
    public void addStoresTheOpeningAndOpensItUnlessTheFenOrNameIsWrong() throws Exception {
        store("Italian", "e4", OpeningColor.WHITE);
        reopen();
        AlertDialog dialog = click(activity.newOpeningButton);
        // "italian" clashes with the stored "Italian" of the same colour, so the add is refused
        // with the rename_failed toast.
        type(dialog, R.id.editOpeningName, "italian");
        type(dialog, R.id.editOpeningVariation, "e4");
        // List item 0 picks White, which the started Intent later shows as colour code 0.
        dialog.getListView().performItemClick(new View(activity), 0, 0);
        ok(dialog);
        assertEquals(activity.getString(R.string.rename_failed), ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.editOpeningName, "Ruy Lopez");
        // A FEN with only a black king is refused, and the dialog stays open for the next try.
        type(dialog, R.id.pgnInput, "4k3/8/8/8/8/8/8/8 w - - 0 1");
        ok(dialog);
        assertEquals(fenError(R.string.need_one_white_king), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // An empty FEN field stores the standard start, as the check of initialPositionFen below
        // expects.
        type(dialog, R.id.pgnInput, "");
        ok(dialog);
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateNewOpeningActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Ruy Lopez", started.getStringExtra("opening_name"));
        assertEquals(0, started.getIntExtra("opening_color", -1));
        Opening added = await(repository.getOpening("Ruy Lopez", OpeningColor.WHITE), opening -> true);
        assertEquals("e4", added.openingFolder);
        assertEquals(START, added.initialPositionFen);
    }

    @Test
    public void fenCheckNamesEachError() throws Exception {
        AlertDialog dialog = click(activity.newOpeningButton);
        type(dialog, R.id.editOpeningName, "Test");
        dialog.getListView().performItemClick(new View(activity), 1, 1);
        // Both kings with a trailing space. The cases append the turn and the fields after it, and
        // stop early to test a missing field.
        String board = "4k3/8/8/8/8/8/8/4K3 ";
        // The rank-number arguments follow the row: the second row is rank 7, the third rank 6,
        // and the fourth rank 5, where "3x4" holds the unknown symbol x. The last two cases leave
        // the side not to move in check: White's king when Black moves, then Black's king when
        // White moves.
        Object[][] cases = {
                {"4k3/8/8/8/8/8/8/4K2 w - - 0 1", fenError(R.string.incomplete_fen)},
                {"4k3/7/8/8/8/8/8/4K3 w - - 0 1", fenError(R.string.not_enough_squares, "7")},
                {"4k3/8/45/8/8/8/8/4K3 w - - 0 1", fenError(R.string.not_enough_squares, "6")},
                {"4k3/8/8/3x4/8/8/8/4K3 w - - 0 1", fenError(R.string.invalid_piece_symbol, "5", 'x')},
                {board + "x - - 0 1", fenError(R.string.invalid_turn)},
                {board + "w", fenError(R.string.castling_not_mentioned)},
                {board + "w qk - 0 1", fenError(R.string.invalid_castling_data)},
                {board + "w -", fenError(R.string.en_passant_not_mentioned)},
                {board + "w - e5 0 1", fenError(R.string.invalid_en_passant_square)},
                {"8/8/8/8/8/8/8/4K3 w - - 0 1", fenError(R.string.need_one_black_king)},
                {"4k3/8/8/8/8/8/4r3/4K3 b - - 0 1", fenError(R.string.white_is_in_check)},
                {"4k3/4R3/8/8/8/8/8/4K3 w - - 0 1", fenError(R.string.black_is_in_check)},
        };
        for (Object[] fenAndError : cases) {
            type(dialog, R.id.pgnInput, (String) fenAndError[0]);
            ok(dialog);
            assertEquals(fenAndError[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the invalid FENs closes the dialog.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void renameChangesTheName() throws Exception {
        Opening italian = store("Italian", "e4", OpeningColor.WHITE);
        reopen();
        // Only a White opening is stored, so White is group 0 here.
        tap(0, 0, 0);
        AlertDialog dialog = click(activity.renameOpeningButton);
        assertEquals("Italian", ((EditText) dialog.findViewById(R.id.editOpeningName)).getText().toString());
        type(dialog, R.id.editOpeningName, "Giuoco Piano");
        ok(dialog);
        // The opening read under the new name has the old id, so the name was changed on the same
        // record rather than copied.
        await(repository.getOpening("Giuoco Piano", OpeningColor.WHITE), opening -> opening.id == italian.id);
    }

    @Test
    public void copyTakesThePositionsAndMoves() throws Exception {
        store("Sicilian", "c5", OpeningColor.BLACK);
        reopen();
        tap(0, 0, 0);
        AlertDialog dialog = click(activity.copyOpeningButton);
        ok(dialog);
        // The copy is named with a "2" appended. Its move points to the copy's own first position,
        // not to the original's.
        Opening copy = await(repository.getOpening("Sicilian2", OpeningColor.BLACK), opening -> true);
        assertEquals("c5", copy.openingFolder);
        List<PositionRecord> positions = await(repository.getPositions(copy.id), list -> list.size() == 2);
        List<OpeningMove> moves = await(repository.getOpeningMoves(copy.id), list -> list.size() == 1);
        assertEquals(positions.get(0).id, moves.get(0).positionId);
        assertEquals("e4", moves.get(0).label);
    }

    @Test
    public void deleteRemovesTheOpeningWithItsPositionsAndMoves() throws Exception {
        Opening sicilian = store("Sicilian", "c5", OpeningColor.BLACK);
        reopen();
        tap(0, 0, 0);
        ok(click(activity.deleteOpeningButton));
        // Sicilian was the only opening, so the list becomes empty, and its positions and moves go
        // with it.
        await(repository.getOpenings(), List::isEmpty);
        await(repository.getPositions(sicilian.id), List::isEmpty);
        await(repository.getOpeningMoves(sicilian.id), List::isEmpty);
    }

    @Test
    public void openStartsTheCreateOpeningScreenWithTheOpening() throws Exception {
        store("Sicilian", "c5", OpeningColor.BLACK);
        reopen();
        tap(0, 0, 0);
        click(activity.editOpeningButton);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateNewOpeningActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Sicilian", started.getStringExtra("opening_name"));
        // Black is passed as colour code 1.
        assertEquals(1, started.getIntExtra("opening_color", -1));
    }

    /**
     * With three stored openings, both New and Copy show the rate dialog, found by its message
     * text.
     */
    @Test
    public void withThreeOpeningsAddAndCopyShowTheRateDialog() throws Exception {
        store("Italian", "e4", OpeningColor.WHITE);
        store("Scotch", "e4", OpeningColor.WHITE);
        store("Sicilian", "c5", OpeningColor.BLACK);
        reopen();
        AlertDialog dialog = click(activity.newOpeningButton);
        assertTrue(shows(dialog.getWindow().getDecorView(), activity.getString(R.string.rate_dialog_message)));
        dialog.dismiss();
        tap(0, 0, 0);
        dialog = click(activity.copyOpeningButton);
        assertTrue(shows(dialog.getWindow().getDecorView(), activity.getString(R.string.rate_dialog_message)));
    }
}
